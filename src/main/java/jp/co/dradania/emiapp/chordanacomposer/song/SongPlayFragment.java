/*
 * Runs the song playback and edit screen: it lists the song's measures in a RecyclerView, moves a
 * playhead from row to row while playback runs, shows elapsed and remaining time, and hosts two
 * child fragments for editing the score and the settings. The host activity, cast in onAttach,
 * supplies the song, duration, play position, current measure index and next play state, while the
 * shared Composer holds the song that edits, saving and export change. Playback is a 50 ms timer
 * that advances a measure on the main thread while playState is 1, plus a 30 ms task on the same
 * timer that updates times and scrolling; pause and stop cancel it. Edit callbacks from the child
 * fragments and the row ScoreViews change composer.song and then redraw the affected row through
 * ScoreMaker. The lifecycle order matters: onCreate builds the children, onCreateView adds them,
 * onActivityCreated sets up the list and ScoreMaker, and onStart wires the activity's playback
 * buttons and section labels.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.edit.EditScoreFragment;
import jp.co.dradania.emiapp.chordanacomposer.edit.EditSettingFragment;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.MyProgressDialogFragment;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreMaker;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView.EditScoreMode;

public class SongPlayFragment extends Fragment implements EditScoreFragment.OnEditScoreListener, EditSettingFragment.OnEditSettingListener, SongMeasureListAdapter.OnItemClickListener, ScoreView.OnScoreViewListener  {
	private Fragment self;
	/**
	 * Stays null only when there are neither fragment arguments nor intent extras; onStart shows
	 * the section strip and its time views only in that case.
	 */
	private Long songId;

	private SongMeasureListAdapter measureAdapter;

	/**
	 * Set in onAttach and cleared in onDetach; the share callback checks it before handing over
	 * the file.
	 */
	OnFragmentInteractionListener mListener;
	/**
	 * Shared singleton fetched in onAttach; every song edit, save and export goes through
	 * composer.song.
	 */
	Composer composer;

	/**
	 * Created in setupScores; draws measure rows and animates the playhead inside a row.
	 */
	private ScoreMaker scoreMaker;
	private double playPosition;
	/**
	 * Seconds, cached by updateTimeDisplay and read by updatePlaybackPosition for the remaining
	 * time, so updateTimeDisplay has to run first, as onStart does.
	 */
	private Double duration;

	/**
	 * Ids given to the section label TextViews so that dividers can anchor to them; 30 entries
	 * means a song can get at most 30 labels, and a 31st would index past the end.
	 */
	private int[] labelIds = {R.id.measure_label_1,
			  R.id.measure_label_2,
			  R.id.measure_label_3,
			  R.id.measure_label_4,
			  R.id.measure_label_5,
			  R.id.measure_label_6,
			  R.id.measure_label_7,
			  R.id.measure_label_8,
			  R.id.measure_label_9,
			  R.id.measure_label_10,
			  R.id.measure_label_11,
			  R.id.measure_label_12,
			  R.id.measure_label_13,
			  R.id.measure_label_14,
			  R.id.measure_label_15,
			  R.id.measure_label_16,
			  R.id.measure_label_17,
			  R.id.measure_label_18,
			  R.id.measure_label_19,
			  R.id.measure_label_20,
			  R.id.measure_label_21,
			  R.id.measure_label_22,
			  R.id.measure_label_23,
			  R.id.measure_label_24,
			  R.id.measure_label_25,
			  R.id.measure_label_26,
			  R.id.measure_label_27,
			  R.id.measure_label_28,
			  R.id.measure_label_29,
			  R.id.measure_label_30,
			  };
	/**
	 * Divider ids; label n for n above 0 is placed RIGHT_OF divider n-1, so the labels form one
	 * row.
	 */
	private int[] markerIds = {R.id.measure_divider_1,
			  R.id.measure_divider_2,
			  R.id.measure_divider_3,
			  R.id.measure_divider_4,
			  R.id.measure_divider_5,
			  R.id.measure_divider_6,
			  R.id.measure_divider_7,
			  R.id.measure_divider_8,
			  R.id.measure_divider_9,
			  R.id.measure_divider_10,
			  R.id.measure_divider_11,
			  R.id.measure_divider_12,
			  R.id.measure_divider_13,
			  R.id.measure_divider_14,
			  R.id.measure_divider_15,
			  R.id.measure_divider_16,
			  R.id.measure_divider_17,
			  R.id.measure_divider_18,
			  R.id.measure_divider_19,
			  R.id.measure_divider_20,
			  R.id.measure_divider_21,
			  R.id.measure_divider_22,
			  R.id.measure_divider_23,
			  R.id.measure_divider_24,
			  R.id.measure_divider_25,
			  R.id.measure_divider_26,
			  R.id.measure_divider_27,
			  R.id.measure_divider_28,
			  R.id.measure_divider_29,
			  R.id.measure_divider_30,
			  };

	/**
	 * moveToMeasure casts each row's tag to Integer and compares it with the measure index, so
	 * every attached row needs that tag.
	 */
	@InjectView(R.id.song_measure_list)
	RecyclerView measureListView;

	MyProgressDialogFragment progressDialog;
	/**
	 * i is the index of the item chosen in showShareDialog: 0 exports WAV and 1 exports MIDI. The
	 * outer thread shows the progress dialog, the inner one writes the file, and the result goes
	 * back through handler.
	 */
	DialogInterface.OnClickListener shareChoiceListener = new DialogInterface.OnClickListener() {
	        @Override public void onClick(DialogInterface dialogInterface, int i) {
	        	// shareFormat carries the choice to the inner thread and to onShareReady;
	        	// shareFilePath is reset so any other index leaves it null rather than reusing the
	        	// previous file.
	        	shareFormat = i;
	        	shareFilePath = null;
	        	new Thread(new Runnable() {
					@Override public void run() {
						Resources resources = getResources();
						progressDialog = MyProgressDialogFragment.newInstance(null, resources.getString(R.string.file_export_wait));
						progressDialog.show(getFragmentManager(), "progress");
						new Thread(new Runnable(){
							@Override public void run() {
								switch(shareFormat) { case 0:
										shareFilePath = composer.song.exportWav(); MyApp.tracker.send(new HitBuilders.EventBuilder()
												.setCategory("UX").setAction("click").setLabel("share data format wav").build());break;
									case 1: shareFilePath = composer.song.saveMidiToExternal();MyApp.tracker.send(new HitBuilders.EventBuilder()
											.setCategory("UX").setAction("click").setLabel("share data format midi").build());break;
								}
								// A null path or a file that does not exist gives a null Uri,
								// which is still handed to onShareReady.
								final Uri fileUri = getFileUri(shareFilePath);
								// dismissAllowingStateLoss avoids the exception dismiss() throws
								// once the activity state has been saved. The file goes to the
								// host on the main thread, while the screen is still there.
								handler.post(new Runnable() { @Override public void run() {
									if (mListener != null) { progressDialog.dismissAllowingStateLoss(); mListener.onShareReady(fileUri,shareFormat); }
								}});

								MyApp.tracker.setScreenName("share popup dialog");
					}}).start();
		}}).start();
	}};
	/**
	 * 0 for WAV, 1 for MIDI; passed on unchanged to onShareReady.
	 */
	int shareFormat;
	String shareFilePath;

	/**
	 * Made in onCreate on the main thread, so everything posted to it, from timer threads as well,
	 * runs where views may be touched.
	 */
	Handler handler;
	/**
	 * Daemon timer, non-null only while playback runs; the measure stepping and the position task
	 * are both scheduled on it.
	 */
	private Timer playTimer = null;
	/**
	 * PlayTimerTask updates only while this is non-null, so stopPositionTimer can mute runnables
	 * that are already queued.
	 */
	Timer positionTimer;
	private PlayTimerTask positionTask;

	FrameLayout editContainer;

	RelativeLayout editLayout;

	EditScoreFragment editScoreFragment;
	private EditSettingFragment editSettingFragment;
	/**
	 * 0 for the score page, 1 for the settings page; it outlives closing the panel, so the edit
	 * button reopens the last page.
	 */
	int currentTab;

	ImageButton editScoreTab;
	ImageButton editSettingTab;

	ProgressBar progressBar;
	HorizontalScrollView scoreScrollView;

	ImageButton playButton;
	/**
	 * 1 means playing; all other transitions come from the host's getNextState, and this fragment
	 * itself only ever sets 0.
	 */
	int playState;

	/**
	 * Reads the song id and builds both child fragments with this fragment as their listener; the
	 * children are only added to the layout in onCreateView.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			songId = getArguments().getLong("song_id");
		}
		Intent intent = getActivity().getIntent();
		Bundle extras = intent.getExtras();
		// The intent's extras win over the arguments; Bundle.getLong returns 0 when "id" is
		// absent, so any non-null extras make songId non-null.
		if(extras != null) {
			songId = extras.getLong("id");
		}
		playPosition = 0;
		handler = new Handler();

		editScoreFragment = new EditScoreFragment();
		editScoreFragment.setListener(this);
		editSettingFragment = new EditSettingFragment();
		editSettingFragment.setListener(this);
		editSettingFragment.setHidePanel(true);
		currentTab = 0;
		playState = 0;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_song_play, container, false);

		Button saveButton = (Button) v.findViewById(R.id.song_compose_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				saveSong();
				MyApp.tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("UX").setAction("click")
	            .setLabel("song save tab").build());
			}
		});
		Button editButton = (Button) v.findViewById(R.id.song_save_button);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Opens the edit panel on the remembered page and anchors the list above it.
				editLayout.setVisibility(View.VISIBLE);
				editContainer.setVisibility(View.VISIBLE);
				switchEditPage(currentTab);
				alignAboveEditPanel();

				// Re-applies the checked tool and its mode so the visible rows follow the open
				// panel; on the settings page the mode stays None.
				if (currentTab == 0) {
					editScoreFragment.onTabChecked(editScoreFragment.tabGroup.getCheckedRadioButtonId());
				}
				onModeChanged(editScoreFragment.editMode);
				MyApp.tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("UX").setAction("click")
	            .setLabel("song edit tab").build());
			}
		});
		Button shareButton = (Button) v.findViewById(R.id.song_share_button);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				showShareDialog();
				MyApp.tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("UX").setAction("click")
	            .setLabel("song share tab").build());
			}
		});

		// Must run before anything below reaches measureListView. Both children go into one
		// container hidden, and later transactions only show or hide them, so their state is kept.
		ButterKnife.inject(this, v);
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.add(R.id.edit_score_container, editScoreFragment);
		transaction.add(R.id.edit_score_container, editSettingFragment);
		transaction.hide(editScoreFragment);
		transaction.hide(editSettingFragment);
		transaction.commit();

		editScoreTab = (ImageButton) v.findViewById(R.id.edit_score_mark);
		editScoreTab.setSelected(true);
		editScoreTab.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click on the tab that is already selected does nothing, so the page and the
				// mode are not applied a second time.
				if(!editScoreTab.isSelected()) {
					editScoreTab.setSelected(true);
					editSettingTab.setSelected(false);
					// score editing page
					switchEditPage(0);
					editScoreFragment.onTabChecked(editScoreFragment.tabGroup.getCheckedRadioButtonId());
					onModeChanged(editScoreFragment.editMode);
					MyApp.tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("UX").setAction("click")
		            .setLabel("song edit score tab").build());
				}
			}
		});
		editSettingTab = (ImageButton) v.findViewById(R.id.edit_setting_mark);
		editSettingTab.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!editSettingTab.isSelected()) {
					editScoreTab.setSelected(false);
					editSettingTab.setSelected(true);
					// settings page
					switchEditPage(1);
					// The settings page has no note editing, so rows are set to None and their
					// selection highlights are cleared.
					editScoreFragment.editMode = EditScoreMode.None;
					onModeChanged(editScoreFragment.editMode);
					clearAllBars();
					MyApp.tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("UX").setAction("click")
		            .setLabel("song edit setting tab").build());
				}
			}
		});
		self = this;
		editContainer = (FrameLayout) v.findViewById(R.id.edit_score_container);
		editLayout = (RelativeLayout) v.findViewById(R.id.edit_layout);
		ImageButton closeButton = (ImageButton) v.findViewById(R.id.close_edit_setting_tab);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing puts the list back above the playback controller and ends any write or
				// delete mode.
				editLayout.setVisibility(View.GONE);
				editContainer.setVisibility(View.GONE);
				alignAboveScoreList();
				editScoreFragment.editMode = EditScoreMode.None;
				onModeChanged(editScoreFragment.editMode);
				clearAllBars();
			}
		});
		// Its width and max also act as the scale for scrollToPlayhead.
		progressBar = (ProgressBar) v.findViewById(R.id.playback_progress);
		scoreScrollView = (HorizontalScrollView) v.findViewById(R.id.scrollview);
		return v;
	}


    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The listener cast is the only part that can throw here; it is rethrown with a clearer
        // message. Because onAttach comes before onCreate, composer is set before any other
        // callback uses it.
        try {
            mListener = (OnFragmentInteractionListener) activity;
            composer = Composer.getInstance();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The playback timers end with the screen; updates already posted then do nothing.
        playState = 0;
        pausePlayback();
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override public void onStart() {
    	super.onStart();
		// The playback buttons belong to the activity's layout, not to this fragment's, and are
		// looked up again on each start.
		playButton = (ImageButton) getActivity().findViewById(R.id.playback_start);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The host advances playState first; the button's selected flag, not playState,
				// decides between start and pause.
				playState = mListener.getNextState(playState);
				if (!v.isSelected()){
					startPlayback();
					v.setSelected(true);
					MyApp.tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("UX").setAction("click")
		            .setLabel("song play tab").build());
				} else {
					pausePlayback();
					v.setSelected(false);
					MyApp.tracker.send(new HitBuilders.EventBuilder()
		            .setCategory("UX").setAction("click")
		            .setLabel("song pause tab").build());
				}
			}
		});

		updateTimeDisplay();

		ImageButton nextBtn = (ImageButton) getActivity().findViewById(R.id.song_skip_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// measure is the count, so the last index is measure-1; with 8 measures nothing
				// moves at index 7.
				if (mListener.getCurrentMeasureIndex() < mListener.getSong().measure-1) {
					mListener.resetPlayState();
					moveToMeasure(1);
				}
				MyApp.tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("UX").setAction("click")
	            .setLabel("song skip next btn").build());
			}
		});
		ImageButton backBtn = (ImageButton) getActivity().findViewById(R.id.song_skip_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The host stops its player before the list steps back one row.
				mListener.onPlayerStopped();
				moveToMeasure(-1);
				MyApp.tracker.send(new HitBuilders.EventBuilder()
	            .setCategory("UX").setAction("click")
	            .setLabel("song skip back btn").build());
			}
		});

    	// Groups consecutive measures with the same section name and labels each group once the
    	// name changes. The loop starts at 1 with groupLength 1, so measure 0 is counted in the
    	// first group. Example: names A,A,B,B for measures 1 to 4 give label A three measures wide
    	// at index 3, and the trailing B group is not labeled by the loop.
    	String groupName = null, label;
    	int labelCount = 0, groupLength = 1;
    	// Labels of an earlier start go first, so each start shows one set.
    	((RelativeLayout) getActivity().findViewById(R.id.measure_list_label)).removeAllViews();
    	for (int i = 1; i < mListener.getSong().measure; i++) {
    		int elementId = mListener.getSong().getElementId(i);
    		label = mListener.getSong().getSectionName(elementId);
    		if ((groupName != null) & (label != null)) {
    			if (!groupName.equals(label)) {
    				// One-letter section names sit at the bottom of the label and longer names at
    				// the top.
    				if (groupName.length() == 1) {
    					addMeasureLabel(labelCount, groupLength, groupName, Gravity.BOTTOM);
    				} else {
    					addMeasureLabel(labelCount, groupLength, groupName, Gravity.TOP);
    				}
    				if (!groupName.equals("Ending")) {
        				addMeasureDivider(labelCount);
    				}

    				labelCount++;
    				// Set to 0, not 1, because the increment below counts the measure that opened
    				// the new group.
    				groupLength = 0;
    			}
    		}
    		groupName = label;
    		groupLength++;
    	}
    	View scrollView = getActivity().findViewById(R.id.scrollview);
    	RelativeLayout listBox = (RelativeLayout) getActivity().findViewById(R.id.list_box);

    	// After the loop only a trailing "Ending" group gets its label. The strip and its time
    	// views are shown only when songId is null, and a song with no section change shows the
    	// list box instead.
    	if (labelCount > 0) {
    		if (songId == null) {
	    		if ("Ending".equals(groupName)) {
	    			addMeasureLabel(labelCount, groupLength, groupName, Gravity.TOP);
	    		}
	    		scrollView.setVisibility(View.VISIBLE);
	    		listBox.setVisibility(View.GONE);
	    		TextView currentPlayText = (TextView) getActivity().findViewById(R.id.playback_current_play_time);
	    		TextView residualTimeText = (TextView) getActivity().findViewById(R.id.playback_residual_time);
	    		currentPlayText.setVisibility(View.VISIBLE);
	    		residualTimeText.setVisibility(View.VISIBLE);
    		}
    		onMeasureLabelsUpdated(labelCount);
    	} else {
    		scrollView.setVisibility(View.GONE);
    		listBox.setVisibility(View.VISIBLE);

    	}

    	// Re-applies the current edit mode to rows bound since the last start.
    	onModeChanged(editScoreFragment.editMode);
    	MyApp.tracker.setScreenName("song play screen");
    }

   @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Both steps need the activity and the host's song, which is why they run here rather than
		// in onCreateView.
		setupMeasureList();
		setupScores();
	}

	private void setupMeasureList() {
		measureListView.setHasFixedSize(false);
		measureListView.setLayoutManager(new LinearLayoutManager(getActivity()));

		// Keeping no off-screen rows cached means a row scrolled back in is bound again and picks
		// up the current edit state.
		measureListView.setItemViewCacheSize(0);

		measureAdapter = new SongMeasureListAdapter(this);
		measureListView.setAdapter(measureAdapter);
		measureListView.setRecyclerListener(new RecyclerView.RecyclerListener() {
			@Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
				View itemView = holder.itemView;
				Integer position = holder.getAdapterPosition();
		} });
		// Used as a hook that runs on every draw: it re-anchors the list above the edit panel or
		// the playback controller to match the mode, and returning i keeps the order unchanged.
		measureListView.setChildDrawingOrderCallback(new RecyclerView.ChildDrawingOrderCallback() {
			@Override public int onGetChildDrawingOrder(int childCount, int i) {
				if (editScoreFragment.editMode == EditScoreMode.None) {
					if (editLayout.getVisibility() != View.VISIBLE) {
						alignAboveScoreList();
					}
					return i;
				}
				alignAboveEditPanel();
				return i;
			}
		});
	}

	public void setupScores() {
		// measureAdapter is created in setupMeasureList, which has to run first.
		refreshMeasures();
		scoreMaker = new ScoreMaker(getActivity(), mListener.getSong());
	}

	public void refreshMeasures() {
		measureAdapter.setSong(mListener.getSong());
	}

	/**
	 * The adapter's idea of the selected row is the host's current measure.
	 */
	@Override public int getSelectedPosition() {
		return mListener.getCurrentMeasureIndex();
	}

	/**
	 * Called by the adapter for a row: it draws the measure, routes the row's ScoreView events
	 * back here and tags it with its index so findViewWithTag can locate it for redraws.
	 */
	@Override public void onItemClick(View rowView, Song song, int position) {
		scoreMaker.drawMeasure(rowView, position, true);
		ScoreView scoreBar = (ScoreView) rowView.findViewById(R.id.score_view);
		scoreBar.setScoreViewListener(this);
		scoreBar.setTag(position);
		// editPosition is the note inside the selected measure.
		if (position == editScoreFragment.selectedMeasure) {
			scoreBar.setSelectedMusicNoteView(editScoreFragment.editPosition);
		}
	}

	final void startPlayback() {
		if (playTimer == null){
			// true makes the timer thread a daemon. Each 50 ms tick is posted to the main thread
			// and advances only while playState is 1, so ticks that are already queued do nothing
			// once playState changes.
			playTimer = new Timer(true);
			playTimer.scheduleAtFixedRate(new TimerTask()
		    {
				@Override public void run() {
		    		handler.post(new Runnable() {
		    			@Override public void run() {
		    				// 1: playing
		    				if(playState == 1){
		    					moveToMeasure(1);
		    				}
			    		}
		    		});
				}
			}, 0, 50);
		}
		startPositionTimer();
		// The screen stays on during playback; stop and pause both clear the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Unlike pause, stop also zeroes the time display and scrolls the strip back to the start.
	 */
	final void stopPlayback() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
			playPosition = 0;
		}
		stopPositionTimer();
		updateTimeDisplay();
		resetScrollPosition();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	final void pausePlayback() {
		if (playTimer != null) {
			playTimer.cancel();
			playTimer = null;
		}
		stopPositionTimer();
		// Pause leaves the playhead visible and only freezes its animation.
		clearPlayheadAnimation();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void resetPlayback() {
		// Set to 0 first, so ticks that are already posted cannot advance while the list steps
		// back one measure.
		playState = 0;
		stopPlayback();
		playButton.setSelected(false);
		moveToMeasure(-1);

	}

	public void onPlaybackPaused() {
  		// The host gets to advance the state on a pause coming from the player as well, and the
  		// button is deselected so the next click starts again.
  		playState = mListener.getNextState(playState);
  		pausePlayback();
  		playButton.setSelected(false);
  	}

	public void clearPlayState() {
  		playState = 0;
  	}

	public void onPlaybackStopped() {
  		// Posted through handler so the stop and the button change run on the main thread whatever
  		// thread reports the stop.
  		handler.post(new Runnable() {
			@Override public void run() {
				stopPlayback();
				playButton.setSelected(false);
			}
		});
	}

	final void saveSong() {
		composer.song.saveSong();
		Toast.makeText(getActivity(), R.string.saved_app_completion, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Times are in seconds. Example: duration 125.0 gives "minutes" = 2 and "seconds" = 5 left
	 * over, shown as "02:05". The bars count hundredths, so max = 12500.
	 */
	private void updateTimeDisplay() {
		// Both pairs of time views get the same text: the controller pair and the section strip
		// pair that onStart can make visible.
		TextView currentPlayText = (TextView) getActivity().findViewById(R.id.playback_current);
		currentPlayText.setText("00:00");

		TextView residualTimeText = (TextView) getActivity().findViewById(R.id.playback_residual);

		duration = mListener.getDuration();
		int minutes = (int) (duration/60l);
		int seconds = (int) (duration - minutes*60);
		residualTimeText.setText(String.format("%02d:%02d", minutes, seconds));

		currentPlayText = (TextView) getActivity().findViewById(R.id.playback_current_play_time);
		residualTimeText = (TextView) getActivity().findViewById(R.id.playback_residual_time);
		currentPlayText.setText("00:00");
		residualTimeText.setText(String.format("%02d:%02d", minutes, seconds));

		ProgressBar seekBar = (ProgressBar) getActivity().findViewById(R.id.seek_bar);
		seekBar.setMax((int) (duration*100));
		seekBar.setProgress(0);
		progressBar.setMax((int) (duration*100));
		progressBar.setProgress(0);
	}

	/**
	 * Position is in seconds. Example with duration 125.0 and position 62.5: elapsed is "01:02",
	 * remaining 62.5 s is "-01:02", and both bars get 6250 of 12500.
	 */
	final void updatePlaybackPosition() {
		Double position = mListener.getPlayPosition();
		TextView currentPlayText = (TextView) getActivity().findViewById(R.id.playback_current);
		TextView residualTimeText = (TextView) getActivity().findViewById(R.id.playback_residual);

		int minutes = (int) (position/60);
		int seconds = (int) (position - minutes*60);
		currentPlayText.setText(String.format("%02d:%02d", minutes, seconds));

		int remainingMinutes = (int) ((duration-position)/60);
		int remainingSeconds = (int) (duration - position - remainingMinutes*60);
		residualTimeText.setText(String.format("-%02d:%02d", remainingMinutes, remainingSeconds));

		currentPlayText = (TextView) getActivity().findViewById(R.id.playback_current_play_time);
		residualTimeText = (TextView) getActivity().findViewById(R.id.playback_residual_time);
		currentPlayText.setText(String.format("%02d:%02d", minutes, seconds));
		residualTimeText.setText(String.format("-%02d:%02d", remainingMinutes, remainingSeconds));

		ProgressBar seekBar = (ProgressBar) getActivity().findViewById(R.id.seek_bar);
		seekBar.setProgress((int) (position*100));
		progressBar.setProgress((int) (position*100));
	}

	private void resetScrollPosition() {
		scoreScrollView.scrollTo(0, 0);
	}

	/**
	 * Converts the bar's progress to pixels and keeps the playhead at the middle of playback_area
	 * once it has passed that point. Example: bar width 2000 at 6250/12500 gives 1000, and with an
	 * 800-wide area it scrolls to 600. Needs max above 0, meaning a duration of at least 0.01 s.
	 */
	final void scrollToPlayhead() {
		LinearLayout offsetView = (LinearLayout) getActivity().findViewById(R.id.playback_area);
		int progressPosition = progressBar.getWidth() * progressBar.getProgress()/progressBar.getMax();
		if(progressPosition > offsetView.getWidth()/2){
			scoreScrollView.scrollTo(progressPosition - offsetView.getWidth()/2, 0);
		}
	}

	/**
	 * playTimer has to be non-null here, which holds because startPlayback creates it just before
	 * calling this.
	 */
	private void startPositionTimer() {
	    positionTimer = new Timer();
	    positionTask = new PlayTimerTask();
	    // the task runs on the play timer; positionTimer only marks updates as active
	    playTimer.schedule(positionTask, 0, 30);
	}

	/**
	 * The task itself is removed when playTimer is cancelled by pause or stop; nulling the field
	 * makes runnables already posted skip their update.
	 */
	private void stopPositionTimer() {
		if (positionTimer != null) {
			positionTimer.cancel();
			positionTimer = null;
		}
	}

	/**
	 * Runs on the timer thread, so the view work is posted to the main thread.
	 */
	class PlayTimerTask extends TimerTask {
		@Override public void run() {
	        handler.post(new Runnable() {
	            @Override public void run() {
	        		if (positionTimer != null) {
	                    updatePlaybackPosition();
	                    scrollToPlayhead();
	        		}
	            }
	        });
	    }
	}

	/**
	 * An indicator that is already animating is left alone, so ticks that land on the same measure
	 * do not restart it; it animates only during playState 1.
	 */
	public void showPlayhead(View rowView, int measureNum) {
		ImageView playbackIndicator = (ImageView) rowView.findViewById(R.id.playback_indicator);
		if (playbackIndicator.getAnimation() == null) {
			if(playState == 1){
				scoreMaker.startPlayback(playbackIndicator, measureListView.findViewWithTag(measureNum));
			}
			playbackIndicator.setVisibility(View.VISIBLE);
		}
	}

	public void hidePlayhead(View rowView) {
		ImageView playbackIndicator = (ImageView) rowView.findViewById(R.id.playback_indicator);
		playbackIndicator.setVisibility(View.INVISIBLE);
		playbackIndicator.clearAnimation();
	}

	/**
	 * Does not change the host's measure index; it scrolls so the host's current measure is in
	 * view, then shows the playhead on that row and hides it on all others. Only the sign of
	 * moveStep is used. Example: index 4 with 6 rows attached and step 1 scrolls to position 5 so
	 * the next row is ready, then puts the playhead on the row tagged 4.
	 */
	public void moveToMeasure(int moveStep) {
		int measureNumber = mListener.getCurrentMeasureIndex();
		int childCount = measureListView.getChildCount();

		if(moveStep > 0) {
			if (measureNumber < mListener.getSong().measure - 1) {
				if (childCount > 2) {
					measureListView.scrollToPosition(measureNumber + 1);
				} else {
					measureListView.scrollToPosition(measureNumber);
				}
			} else {
				// At or past the last measure the index is clamped to measure-1.
				measureNumber = mListener.getSong().measure - 1;
				measureListView.scrollToPosition(measureNumber);
			}
		} else {
			if (measureNumber == 0) {
				measureListView.scrollToPosition(measureNumber);
			} else {
				measureListView.scrollToPosition(measureNumber - 1);
			}
		}

		boolean playheadSet = false;
		for (int index = 0; index < childCount; index++) {
			View view = measureListView.getChildAt(index);
			if (view != null){
				if ((Integer) view.getTag() == measureNumber) {
					showPlayhead(view, measureNumber);
					// Scrolls by the row's offset so the playing row reaches the top of the list.
					measureListView.scrollBy(0, (int) view.getY());
					playheadSet = true;
				} else {
					hidePlayhead(view);
				}
			}
		}
		// When no attached row carries the index, scrolling to it at least brings it into the
		// list.
		if (!playheadSet) {
			measureListView.scrollToPosition(measureNumber);
		}
	}

	/**
	 * Stops the current row's animation but keeps the indicator visible.
	 */
	private void clearPlayheadAnimation() {
		int measureNumber = mListener.getCurrentMeasureIndex();
		View view = measureListView.findViewWithTag(measureNumber);
		if (view != null){
			ImageView playbackIndicator = (ImageView) view.findViewById(R.id.playback_indicator);
			playbackIndicator.clearAnimation();
		}
	}

	/**
	 * Width is 40 dp per measure in the group and height 30 dp; at density 2.0 a 3-measure group
	 * is 240 by 60 px. The section name "Null" is shown as blanks. count must stay below 30.
	 */
	private void addMeasureLabel(int count, int measureCount, String str, int gravity) {
		RelativeLayout scoreListLabel = (RelativeLayout) getActivity().findViewById(R.id.measure_list_label);
		RelativeLayout.LayoutParams params;

		TextView text = new TextView(getActivity());
		if (str.equals("Null")) {
			text.setText("     ");
		}else {
			text.setText(str);
		}
		text.setTextColor(Color.WHITE);
		text.setTextSize(9);
		text.setGravity(gravity);
		text.setId(labelIds[count]);
		text.setPadding((int)(10 * getResources().getDisplayMetrics().density),0,(int)(10 * getResources().getDisplayMetrics().density),0);
		params = new RelativeLayout.LayoutParams((int)(40 * measureCount * getResources().getDisplayMetrics().density), (int)(30 * getResources().getDisplayMetrics().density));

		if (count > 0) {
			params.addRule(RelativeLayout.RIGHT_OF, markerIds[count - 1]);
		}
		text.setLayoutParams(params);
		scoreListLabel.addView(text);
	}

	/**
	 * A 1 px white line matching the label's height, placed right of label count; label count+1
	 * then anchors to its id.
	 */
	private void addMeasureDivider(int count) {
		RelativeLayout scoreListLabel = (RelativeLayout) getActivity().findViewById(R.id.measure_list_label);
		ImageView border = new ImageView(getActivity());

    	border.setBackgroundColor(Color.WHITE);
    	border.setId(markerIds[count]);
    	RelativeLayout.LayoutParams divParams = new RelativeLayout.LayoutParams(1, ViewGroup.LayoutParams.WRAP_CONTENT);
    	divParams.addRule(RelativeLayout.RIGHT_OF, labelIds[count]);
    	divParams.addRule(RelativeLayout.ALIGN_TOP, labelIds[count]);
    	divParams.addRule(RelativeLayout.ALIGN_BOTTOM, labelIds[count]);
    	border.setLayoutParams(divParams);
    	scoreListLabel.addView(border);
	}
	private void onMeasureLabelsUpdated(int labelCount) {
	}
	/**
	 * currentTab takes any page value, but only 0 and 1 change which child is shown.
	 */
	public void switchEditPage(int page){
		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		currentTab = page;
		switch(currentTab) {
		case 0:
			transaction.hide(editSettingFragment);
			transaction.show(editScoreFragment);
			break;
		case 1:
			transaction.hide(editScoreFragment);
			transaction.show(editSettingFragment);
			break;
		default:
			break;
		}
    	transaction.commit();
	}

	/**
	 * addRule sets the single ABOVE anchor, so this and alignAboveScoreList replace each other
	 * rather than adding up.
	 */
	final void alignAboveEditPanel(){
		View measureList = (View) getActivity().findViewById(R.id.song_measure_list);
		RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) measureList.getLayoutParams();
		listParams.addRule(RelativeLayout.ABOVE, R.id.edit_layout);
		measureList.setLayoutParams(listParams);
	}

	public void alignAboveScoreList(){
		View measureList = (View) getActivity().findViewById(R.id.song_measure_list);
		RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) measureList.getLayoutParams();
		listParams.addRule(RelativeLayout.ABOVE, R.id.playback_controller);
		measureList.setLayoutParams(listParams);
	}

    @Override
	public void onModeChanged(EditScoreMode scoreMode) {
    	// Only attached rows are updated here; rows attached later get the mode in onItemAttached.
    	int count = measureListView.getChildCount();
		for (int i = 0; i < count; i++){
			ScoreView scoreBar = (ScoreView) measureListView.getChildAt(i).findViewById(R.id.score_view);
    		scoreBar.setEditMode(scoreMode);
		}
		clearNoteSelection();
		// Freezing the layout stops the list from scrolling while notes are written or deleted by
		// touch.
		if (scoreMode == EditScoreMode.Write || scoreMode == EditScoreMode.Delete) {
			measureListView.setLayoutFrozen(true);
		} else {
			measureListView.setLayoutFrozen(false);
		}
	}

	@Override
	public void onNoteMoved(int measureIndex, int noteIndex) {
		int count = measureListView.getChildCount();
		for (int i = 0; i < count; i++){
			ScoreView scoreBar = (ScoreView) measureListView.getChildAt(i).findViewById(R.id.score_view);
    		scoreBar.deselectNote();
		}
		// Recording the note in both the edit panel and the song lets the later move callbacks act
		// on it.
		editScoreFragment.selectedMeasure = measureIndex;
		editScoreFragment.editPosition = noteIndex;
		composer.song.selectNoteForEdit(measureIndex, noteIndex);
	}

    @Override public void onItemAttached(View rowView) {
    	ScoreView scoreBar = (ScoreView) rowView.findViewById(R.id.score_view);
		scoreBar.setEditMode(editScoreFragment.editMode);
	}

    public void clearNoteSelection() {
    	int count = measureListView.getChildCount();
		for (int i = 0; i < count; i++){
			ScoreView scoreBar = (ScoreView) measureListView.getChildAt(i).findViewById(R.id.score_view);
    		scoreBar.deselectNote();
		}
		// -1 means no note is selected; it matches no row position in onItemClick.
		editScoreFragment.selectedMeasure = -1;
		editScoreFragment.editPosition = -1;
	}

	@Override public void onTempoChanged() {
		// Tempo changes the duration, so the bar maximum and both time texts are computed again.
		updateTimeDisplay();
		updatePlaybackPosition();
	}

	@Override public void onNoteUp() {
		// The song is changed first; an exception thrown by the redraw of the selected row is
		// swallowed and the change is kept.
		composer.song.nMoveUpNote();
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(editScoreFragment.selectedMeasure), editScoreFragment.selectedMeasure, false);
		}catch(Exception e){
			//ignore
		}
	}

	@Override public void onNoteDown() {
		composer.song.nMoveDownNote();
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(editScoreFragment.selectedMeasure), editScoreFragment.selectedMeasure, false);
		}catch(Exception e){
			//ignore
		}
	}

	@Override public void onNoteLeft() {
		composer.song.nMoveLeftNote();
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(editScoreFragment.selectedMeasure), editScoreFragment.selectedMeasure, false);
		}catch(Exception e){
			//ignore
		}
	}

	@Override public void onNoteRight() {
		composer.song.nMoveRightNote();
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(editScoreFragment.selectedMeasure), editScoreFragment.selectedMeasure, false);
		}catch(Exception e){
			//ignore
		}
	}

	/*
	 * 楽譜表示クラスの通知イベント
	 */
	@Override public void onNoteDeleted(int position, int localPosition) {
		// A frozen layout ignores layout requests, so it is thawed for the redraw and then set
		// back to what it was before.
		composer.song.deleteNote(position, localPosition);
		boolean frozen = measureListView.isLayoutFrozen();
		if (frozen) {
			measureListView.setLayoutFrozen(false);
		}
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(position), position, false);
		}catch(Exception e){
			//ignore
		}
		measureListView.setLayoutFrozen(frozen);
	}

	/*
	 * 楽譜表示クラスの通知イベント
	 */
	@Override public void onNoteWritten(int position, int localPosition, int noteNumber) {
		// The note type comes from the edit panel's current choice.
		composer.song.addNote(position, localPosition, editScoreFragment.noteType, noteNumber);
		boolean frozen = measureListView.isLayoutFrozen();
		if (frozen) {
			measureListView.setLayoutFrozen(false);
		}
		try{
			scoreMaker.drawMeasure(measureListView.findViewWithTag(position), position, false);
		}catch(Exception e){
			//ignore
		}
		measureListView.setLayoutFrozen(frozen);
	}

	public void showShareDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.share_select);
        Resources resources = getResources();
        // The order of the items fixes the index shareChoiceListener receives: 0 for share_btn
        // (WAV) and 1 for share_midi.
        String[] items = { resources.getString(R.string.share_btn), resources.getString(R.string.share_midi) };
        alertDialogBuilder.setItems(items, shareChoiceListener);
        alertDialogBuilder.create().show();
	}

	/**
	 * Clears the selection highlight in every attached row; rows that are not attached are left
	 * alone.
	 */
	final void clearAllBars(){
    	int count = measureListView.getChildCount();
		for (int i = 0; i < count; i++){
			ScoreView scoreBar = (ScoreView) measureListView.getChildAt(i).findViewById(R.id.score_view);
    		scoreBar.clearSelection();
		}
	}

    /**
     * Contract the host activity must meet; duration and position are seconds, and getNextState
     * maps a play state to the next one, of which this fragment treats only 1 as playing.
     */
    public interface OnFragmentInteractionListener {
    	public double getDuration();
    	public double getPlayPosition();
    	public int getCurrentMeasureIndex();
    	public Song getSong();
        public void onPlayerStopped();
		public int getNextState(int playbackState);
        public void onShareReady(Uri uri, int shareFormat);
		public void resetPlayState();
    }

	/**
	 * Returns null for a null path or a missing file, otherwise a file-scheme Uri.
	 */
	private Uri getFileUri(String path){
		if (path == null) {
			return null;
		}
        File file = new File(path);
        if (!file.exists()) {
        	return null;
        }
        return Uri.fromFile(file);
	}
}
