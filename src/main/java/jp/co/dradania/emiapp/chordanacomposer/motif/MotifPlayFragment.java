/*
 * Shows one motif as a scrolling list of measures and plays it back with a moving position marker
 * and an elapsed/remaining time display. It also hosts a panel for editing notes and settings. The
 * host activity supplies the motif, the current measure, the time and each play-state transition
 * through OnFragmentInteractionListener. Composer.getInstance() supplies composer.motif, which the
 * edit callbacks change. Playback uses two timers whose tasks post to the handler: one advances
 * the measure list every 50 ms while playState is 1, the other refreshes the time display every 30
 * ms. Edits from the two edit fragments and from ScoreView change composer.motif and redraw the
 * affected measure through ScoreMaker.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.ComposeDialogFragment;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.edit.EditScoreFragment;
import jp.co.dradania.emiapp.chordanacomposer.edit.EditSettingFragment;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreMaker;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView.EditScoreMode;

/**
 * MotifPlayFragment is a fragment to preview or play motif.
 */
public class MotifPlayFragment extends Fragment implements
        EditScoreFragment.OnEditScoreListener,
        EditSettingFragment.OnEditSettingListener,
        MotifMeasureListAdapter.OnItemClickListener,
        ScoreView.OnScoreViewListener {

    /** Argument keys **/
    private static final String ARG_MOTIF_ID = "motif_id";

    /** The "PLAY" button. */
    ImageButton playButton;

    /** THe measure list view. */
    @InjectView(R.id.listview_measures)
    RecyclerView measureListView;

    /**
     * Shows the motif title, set from listener.getMotif() in onStart.
     */
    @InjectView(R.id.text_title)
    TextView titleTextView;

    /**
     * Shows the motif's formatted creation date, set in onStart.
     */
    @InjectView(R.id.text_create_date)
    TextView createDateTextView;


    /** The Controller instance. */
    private Composer composer;

    /** The ScoreMaker instance. */
    private ScoreMaker scoreMaker;

    /**
     * The host activity, cast in onAttach and cleared in onDetach. The click handlers and timer
     * callbacks call it without a null check, so they assume the fragment is attached.
     */
    OnFragmentInteractionListener listener;

    /** Measure list adapter. */
    private MotifMeasureListAdapter measureListAdapter;

    private double playTime;

    /**
     * Created by startPlayback and set to null when cancelled, so a non-null value means the
     * measure-scrolling timer is running.
     */
    private Timer animationTimer = null;
    /**
     * Non-null while the time-display timer runs; PlayTimerTask checks it, so updates queued after
     * stopUiTimer skip their work.
     */
    Timer uiTimer;
    private PlayTimerTask uiUpdateTask;
    /**
     * Cached by resetTimeDisplay and read by updateTimeDisplay to compute the remaining time, so
     * resetTimeDisplay has to run first.
     */
    private Double totalDuration;

    /**
     * 0 after a reset. Play and pause take the next value from listener.getNextPlayState, and 1
     * means playing for the scroll timer and for startMeasureAnimation.
     */
    int playState;

    private String motifId;

    /**
     * Created in onCreate, so runnables posted to it run on the main thread's looper, where views
     * may be touched.
     */
    Handler handler;

    /** 0: score edit page, 1: setting edit page */
    int editTab;

    ImageButton scoreTabButton;
    ImageButton settingTabButton;
    RelativeLayout editPanel;
    FrameLayout editPanelContainer;

    /**
     * Both edit fragments are created in onCreate, added hidden to edit_panel_container in
     * onCreateView and swapped by selectEditPage. scoreEditFragment also holds the edit mode,
     * selected measure and edit position that this fragment reads and writes.
     */
    EditScoreFragment scoreEditFragment;
    private EditSettingFragment settingEditFragment;

    // Container Activity must implement this interface
    public interface OnFragmentInteractionListener {
        Motif getMotif();

        /**
         *
         * @return current playing measure
         */
        int getCurrentMeasureIndex();

        /**
         *
         * @return the next play state
         */
        int getNextPlayState(int currentState);

        void openSongList();

        void moveToPreviousMeasure();

        void moveToNextMeasure();

        double getCurrentTime();

        double getTotalDuration();
    }

    public MotifPlayFragment() {
        // Required empty public constructor
    }

    /**
     * Reads the motif id argument, creates the handler and both edit fragments, and starts on the
     * score page with playback stopped. The edit fragments have to exist before onCreateView adds
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            motifId = getArguments().getString(ARG_MOTIF_ID);
        }

        playTime = 0.0;
        handler = new Handler();

        scoreEditFragment = new EditScoreFragment();
        scoreEditFragment.setListener(this);
        settingEditFragment = new EditSettingFragment();
        settingEditFragment.setListener(this);

        editTab = 0;

        playState = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_motif_play, container, false);
        // Fills the @InjectView fields before any of them is used below or in later callbacks.
        ButterKnife.inject(this, view);

        // Both edit pages share one container and start hidden; selectEditPage later shows one and
        // hides the other.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.edit_panel_container, scoreEditFragment);
        transaction.add(R.id.edit_panel_container, settingEditFragment);
        transaction.hide(scoreEditFragment);
        transaction.hide(settingEditFragment);
        transaction.commit();

        scoreTabButton = (ImageButton) view.findViewById(R.id.toggle_tab0);
        // The score page starts as the selected tab, matching editTab 0.
        scoreTabButton.setSelected(true);
        scoreTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the tab that is already selected does nothing.
                if (!scoreTabButton.isSelected()) {
                    scoreTabButton.setSelected(true);
                    settingTabButton.setSelected(false);
                    selectEditPage(0);
                    // Re-applying the checked radio button restores the score fragment's edit mode
                    // before onModeChanged pushes that mode to every attached ScoreView.
                    scoreEditFragment.onTabChecked(scoreEditFragment.tabGroup.getCheckedRadioButtonId());
                    onModeChanged(scoreEditFragment.editMode);

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("motif edit score tab")
                            .build());
                }
            }
        });

        settingTabButton = (ImageButton) view.findViewById(R.id.toggle_tab1);
        settingTabButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!settingTabButton.isSelected()) {
                    scoreTabButton.setSelected(false);
                    settingTabButton.setSelected(true);
                    selectEditPage(1);
                    // The settings page has no note editing, so the mode is forced to None and any
                    // note selection is cleared from the visible scores.
                    scoreEditFragment.editMode = EditScoreMode.None;
                    onModeChanged(scoreEditFragment.editMode);
                    resetScoreViews();

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("motif edit setting tab")
                            .build());
                }
            }
        });

        editPanelContainer = (FrameLayout) view.findViewById(R.id.edit_panel_container);
        editPanel = (RelativeLayout) view.findViewById(R.id.edit_panel);

        ImageButton closeButton = (ImageButton) view.findViewById(R.id.button_edit_close);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editPanel.setVisibility(View.GONE);
                editPanelContainer.setVisibility(View.GONE);
                // With the panel gone, the list is anchored back above the measure bar and note
                // editing is switched off.
                alignAboveMeasureBar();

                scoreEditFragment.editMode = EditScoreMode.None;
                onModeChanged(scoreEditFragment.editMode);
                resetScoreViews();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws a ClassCastException with a message naming the activity when it does not
        // implement the listener.
        try {
            listener = (OnFragmentInteractionListener) activity;
            composer = Composer.getInstance();

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The playback timers end with the screen; updates already posted then do nothing.
        playState = 0;
        stopPlaybackTimers();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each start begins with playState 0.
        playState = 0;
        // The transport and navigation buttons live in the activity's layout, so they are looked
        // up there and their listeners are set again on every start.
        playButton = (ImageButton) getActivity().findViewById(R.id.button_play);
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The next state is taken before the button's selected flag picks the action.
                // Unselected starts both timers; selected only stops them, which leaves the time
                // display in place as a pause.
                playState = listener.getNextPlayState(playState);
                if (!v.isSelected()) {
                    startPlayback();

                    v.setSelected(true);

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("motif play btn")
                            .build());
                } else {
                    stopPlaybackTimers();

                    v.setSelected(false);

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("motif pause btn")
                            .build());
                }
            }
        });

        ImageButton forwardButton = (ImageButton) getActivity().findViewById(R.id.button_skip_next);
        forwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skips only while the current index is below the last measure; with 8 measures,
                // for example, it stops at index 7.
                if (listener.getCurrentMeasureIndex() < listener.getMotif().measure - 1) {
                    listener.moveToNextMeasure();
                    scrollToMeasure(1);

                    MyApp.tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setAction("click")
                            .setLabel("motif skip next btn")
                            .build());
                }
            }
        });

        ImageButton backwardButton = (ImageButton) getActivity().findViewById(R.id.button_skip_back);
        backwardButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // scrollToMeasure(-1) shows the row before the current one, or row 0 when the
                // current index is 0.
                listener.moveToPreviousMeasure();
                scrollToMeasure(-1);

                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("motif skip back btn")
                        .build());
            }
        });

        // Get a tab of navi
        Button btn = (Button) getActivity().findViewById(R.id.tab1);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show compose dialog
                new ComposeDialogFragment().show(getFragmentManager(),
                        "compose_dialog");

                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("motif compose tab")
                        .build());
            }
        });
        btn = (Button) getActivity().findViewById(R.id.tab2);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.openSongList();

                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("motif song list tab")
                        .build());
            }
        });
        btn = (Button) getActivity().findViewById(R.id.tab3);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Show Edit Panel
                editPanel.setVisibility(View.VISIBLE);
                editPanelContainer.setVisibility(View.VISIBLE);
                // Reopens the page that was selected last and anchors the list above the panel.
                selectEditPage(editTab);
                alignAboveEditPanel();

                // The note edit mode comes back only with the score page.
                if (editTab == 0) {
                    scoreEditFragment.onTabChecked(scoreEditFragment.tabGroup.getCheckedRadioButtonId());
                }
                onModeChanged(scoreEditFragment.editMode);

                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        .setLabel("motif edit tab")
                        .build());
            }
        });

        // The player tempo is taken from composer.motif, while the title and date below come from
        // listener.getMotif().
        CPlayer.getInstance().setPlayTempo(composer.motif.tempo);

        // Also caches totalDuration for later updateTimeDisplay calls.
        resetTimeDisplay();

        titleTextView.setText(listener.getMotif().title);
        createDateTextView.setText(listener.getMotif().getFormattedCreateDate());

        // Pushes the current edit mode to the attached rows, which also clears the note selection
        // and sets the list's frozen state.
        onModeChanged(scoreEditFragment.editMode);

        MyApp.tracker.setScreenName("motif play screen");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupMeasureList has to run first because initScoreView hands the motif to the adapter
        // that setupMeasureList creates.
        setupMeasureList();
        initScoreView();
    }

    /**
     * Setup measure list.
     */
    private void setupMeasureList() {
        // setup measure list
        measureListView.setHasFixedSize(false);
        // With a view cache size of 0, rows scrolled off screen go straight to the recycled pool
        // and are bound again when they return.
        measureListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        measureListView.setItemViewCacheSize(0);

        measureListAdapter = new MotifMeasureListAdapter(this);
        measureListView.setAdapter(measureListAdapter);

        measureListView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                View vw = holder.itemView;
                Integer pos = holder.getAdapterPosition();
            }
        });
        // Keeps the default drawing order by returning i unchanged, and uses each call to
        // re-anchor the list. The list goes above the edit panel while a note edit mode is active,
        // and above the measure bar when editing is off and the panel is hidden.
        measureListView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {

            @Override
            public int onGetChildDrawingOrder(int childCount, int i) {

                if (scoreEditFragment.editMode == EditScoreMode.None) {
                    if (editPanel.getVisibility() != View.VISIBLE) {
                        alignAboveMeasureBar();
                    }
                } else {
                    alignAboveEditPanel();
                }
                return i;
            }
        });
    }

    public void initScoreView() {
        updateMeasureList();
        // ScoreMaker is built from listener.getMotif(); onItemClick and the note callbacks draw
        // with it.
        scoreMaker = new ScoreMaker(getActivity(), listener.getMotif());
    }

    /**
     * Update measure list.
     */
    public void updateMeasureList() {
        // Hands the current motif to the adapter so the rows reflect it.
        measureListAdapter.setMotif(listener.getMotif());
    }

    /**
     * Receives a row view and its measure index from the adapter listener. It draws that measure
     * with ScoreMaker, wires the row's ScoreView to this fragment, and tags it with the index so
     * findViewWithTag can locate it for redraws.
     */
    @Override
    public void onItemClick(View v, int position) {
        // 譜面描画部分
        scoreMaker.drawMeasure(v, position, true);
        ScoreView sv = (ScoreView) v.findViewById(R.id.sv_score);

        sv.setScoreViewListener(this);
        sv.setTag(position);

        // The highlight is restored only on the selected note's measure row.
        if (position == scoreEditFragment.selectedMeasure) {
            sv.setSelectedMusicNoteView(scoreEditFragment.editPosition);
        }
    }

    /**
     * Starts the scroll timer only if it is not already running, then starts the time-display
     * timer and keeps the screen on. The 50 ms task only posts to the handler, so scrolling
     * happens on the main thread and only while playState is 1.
     */
    final void startPlayback() {
        if (animationTimer == null) {
            animationTimer = new Timer(true);
            animationTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // 1: playing
                            if (playState == 1) {
                                scrollToMeasure(1);
                            }
                        }
                    });
                }
            }, 0, 50);
        }

        startUiTimer();

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Full stop: cancels both timers, sets playTime and the time display back to zero, clears the
     * marker animation on the current measure and lets the screen turn off.
     */
    final void stopPlayback() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
            playTime = 0.0;
        }

        stopUiTimer();

        resetTimeDisplay();

        clearCurrentAnimation();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Same as stopPlayback but leaves the time display as it is; pause and the play-button toggle
     * use it.
     */
    final void stopPlaybackTimers() {
        if (animationTimer != null) {
            animationTimer.cancel();
            animationTimer = null;
            playTime = 0.0;
        }

        stopUiTimer();

        clearCurrentAnimation();

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Returns to the stopped state and shows the row before the current measure. The button is
     * unselected, so the next click starts playback.
     */
    public void resetPlayback() {
        playState = 0;
        stopPlayback();

        playButton.setSelected(false);
        scrollToMeasure(-1);
    }

    /**
     * Advances playState through the activity as a play-button click would, then stops the timers
     * without clearing the time display.
     */
    public void pausePlayback() {
        playState = listener.getNextPlayState(playState);
        stopPlaybackTimers();

        playButton.setSelected(false);
    }

    public void resetPlayState() {
        playState = 0;
    }

    /**
     * The stop is posted to the handler, so the timers and views are handled on the main thread
     * whichever thread reports the end.
     */
    public void onPlaybackFinished() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                stopPlayback();
                playButton.setSelected(false);
            }
        });
    }

    /**
     * Shows 00.00 elapsed and the full duration as remaining. For example, a total of 12.25 shows
     * "-12.25" and sets a progress maximum of 1225, since progress counts hundredths.
     */
    private void resetTimeDisplay() {
        TextView elapsed = (TextView) getActivity().findViewById(R.id.text_elapsed_time);
        elapsed.setText("00.00");

        TextView remaining = (TextView) getActivity().findViewById(R.id.text_remaining_time);

        totalDuration = listener.getTotalDuration();

        remaining.setText(String.format("-%05.2f", totalDuration));

        final ProgressBar progress = (ProgressBar) getActivity().findViewById(R.id.progress_seek);
        progress.setMax((int) (totalDuration * 100));
        progress.setProgress(0);
    }

    /**
     * Formats times with two decimals in a five-character field. For example, a current time of
     * 3.5 shows "03.50"; with a 12.25 total, remaining shows "-08.75" and progress becomes 350.
     * The int cast drops anything finer than hundredths.
     */
    final void updateTimeDisplay() {
        Double currentTime = listener.getCurrentTime();
        TextView elapsed = (TextView) getActivity().findViewById(R.id.text_elapsed_time);
        elapsed.setText(String.format("%05.2f", currentTime));

        TextView remaining = (TextView) getActivity().findViewById(R.id.text_remaining_time);
        remaining.setText(String.format("-%05.2f", totalDuration - currentTime));

        final ProgressBar progress = (ProgressBar) getActivity().findViewById(R.id.progress_seek);
        progress.setProgress((int) (currentTime * 100));

    }

    /**
     * Runs on the timer thread and only posts the UI update to the handler.
     */
    class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // update play time ui
                    if (uiTimer != null) {
                        updateTimeDisplay();
                    }
                }
            });
        }
    }

    /**
     * Schedules PlayTimerTask at once and then every 30 ms.
     */
    private void startUiTimer() {
        // Uiの更新処理を行う
        uiTimer = new Timer();
        uiUpdateTask = new PlayTimerTask();
        uiTimer.schedule(uiUpdateTask, 0, 30);
    }

    /**
     * Setting the field to null after cancel is what makes already-posted updates skip their work.
     */
    private void stopUiTimer() {
        if (uiTimer != null) {
            uiTimer.cancel();
            uiTimer = null;
        }
    }

    /**
     * Acts only when the row's marker has no animation attached: it starts the animation through
     * ScoreMaker if playState is 1, and makes the marker visible in either case.
     */
    public void startMeasureAnimation(View measure, int measureIdx) {
        final ImageView animation = (ImageView) measure.findViewById(R.id.image_measure_position);
        if (animation.getAnimation() == null) {
            // 1: playing
            if (playState == 1) {
                scoreMaker.startPlayback(animation, measureListView.findViewWithTag(measureIdx));
            }
            animation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the row's marker and drops its animation.
     */
    public void resetMeasureAnimation(View measure) {
        ImageView animation = (ImageView) measure.findViewById(R.id.image_measure_position);
        animation.setVisibility(View.INVISIBLE);
        animation.clearAnimation();
    }

    /**
     * Scroll the measure list view to the specified row.
     *
     * @param offset the offset of current pointing position.
     */
    private void scrollToMeasure(int offset) {
        // Works in two steps. First it scrolls to a position chosen from the current index and the
        // direction; then, among the attached rows, it starts the marker on the current measure's
        // row and resets all others. Example with 8 measures, index 3, offset 1 and four attached
        // rows: scrollToPosition(4) runs, then the row tagged 3 is animated and scrolled by its y
        // offset.
        int measure = listener.getCurrentMeasureIndex();

        // Counts only the rows currently attached, not every measure of the motif.
        int last = measureListView.getChildCount();
        if (offset > 0) {
            if (measure < listener.getMotif().measure - 1) {
                // With more than two rows attached the next row is brought into view as well;
                // otherwise the current row is the target.
                if (last > 2) {
                    measureListView.scrollToPosition(measure + 1);
                } else {
                    measureListView.scrollToPosition(measure);
                }
            } else {
                // At the last measure the index is clamped to it, for example 7 of 8.
                measure = listener.getMotif().measure - 1;
                measureListView.scrollToPosition(measure);
            }
        } else {
            // Going back targets the previous row, or row 0 at the start.
            if (measure == 0) {
                measureListView.scrollToPosition(measure);
            } else {
                measureListView.scrollToPosition(measure - 1);
            }
        }

        // スライド前にスライド位置を特定したのでスライド数分オフセット
        int i, rowMeasure;
        boolean found = false;
        for (i = 0; i < last; i++) {
            View v = measureListView.getChildAt(i);
            if (v != null) {
                // Each row's tag is expected to hold its Integer measure index.
                rowMeasure = (int) v.getTag();
                if (rowMeasure == measure) {
                    startMeasureAnimation(v, measure);
                    // Scrolling by the row's y offset moves that row to the list's top edge.
                    measureListView.scrollBy(0, (int) v.getY());

                    found = true;
                } else {
                    resetMeasureAnimation(v);
                }
            }
        }
        // 一つも存在しなかったら
        if (found == false) {
            // If no attached row has the index, the list just jumps to it.
            measureListView.scrollToPosition(measure);
        }
    }

    /**
     * Stops only the marker animation on the current measure's row, and only if that row is found
     * in the list.
     */
    private void clearCurrentAnimation() {
        final int measureIndex = listener.getCurrentMeasureIndex();
        View measure = measureListView.findViewWithTag(measureIndex);
        if (measure != null) {
            ImageView animation = (ImageView) measure.findViewById(R.id.image_measure_position);
            animation.clearAnimation();
        }
    }

    /**
     * Gets the selected position
     */
    @Override
    public int getSelectedPosition() {
        // Answers with the activity's current measure index, not with an edit selection.
        return listener.getCurrentMeasureIndex();
    }

    /**
     * Stores the page index even when it is neither 0 nor 1; in that case the transaction commits
     * with no change.
     */
    public void selectEditPage(int sel) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        editTab = sel;
        switch (editTab) {
            case 0:
                transaction.hide(settingEditFragment);
                transaction.show(scoreEditFragment);
                break;
            case 1:
                transaction.hide(scoreEditFragment);
                transaction.show(settingEditFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * Align measure list just above edit panel.
     */
    final void alignAboveEditPanel() {
        // addRule replaces the earlier ABOVE anchor, so this method and alignAboveMeasureBar
        // switch the list's bottom edge between the two views.
        RelativeLayout.LayoutParams params;
        View v = getActivity().findViewById(R.id.listview_measures);
        params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, R.id.edit_panel);
        v.setLayoutParams(params);
    }

    /**
     * Align measure list just above measure info bar.
     */
    final void alignAboveMeasureBar() {
        RelativeLayout.LayoutParams params;
        View v = getActivity().findViewById(R.id.listview_measures);
        params = (RelativeLayout.LayoutParams) v.getLayoutParams();
        params.addRule(RelativeLayout.ABOVE, R.id.line_separator2);
        v.setLayoutParams(params);
    }

    @Override
    public void onModeChanged(EditScoreMode mode) {
        // Applies the mode to the ScoreView of each attached row; rows bound later get it from
        // onItemBound.
        int nViews = measureListView.getChildCount();
        int i;
        for (i = 0; i < nViews; i++) {
            View v = measureListView.getChildAt(i);
            ScoreView sv = (ScoreView) v.findViewById(R.id.sv_score);
            sv.setEditMode(mode);
        }

        clearNoteSelection();

        // Freezing stops RecyclerView layout and scrolling while notes are written or deleted, so
        // the rows stay still under the touches.
        if (mode == EditScoreMode.Write || mode == EditScoreMode.Delete)
            measureListView.setLayoutFrozen(true);
        else
            measureListView.setLayoutFrozen(false);
    }

    /**
     * Called when a note is selected by clicking
     */
    @Override
    public void onNoteMoved(int measure, int seg) {
        // Every attached score drops its selection. The new measure and segment are then stored in
        // scoreEditFragment and set as composer.motif's edit target; the move callbacks below
        // redraw the measure stored here.
        int nViews = measureListView.getChildCount();
        int i;
        for (i = 0; i < nViews; i++) {
            View v = measureListView.getChildAt(i);
            ScoreView sv = (ScoreView) v.findViewById(R.id.sv_score);
            sv.deselectNote();
        }

        scoreEditFragment.selectedMeasure = measure;
        scoreEditFragment.editPosition = seg;
        composer.motif.setEditTarget(measure, seg);
    }

    /**
     * Called when each measure is bound to the ViewHolder
     */
    @Override
    public void onItemBound(View view) {
        // Gives a newly bound row the current edit mode so it matches the rows already shown.
        ScoreView sv = (ScoreView) view.findViewById(R.id.sv_score);
        sv.setEditMode(scoreEditFragment.editMode);
    }

    public void clearNoteSelection() {
        int nViews = measureListView.getChildCount();
        int i;
        for (i = 0; i < nViews; i++) {
            View v = measureListView.getChildAt(i);
            ScoreView sv = (ScoreView) v.findViewById(R.id.sv_score);
            sv.deselectNote();
        }
        // -1 marks no selection, so when onItemClick compares a row position against it, no row
        // restores a highlighted note.
        scoreEditFragment.selectedMeasure = -1;
        scoreEditFragment.editPosition = -1;
    }

    @Override
    public void onTempoChanged() {
        // Recomputes totalDuration and the progress maximum for the new tempo, then shows the
        // current time against them.
        resetTimeDisplay();
        updateTimeDisplay();
    }

    @Override
    public void onNoteUp() {
        // composer.motif moves the note at its edit target. Then only the selected measure's row
        // is redrawn, found by its tag, and the motif change stays even if the redraw throws.
        composer.motif.nMoveUpNote();
        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(scoreEditFragment.selectedMeasure), scoreEditFragment.selectedMeasure, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNoteDown() {
        composer.motif.nMoveDownNote();
        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(scoreEditFragment.selectedMeasure), scoreEditFragment.selectedMeasure, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNoteLeft() {
        // Same pattern as onNoteUp: change the motif, then redraw the selected measure.
        composer.motif.nMoveLeftNote();
        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(scoreEditFragment.selectedMeasure), scoreEditFragment.selectedMeasure, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNoteRight() {
        composer.motif.nMoveRightNote();
        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(scoreEditFragment.selectedMeasure), scoreEditFragment.selectedMeasure, false);
        } catch (Exception e) {
        }
    }

    @Override
    public void onNoteDeleted(int measure, int seg) {
        composer.motif.deleteNote(measure, seg);

        // Unfreezes the list only for the redraw, then restores whatever frozen state the edit
        // mode had set.
        boolean bFrozen = measureListView.isLayoutFrozen();
        if (bFrozen)
            measureListView.setLayoutFrozen(false);

        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(measure), measure, false);
        } catch (Exception e) {
        }

        measureListView.setLayoutFrozen(bFrozen);
    }

    @Override
    public void onNoteWritten(int measure, int seg, int midiNote) {
        // The note length comes from the type chosen in scoreEditFragment; the pitch is the MIDI
        // note passed in by the ScoreView callback.
        composer.motif.insertNote(measure, seg, scoreEditFragment.noteType, midiNote);

        boolean bFrozen = measureListView.isLayoutFrozen();
        if (bFrozen)
            measureListView.setLayoutFrozen(false);

        try {
            scoreMaker.drawMeasure(measureListView.findViewWithTag(measure), measure, false);
        } catch (Exception e) {
        }

        measureListView.setLayoutFrozen(bFrozen);
    }

    /**
     * Clears the selection on each attached ScoreView; unlike clearNoteSelection, it leaves
     * selectedMeasure and editPosition unchanged.
     */
    final void resetScoreViews() {
        int nViews = measureListView.getChildCount();
        int i;
        for (i = 0; i < nViews; i++) {
            View v = measureListView.getChildAt(i);
            ScoreView sv = (ScoreView) v.findViewById(R.id.sv_score);
            sv.clearSelection();
        }
    }


}
