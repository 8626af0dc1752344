/*
 * Shows the saved songs in a RecyclerView through SongListAdapter and handles each row's callbacks
 * for picking, playing and deleting a song. A play tap loads the song into the shared Composer and
 * toggles the shared CPlayer. While a song plays, a 100 ms timer polls the player's time and
 * redraws that row's progress circle. The fields playState, selectedSongId, progressTimer and
 * progressView hold this playback state across rows and callbacks. The hosting activity must
 * implement OnSongSelectListener, and the view must be injected before onActivityCreated builds
 * the list.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ListCommonImageButton;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ProgressCircleView;

/**
 * Fragment that presents a list of Songs.
 *
 */
public class SongsFragment extends Fragment implements SongListAdapter.OnItemClickListener{

    /**
     * Set in onAttach and cleared in onDetach; onSongClicked forwards song ids through it.
     */
    private OnSongSelectListener listener;
    RecyclerView recyclerView;
    SongListAdapter adapter;
    private CPlayer player;
    private Composer composer;
    /**
     * Holds -1 when no song is chosen, which is the value loadSongs leaves; otherwise it holds the
     * id last passed to selectSong.
     */
    int selectedSongId;
    int playState; // 0: stopped, 1: playing
    /**
     * The player time from the last timer tick, reset to 0 when the timer is stopped.
     */
    float progress;
    /**
     * The progress circle of the playing row; each timer tick draws into whatever this points to
     * at that moment.
     */
    ProgressCircleView progressView;

    public static SongsFragment newInstance() {
        return new SongsFragment();
    }

