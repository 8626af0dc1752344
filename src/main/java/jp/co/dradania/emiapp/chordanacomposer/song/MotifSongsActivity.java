/*
 * Screen that hosts the song list fragment and opens the chosen song. The toolbar becomes the
 * action bar with an up arrow. Once creation is finished, the list fragment is looked up and told
 * to reload. A selected song id arrives through onSongSelected and is passed to the song screen as
 * the "id" extra, while home and back both end the screen with finish.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

public class MotifSongsActivity extends AppCompatActivity implements SongsFragment.OnSongSelectListener {

    private SongsFragment songsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motif_songs);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_songlist);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The fragment is declared in the layout, so it is fetched only after onCreate has
        // inflated it; reloading here refills the list each time the screen is created.
        songsFragment = (SongsFragment)getFragmentManager().findFragmentById(R.id.fragment_songlist);
        songsFragment.reloadSongs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // action bar back button
                exitScreen();
                break;
            // Consumed by returning true, with no action taken.
            case R.id.action_nav_song_exit:
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitScreen();
    }

    public void exitScreen() {
        finish();
    }

    @Override
    public void onSongSelected(Long id) {
        Log.i("songs", "ID:"+id);
        openSong(id);
    }

    private void openSong(Long songId) {
        Intent songIntent = new Intent(this, SongActivity.class);
        // SongActivity reads this same "id" key with getLong, so the two names must stay in step.
        songIntent.putExtra("id", songId);
        startActivity(songIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("motif song list screen");
    }
}
