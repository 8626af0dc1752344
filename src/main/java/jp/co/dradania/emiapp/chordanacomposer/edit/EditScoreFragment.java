/*
 * A bottom-anchored panel for editing the score, holding a Move/Insert/Delete tab group, eight
 * note-length buttons and four arrow buttons. A tab change sets editMode and reports the new
 * EditScoreMode to the listener. Note-length buttons keep a single selection and set noteType from
 * a parallel value array. Arrow buttons only call the listener while in Move mode with
 * selectedMeasure not -1. The owner sets selectedMeasure, and every listener call happens without
 * a null check, so setListener must come before the user interacts.
 */
package jp.co.dradania.emiapp.chordanacomposer.edit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreView.EditScoreMode;

public class EditScoreFragment extends Fragment{
	private int[] noteTypeButtonIds =
		{R.id.buttonNoteType16, R.id.buttonNoteType12, R.id.buttonNoteType8, R.id.buttonNoteType6,
		 R.id.buttonNoteType4, R.id.buttonNoteType3, R.id.buttonNoteType2, R.id.buttonNoteType1};
	private int[] arrowButtonIds =
		{R.id.buttonArrowUp, R.id.buttonArrowLeft, R.id.buttonArrowRight, R.id.buttonArrowDown};
	/**
	 * Parallel to noteTypeButtonIds by index: button i sets noteType to noteTypeValues[i]. The two
	 * arrays must stay the same length and order.
	 */
	int[] noteTypeValues = {16, 12, 8, 6, 4, 3, 2, 1};
	
	public RadioGroup tabGroup;		/** 選択タブ(MOVE/INSERT/DELETE) */
	public int selectedMeasure;			/** 動かす音符の小節インデックス(移動モード時のみ有効) */
	public int editPosition;
	public int noteType;			/** 音符の種類(入れたい音符, 書き込みモード時のみ有効) */
	public EditScoreMode editMode;
	
	/** リスナー */
	OnEditScoreListener listener;
	public void setListener(OnEditScoreListener listener) {
		this.listener = listener;
	}
	 
	public interface OnEditScoreListener {
		/** 移動モードの変更時にコール */
		public void onModeChanged(EditScoreMode mode);
		/** 音階を一つ上げるボタンが押されたときにコール(移動モード時のみ有効) */
		public void onNoteUp();
		/** 音階を一つ下げるボタンが押されたきにコール(移動モード時のみ有効) */
		public void onNoteDown();
		/** 音符の位置を一つ前に動かすボタンが押されたときにコール(移動モード時のみ有効) */
		public void onNoteLeft();
		/** 音符の位置を一つ後ろに動かすボタンが押されたきにコール(移動モード時のみ有効) */
		public void onNoteRight();
   }
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_score_edit, container, false);
		
		//画面下に表示させたい(※レイアウト由来)
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		
		//EDITモードタブ
		tabGroup = (RadioGroup) view.findViewById(R.id.segmentedGroup);
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            	onTabChecked(checkedId);
            }
       });
		
		//音符挿入パラメータボタン
		for (int i = 0; i < noteTypeButtonIds.length; i++) {
			ImageButton button = (ImageButton) view.findViewById(noteTypeButtonIds[i]);
			// The first button starts selected, which matches the initial noteType of
			// noteTypeValues[0], which is 16.
			if (i == 0) button.setSelected(true);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					clearNoteTypeSelection();
					v.setSelected(true);
					// The tag holds the button's index, set below before any click can happen. For
					// example, buttonNoteType8 has tag 2, so noteType becomes 8, and the analytics
					// label is "music note type 2".
					noteType = noteTypeValues[(Integer) v.getTag()];
					
					//analytics
					String label = "music note type " + String.valueOf( v.getTag() );
					MyApp.tracker.send(new HitBuilders.EventBuilder()
					.setCategory("UX").setAction("click").setLabel(label).build());
				}
			});
			button.setTag(i);
		}
		
		//音符移動ボタン
		for (int i = 0; i < arrowButtonIds.length; i++) {
			ImageButton button = (ImageButton) view.findViewById(arrowButtonIds[i]);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Arrow presses are ignored outside Move mode or while selectedMeasure is -1,
					// the value meaning that no measure is chosen.
					if (editMode == EditScoreMode.Move & selectedMeasure != -1) {
						switch (v.getId()) {
						case R.id.buttonArrowUp:
							listener.onNoteUp();
							MyApp.tracker.send(new HitBuilders.EventBuilder()
                            	.setCategory("UX").setAction("click")
                            	.setLabel("music note up btn").build());
							break;
						case R.id.buttonArrowDown:
							listener.onNoteDown();
							MyApp.tracker.send(new HitBuilders.EventBuilder()
                            	.setCategory("UX").setAction("click")
                            	.setLabel("music note down btn").build());
							break;
						case R.id.buttonArrowLeft:
							listener.onNoteLeft();
							MyApp.tracker.send(new HitBuilders.EventBuilder()
                            	.setCategory("UX").setAction("click")
                            	.setLabel("music note left btn").build());
							break;
						case R.id.buttonArrowRight:
							listener.onNoteRight();
							MyApp.tracker.send(new HitBuilders.EventBuilder()
                            	.setCategory("UX").setAction("click")
                            	.setLabel("music note right btn").build());
							break;
						}
					}
				}
			});
		}
		
		//変数初期化
		selectedMeasure = -1;
		noteType = noteTypeValues[0];
		editMode = ScoreView.EditScoreMode.None;
		
		return view;
	}
	
	@Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("edit score screen");
    }
	 
    /** 音符種類選択ボタンの選択状態を解除 */
	final void clearNoteTypeSelection() {
		// Clearing goes through the activity's view tree, so it only works while the fragment is
		// attached and its view is on screen.
		for (int i = 0; i < noteTypeButtonIds.length; i++) {
			((ImageButton) getActivity().findViewById(noteTypeButtonIds[i])).setSelected(false);
		}
	}
	
    /** モードタブが変更されたとき */
    public void onTabChecked(int id) {
        // The listener is told about the new mode before editMode is updated. An id that isn't one
        // of the three tabs leaves both editMode and the listener untouched.
        switch (id) {
        //移動モード
        case R.id.editModeMove:
        	listener.onModeChanged(EditScoreMode.Move);
        	editMode = ScoreView.EditScoreMode.Move;
        	
        	MyApp.tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX").setAction("click").setLabel("edit move tab").build());
            break;
        //挿入モード
        case R.id.editModeInsert:
        	listener.onModeChanged(EditScoreMode.Write);
        	editMode = ScoreView.EditScoreMode.Write;
        	
        	MyApp.tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX").setAction("click").setLabel("edit insert type").build());
            break;
            
        //削除モード
        case R.id.editModeDelete:
        	listener.onModeChanged(EditScoreMode.Delete);
        	editMode = ScoreView.EditScoreMode.Delete;
        	
        	MyApp.tracker.send(new HitBuilders.EventBuilder()
            .setCategory("UX").setAction("click").setLabel("edit delete tab").build());
            break;
        }
    }
}
