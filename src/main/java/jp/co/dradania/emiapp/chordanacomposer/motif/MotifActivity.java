/*
 * Shows one motif and lets the user play it, rename it, save it, delete it or compose a song from
 * it. onCreate loads the motif named by the "id" extra into the shared Composer, restores its file
 * natively and sets the player's tempo and measure range. The embedded MotifPlayFragment then
 * drives playback through this activity's callbacks, which forward to the shared CPlayer. On home
 * and back the player is stopped, and the activity finishes in onPlayStopFinished. Composing runs
 * on a worker thread, which opens SongActivity when it is done.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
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
import jp.co.dradania.emiapp.chordanacomposer.compose.ComposeDialogFragment;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.MotifSongsActivity;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.MyProgressDialogFragment;

public class MotifActivity extends AppCompatActivity
        implements ComposeDialogFragment.ComposeDialogListener
        , MotifPlayFragment.OnFragmentInteractionListener
        , CPlayer.PlayDidEndListener, CPlayer.PlayStopFinishListener {

    CPlayer player;
    Composer composer;
    /**
     * 0 means stopped; any other value is the state that startPlayer returned.
     */
    private int playState;
    MotifPlayFragment playFragment;
    private TextView titleView;
    MyProgressDialogFragment progressDialog;
    /**
     * Assigned in onCreate and again in onComposeConfirmed; openSongActivity starts SongActivity
     * through it from the worker thread, and the delete toast uses it.
     */
    Context context;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.gc();

        // initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motif);
        Toolbar toolbar = (Toolbar) findViewById(R.id.abtoolbar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        player = CPlayer.getInstance();
        player.setDidEndListener(this);
        composer = Composer.getInstance();

        // retrieve motif
        Bundle bundle = getIntent().getExtras();
        // With no extras, composer.motif must already hold a motif, because the tempo line below
        // reads it in every case.
        if(bundle != null){
            Long id = bundle.getLong("id");
            // Loads the row, restores its note file into the native score and uses its measure
            // count as the player's motif range.
            composer.motif  = new Select().from(Motif.class).where("Id = ?", id).executeSingle();
            composer.motif.restore();
            player.maxMeasureMotif = composer.motif.measure;
            ((TextView)toolbar.findViewById(R.id.abtoolbar_title)).setText(composer.motif.title);
        }

        player.setPlayTempo(composer.motif.tempo);
        player.resetMeasure();
        this.playState = 0;

        // set title editor
        titleView = (TextView)toolbar.findViewById(R.id.abtoolbar_title);
        // Tapping the toolbar title opens a dialog prefilled with the current title, all selected.
        // OK saves the new title at once through updateTitle, Cancel does nothing, and a usage
        // event is sent each time the dialog opens.
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText text = new EditText(MotifActivity.this);
                text.setInputType(InputType.TYPE_CLASS_TEXT);
                text.setText(composer.motif.title);
                text.selectAll();

                AlertDialog.Builder dialog = new AlertDialog.Builder(MotifActivity.this)
                        .setTitle("モチーフ名入力")
                        .setView(text)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {updateTitle(text.getText().toString());}
                        })
                        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                dialog.show();

                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
                        .setAction("click").setLabel("motif name editor").build());
            }
        });

        this.handler = new Handler();

        playFragment = (MotifPlayFragment)getFragmentManager().findFragmentById(R.id.playFragment);
        context = this;
    }
    /**
     * Saves only the row, not the note file, so a rename is stored even if save is never pressed.
     */
    private void updateTitle(String title){
        composer.motif.title = title;
        composer.motif.save();

        TextView titleView = (TextView) findViewById(R.id.abtoolbar_title);
        titleView.setText(title);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_motif, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_delete);
        // Delete is hidden while the motif has no row id, meaning it was never saved.
        if(composer.motif.getId() == null){
            menuItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId()){
            case android.R.id.home:
                stopAndLeave(); // stop playing and leave
                break;
            case R.id.menu_save:
                saveMotif();
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
                        .setAction("click").setLabel("motif save btn").build());
                break;
            case R.id.menu_delete:
                // Pauses a running playback before the confirmation; any exception from that is
                // logged and the dialog is still shown.
                try{
                    if(player.isRunning){
                        playFragment.pausePlayback();
                    }
                }catch(Exception ex){
                    Log.e("motif", "stop");
                }
                confirmDelete();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        stopAndLeave(); // stop playing and leave
    }

    /**
     * Detaches this as the end listener and stops the player with this as the stop-finish
     * listener; the finish happens in onPlayStopFinished.
     */
    public void stopAndLeave(){
        player.resetDidEndListener();
        player.stopPlayer(this);
    }

    @Override
    public int getNextPlayState(int currentState) {
        int result = 0;
        if(currentState == 0){
            playState = player.startPlayer(1); // start playing
            result = playState;
        }else{
            player.stopPlayer();
            playState = 0;
        }

        return result;
    }

    @Override
    public double getCurrentTime() {
        return player.getCurrentTime();
    }

    @Override
    public double getTotalDuration() {
        return player.getMotifTotalTime();
    }

    @Override
    public void moveToNextMeasure() {
        player.ffMotif();
    }

    @Override
    public void moveToPreviousMeasure() {
        player.rewMotif();
    }

    @Override
    public void onComposeConfirmed() {
        context = this;
        // The dialog is shown and dismissed on the main thread; only composing runs on a worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = MyProgressDialogFragment.newInstance(null, "作曲中...");
                progressDialog.show(getFragmentManager(), "progress");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Composes, resets the measure position, takes the tempo from the
                        // sequencer and sets the song's measure count before SongActivity is
                        // opened, so the song screen starts with these values.
                        composer.compose();
                        player.resetMeasure();
                        player.syncTempoFromSeq();
                        player.maxMeasureSong = composer.song.measure;
                        openSongActivity();
                        // Dismissal is posted back to the main thread, and it allows state loss
                        // because SongActivity may already have moved this activity past saving
                        // its state.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismissAllowingStateLoss();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    public void openSongList() {
        startActivity(new Intent(this, MotifSongsActivity.class));
    }

    /**
     * Runs on the compose worker thread and uses the context field rather than this.
     */
    final void openSongActivity() {
        startActivity(new Intent(context, SongActivity.class));
    }

    @Override
    public Motif getMotif() {
        return composer.motif;
    }

    /**
     * Writes the row and the note file, then shows the saved toast.
     */
    private void saveMotif() {
        composer.motif.saveUserMotif();
        Toast.makeText(this,R.string.saved_app_completion,Toast.LENGTH_SHORT).show();
    }
    /**
     * Reached after the stop requested in stopAndLeave completes. It lets the fragment, if still
     * attached, end its playback UI, then resets the measure position and finishes.
     */
    @Override
    public void onPlayStopFinished() {
        MotifPlayFragment fragment = (MotifPlayFragment) getFragmentManager().findFragmentById(R.id.playFragment);
        if (fragment != null) {
            fragment.onPlaybackFinished();
        }
        player.resetMeasure();
        this.finish();
        System.gc();
    }
    /**
     * resetPlayState runs on the calling thread, while resetPlayback is posted to the handler
     * created in onCreate on the main thread.
     */
    @Override
    public void onPlayDidEnd() {
        playFragment.resetPlayState();
        handler.post(new Runnable() {
            @Override
            public void run() {
                playFragment.resetPlayback();
            }
        });
    }

    @Override
    public int getCurrentMeasureIndex() {
        return player.getMotifCurrentMeasure();
    }
    /**
     * OK deletes the motif (its song links, row and file), shows a toast, finishes and sends an
     * event; cancel only closes the dialog.
     */
    public void confirmDelete(){
        final String title = getMotif().title;
        final String message = "「" + title + "」を削除しますか？";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_name_delete_dialog);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMotif().deleteMotif();
                Toast.makeText(context, R.string.toast_delete_motif, Toast.LENGTH_SHORT).show();
                finish();
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("UX")
                        .setAction("click").setLabel("motif delete").build());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }
}