    public SongsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = CPlayer.getInstance();
        composer = Composer.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_song_list, container, false);
        // Fills recyclerView, which setupRecyclerView later relies on.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        try {
            listener = (OnSongSelectListener) activity;
        } catch (ClassCastException e) {
            // A host that doesn't implement the interface fails at attach time rather than on the
            // first song click.
            throw new ClassCastException(activity.toString()
                    + "must implement listener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter has to exist before loadSongs, because setSongs hands the list to it.
        setupRecyclerView();
        loadSongs();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress timer ends with the list.
        cancelTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("song list screen");
    }

    private void setupRecyclerView(){
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new SongListAdapter(this);

        recyclerView.setAdapter(adapter);
    }

    public void loadSongs(){
        try {
            // Loads every Song row, newest first; on any exception it only logs, and the list
            // keeps what it showed before.
            List<Song> songs = new Select().from(Song.class).orderBy("CreateDate DESC").execute();
            setSongs(songs);
        } catch (Exception e) {
            Log.e("SongsFragment", "loadSongs error");
        }
        selectedSongId = -1;
    }

    public void reloadSongs(){
        List<Song> songs = null;
        try {
            // Shows the songs of the composer's current motif, falling back to an empty list if
            // reading them throws.
            songs = Composer.getInstance().motif.getSongs();
        } catch (Exception e) {
            songs = new ArrayList<Song>();
        }
        setSongs(songs);
    }

    public void selectSong(Long songId){
        composer.song = new Select().from(Song.class).where("Id = ?", songId).executeSingle();
        composer.song.loadSong();
        selectedSongId = songId.intValue();
    }

    public void setSongs(List<Song> songs) {
        adapter.setSongs(songs);
    }

    public interface OnSongSelectListener{
        void onSongSelected(Long songId);
    }

    // SongListAdapter.OnItemClickListener
    @Override
    public void onSongClicked(Long songId) {

        // Playback and row highlights are cleared before the activity hears of the new song.
        stopPlayback();
        clearSelections();
        listener.onSongSelected(songId);
    }

    public int togglePlayer(int state){
        // A state of 0 starts the player from 0 and returns whatever startPlayer reports; any
        // other state stops it and returns 0, so togglePlayer(1) always means stop.
        int newState = 0;
        if(state == 0){
            newState = player.startPlayer(0);
        }else{
            player.stopPlayer();
        }
        return newState;
    }

    public void resetPlayer(){
        player.resetMeasure();
    }

    public double getTotalTime(){
        return player.getSongTotalTime();
    }

    public double getCurrentTime(){
        return player.getCurrentTime();
    }

    @Override
    public void onItemSelected(final ImageButton imgButton, int songId) {
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListCommonImageButton imgButton = (ListCommonImageButton)v;
                if(selectedSongId != -1 & imgButton.linkedValue.intValue() != selectedSongId){
                    stopPlayback();
                    resetPlayer();
                    clearSelections();
                }
                selectSong(imgButton.linkedValue);
                playState = togglePlayer(playState);

                View parentView = (View)imgButton.getParent();
                progressView = (ProgressCircleView)parentView.findViewById(R.id.progress_circle);
                    // playState now holds the result of the toggle; values other than 0 and 1
                    // leave the button and timer untouched.
                    switch (playState){
                        case 0:
                            imgButton.setSelected(false);
                            playState = 0;
                            // This only ends the timer, leaving the circle at its last percentage.
                            cancelTimer();
                            break;

                        case 1:
                            imgButton.setSelected(true);
                            playState = 1;
                            startProgressTimer(imgButton);
                            break;
                    }
            }
        });

        View parentView = (View)imgButton.getParent();
        ProgressCircleView progressView = (ProgressCircleView)parentView.findViewById(R.id.progress_circle);
        // Every rebound row starts at zero, since recycled views may carry another song's
        // progress.
        progressView.setProgress(0);
        ListCommonImageButton selectButton = (ListCommonImageButton)imgButton;
        // A rebound row showing the playing song gets its selected look back and a fresh timer
        // tied to this button and its circle.
        if((playState == 1) &
                (selectButton.linkedValue.longValue() == selectedSongId)){
            imgButton.setSelected(true);
            stopProgressTimer();
            this.progressView = progressView;
            startProgressTimer(selectButton);
        }
    }

    /**
     * Non-null only while a timer runs; startProgressTimer does nothing while one exists.
     */
    private Timer progressTimer = null;

    private void startProgressTimer(final ImageButton button)
    {
        // create timer
        if(progressTimer == null)
        {
            final Handler handler = new Handler();
            // The timer runs on its own daemon thread, so each tick posts to a handler made on the
            // calling thread before it touches any views.
            progressTimer = new Timer(true);

            // update progress
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            int percent = 0;
                            if(playState == 1) {
                                progress = (float) getCurrentTime();
                                double total = getTotalTime();
                                // For example, a current time of 30 and a total of 120 give 100 ×
                                // 30 / 120, which is 25 percent.
                                percent = (int) (100.0f * progress / total);
                                progressView.setProgress(percent);
                                progressView.invalidate();
                                if(progress >= total){
                                    // Reaching the total stops the player and resets the circle,
                                    // and the button loses its selected look.
                                    stopPlayback();
                                    button.setSelected(false);
                                }
                            }
                        }
                    });
                }
            }, 0, 100);
        }
    }

    private void stopProgressTimer(){
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
            progress = 0.0f;
            // progressView must already be set here, since a running timer was always started
            // after it was assigned.
            progressView.setProgress(0);
            progressView.invalidate();
        }
    }

    void cancelTimer(){
        if(progressTimer != null){
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    public void stopPlayback(){
        // Stopping always leaves playState at 0.
        playState = togglePlayer(1);
        stopProgressTimer();
    }

    void clearSelections(){
        // Only rows currently attached to the list are reset; each one must contain both the
        // select button and the progress circle.
        for(int idx = 0,n = recyclerView.getChildCount(); idx < n; idx++){
            View child = recyclerView.getChildAt(idx);
            View selectButton = child.findViewById(R.id.list_select_button);
            selectButton.setSelected(false);
            ProgressCircleView progressView = (ProgressCircleView)child.findViewById(R.id.progress_circle);
            progressView.setProgress(0);
            progressView.invalidate();
        }
    }

    @Override
    public void onMenuClicked(final Song song, final int position) {
        // 削除確認ダイアログを開く
        String message = "「" + song.title + "」を削除しますか？";
        AlertDialog.Builder alertDlg = new AlertDialog.Builder(getActivity());
        alertDlg.setTitle(R.string.title_name_delete_dialog);
        alertDlg.setMessage(message);
        alertDlg.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        song.deleteSong();
                        // SongFragmentを更新する
                        List songList = new Select().from(Song.class).orderBy("CreateDate DESC").execute();
                        setSongs(songList);
                        adapter.refreshItem(position);

                        Toast.makeText(getActivity(), R.string.msg_name_delete_completed, Toast.LENGTH_SHORT).show();

                        // Google Analytics
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX")
                                .setAction("click")
                                .setLabel("song delete")
                                .build());
                    }
                });
        // Cancel has no handler, so it only closes the dialog.
        alertDlg.setNegativeButton(android.R.string.cancel, null);
        alertDlg.create().show();
    }
}
