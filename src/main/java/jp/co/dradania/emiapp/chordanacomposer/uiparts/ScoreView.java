/*
 * Displays one page of a score as sixteen note columns, each with a note text, a root text, a
 * chord text, four grid images and five staff lines, and turns taps and drags into calls on an
 * OnScoreViewListener. The edit mode decides how input is routed. In Move mode, taps reach the
 * note views and select a column. In Write and Delete modes, this layout intercepts touches and
 * moves a horizontal and a vertical bar itself. A drag snaps the horizontal bar to a column and
 * records it in selectedIndex; lifting the finger then reports either a write, with a pitch read
 * from the vertical bar, or a delete. The bar index passed to every callback is read from the
 * layout's tag, so that tag must hold an Integer and a listener must be set before any callback
 * fires.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class ScoreView extends RelativeLayout {

	/**
	 * Controls how touches are routed. Write and Delete make onInterceptTouchEvent take the
	 * gesture, while None and Move leave it to the child views; only Move reacts to taps.
	 */
	public enum EditScoreMode {
		None,
		Move,
		Write,
		Delete
	}
	
	/**
	 * Every callback receives the bar index from the layout's tag and a column index from 0 to 15.
	 * For onNoteWritten, midiNote is the value from getNoteNumberAtY, already limited to the range
	 * Ef2 through B5.
	 */
	public interface OnScoreViewListener {
		public void onNoteMoved(int indexOfBar, int indexOfNote);
		public void onNoteWritten(int indexOfBar, int indexOfNote, int midiNote);
		public void onNoteDeleted(int indexOfBar, int indexOfNote);
	}

	OnScoreViewListener scoreListener;
	/**
	 * Sixteen note text views in column order, so position i is column i; the view at position i
	 * is tagged 1000 + i.
	 */
	int[] noteViewIds = new int[] {
			R.id.noteText01, R.id.noteText02, R.id.noteText03, R.id.noteText04,
			R.id.noteText05, R.id.noteText06, R.id.noteText07, R.id.noteText08,
			R.id.noteText10, R.id.noteText11, R.id.noteText12, R.id.noteText13,
			R.id.noteText14, R.id.noteText15, R.id.noteText16, R.id.noteText17,
	};
	private int[] chordViewIds = new int[] {
			R.id.chordText01, R.id.chordText02, R.id.chordText03, R.id.chordText04,
			R.id.chordText05, R.id.chordText06, R.id.chordText07, R.id.chordText08,
			R.id.chordText09, R.id.chordText10, R.id.chordText11, R.id.chordText12,
			R.id.chordText13, R.id.chordText14, R.id.chordText15, R.id.chordText16
	};
	private int[] rootViewIds = new int[] {
			R.id.rootText01, R.id.rootText02, R.id.rootText03, R.id.rootText04,
			R.id.rootText05, R.id.rootText06, R.id.rootText07, R.id.rootText08,
			R.id.rootText09, R.id.rootText10, R.id.rootText11, R.id.rootText12,
			R.id.rootText13, R.id.rootText14, R.id.rootText15, R.id.rootText16
	};
	/**
	 * Five staff line views per column, stored from line5 down to line1, so column n uses entries
	 * n*5 to n*5+4. For example, column 2 uses entries 10 to 14.
	 */
	private int[] lineViewIds = new int[] {
			R.id.line5_01, R.id.line4_01, R.id.line3_01, R.id.line2_01, R.id.line1_01,
			R.id.line5_02, R.id.line4_02, R.id.line3_02, R.id.line2_02, R.id.line1_02,
			R.id.line5_03, R.id.line4_03, R.id.line3_03, R.id.line2_03, R.id.line1_03,
			R.id.line5_04, R.id.line4_04, R.id.line3_04, R.id.line2_04, R.id.line1_04,
			R.id.line5_05, R.id.line4_05, R.id.line3_05, R.id.line2_05, R.id.line1_05,
			R.id.line5_06, R.id.line4_06, R.id.line3_06, R.id.line2_06, R.id.line1_06,
			R.id.line5_07, R.id.line4_07, R.id.line3_07, R.id.line2_07, R.id.line1_07,
			R.id.line5_08, R.id.line4_08, R.id.line3_08, R.id.line2_08, R.id.line1_08,
			R.id.line5_09, R.id.line4_09, R.id.line3_09, R.id.line2_09, R.id.line1_09,
			R.id.line5_10, R.id.line4_10, R.id.line3_10, R.id.line2_10, R.id.line1_10,
			R.id.line5_11, R.id.line4_11, R.id.line3_11, R.id.line2_11, R.id.line1_11,
			R.id.line5_12, R.id.line4_12, R.id.line3_12, R.id.line2_12, R.id.line1_12,
			R.id.line5_13, R.id.line4_13, R.id.line3_13, R.id.line2_13, R.id.line1_13,
			R.id.line5_14, R.id.line4_14, R.id.line3_14, R.id.line2_14, R.id.line1_14,
			R.id.line5_15, R.id.line4_15, R.id.line3_15, R.id.line2_15, R.id.line1_15,
			R.id.line5_16, R.id.line4_16, R.id.line3_16, R.id.line2_16, R.id.line1_16,
	};
	/**
	 * Four grid images per column, so column n uses entries n*4 to n*4+3; for example, column 2
	 * uses entries 8 to 11.
	 */
	private int[] gridViewIds = new int[] {
			R.id.gridImage01, R.id.gridImage02, R.id.gridImage03, R.id.gridImage04,
			R.id.gridImage05, R.id.gridImage06, R.id.gridImage07, R.id.gridImage08,
			R.id.gridImage09, R.id.gridImage10, R.id.gridImage11, R.id.gridImage12,
			R.id.gridImage13, R.id.gridImage14, R.id.gridImage15, R.id.gridImage16,
			R.id.gridImage17, R.id.gridImage18, R.id.gridImage19, R.id.gridImage20,
			R.id.gridImage21, R.id.gridImage22, R.id.gridImage23, R.id.gridImage24,
			R.id.gridImage25, R.id.gridImage26, R.id.gridImage27, R.id.gridImage28,
			R.id.gridImage29, R.id.gridImage30, R.id.gridImage31, R.id.gridImage32,
			R.id.gridImage33, R.id.gridImage34, R.id.gridImage35, R.id.gridImage36,
			R.id.gridImage37, R.id.gridImage38, R.id.gridImage39, R.id.gridImage40,
			R.id.gridImage41, R.id.gridImage42, R.id.gridImage43, R.id.gridImage44,
			R.id.gridImage45, R.id.gridImage46, R.id.gridImage47, R.id.gridImage48,
			R.id.gridImage49, R.id.gridImage50, R.id.gridImage51, R.id.gridImage52,
			R.id.gridImage53, R.id.gridImage54, R.id.gridImage55, R.id.gridImage56,
			R.id.gridImage57, R.id.gridImage58, R.id.gridImage59, R.id.gridImage60,
			R.id.gridImage61, R.id.gridImage62, R.id.gridImage63, R.id.gridImage64
	};

	/**
	 * A note view counts as holding a note only when its text equals one of these nine strings.
	 * That test gates both tap selection and Delete-mode hits.
	 */
	private int[] noteNameResIds = new int[] {
			R.string.note_name_c, 
			R.string.note_name_d, 
			R.string.note_name_e, 
			R.string.note_name_f, 
			R.string.note_name_g, 
			R.string.note_name_a, 
			R.string.note_name_b, 
			R.string.note_name_hc, 
			R.string.note_name_as, 
					};

	/**
	 * Holds the result of inflating with attachToRoot set to true, which LayoutInflater returns as
	 * the root itself. So this is the ScoreView, and its tag is the bar index.
	 */
	RelativeLayout scoreLayout;
	
	private ImageView dragHorizontalView;
	private ImageView dragVerticalView;
	/**
	 * Bar positions that follow the finger, kept separate from where the bars are drawn, so that
	 * snapping the horizontal bar to a column doesn't stop it tracking the finger.
	 */
	private int dragViewLeft;
	private int dragViewTop;
	/**
	 * X is taken in screen coordinates and Y in view coordinates; each is compared only with the
	 * matching value from the next event.
	 */
	private int lastRawX;
	private int lastY;
	EditScoreMode editMode;
	/**
	 * The column currently selected, or hit by a drag, or -1 for none. Tap selection and the drag
	 * gestures share this field.
	 */
	private int selectedIndex;
	
	private NoteHelper noteHelper;
	
	private ImageView indicatorView;
	
	public ScoreView(Context context) {
		super(context);
		
		initView(context);
	}

	public ScoreView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initView(context);
	}

	public ScoreView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initView(context);
	}
	
	private void initView(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		scoreLayout = (RelativeLayout)layoutInflater.inflate(R.layout.score_page_layout, this, true);
		
		for (int i = 0; i < 16; i++) {
			MusicNoteTextView textView = (MusicNoteTextView)scoreLayout.findViewById(noteViewIds[i]);
			// The listeners subtract the 1000 offset again to recover the column index.
			textView.setTag(Integer.valueOf(1000 + i));
			textView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Only Move mode selects on tap. Clearing first leaves at most one column
					// selected, and the listener is told before the highlight is applied.
					if (editMode == EditScoreMode.Move) {
						clearSelection();
						scoreListener.onNoteMoved(((Integer)scoreLayout.getTag()).intValue(), ((Integer)view.getTag()).intValue() - 1000);
						setSelectedMusicNoteView(view);
					}
				}
			});
			
			textView.setOnTouchListener(new OnTouchListener() {
				
				// Returns false in every mode, so the view's own touch handling still runs,
				// including the click listener above.
				public boolean onTouch(View view, MotionEvent event) {
					int viewIndex = ((Integer)view.getTag()).intValue() - 1000;

					MusicNoteTextView textView = (MusicNoteTextView)scoreLayout.findViewById(noteViewIds[viewIndex]);
					
					if (editMode == EditScoreMode.Move) {
						return false;
					}
					
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						break;
						
					case MotionEvent.ACTION_MOVE:
						break;
						
					case MotionEvent.ACTION_UP:
						break;
					}
					
					return false;
				}
			});
		}
		
		dragHorizontalView = (ImageView)scoreLayout.findViewById(R.id.hScrollBarImage);
		dragVerticalView = (ImageView)scoreLayout.findViewById(R.id.vScrollBarImage);
		
		editMode = EditScoreMode.None;
		selectedIndex = -1;
		
		noteHelper = NoteHelper.getInstance();
		
		indicatorView = (ImageView)scoreLayout.findViewById(R.id.indicatorImage);
	}
	
	public void setScoreViewListener(OnScoreViewListener listener) {
		scoreListener = listener;
	}
	
	/**
	 * Unselects the note, root and chord views of every column and all grid and line views, not
	 * just the tracked column.
	 */
	public void clearSelection() {
		for (int i = 0; i < 16; i++) {
			((MusicNoteTextView)scoreLayout.findViewById(noteViewIds[i])).setSelected(false);
			((MusicNoteTextView)scoreLayout.findViewById(rootViewIds[i])).setSelected(false);
			((MusicNoteTextView)scoreLayout.findViewById(chordViewIds[i])).setSelected(false);
		}
		
		clearAllBars();
		
		selectedIndex = -1;
	}
	
	/**
	 * Resets only the one tracked column, and does nothing when no column is tracked.
	 */
	public void deselectNote() {
		if (selectedIndex > -1) {
			((MusicNoteTextView)scoreLayout.findViewById(noteViewIds[selectedIndex])).setSelected(false);
			((MusicNoteTextView)scoreLayout.findViewById(rootViewIds[selectedIndex])).setSelected(false);
			((MusicNoteTextView)scoreLayout.findViewById(chordViewIds[selectedIndex])).setSelected(false);
			setUnselectedBarView(selectedIndex);
			selectedIndex = -1;
		}
	}
	
	/**
	 * Highlights the column only when its text equals one of the nine note names. Otherwise
	 * nothing is selected and selectedIndex keeps its earlier value, which after clearSelection is
	 * -1.
	 */
	private void setSelectedMusicNoteView(View targetView) {
		MusicNoteTextView selectedView = (MusicNoteTextView)targetView;

		Resources resources = getResources();
		for (int i = 0; i < 9; i++) {
			String noteName = resources.getString(noteNameResIds[i]);
			if (selectedView.getText().equals(noteName)) {				
				selectedView.setSelected(true);
				selectedIndex = ((Integer)selectedView.getTag()).intValue() - 1000;
				((MusicNoteTextView)scoreLayout.findViewById(rootViewIds[selectedIndex])).setSelected(true);
				((MusicNoteTextView)scoreLayout.findViewById(chordViewIds[selectedIndex])).setSelected(true);
				
				setSelectedBarView(selectedIndex);
				
				break;
			}
		}
	}
	
	/**
	 * A negative index is ignored, while an index above 15 would overrun the id arrays. Unlike the
	 * tap path, this does not check the note text or clear other columns.
	 */
	public void setSelectedMusicNoteView(int indexOfNote) {
		if (indexOfNote >= 0) {
			MusicNoteTextView selectedView = (MusicNoteTextView)scoreLayout.findViewById(noteViewIds[indexOfNote]);				
			selectedView.setSelected(true);
			selectedIndex = indexOfNote; 
			((MusicNoteTextView)scoreLayout.findViewById(rootViewIds[indexOfNote])).setSelected(true);
			((MusicNoteTextView)scoreLayout.findViewById(chordViewIds[indexOfNote])).setSelected(true);
			
			setSelectedBarView(indexOfNote);
		}
	}
	
	private void clearAllBars() {
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 4; j++) {
				((MusicNoteTextView)scoreLayout.findViewById(gridViewIds[i * 4 + j])).setSelected(false);
			}
			for (int j = 0; j < 5; j++) {
				((MusicNoteTextView)scoreLayout.findViewById(lineViewIds[i * 5 + j])).setSelected(false);
			}
		}
	}
	
	/**
	 * Touches only one column's four grid images and five lines, found at offsets n*4 and n*5.
	 */
	private void setUnselectedBarView(int indexOfNote) {
		for (int i = 0; i < 4; i++) {
			((MusicNoteTextView)scoreLayout.findViewById(gridViewIds[indexOfNote * 4 + i])).setSelected(false);
		}
		for (int i = 0; i < 5; i++) {
			((MusicNoteTextView)scoreLayout.findViewById(lineViewIds[indexOfNote * 5 + i])).setSelected(false);
		}
	}
	
	private void setSelectedBarView(int indexOfNote) {
		for (int i = 0; i < 4; i++) {
			((MusicNoteTextView)scoreLayout.findViewById(gridViewIds[indexOfNote * 4 + i])).setSelected(true);
		}
		for (int i = 0; i < 5; i++) {
			((MusicNoteTextView)scoreLayout.findViewById(lineViewIds[indexOfNote * 5 + i])).setSelected(true);
		}
	}
	
	/**
	 * Resets selectedIndex but leaves the views' selected flags as they are; the switch does no
	 * per-mode work.
	 */
	public void setEditMode(EditScoreMode mode) {
		editMode = mode;
		
		switch (editMode) {
		case None:
			break;
		case Move:
			break;
		case Write:
			break;
		case Delete:
			break;
		}
		
		selectedIndex = -1;
	}
	
	/**
	 * In Write and Delete, returning true takes the gesture away from the note views so that
	 * onTouchEvent below runs the drag. In None and Move, taps pass through to the children.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if ((editMode == EditScoreMode.Write) || (editMode == EditScoreMode.Delete)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// rawX is a screen position, so the grid's screen X is subtracted below to place the bar
		// inside the grid; y is already relative to this view.
		int rawX = (int)event.getRawX();
		int y = (int)event.getY();
		
		RelativeLayout gridLayout = (RelativeLayout)scoreLayout.findViewById(R.id.gridLayout);
		int[] gridLocation = new int[2];
		gridLayout.getLocationOnScreen(gridLocation);
		
		if ((editMode == EditScoreMode.Write) || (editMode == EditScoreMode.Delete)) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (editMode == EditScoreMode.Write) {
					dragVerticalView.setVisibility(View.VISIBLE);
				}
				dragHorizontalView.setVisibility(View.VISIBLE);
				// Only the horizontal bar moves sideways and only the vertical bar moves up and
				// down; each keeps its other edges.
				dragHorizontalView.layout(rawX - gridLocation[0], dragHorizontalView.getTop(), 
						(rawX - gridLocation[0]) + dragHorizontalView.getWidth(), dragHorizontalView.getBottom());
				
				dragVerticalView.layout(dragVerticalView.getLeft(), y, 
						dragVerticalView.getRight(), y + dragVerticalView.getHeight());
				
				dragViewLeft = dragHorizontalView.getLeft();
				dragViewTop = dragVerticalView.getTop();
				
				lastRawX = rawX;
				lastY = y;
				break;

			case MotionEvent.ACTION_MOVE:
				// Each diff is the previous position minus the current one, so subtracting it adds
				// the finger's travel. For example, lastRawX 300 and rawX 310 give diffX -10,
				// which moves the bar 10 pixels right.
				int diffX = lastRawX - rawX;
				int diffY = lastY - y;
				
				dragViewLeft = dragViewLeft - diffX;
				dragViewTop = dragViewTop - diffY;
				
				dragHorizontalView.layout(dragViewLeft, dragHorizontalView.getTop(), 
							dragViewLeft + dragHorizontalView.getWidth(), dragHorizontalView.getBottom());
				dragVerticalView.layout(dragVerticalView.getLeft(), dragViewTop, 
							dragVerticalView.getRight(), dragViewTop + dragVerticalView.getHeight());
				
				lastRawX = rawX;
				lastY = y;				
				
				// ドラッグしたホリゾンタルバーの位置からノーツの選択
				int hitIndex = -1;
				// Write accepts any column under the bar, even an empty one. Delete needs a
				// visible column whose text is a note name.
				if (editMode == EditScoreMode.Write) {
					hitIndex = findNoteIndex(false, false);
				} 
				else if (editMode == EditScoreMode.Delete) {
					hitIndex = findNoteIndex(true, true);
				}
				
				// Snapping draws the bar at the column's left edge, but dragViewLeft is not
				// updated, so the next move still continues from the finger's position. A miss
				// keeps the previous selectedIndex.
				if (hitIndex != -1) {
					alignDragViewToNote(hitIndex);
					selectedIndex = hitIndex;
				}
				return false;
				
			case MotionEvent.ACTION_UP:
				// The vertical bar is hidden either way, and the write is reported only when
				// selectedIndex holds a column.
				if (editMode == EditScoreMode.Write) {
					dragVerticalView.setVisibility(View.INVISIBLE);
					if (selectedIndex != -1) {
						int noteNumber = getNoteNumberAtY();
						
						// Pitches outside the inclusive range Ef2 to B5 are dropped without any
						// callback.
						boolean isNoteRangeValid = true;
						isNoteRangeValid &= (noteNumber >= noteHelper.getNoteNumber("Ef2"));
						isNoteRangeValid &= (noteNumber <= noteHelper.getNoteNumber("B5"));
						
						if (isNoteRangeValid) {
							scoreListener.onNoteWritten(((Integer)scoreLayout.getTag()).intValue(), selectedIndex, noteNumber);
						}
					}
				}
				else if (editMode == EditScoreMode.Delete) {
					if (selectedIndex != -1) {
						scoreListener.onNoteDeleted((Integer)scoreLayout.getTag(), selectedIndex);
					}
				}
				// After each lift, in either mode, the horizontal bar is hidden and selectedIndex
				// is reset to -1.
				dragHorizontalView.setVisibility(View.INVISIBLE);
				selectedIndex = -1;
				break;
			}
		}
		
		// Returns true for every event, even in None and Move, so any touch that reaches this view
		// itself is consumed.
		return true;
	}

	/**
	 * A column matches when the bar's left or right edge lies within the column's left-to-right
	 * span. For example, a bar from 105 to 125 hits a column from 100 to 140, but a bar covering a
	 * column with both edges outside it does not.
	 */
	private int findNoteIndex(boolean checkVisibility, boolean checkName) {
		int hitIndex = -1;
		
		Resources resources = getResources();
		
		for (int i = 0; i < 16; i++) {
			MusicNoteTextView textView = (MusicNoteTextView)scoreLayout.findViewById(noteViewIds[i]);
			
			boolean isValid = true;
			if (checkVisibility) {
				isValid &= (textView.getVisibility() == View.VISIBLE);
			}
			
			if (isValid) {
				isValid &= (((dragHorizontalView.getLeft() >= textView.getLeft()) & (dragHorizontalView.getLeft() <= textView.getRight())) ||
						((dragHorizontalView.getRight() >= textView.getLeft()) & (dragHorizontalView.getRight() <= textView.getRight())));
				
				if (isValid) {
					// With checkName, the inner break leaves only the name loop, so scanning
					// continues and the last matching column wins. Without it, the first match
					// ends the search.
					if (checkName) {
						for (int j = 0; j < 9; j++) {
							String noteName = resources.getString(noteNameResIds[j]);
							if (textView.getText().equals(noteName)) {
								hitIndex = i;
								break;
							}
						}
					}
					else {
						hitIndex = i;
						break;
					}
				}
			}
		}
		
		return hitIndex;
	}
	
	/**
	 * Moves the horizontal bar's left edge to the column's left, keeping the bar's own width and
	 * vertical position.
	 */
	private void alignDragViewToNote(int indexOfNote) {
		MusicNoteTextView textView = (MusicNoteTextView)scoreLayout.findViewById(noteViewIds[indexOfNote]);
		dragHorizontalView.layout(textView.getLeft(), dragHorizontalView.getTop(), 
				textView.getLeft() + dragHorizontalView.getWidth(), dragHorizontalView.getBottom());
	}
	
	/**
	 * Maps the vertical bar to a pitch: starts at B5 and steps down once per 4dp of the bar's
	 * centre (nudged up 1dp), taking one extra step whenever NoteHelper reports the result as
	 * sharp or flat. For example, density 2, top 100 and height 20 give centerY = 100 - 2 + 10 = 108
	 * and 108 / 8 = 13 steps below B5.
	 */
	private int getNoteNumberAtY() {
		int noteNumber = noteHelper.getNoteNumber("B5");
		
		int centerY = dragVerticalView.getTop() + (int) (-1.0F * getResources().getDisplayMetrics().density) + dragVerticalView.getHeight() / 2;
		// The cast truncates toward zero, so any centre less than one step below the top,
		// including one above it, gives no steps and returns B5.
		int noteOffset = (int) (centerY / (getResources().getDisplayMetrics().density * 4));
		for (int i = 0; i < noteOffset; i++) {
			noteNumber--;
			if (noteHelper.isSharp(noteNumber) || noteHelper.isFlat(noteNumber)) {
				noteNumber--;
			}
		}
		
		return noteNumber;
	}
	
}
