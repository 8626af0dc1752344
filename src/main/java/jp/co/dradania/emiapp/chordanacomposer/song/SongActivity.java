/*
 * Song screen that plays, renames, shares and deletes the song held by the Composer singleton. On
 * creation, the song named by the "id" extra is loaded into that singleton and its tempo is handed
 * to the CPlayer singleton. The embedded play fragment then drives playback through the listener
 * methods here, which forward to the player. Leaving goes through stopAndExit, which passes this
 * activity to the player's stop call; onPlayStopFinished then finishes the screen, and the
 * player's end-of-song event is routed back to the fragment.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.preferences.PreferencesActivity;

public class SongActivity extends AppCompatActivity  implements CPlayer.PlayDidEndListener, CPlayer.PlayStopFinishListener, SongPlayFragment.OnFragmentInteractionListener {

    /**
     * Found at the end of onCreate and used afterwards by the player and menu callbacks.
     */
    SongPlayFragment playFragment;
    private CPlayer player;
    private TextView titleView;
    private Handler handler;
    private ShareActionProvider shareProvider;

    Composer composer; //has song

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.gc();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_song);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        player = CPlayer.getInstance();
        // Registers for end-of-song events; stopAndExit clears this registration before stopping.
        player.setDidEndListener(this);

        composer = Composer.getInstance();

        Bundle extras = getIntent().getExtras();
        // Without an "id" extra, the Composer must already hold a song, since the tempo line below
        // reads composer.song.
        if(extras != null)
        {
            Long songId = extras.getLong("id");
            composer.song = new Select().from(Song.class).where("Id = ?", songId).executeSingle();
            // Restores the song's notes into native code and, when that succeeds, sets the
            // player's tempo and measure count.
            composer.song.loadSong();
            //宣言したtextViewを表示

            TextView title = (TextView)toolbar.findViewById(R.id.title);
            title.setText(composer.song.title);
        }
        player.setPlayTempo(composer.song.tempo);
        player.resetMeasure();

        titleView = (TextView)toolbar.findViewById(R.id.title);
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // AlartDialog用のEditText生成
                final EditText text = new EditText(SongActivity.this);
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.setText(composer.song.title);
                text.selectAll();

                //インスタンス生成
                AlertDialog.Builder builder = new AlertDialog.Builder(SongActivity.this);
                builder.setTitle("曲名入力").setView(text).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Renaming saves the row at once and updates the toolbar title.
                        setSongTitle(text.getText().toString());
                    }
                }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                }).show();

                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("song name editor").build());
            }
        });

        // Created on the main thread, so runnables posted to it in onPlayDidEnd run on the UI
        // thread.
        handler = new Handler();

        playFragment = (SongPlayFragment)getFragmentManager().findFragmentById(R.id.fragment_songlist);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song, menu);

        // Action Provider を取得
        MenuItem sharedItem = menu.findItem(R.id.action_share_song);

        shareProvider = new ShareActionProvider(this);
        // A null history file name means share choices are not recorded to a file.
        shareProvider.setShareHistoryFileName(null);

        MenuItemCompat.setActionProvider(sharedItem, shareProvider); // If Using ActionBar Compat

        // The share item stays hidden; sharing is started from onShareReady through a chooser
        // instead.
        sharedItem.setVisible(false);

        getMenuInflater().inflate(R.menu.menu_edit, menu);

        MenuItem delete = menu.findItem(R.id.action_delete);
        // An unsaved song has no row to delete, so the delete item is hidden.
        if (composer.song.getId() == null) {
            delete.setVisible(false);
        }
        return true;
    }

    private void setSongTitle(String title) {
        composer.song.title = title;
        composer.song.save();
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // action bar back button
                stopAndExit();
                break;
            case R.id.action_delete:
                // Playback is paused before the confirmation appears; any failure here is only
                // logged, and the dialog is still shown.
                try{
                    if(player.isRunning){
                        playFragment.onPlaybackPaused();
                    }
                } catch (Exception e){
                    Log.e("song", "stop");
                }
                showDeleteConfirm();
                break;
            case R.id.action_nav_settings:
                // action bar settings button
                openPreferences();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopAndExit();
    }

    public void stopAndExit() {
        // Clears the end-of-song listener before stopping. This activity is passed as the stop
        // listener, and its onPlayStopFinished closes the screen.
        player.resetDidEndListener();
        player.stopPlayer(this);
    }
    //from SongPlayFragment
    @Override
    public int getNextState(int currentState){
        // From state 0 the player is started at position 0 and its result becomes the new state;
        // from any other state it is stopped and 0 is returned.
        int ret = 0;
        if (currentState == 0) {
            ret = player.startPlayer(0);
        } else {
            player.stopPlayer();
        }
        return ret;
    }

    @Override
    public void resetPlayState(){
        player.ffSong();
    }

    //from SongPlayFragment
    @Override
    public void onPlayerStopped(){
        player.rewSong();
    }

    @Override
    public Song getSong(){
        return composer.song;
    }

    //from SongPlayFragment
    @Override
    public double getPlayPosition(){
        return player.getCurrentTime();
    }
    //from SongPlayFragment
    @Override
    public double getDuration(){
        return player.getSongTotalTime();
    }

    //event from CPlayer
    @Override
    public void onPlayStopFinished(){
        // Looked up again rather than taken from the field, and null-checked, so a missing
        // fragment does not keep finish from running.
        final SongPlayFragment playFragment = (SongPlayFragment)getFragmentManager().findFragmentById(R.id.fragment_songlist);
        if(playFragment != null) {
            playFragment.onPlaybackStopped();
        }
        player.resetMeasure();
        finish();
        System.gc();
    }

    //event from CPlayer
    @Override
    public void onPlayDidEnd(){
        // Play state is cleared on the calling thread, while resetting the playback view is posted
        // to the main thread.
        playFragment.clearPlayState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                playFragment.resetPlayback();
            }
        });
    }

    //from SongPlayFragment, OnFragmentInteractionListener
    @Override
    public int getCurrentMeasureIndex(){
        return player.getSongCurrentMeasure();
    }

    //from SongPlayFragment, OnFragmentInteractionListener
    @Override
    public void onShareReady(final Uri fileUri, int type){
        Intent intent=new Intent(Intent.ACTION_SEND);
        intent.setAction(Intent.ACTION_SEND);
        // Type 0 shares a WAV file and type 1 a MIDI file; any other value leaves the intent
        // without a MIME type.
        switch(type){
            case 0:
                intent.setType("audio/wav");
                break;

            case 1:
                intent.setType("audio/midi");
                break;
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "Chordana Composer 「" + composer.song.title + "」");
        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // shareProvider is created in onCreateOptionsMenu, so the menu must exist before a share
        // arrives.
        shareProvider.setShareIntent(intent);

        startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
    }

    /**
     * Holds the activity for the Toast in the dialog's click handler.
     */
    Context dialogContext;
    // デリート確認ダイアログ表示
    public void showDeleteConfirm() {
        String strMsg = "「" + getSong().title + "」を削除しますか？";
        dialogContext = this;
        // ダイアログの生成
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setMessage(strMsg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes both the MIDI file and the database row before the screen closes.
                getSong().deleteSong();
                Toast.makeText(dialogContext, R.string.delete_complete, Toast.LENGTH_SHORT).show();
                finish();  //leave Songs immediatelly
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("click").setLabel("song delete").build());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void openPreferences() {
        Intent prefIntent = new Intent(this, PreferencesActivity.class);
        startActivity(prefIntent);
    }
}
