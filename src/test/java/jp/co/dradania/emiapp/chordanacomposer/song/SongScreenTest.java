/*
 * Robolectric tests of the song screen. composeSong() starts the app, stores the main screen in
 * main, records a short motif and composes a song from it. The tests check sections, chords,
 * playback, the edit panel, saving, renaming, reopening from the songs tab, deleting, and sharing
 * as WAV or MIDI. The Composer and CPlayer singletons carry the song and its playback between
 * screens, and the ActiveAndroid Song table and the usersong<id>.mid file are checked after a
 * save. row() finds rows by their measure tag, and drag() takes indexes into COLUMNS, where index
 * i is step i: COLUMNS[4] is noteText05.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.preferences.PreferencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song screen, on a song just composed and on a saved one opened from the songs tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SongScreenTest {

	/** The score's touch columns, one a sixteenth step, as ScoreView orders them. */
	private static final int[] COLUMNS = {R.id.noteText01, R.id.noteText02, R.id.noteText03,
			R.id.noteText04, R.id.noteText05, R.id.noteText06, R.id.noteText07, R.id.noteText08,
			R.id.noteText10, R.id.noteText11, R.id.noteText12, R.id.noteText13, R.id.noteText14,
			R.id.noteText15, R.id.noteText16, R.id.noteText17};

	/**
	 * Set by composeSong() and used later to open the songs tab and new song screens.
	 */
	private MainTabActivity main;

	@Test
	public void composedSongShowsSectionsChordsAndMeasuresAndPlays() {
		SongActivity song = composeSong();

		// The layout label texts must list five sections in order, and the song must have at least
		// eight measures.
		assertEquals(Arrays.asList("Intro", "A", "B", "A", "Ending"), sectionLabels(song));
		assertTrue(song.findViewById(R.id.scrollview).isShown());
		int measures = measures(song);
		assertTrue(measures >= 8);
		for (int m = 0; m < 3; m++) {
			assertEquals(String.valueOf(m + 1), AppDriver.text(row(song, m), R.id.measure_num));
			// A chord label starts with a note letter A to G, with an optional sharp or flat, such
			// as "DM7".
			assertTrue(AppDriver.text(row(song, m), R.id.lyric1).matches("[A-G][#b]?.*"));
		}
		// One of the two A-section rows, measures 3 and 4, must hold notes.
		assertFalse("the A section carries the motif",
				AppDriver.noteSteps(row(song, 2)).isEmpty() && AppDriver.noteSteps(row(song, 3)).isEmpty());
		Song made = Composer.getInstance().song;
		// Reads every measure from the engine's song, shown or not: each must belong to a named
		// section and begin with a chord.
		for (int m = 0; m < measures; m++) { // every measure in a section, with a chord
			assertNotEquals("Null", made.getSectionName(made.getElementId(m)));
			assertTrue(made.getChordName(m, 0).matches("[A-G][#b]?.*"));
		}
		TextView elapsed = song.findViewById(R.id.playback_current_play_time);
		TextView remaining = song.findViewById(R.id.playback_residual_time);
		assertEquals("00:00", elapsed.getText().toString());
		assertEquals(duration(measures, 200), remaining.getText().toString());

		View play = song.findViewById(R.id.playback_start);
		AppDriver.tap(play);
		// The clock text is zero-padded mm:ss, so string order matches time order and "00:01" or
		// later means a second has passed.
		AppDriver.waitFor(() -> elapsed.getText().toString().compareTo("00:01") >= 0, 10000);
		assertTrue(play.isSelected());
		// Holds only while 10 to 19 s remain. At 200, 16 measures give duration 240 × 16 / 200 =
		// 19, so about one second in the text reads -00:18.
		assertTrue(remaining.getText().toString().startsWith("-00:1"));
		AppDriver.tap(play);
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 5000);
		assertFalse(play.isSelected());
		// Pausing stops the engine; the clock must stay still for 400 ms.
		String paused = elapsed.getText().toString();
		AppDriver.pause(400);
		assertEquals(paused, elapsed.getText().toString());

		// Skipping moves the playhead a measure; back undoes a skip.
		AppDriver.tap(song.findViewById(R.id.song_skip_next));
		int at = playheadRow(song);
		assertTrue(at >= 1);
		AppDriver.tap(song.findViewById(R.id.song_skip_next));
		assertEquals(at + 1, playheadRow(song));
		AppDriver.tap(song.findViewById(R.id.song_skip_back));
		AppDriver.tap(song.findViewById(R.id.song_skip_next));
		assertEquals(at + 1, playheadRow(song));

		// The menu opens the settings screen; back stops playback and leaves.
		((Toolbar) song.findViewById(R.id.toolbar_song)).getMenu()
				.performIdentifierAction(R.id.action_nav_settings, 0);
		// Only the intent is checked: the menu item asks to start PreferencesActivity.
		Intent settings = shadowOf(song).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 5000);
		song.onBackPressed();
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 5000);
		assertTrue(song.isFinishing());

		// Taken down while it plays (the phone turned), the screen's timers end with it.
		SongActivity again = (SongActivity) AppDriver.open(new Intent(main, SongActivity.class));
		AppDriver.tap(again.findViewById(R.id.playback_start));
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 5000);
		AppDriver.destroy(again);
		AppDriver.pause(300);
		CPlayer.getInstance().stopPlayer();
	}

	@Test
	public void editPanelMovesInsertsAndDeletesNotesAndSetsTheTempo() {
		SongActivity song = composeSong();
		// This button shows the edit panel, which opens in move mode.
		AppDriver.tap(song.findViewById(R.id.song_save_button));
		assertTrue(song.findViewById(R.id.edit_layout).isShown());
		assertTrue(((RadioButton) song.findViewById(R.id.editModeMove)).isChecked());

		// Insert a quarter note into a measure of rests; never onto a note.
		int m = 0;
		while (!AppDriver.noteSteps(row(song, m)).isEmpty()) {
			m++;
		}
		AppDriver.tap(song.findViewById(R.id.editModeInsert));
		AppDriver.tap(song.findViewById(R.id.buttonNoteType4));
		// One pixel right of step 4's left edge places a quarter at step 4. Its drawing and top
		// margin are kept for later checks.
		drag(row(song, m), 4, 1);
		assertEquals("[4]", AppDriver.noteSteps(row(song, m)).toString());
		String drawn = AppDriver.score(row(song, m));
		int height = topMargin(row(song, m), 4);
		// A half note is refused both on the quarter's step 4 and on step 5, which the quarter
		// covers, so the drawing is unchanged.
		AppDriver.tap(song.findViewById(R.id.buttonNoteType2));
		drag(row(song, m), 4, 1);
		drag(row(song, m), 5, 1);
		assertEquals(drawn, AppDriver.score(row(song, m)));

		// Move: the arrows do nothing until a note is picked, then move it up and right.
		AppDriver.tap(song.findViewById(R.id.editModeMove));
		// With no note picked, the up arrow leaves the score as it was.
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		assertEquals(drawn, AppDriver.score(row(song, m)));
		// Tapping step 4's column picks the note. Two ups lower its top margin, so it is drawn
		// higher, and right moves it to step 5.
		AppDriver.tap(row(song, m).findViewById(COLUMNS[4]));
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		AppDriver.tap(song.findViewById(R.id.buttonArrowUp));
		assertTrue("drawn higher", topMargin(row(song, m), 4) < height);
		AppDriver.tap(song.findViewById(R.id.buttonArrowRight));
		assertEquals("[5]", AppDriver.noteSteps(row(song, m)).toString());

		// Delete what a drag crosses.
		AppDriver.tap(song.findViewById(R.id.editModeDelete));
		// In delete mode, a drag one pixel left of step 5's left edge removes the moved note.
		drag(row(song, m), 5, -1);
		assertEquals("[]", AppDriver.noteSteps(row(song, m)).toString());

		// The setting page sets the tempo.
		AppDriver.tap(song.findViewById(R.id.edit_setting_mark));
		// A touch on the tempo gauge sets 240; the remaining time then becomes 240 / 240 = 1 s per
		// measure.
		AppDriver.touchAt(song.findViewById(R.id.tempo_gauge), 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals("240", AppDriver.text(song, R.id.tempo_text));
		assertEquals("-" + duration(measures(song), 240), AppDriver.text(song, R.id.playback_residual_time));
		AppDriver.tap(song.findViewById(R.id.close_edit_setting_tab));
		assertFalse(song.findViewById(R.id.edit_layout).isShown());
		// Closing the panel and then saving stores tempo 240 in the Song row.
		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		assertEquals(240, new Select().from(Song.class).<Song>executeSingle().tempo);

		// Played to its end, the song comes back to its start.
		View play = song.findViewById(R.id.playback_start);
		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 5000);
		// At 240 each measure lasts 1000 ms, so more than 900 ms per measure leaves slack for the
		// timer. At the end the clock resets to the full length.
		long start = System.currentTimeMillis();
		AppDriver.waitFor(() -> !play.isSelected(), 30000);
		assertTrue(System.currentTimeMillis() - start > 900L * measures(song));
		assertEquals("00:00", AppDriver.text(song, R.id.playback_current_play_time));
		assertEquals(duration(measures(song), 240), AppDriver.text(song, R.id.playback_residual_time));
	}

	@Test
	public void savedSongIsRenamedReopenedFromTheSongsTabAndDeletedAfterAsking() throws Exception {
		SongActivity song = composeSong();
		Toolbar bar = song.findViewById(R.id.toolbar_song);
		// Before any save, the delete item is hidden.
		assertFalse("nothing stored to delete yet", bar.getMenu().findItem(R.id.action_delete).isVisible());
		List<String> chords = chords(song);
		TreeMap<Integer, Integer> notes = AppDriver.songNotes(0, measures(song));
		assertFalse(notes.isEmpty());

		// Saving shows a toast and stores the measure count. It writes usersong<id>.mid, whose
		// notes read with midiNotes(..., 0) must equal the engine's notes.
		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		assertEquals("保存しました", ShadowToast.getTextOfLatestToast());
		Song stored = new Select().from(Song.class).executeSingle();
		assertEquals(measures(song), stored.measure);
		File midi = new File(song.getFilesDir(), "usersong" + stored.getId() + ".mid");
		assertTrue(midi.exists());
		assertEquals(notes, AppDriver.midiNotes(midi, 0));

		// Tapping the title opens a rename dialog whose view is the EditText. OK renames both the
		// screen and the stored row.
		AppDriver.tap(song.findViewById(R.id.title));
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("夜の歌");
		AppDriver.tap(rename.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("夜の歌", AppDriver.text(song, R.id.title));
		assertEquals("夜の歌", new Select().from(Song.class).<Song>executeSingle().title);

		song.onBackPressed();
		AppDriver.idle();
		assertTrue(song.isFinishing());
		// 16 steps per measure: s / 16 is the measure and s % 16 the step. Clearing them all lets
		// the reopen check prove the notes come from the file.
		for (int s = 0; s < 16 * stored.measure; s++) { // the engine forgets the melody
			Composer.getInstance().song.deleteNote(s / 16, s % 16);
		}
		assertTrue(AppDriver.songNotes(0, stored.measure).isEmpty());
		// Tab 2 lists the renamed song; tapping its title opens it with the stored measures,
		// chords and notes, at tempo 200.
		AppDriver.showTab(main, 2);
		RecyclerView songs = main.findViewById(R.id.songListView);
		assertEquals("夜の歌", AppDriver.text(songs.getChildAt(0), R.id.list_item_textview_title));
		AppDriver.tap(songs.getChildAt(0).findViewById(R.id.list_item_textview_title));
		SongActivity saved = (SongActivity) AppDriver.openNextFrom(main);
		assertEquals("夜の歌", AppDriver.text(saved, R.id.title));
		assertEquals(stored.measure, measures(saved));
		assertEquals(chords, chords(saved));
		assertEquals(notes, AppDriver.songNotes(0, stored.measure));
		assertEquals(duration(stored.measure, 200), AppDriver.text(saved, R.id.playback_residual));

		// Once stored, delete is shown. Cancelling keeps the row, the file and the screen;
		// confirming removes the row and the file, closes the screen and shows a toast.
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
		// Standard WAV header: the sample rate is at byte 24 and the data size at byte 40, both
		// little-endian, hence reverseBytes after RandomAccessFile's big-endian reads. The
		// expected size is two bytes per sample frame × rate × seconds, where seconds = measures ×
		// 240 / 200. At 44100 Hz and 16 measures that is 1,693,440, give or take 4.
		File wav = share(song, 0, "audio/wav");
		assertEquals("RIFF", head(wav));
		try (RandomAccessFile in = new RandomAccessFile(wav, "r")) { // as long as the song plays at 200
			in.seek(24);
			int rate = Integer.reverseBytes(in.readInt());
			in.seek(40);
			assertEquals(2.0 * rate * measures(song) * 240 / 200, Integer.reverseBytes(in.readInt()), 4);
		}
		// A MIDI file begins with the chunk tag MThd.
		assertEquals("MThd", head(share(song, 1, "audio/midi")));
	}

	private File share(SongActivity song, int choice, String type) {
		// The share dialog lists WAV then MIDI, and choice picks one of them. The chooser may
		// start late, so the wait allows up to 20 s.
		AppDriver.tap(song.findViewById(R.id.song_share_button));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("WAV（オーディオ）", "MIDI"), Arrays.asList(
				ask.getListView().getAdapter().getItem(0), ask.getListView().getAdapter().getItem(1)));
		shadowOf(ask).clickOnItem(choice);
		AppDriver.waitFor(() -> shadowOf(song).peekNextStartedActivity() != null, 20000);
		Intent chooser = shadowOf(song).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND of the given type. Its stream URI's path must name an
		// existing file directly in the app's external files directory.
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
	 * from the motif screen's compose dialog.
	 */
	private SongActivity composeSong() {
		// main is set here so the tests can reach the main screen's tabs later.
		main = AppDriver.startMain();
		// After the count-in measure (1.2 s at tempo 200), two short notes.
		return AppDriver.compose(AppDriver.recordMotif(main, new int[]{4, 100, 400}, new int[]{8, 700, 900}), 0);
	}

	private static View row(Activity song, int measure) {
		// Rows carry their measure number as the tag, so a lookup finds only measures that are
		// laid out. A row that is not laid out fails the test with its number.
		View row = ((ViewGroup) song.findViewById(R.id.song_measure_list)).findViewWithTag(measure);
		assertNotNull("measure " + measure + " is not shown", row);
		return row;
	}

	private static int measures(Activity song) {
		// The adapter's count, which includes rows that are not laid out.
		return ((RecyclerView) song.findViewById(R.id.song_measure_list)).getAdapter().getItemCount();
	}

	/** How the screen shows the length of so many measures at a tempo. */
	private static String duration(int measures, int tempo) {
		// A measure lasts 240 / tempo seconds, and the integer division truncates: 16 measures at
		// 200 give 3840 / 200 = 19, shown as "00:19".
		int seconds = 240 * measures / tempo;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private static List<String> sectionLabels(Activity song) {
		ViewGroup labels = song.findViewById(R.id.measure_list_label);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < labels.getChildCount(); i++) {
			// Only TextView children count as labels, and their text is trimmed.
			if (labels.getChildAt(i) instanceof TextView) {
				names.add(((TextView) labels.getChildAt(i)).getText().toString().trim());
			}
		}
		return names;
	}

	private static List<String> chords(Activity song) {
		// The chord labels of the first four rows, which must be shown.
		List<String> chords = new ArrayList<>();
		for (int m = 0; m < 4; m++) {
			chords.add(AppDriver.text(row(song, m), R.id.lyric1));
		}
		return chords;
	}

	private static int topMargin(View row, int step) {
		// The note view's top margin stands for its height on the staff: a smaller margin means
		// the note is drawn higher.
		return ((RelativeLayout.LayoutParams) row.findViewById(AppDriver.NOTES[step]).getLayoutParams()).topMargin;
	}

	/** The row whose playhead shows. */
	private static int playheadRow(Activity song) {
		// Scans only laid-out rows and fails if more than one shows its playback indicator.
		// Returns that row's measure tag, or -1 if none shows it.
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
		// x is the column's left edge plus nudge; y is the column's top plus 40 dp in pixels.
		// Down, move and up are all sent to the column view.
		View column = row.findViewById(COLUMNS[step]);
		int[] at = new int[2];
		column.getLocationInWindow(at);
		float x = at[0] + nudge, y = at[1] + 40 * column.getResources().getDisplayMetrics().density;
		AppDriver.touch(column, x, y, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	private static String head(File file) throws Exception {
		byte[] four = new byte[4];
		try (FileInputStream in = new FileInputStream(file)) {
			// Fails unless the first read returns all four bytes; they are then read as ASCII,
			// such as "RIFF" or "MThd".
			assertEquals(4, in.read(four));
		}
		return new String(four, "US-ASCII");
	}
}
