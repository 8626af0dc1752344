package jp.co.dradania.emiapp.chordanacomposer.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.preferences.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the song screen, on a song just composed and on a saved one opened from the songs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SongScreenTest {

	private static final int[] NOTES = {R.id.note1, R.id.note2, R.id.note3, R.id.note4, R.id.note5,
			R.id.note6, R.id.note7, R.id.note8, R.id.note9, R.id.note10, R.id.note11, R.id.note12,
			R.id.note13, R.id.note14, R.id.note15, R.id.note16};
	/** The score's touch columns, one a sixteenth step, as ScoreView orders them. */
	private static final int[] COLUMNS = {R.id.noteText01, R.id.noteText02, R.id.noteText03,
			R.id.noteText04, R.id.noteText05, R.id.noteText06, R.id.noteText07, R.id.noteText08,
			R.id.noteText10, R.id.noteText11, R.id.noteText12, R.id.noteText13, R.id.noteText14,
			R.id.noteText15, R.id.noteText16, R.id.noteText17};

	private MainTabActivity main;

	@Test
	public void composedSongShowsSectionsChordsAndMeasuresAndPlays() {
		SongActivity song = composeSong();

		assertEquals(Arrays.asList("Intro", "A", "B", "A", "Ending"), sectionLabels(song));
		assertTrue(song.findViewById(R.id.scrollview).isShown());
		int measures = measures(song);
		assertTrue(measures >= 8);
		for (int m = 0; m < 3; m++) {
			assertEquals(String.valueOf(m + 1), text(row(song, m), R.id.measure_num));
			assertTrue(text(row(song, m), R.id.lyric1).matches("[A-G][#b]?.*"));
		}
		assertFalse("the A section carries the motif",
				notesOf(row(song, 2)).isEmpty() && notesOf(row(song, 3)).isEmpty());
		TextView elapsed = song.findViewById(R.id.playback_current_play_time);
		TextView remaining = song.findViewById(R.id.playback_residual_time);
		assertEquals("00:00", elapsed.getText().toString());
		assertEquals(duration(measures, 200), remaining.getText().toString());

		View play = song.findViewById(R.id.playback_start);
		AppDriver.tap(play);
		AppDriver.waitFor(() -> elapsed.getText().toString().compareTo("00:01") >= 0, 10000);
		assertTrue(play.isSelected());
		assertTrue(remaining.getText().toString().startsWith("-00:1"));
		AppDriver.tap(play);
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 5000);
		assertFalse(play.isSelected());
		String paused = elapsed.getText().toString();
		sleep(400);
		assertEquals(paused, elapsed.getText().toString());

		// Skipping moves the playhead a measure; back undoes a skip.
		tapCentre(song.findViewById(R.id.song_skip_next));
		int at = playheadRow(song);
		assertTrue(at >= 1);
		tapCentre(song.findViewById(R.id.song_skip_next));
		assertEquals(at + 1, playheadRow(song));
		tapCentre(song.findViewById(R.id.song_skip_back));
		tapCentre(song.findViewById(R.id.song_skip_next));
		assertEquals(at + 1, playheadRow(song));

		// The menu opens the settings screen; back stops playback and leaves.
		((Toolbar) song.findViewById(R.id.toolbar_song)).getMenu()
				.performIdentifierAction(R.id.action_nav_settings, 0);
		Intent settings = shadowOf(song).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 5000);
		song.onBackPressed();
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 5000);
		assertTrue(song.isFinishing());
	}

	@Test
	public void editPanelMovesInsertsAndDeletesNotesAndSetsTheTempo() {
		SongActivity song = composeSong();
		AppDriver.tap(song.findViewById(R.id.song_save_button));
		assertTrue(song.findViewById(R.id.edit_layout).isShown());
		assertTrue(((RadioButton) song.findViewById(R.id.editModeMove)).isChecked());

		// Insert a quarter note into a measure of rests; never onto a note.
		int m = 0;
		while (!notesOf(row(song, m)).isEmpty()) {
			m++;
		}
		AppDriver.tap(song.findViewById(R.id.editModeInsert));
		AppDriver.tap(song.findViewById(R.id.buttonNoteType4));
		drag(row(song, m), 4, 1);
		assertEquals("[4]", notesOf(row(song, m)).toString());
		String drawn = glyphs(row(song, m));
		int height = topMargin(row(song, m), 4);
		AppDriver.tap(song.findViewById(R.id.buttonNoteType2));
		drag(row(song, m), 4, 1);
		drag(row(song, m), 5, 1);
		assertEquals(drawn, glyphs(row(song, m)));

		// Move: the arrows do nothing until a note is picked, then move it up and right.
		AppDriver.tap(song.findViewById(R.id.editModeMove));
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		assertEquals(drawn, glyphs(row(song, m)));
		AppDriver.tap(row(song, m).findViewById(COLUMNS[4]));
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		assertTrue("drawn higher", topMargin(row(song, m), 4) < height);
		tapCentre(song.findViewById(R.id.buttonArrowRight));
		assertEquals("[5]", notesOf(row(song, m)).toString());

		// Delete what a drag crosses.
		AppDriver.tap(song.findViewById(R.id.editModeDelete));
		drag(row(song, m), 5, -1);
		assertEquals("[]", notesOf(row(song, m)).toString());

		// The setting page sets the tempo.
		AppDriver.tap(song.findViewById(R.id.edit_setting_mark));
		touchAt(song.findViewById(R.id.tempo_gauge), 1f);
		assertEquals("240", text(song, R.id.tempo_text));
		assertEquals("-" + duration(measures(song), 240), text(song, R.id.playback_residual_time));
		AppDriver.tap(song.findViewById(R.id.close_edit_setting_tab));
		assertFalse(song.findViewById(R.id.edit_layout).isShown());
		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		assertEquals(240, new Select().from(Song.class).<Song>executeSingle().tempo);

		// Played to its end, the song comes back to its start.
		View play = song.findViewById(R.id.playback_start);
		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 5000);
		long start = System.currentTimeMillis();
		AppDriver.waitFor(() -> !play.isSelected(), 30000);
		assertTrue(System.currentTimeMillis() - start > 900L * measures(song));
		assertEquals("00:00", text(song, R.id.playback_current_play_time));
		assertEquals(duration(measures(song), 240), text(song, R.id.playback_residual_time));
	}

	@Test
	public void savedSongIsRenamedReopenedFromTheSongsTabAndDeletedAfterAsking() {
		SongActivity song = composeSong();
		Toolbar bar = song.findViewById(R.id.toolbar_song);
		assertFalse("nothing stored to delete yet", bar.getMenu().findItem(R.id.action_delete).isVisible());
		List<String> chords = chords(song);

		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		Song stored = new Select().from(Song.class).executeSingle();
		assertEquals(measures(song), stored.measure);
		File midi = new File(song.getFilesDir(), "usersong" + stored.getId() + ".mid");
		assertTrue(midi.exists());

		AppDriver.tap(song.findViewById(R.id.title));
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("夜の歌");
		AppDriver.tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("夜の歌", text(song, R.id.title));
		assertEquals("夜の歌", new Select().from(Song.class).<Song>executeSingle().title);

		song.onBackPressed();
		AppDriver.idle();
		assertTrue(song.isFinishing());
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
		AppDriver.tap(strip.getChildAt(2));
		settle(main);
		RecyclerView songs = main.findViewById(R.id.songListView);
		assertEquals("夜の歌", text(songs.getChildAt(0), R.id.list_item_textview_title));
		AppDriver.tap(songs.getChildAt(0).findViewById(R.id.list_item_textview_title));
		SongActivity saved = (SongActivity) AppDriver.openNextFrom(main);
		assertEquals("夜の歌", text(saved, R.id.title));
		assertEquals(stored.measure, measures(saved));
		assertEquals(chords, chords(saved));
		assertEquals(duration(stored.measure, 200), text(saved, R.id.playback_residual));

		bar = saved.findViewById(R.id.toolbar_song);
		assertTrue(bar.getMenu().findItem(R.id.action_delete).isVisible());
		bar.getMenu().performIdentifierAction(R.id.action_delete, 0);
		AppDriver.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("「夜の歌」を削除しますか？", shadowOf(ask).getMessage().toString());
		AppDriver.tap(ask.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertNotNull(new Select().from(Song.class).executeSingle());
		assertTrue(midi.exists());
		assertFalse(saved.isFinishing());
		bar.getMenu().performIdentifierAction(R.id.action_delete, 0);
		AppDriver.idle();
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		AppDriver.tap(ask.getButton(DialogInterface.BUTTON_POSITIVE));
		assertNull(new Select().from(Song.class).executeSingle());
		assertFalse(midi.exists());
		assertTrue(saved.isFinishing());
		assertEquals("削除しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareAsksWavOrMidiWritesItToExternalFilesAndHandsItToAChooser() throws Exception {
		SongActivity song = composeSong();
		File wav = share(song, 0, "audio/wav");
		assertEquals("RIFF", head(wav));
		assertEquals("MThd", head(share(song, 1, "audio/midi")));
	}

	private File share(SongActivity song, int choice, String type) {
		AppDriver.tap(song.findViewById(R.id.song_share_button));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("WAV（オーディオ）", "MIDI"), Arrays.asList(
				ask.getListView().getAdapter().getItem(0), ask.getListView().getAdapter().getItem(1)));
		shadowOf(ask).clickOnItem(choice);
		AppDriver.waitFor(() -> shadowOf(song).peekNextStartedActivity() != null, 20000);
		Intent chooser = shadowOf(song).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(type, send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File file = new File(stream.getPath());
		assertEquals(song.getExternalFilesDir(null), file.getParentFile());
		assertTrue(file.exists());
		return file;
	}

	/**
	 * A song as a person makes one: a fast two-measure motif played on the keyboard, then compose
	 * from the motif screen's compose dialog at its fastest tempo.
	 */
	private SongActivity composeSong() {
		main = AppDriver.startMain();
		shadowOf(main).getNextStartedActivity(); // the permission request
		AppDriver.tap(main.findViewById(R.id.input_setting_header));
		touchAt(main.findViewById(R.id.input_setting_tempo_seekbar), 1f);
		AppDriver.tap(main.findViewById(R.id.compose_record_button));
		ViewGroup keyboard = main.findViewById(R.id.keyboard_view);
		List<View> keys = new ArrayList<>();
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			if (keyboard.getChildAt(i).getWidth() > 0) {
				keys.add(keyboard.getChildAt(i));
			}
		}
		// After the count-in measure (1.2 s at tempo 200), two short notes.
		long start = System.currentTimeMillis();
		int[][] touches = {{5, 1300, 1600}, {9, 1900, 2100}};
		for (int[] touch : touches) {
			AppDriver.waitFor(() -> System.currentTimeMillis() - start > touch[1], 5000);
			AppDriver.press(keys.get(touch[0]), MotionEvent.ACTION_DOWN);
			AppDriver.waitFor(() -> System.currentTimeMillis() - start > touch[2], 5000);
			AppDriver.press(keys.get(touch[0]), MotionEvent.ACTION_UP);
		}
		Activity motif = AppDriver.openNextFrom(main);
		AppDriver.tap(motif.findViewById(R.id.tab1));
		DialogFragment dialog = (DialogFragment) motif.getFragmentManager().findFragmentByTag("compose_dialog");
		touchAt(dialog.getDialog().findViewById(R.id.seekbar_tempo), 1f);
		AppDriver.tap(dialog.getDialog().findViewById(R.id.button_compose_confirm));
		return (SongActivity) AppDriver.openNextFrom(motif);
	}

	private static View row(Activity song, int measure) {
		View row = ((ViewGroup) song.findViewById(R.id.song_measure_list)).findViewWithTag(measure);
		assertNotNull("measure " + measure + " is not shown", row);
		return row;
	}

	private static int measures(Activity song) {
		return ((RecyclerView) song.findViewById(R.id.song_measure_list)).getAdapter().getItemCount();
	}

	/** How the screen shows the length of so many measures at a tempo. */
	private static String duration(int measures, int tempo) {
		int seconds = 240 * measures / tempo;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static List<String> sectionLabels(Activity song) {
		ViewGroup labels = song.findViewById(R.id.measure_list_label);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < labels.getChildCount(); i++) {
			if (labels.getChildAt(i) instanceof TextView) {
				names.add(((TextView) labels.getChildAt(i)).getText().toString().trim());
			}
		}
		return names;
	}

	private static List<String> chords(Activity song) {
		List<String> chords = new ArrayList<>();
		for (int m = 0; m < 4; m++) {
			chords.add(text(row(song, m), R.id.lyric1));
		}
		return chords;
	}

	/** The steps where a row's score shows a note (rests excluded). */
	private static List<Integer> notesOf(View row) {
		List<String> rests = new ArrayList<>();
		for (int id : new int[]{R.string.restSixteenth, R.string.restEighth, R.string.restEighthD,
				R.string.restQuarter, R.string.restQuarterD, R.string.restHalf, R.string.restHalfD,
				R.string.restWhole}) {
			rests.add(row.getResources().getString(id));
		}
		List<Integer> steps = new ArrayList<>();
		for (int i = 0; i < 16; i++) {
			TextView note = row.findViewById(NOTES[i]);
			if (note.getVisibility() == View.VISIBLE && !rests.contains(note.getText().toString())) {
				steps.add(i);
			}
		}
		return steps;
	}

	/** What the row's score draws: each shown glyph with its step and height. */
	private static String glyphs(View row) {
		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			TextView note = row.findViewById(NOTES[i]);
			if (note.getVisibility() == View.VISIBLE) {
				drawn.append(i).append(note.getText()).append('@').append(topMargin(row, i)).append(' ');
			}
		}
		return drawn.toString();
	}

	private static int topMargin(View row, int step) {
		return ((RelativeLayout.LayoutParams) row.findViewById(NOTES[step]).getLayoutParams()).topMargin;
	}

	/** The row whose playhead shows. */
	private static int playheadRow(Activity song) {
		ViewGroup list = song.findViewById(R.id.song_measure_list);
		int found = -1;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.playback_indicator).getVisibility() == View.VISIBLE) {
				assertEquals("one playhead", -1, found);
				found = (Integer) list.getChildAt(i).getTag();
			}
		}
		return found;
	}

	/**
	 * A finger's drag on the row's score in the write or delete mode: down at one step's column
	 * (nudged one pixel right or left of its left edge, so the drag bar covers that step), a move
	 * that stays there, and up.
	 */
	private static void drag(View row, int step, int nudge) {
		View column = row.findViewById(COLUMNS[step]);
		int[] at = new int[2];
		column.getLocationInWindow(at);
		float x = at[0] + nudge, y = at[1] + 40 * column.getResources().getDisplayMetrics().density;
		for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			dispatch(column, action, x, y);
		}
	}

	/** A touch at a fraction of the view's width, as on a seek bar's track. */
	private static void touchAt(View view, float fraction) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() * fraction - 1, y = at[1] + view.getHeight() / 2f;
		dispatch(view, MotionEvent.ACTION_DOWN, x, y);
		dispatch(view, MotionEvent.ACTION_UP, x, y);
	}

	/** A tap at the centre of what the view shows on screen (right for a rotated view too). */
	private static void tapCentre(View view) {
		Rect shown = new Rect();
		view.getGlobalVisibleRect(shown);
		dispatch(view, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY());
		dispatch(view, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY());
	}

	private static void dispatch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		AppDriver.idle();
	}

	/** Lets the tab pager's page change run its frames. */
	private static void settle(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	private static String head(File file) throws Exception {
		byte[] four = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			assertEquals(4, in.read(four));
		}
		return new String(four, "US-ASCII");
	}

	private static void sleep(long millis) {
		long end = System.currentTimeMillis() + millis;
		AppDriver.waitFor(() -> System.currentTimeMillis() > end, millis + 5000);
	}
}
