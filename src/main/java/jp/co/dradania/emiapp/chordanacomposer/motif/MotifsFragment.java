/*
 * Lists saved motifs newest first and lets the user play, open, inspect or delete each one.
 * Lifecycle order matters: onCreate takes the player and composer singletons, onCreateView injects
 * motifListView, and onActivityCreated builds the adapter and loads rows from the database. The
 * adapter calls back through onSelectClick, onOpenClick, onMotifClick and onOptionsClick. Playback
 * state lives in shared fields (playState, selectedId, playedTime, timer, progressView). A play
 * click loads the motif, builds its score and starts the player, and a 100 ms timer then advances
 * the row's progress ring. The hosting activity must implement OnMotifSelectListener.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.activeandroid.query.Select;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ListCommonImageButton;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ProgressCircleView;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreMaker;

/**
 * 作成済みフレーズ一覧画面。
 * <p>
 * {@link MotifsFragment.OnMotifSelectListener}
 * インタフェースを実装したアクティビティに接続します。
 * </p>
 */
public class MotifsFragment extends Fragment implements MotifListAdapter.OnItemClickListener {

    /**
     * Filled by the view injector in onCreateView, so it is null before that.
     */
    RecyclerView motifListView;
    int playState;  // 0:停止中 １:再生中
    /**
     * At most one timer exists, and a non-null value means the progress ring is being advanced.
     */
    private Timer timer = null;
    /**
     * Seconds of playback counted by the timer, in 0.1 steps.
     */
    float playedTime;
    /**
     * Id of the motif last loaded for playback; -1 means none.
     */
    int selectedId;
    public Motif playingMotif;
    private CPlayer player;
    private Composer composer;
    private ScoreMaker scoreMaker;
    /**
     * Valid only between onAttach and onDetach, so onOpenClick outside that window hits null.
     */
    private OnMotifSelectListener selectListener;
    MotifListAdapter adapter;
    ProgressCircleView progressView;
    boolean ready;

    /**
     * 新しいインスタンスを生成します。
     * @return 新しいインスタンス
     */
    public static MotifsFragment newInstance() {
        return new MotifsFragment();
    }

    /**
     * コンストラクタです。
     */
    public MotifsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = CPlayer.getInstance();
        composer = Composer.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_motif, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast so that a host missing the interface is caught at attach time rather than
            // at the first open click.
            selectListener = (OnMotifSelectListener)activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRecyclerView();
        // The adapter must exist before rows are loaded into it, hence this order.
        loadMotifs();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress timer ends with the list.
        stopTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("motif list screen");

        // set motif list height
        Display display = ((WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Full screen height in pixels; the 1.0 factor leaves it unchanged, so 1920 stays 1920.
        int height = (int)(metrics.heightPixels * 1.0);
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams)motifListView.getLayoutParams();
        param.height = height;
        motifListView.setLayoutParams(param);
    }

    private void initRecyclerView() {
        motifListView.setHasFixedSize(false);
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        motifListView.setLayoutManager(lm);
        // With no off-screen cache, rows leaving the screen are rebound when they return, which
        // reruns onSelectClick for them.
        motifListView.setItemViewCacheSize(0);
        adapter = new MotifListAdapter(this);
        motifListView.setAdapter(adapter);
        motifListView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                View view = holder.itemView;
                LayoutInflater inflater = getActivity().getLayoutInflater();
                LinearLayout measureList = (LinearLayout) view.findViewById(R.id.measure_list);
            }
        });
        // The callback is queried during drawing, so expandList runs on every child draw and
        // replaces the height set in onStart with MATCH_PARENT.
        motifListView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
            // 描画順は変えず、リストを広げる
            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {
                expandList();
                return i;
            }
        });

        selectedId = -1;
    }

    public void loadMotifs() {
        try {
            // Sorting on CreateDate DESC puts the newest motif first.
            List<Motif> motifs = new Select().from(Motif.class).orderBy("CreateDate DESC").execute();
            setMotifs(motifs);
        }
        catch(Exception e){
            // On failure the adapter keeps whatever it last showed.
            Log.e("MotifsFragment", "loadMotifs error");
        }
        // Starts without a motif; onMotifClick supplies one before any drawing.
        scoreMaker = new ScoreMaker(getActivity(), (Motif) null);
        ready = false;
    }

    public void setMotifs(List<Motif> motifs){
        adapter.setMotifs(motifs);
    }

    public interface OnMotifSelectListener {
        public void onMotifSelected(Long id);
    }

    @Override
    public void onSelectClick(ImageButton listButton, int position) {
        // Rebinding a row replaces the button's listener, so each button has exactly one handler.
        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ListCommonImageButton listButton = (ListCommonImageButton) view;
                final boolean hadSelection = (selectedId != -1);

                // Switching to a different motif first stops the current one and unchecks all
                // visible rows.
                if (hadSelection & (listButton.linkedValue.intValue() != selectedId)) {
                    stopPlaying();
                    clearSelection();
                }

                // The score is built before the toggle, so the player starts on the newly chosen
                // motif.
                playMotif(listButton.linkedValue);
                // From 0 this starts the player and takes its return value as the new state. From
                // 1 it stops the player and yields 0.
                playState = togglePlayer(playState);
                // Climbs the view tree from button to row, so the progress ring belongs to the
                // clicked row.
                View listItem = (View) listButton.getParent();
                progressView = (ProgressCircleView) listItem.findViewById(R.id.play_progress);

                ViewParent headerBar = listItem.getParent();
                View listView = (View) headerBar.getParent();
                final Button motifOptions = (Button) listView.findViewById(R.id.motif_options);

                switch (playState) {
                    case 0:
                        listButton.setSelected(false);
                        playState = 0;
                        stopTimer();
                        break;

                    case 1:
                        listButton.setSelected(true);
                        playState = 1;
                        startTimer(listButton);
                        break;
                }
            }
        });
        // A freshly bound row always starts with an empty progress ring.
        ProgressCircleView progressView = (ProgressCircleView) ((View) listButton.getParent()).findViewById(R.id.play_progress);
        progressView.setProgress(0);
    }

    @Override
    public void onOpenClick(Long motifId) {
        selectListener.onMotifSelected(motifId);
    }

    public void playMotif(Long motifId) {
        playingMotif = new Select().from(Motif.class).where("Id = ?", motifId).executeSingle();
        playingMotif.makeScore(true);
        // The Long id is narrowed to int to compare with the button's linked value.
        selectedId = motifId.intValue();
    }

    public int togglePlayer(int playState) {
        if ( playState == 0 ) {
            return player.startPlayer(1);
        }
        else {
            player.stopPlayer();
            return 0;
        }
    }

    public Double getTotalTime() {
        return player.getMotifTotalTime();
    }

    /**
     * The timer thread cannot touch views, so each tick posts to a Handler created here, on the
     * clicking thread. The true flag makes it a daemon thread.
     */
    private void startTimer(final ImageButton button) {
        if (timer == null) {
            final Handler handler = new Handler();
            timer = new Timer(true);
            timer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (playState == 1){
                                playedTime += 0.1F;
                                Double totalTime = getTotalTime();
                                // Percent of playback done; for example 1.5 s of a 6.0 s motif
                                // gives 1.5*100/6.0 = 25.
                                int progress = (int) (playedTime * 100 / totalTime);
                                progressView.setProgress(progress);
                                progressView.invalidate();
                                // Reaching the total stops the player and the timer and unchecks
                                // the button.
                                if ( playedTime >= totalTime ) {
                                    stopPlaying();
                                    button.setSelected(false);
                                }
                            }
                        }
                    });
                }
            }, 0, 100);
        }
    }

    /**
     * Does nothing when no timer runs; otherwise it zeroes the elapsed time and the ring.
     * progressView was set by the click that started the timer.
     */
    final void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            playedTime = 0;
            progressView.setProgress(0);
            progressView.invalidate();
        }
    }

    public void stopPlaying(){
        if (playState == 1){
            stopTimer();
            // Passing 1 takes the stop branch, so playState becomes 0.
            playState = togglePlayer(1);
            Log.i("Stop Playing Motif", "");
        }
    }

    @Override
    public void onMotifClick(View view, Motif motif, int position) {
        // Any running playback ends before the measure score is drawn.
        if (playState == 1) {
            stopPlaying();
            clearSelection();
        }
        scoreMaker.setMotif(motif);
        scoreMaker.drawMeasure(view, position, true);
    }

    /**
     * Only attached rows are unchecked; rows bound later get their state from their own bind.
     */
    final void clearSelection() {
        final int childCount = motifListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            motifListView.getChildAt(i).findViewById(R.id.toggleButton).setSelected(false);
        }
    }

    @Override
    public void onOptionsClick(final Motif motif, final int position) {

        final String dialogMessage = "「" + motif.title + "」を削除しますか？";
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.action_delete);
        builder.setMessage(dialogMessage);
        // On confirmation the motif is deleted and the list is reloaded from the database, so the
        // rows match the stored data. Cancel only closes the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                motif.deleteMotif();
                List<Motif> motifs = new Select().from(Motif.class).orderBy("CreateDate DESC").execute();
                setMotifs(motifs);
                adapter.refreshItem(position);

                Toast.makeText(getActivity(), R.string.toast_delete_motif, Toast.LENGTH_SHORT).show();
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("motif delete")
                        .build());
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Sets a fresh MATCH_PARENT layout on every call, overriding any pixel height set earlier.
     */
    final void expandList() {
        // 最初に見えるリストサイズを変えている
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        motifListView.setLayoutParams(param);
    }
}
