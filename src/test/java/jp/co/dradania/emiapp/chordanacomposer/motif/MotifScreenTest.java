/*
 * Robolectric tests that drive the motif screen through AppDriver, much as a person would use it.
 * Each test first calls record(), which starts the main screen, keeps it in main and records a
 * two-measure motif on the keyboard. The test then checks what the screen shows, the Composer and
 * CPlayer singletons that hold the motif and its playback, the ActiveAndroid Motif table, and the
 * usermotif<id>.mid file in the app's files directory. Later steps rely on earlier ones in the
 * same test: a save comes before any check of the table or the file, and back() returns to main
 * before its tabs are read.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.TreeMap;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.MotifSongsActivity;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The motif screen (play, skip, edit, tempo, rename, save, delete, back), composing
 * a song from it, and the list of the songs made from it, on a motif recorded through the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MotifScreenTest {

	/**
	 * Assigned by record(); the tests use it only after calling record(), to come back to the main
	 * screen and read its tabs.
	 */
	private MainTabActivity main;

	/**
	 * Runs before each test and grants both permissions on the shadow application, so the app's
	 * own permission checks succeed.
	 */
	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void recordedMotifPlaysSkipsTakesATempoIsRenamedSavedAndListed() throws Exception {
		MotifActivity motif = record();
		// A new recording carries the default title and a creation stamp shaped like yyyy-MM-dd
		// HH:mm:ss.
		assertEquals(str(R.string.default_motif_name), AppDriver.text(motif, R.id.text_title));
		assertTrue(AppDriver.text(motif, R.id.text_create_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// Two recorded measures give two rows. The second row's number is 1-based, so it reads
		// "2".
		assertEquals(2, ((RecyclerView) motif.findViewById(R.id.listview_measures)).getChildCount());
		assertEquals("2", AppDriver.text(row(motif, 1), R.id.measure_num));
		// Three keys were pressed, but the check asks for only two or more notes in the first
		// measure; the score text is the failure message.
		assertTrue(AppDriver.score(row(motif, 0)), AppDriver.noteSteps(row(motif, 0)).size() >= 2);
		assertEquals("00.00", AppDriver.text(motif, R.id.text_elapsed_time));
		// Each measure at tempo 200 lasts 240 / 200 = 1.2 s, so two measures leave 2.40 s before
		// anything plays.
		assertEquals("-02.40", AppDriver.text(motif, R.id.text_remaining_time));
		// The delete item is hidden before any save.
		assertFalse(((Toolbar) motif.findViewById(R.id.abtoolbar)).getMenu().findItem(R.id.menu_delete).isVisible());

		View play = motif.findViewById(R.id.button_play);
		AppDriver.tap(play);
		// Waiting until the elapsed time leaves 00.00, for up to 3 s, shows that playback has
		// started; the next tap pauses it.
		AppDriver.waitFor(() -> !AppDriver.text(motif, R.id.text_elapsed_time).equals("00.00"), 3000);
		AppDriver.tap(play);
		assertFalse(play.isSelected());
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 300); // the engine stops at once
		// A paused clock must not move: the time is sampled, 300 ms pass, and the same text must
		// still show.
		String elapsed = AppDriver.text(motif, R.id.text_elapsed_time);
		assertNotEquals("-02.40", AppDriver.text(motif, R.id.text_remaining_time));
		AppDriver.pause(300);
		assertEquals(elapsed, AppDriver.text(motif, R.id.text_elapsed_time));

		// Skip next moves the position marker to the second measure. A second skip at the last of
		// the two measures leaves it there, and skip back returns it to the first.
		AppDriver.tap(motif.findViewById(R.id.button_skip_next));
		assertEquals(View.VISIBLE, marker(motif, 1));
		assertEquals(View.INVISIBLE, marker(motif, 0));
		AppDriver.tap(motif.findViewById(R.id.button_skip_next));
		assertEquals(View.VISIBLE, marker(motif, 1));
		AppDriver.tap(motif.findViewById(R.id.button_skip_back));
		assertEquals(View.VISIBLE, marker(motif, 0));
		assertEquals(View.INVISIBLE, marker(motif, 1));

		// Playing from the first measure to the end must stop by itself. The 2350–3400 ms window
		// allows for the timer's slack around 2.4 s.
		long started = System.currentTimeMillis();
		AppDriver.tap(play);
		assertTrue(play.isSelected());
		AppDriver.waitFor(() -> !play.isSelected(), 5000);
		long took = System.currentTimeMillis() - started; // two measures at tempo 200: 2.4 s
		assertTrue("took " + took, took > 2350 && took < 3400);
		// At the end the clock resets to the start.
		assertEquals("00.00", AppDriver.text(motif, R.id.text_elapsed_time));

		// These two tabs open the page that holds the tempo gauge.
		AppDriver.tap(motif.findViewById(R.id.tab3));
		AppDriver.tap(motif.findViewById(R.id.toggle_tab1));
		((SeekBar) motif.findViewById(R.id.tempo_gauge)).setProgress(200);
		// Runs pending main-thread work so the gauge's change reaches the labels.
		AppDriver.idle();
		// With progress 200 the tempo reads 240, and two measures now take 240 × 2 / 240 = 2.00 s.
		assertEquals("240", AppDriver.text(motif, R.id.tempo_text));
		assertEquals("-02.00", AppDriver.text(motif, R.id.text_remaining_time));

		// Tapping the title opens a rename dialog; find() locates its EditText anywhere under the
		// dialog's decor view.
		AppDriver.tap(motif.findViewById(R.id.abtoolbar_title));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("朝のモチーフ");
		AppDriver.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("朝のモチーフ", AppDriver.text(motif, R.id.abtoolbar_title));

		// Saving shows a toast and writes one Motif row with the new title and tempo, plus a
		// non-empty MIDI file.
		shadowOf(motif).clickMenuItem(R.id.menu_save);
		assertEquals(str(R.string.saved_app_completion), ShadowToast.getTextOfLatestToast());
		Motif stored = new Select().from(Motif.class).executeSingle();
		assertEquals("朝のモチーフ", stored.title);
		assertEquals(240, stored.tempo);
		assertTrue(motifFile(stored).length() > 0);
		// The three keys give three entries. The file read back with midiNotes(..., 0) must hold
		// the same map.
		TreeMap<Integer, Integer> notes = AppDriver.motifNotes(0, 2);
		assertEquals(notes.toString(), 3, notes.size());
		assertEquals(notes, AppDriver.midiNotes(motifFile(stored), 0));

		// Back is pressed while the player is running; the wait below proves that leaving stops
		// it.
		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 3000);
		motif.onBackPressed(); // stops the playback and leaves
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 3000);
		assertTrue(motif.isFinishing());
		// On the main screen, tab 1 lists the motif under its new name.
		AppDriver.back(motif, main);
		AppDriver.showTab(main, 1);
		assertEquals("朝のモチーフ", AppDriver.text(main, R.id.motif_item_title));
	}

	@Test
	public void scorePageMovesInsertsOnlyOnARestInRangeAndDeletes() {
		MotifActivity motif = record();
		AppDriver.tap(motif.findViewById(R.id.tab3));
		// The second measure of the recording is empty, so its score is a single whole rest at
		// step 0.
		String empty = AppDriver.score(row(motif, 1));
		assertEquals("0=" + str(R.string.restWhole), empty);

		// In insert mode a drag at column noteText01, 38 dp below the score's top, places a note
		// at step 0; delete mode then clears it.
		AppDriver.tap(motif.findViewById(R.id.editModeInsert));
		drag(row(motif, 1), R.id.noteText01, 38); // no type chosen: the whole note shown selected
		assertTrue(AppDriver.score(row(motif, 1)).startsWith("0=" + str(R.string.noteWhole) + "@"));
		AppDriver.tap(motif.findViewById(R.id.editModeDelete));
		drag(row(motif, 1), R.id.noteText01, 38);
		assertEquals(empty, AppDriver.score(row(motif, 1)));
		AppDriver.tap(motif.findViewById(R.id.editModeInsert));
		// With the quarter type chosen, a drag at noteText05 writes at step 4, drawn with a
		// downward stem.
		AppDriver.tap(motif.findViewById(R.id.buttonNoteType4));
		drag(row(motif, 1), R.id.noteText05, 38); // a quarter G4 on step 4
		String placed = AppDriver.score(row(motif, 1));
		assertTrue(placed, placed.contains("4=" + str(R.string.noteQuarterStemDown)));
		// A quarter covers four sixteenth steps, 4 to 7, so a drag at step 6 lands on the note and
		// changes nothing.
		drag(row(motif, 1), R.id.noteText07, 20); // step 6 is inside that note
		assertEquals(placed, AppDriver.score(row(motif, 1)));
		// At 106 dp the pitch falls below the lowest one the score accepts, so nothing is added.
		drag(row(motif, 1), R.id.noteText01, 106); // D2 lies below E flat 2
		assertEquals(placed, AppDriver.score(row(motif, 1)));
		// Step 12 is still a rest, so a second quarter fits there; deleting it returns the measure
		// to the one note.
		drag(row(motif, 1), R.id.noteText13, 38); // a quarter on the rest at step 12
		assertEquals(2, AppDriver.noteSteps(row(motif, 1)).size());
		AppDriver.tap(motif.findViewById(R.id.editModeDelete));
		drag(row(motif, 1), R.id.noteText13, 38);
		assertEquals(placed, AppDriver.score(row(motif, 1)));

		// In move mode a tap picks the note at step 4, and the arrows move it. Up raises it a
		// semitone, shown with a flat sign; down undoes that.
		AppDriver.tap(motif.findViewById(R.id.editModeMove));
		AppDriver.tap(row(motif, 1).findViewById(R.id.noteText05));
		AppDriver.tap(motif.findViewById(R.id.buttonArrowUp));
		View accidental = row(motif, 1).findViewById(R.id.accidental5);
		assertEquals(View.VISIBLE, accidental.getVisibility()); // A flat 4
		assertEquals(str(R.string.accFlat), ((TextView) accidental).getText().toString());
		AppDriver.tap(motif.findViewById(R.id.buttonArrowDown));
		assertEquals(placed, AppDriver.score(row(motif, 1)));
		// Right shifts the picked note one sixteenth step, from 4 to 5; left moves it back.
		AppDriver.tap(motif.findViewById(R.id.buttonArrowRight));
		assertTrue(AppDriver.score(row(motif, 1)).contains("5=" + str(R.string.noteQuarterStemDown)));
		AppDriver.tap(motif.findViewById(R.id.buttonArrowLeft));
		assertEquals(placed, AppDriver.score(row(motif, 1)));

		// Deleting the last note leaves the measure a whole rest again.
		AppDriver.tap(motif.findViewById(R.id.editModeDelete));
		drag(row(motif, 1), R.id.noteText05, 38);
		assertEquals(empty, AppDriver.score(row(motif, 1)));
	}

	@Test
	public void savedMotifOpensFromTheMotifsTabAndDeleteAsksFirst() {
		MotifActivity recorded = record();
		// The first measure's score and the engine's notes are taken before the save so the
		// reloaded motif can be compared with them.
		String notes = AppDriver.score(row(recorded, 0));
		TreeMap<Integer, Integer> played = AppDriver.motifNotes(0, 2);
		shadowOf(recorded).clickMenuItem(R.id.menu_save);
		AppDriver.back(recorded, main);
		// 32 steps are two measures of 16: s / 16 is the measure and s % 16 the step, so s = 17
		// clears measure 1, step 1.
		for (int s = 0; s < 32; s++) { // the engine forgets the motif: it must come from the file
			Composer.getInstance().motif.deleteNote(s / 16, s % 16);
		}
		assertTrue(AppDriver.motifNotes(0, 2).isEmpty());
		AppDriver.showTab(main, 1);
		// Tapping the first item of the motif list opens the saved motif; openNextFrom returns the
		// screen that opened.
		AppDriver.tap(((RecyclerView) main.findViewById(R.id.list_motif)).getChildAt(0));
		MotifActivity motif = (MotifActivity) AppDriver.openNextFrom(main);
		String title = str(R.string.default_motif_name);
		assertEquals(title, AppDriver.text(motif, R.id.abtoolbar_title));
		// The engine had been cleared, so matching notes show that the screen reloaded them from
		// the stored file.
		assertEquals(notes, AppDriver.score(row(motif, 0)));
		assertEquals(played, AppDriver.motifNotes(0, 2));
		Motif stored = new Select().from(Motif.class).executeSingle();
		File file = motifFile(stored);

		// Delete asks first, quoting the title in its message. Cancelling keeps the screen, the
		// row and the file.
		shadowOf(motif).clickMenuItem(R.id.menu_delete);
		AppDriver.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("「" + title + "」を削除しますか？", shadowOf(dialog).getMessage().toString());
		AppDriver.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(motif.isFinishing());
		assertEquals(1, new Select().from(Motif.class).execute().size());
		assertTrue(file.exists());

		// Confirming shows a toast, closes the screen, and removes both the row and the MIDI file.
		shadowOf(motif).clickMenuItem(R.id.menu_delete);
		AppDriver.idle();
		AppDriver.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(str(R.string.toast_delete_motif), ShadowToast.getTextOfLatestToast());
		assertTrue(motif.isFinishing());
		assertEquals(0, new Select().from(Motif.class).execute().size());
		assertFalse(file.exists());
		AppDriver.back(motif, main);
		// Back on the main screen, the motif list has no rows.
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.list_motif)).getChildCount());
	}

	@Test
	public void composeOpensTheSongOfTheDialogsSettingsAndTheSongsTabListsIt() {
		MotifActivity motif = record();
		// The first measure's note count is compared later with the song's A section.
		int motifNotes = AppDriver.noteSteps(row(motif, 0)).size();

		// Ticking checkbox_one shows section_one, where the dialog's own tempo is set; progress
		// 180 reads as 240.
		View dialog = AppDriver.composeDialog(motif);
		AppDriver.tap(dialog.findViewById(R.id.checkbox_one)); // the dialog's tempo, not the motif's
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.section_one).getVisibility());
		((SeekBar) dialog.findViewById(R.id.seekbar_tempo)).setProgress(180);
		assertEquals("240", AppDriver.text(dialog, R.id.textview_tempo_bpm));
		AppDriver.tap(dialog.findViewById(R.id.checkbox_two)); // a key of one's own
		((Spinner) dialog.findViewById(R.id.spinner_key)).setSelection(2); // D
		((Spinner) dialog.findViewById(R.id.spinner_genre)).setSelection(3); // jazz
		((Spinner) dialog.findViewById(R.id.spinner_concept)).setSelection(0);
		((SeekBar) dialog.findViewById(R.id.seekbar_melody_tension)).setProgress(0);
		// Runs pending main-thread work so the spinner and seek bar changes take effect before
		// confirming.
		AppDriver.idle();
		AppDriver.tap(dialog.findViewById(R.id.button_compose_confirm));

		// Confirming opens the song screen. Composing also stores the motif, so exactly one Motif
		// row exists.
		Activity song = AppDriver.openNextFrom(motif);
		assertTrue(song instanceof SongActivity);
		assertEquals(1, new Select().from(Motif.class).execute().size()); // compose saved the motif
		String[] sections = {"Intro", "A", "B", "A", "Ending"};
		int[] labels = {R.id.measure_label_1, R.id.measure_label_2, R.id.measure_label_3,
				R.id.measure_label_4, R.id.measure_label_5};
		// The five section labels must appear in this order.
		for (int i = 0; i < sections.length; i++) {
			assertEquals(sections[i], AppDriver.text(song, labels[i]));
		}
		RecyclerView measures = (RecyclerView) song.findViewById(R.id.song_measure_list);
		View intro = measures.getLayoutManager().findViewByPosition(0);
		// jazz, the first concept and no tension choose I maj7 - vi m7 - ii m7 - V7, here in D
		assertEquals("DM7", AppDriver.text(intro, R.id.lyric1));
		// Position 2 is the A section's first measure; it must hold as many notes as the motif's
		// first measure.
		assertEquals(motifNotes, AppDriver.noteSteps(measures.getLayoutManager().findViewByPosition(2)).size());
		// The A section holds the motif's notes, moved into the key by at most a tritone.
		TreeMap<Integer, Integer> mine = AppDriver.motifNotes(0, 2);
		// The song's notes at positions 2 and 3 must sit on the same steps as the motif's notes.
		// One common shift of at most six semitones, measured on the first note, must map every
		// pitch: a motif pitch of 60 with 62 in the song gives a shift of 2 for all of them.
		TreeMap<Integer, Integer> sung = AppDriver.songNotes(2, 2);
		assertEquals(mine.keySet(), sung.keySet());
		int shift = sung.firstEntry().getValue() - mine.firstEntry().getValue();
		assertTrue(Math.abs(shift) <= 6);
		mine.forEach((step, pitch) -> assertEquals(pitch + shift, (int) sung.get(step)));
		assertEquals("00:16", AppDriver.text(song, R.id.playback_residual)); // 16 measures at 240

		// This button stores the song; the single Song row is kept for the id check at the end.
		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		Song saved = new Select().from(Song.class).executeSingle();
		song.onBackPressed();
		AppDriver.idle();

		// The next dialog shows the settings that it applies, the same song's: the unticked boxes,
		// 240, D, jazz, the first concept and no tension.
		dialog = AppDriver.composeDialog(motif);
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox_one)).isChecked());
		assertEquals("240", AppDriver.text(dialog, R.id.textview_tempo_bpm));
		assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox_two)).isChecked());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.section_two).getVisibility());
		assertEquals(2, ((Spinner) dialog.findViewById(R.id.spinner_key)).getSelectedItemPosition());
		assertEquals(3, ((Spinner) dialog.findViewById(R.id.spinner_genre)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_concept)).getSelectedItemPosition());
		assertEquals(0, ((SeekBar) dialog.findViewById(R.id.seekbar_melody_tension)).getProgress());
		// Composing again with the settings the dialog restored gives the same first chord and the
		// same length.
		AppDriver.tap(dialog.findViewById(R.id.button_compose_confirm));
		song = AppDriver.openNextFrom(motif);
		measures = (RecyclerView) song.findViewById(R.id.song_measure_list);
		assertEquals("DM7", AppDriver.text(measures.getLayoutManager().findViewByPosition(0), R.id.lyric1));
		assertEquals("00:16", AppDriver.text(song, R.id.playback_residual));
		song.onBackPressed();
		AppDriver.idle();

		// Tab 2 opens the list of songs made from this motif. It has one row, because only the
		// first composed song was stored.
		AppDriver.tap(motif.findViewById(R.id.tab2));
		Activity songs = AppDriver.openNextFrom(motif);
		assertTrue(songs instanceof MotifSongsActivity);
		RecyclerView list = (RecyclerView) songs.findViewById(R.id.fragment_songlist);
		assertEquals(1, list.getChildCount());
		assertEquals(str(R.string.default_song_name), AppDriver.text(songs, R.id.list_item_textview_title));
		AppDriver.tap(list.getChildAt(0));
		Activity opened = AppDriver.openNextFrom(songs);
		assertTrue(opened instanceof SongActivity);
		// The opened song screen gets the stored song's id in the "id" extra, with -1 if the extra
		// were missing.
		assertEquals(saved.getId().longValue(), opened.getIntent().getLongExtra("id", -1));
		assertEquals(str(R.string.default_song_name), AppDriver.text(opened, R.id.title));
	}

	/**
	 * Starts the app and records two measures on the keyboard at tempo 200, three keys early in the
	 * first measure; returns the motif screen that opens.
	 */
	private MotifActivity record() {
		// The int triples are passed to AppDriver.recordMotif, which plays them on the keyboard.
		// It returns the motif screen that opens after the recording.
		main = AppDriver.startMain();
		return AppDriver.recordMotif(main, new int[]{3, 100, 250}, new int[]{5, 400, 550}, new int[]{7, 700, 850});
	}

	/** A finger drawn on a score row over a note column, at ydp below the row's top. */
	private static void drag(View row, int column, int ydp) {
		// x is the centre of the column in window coordinates. y is the score view's top plus ydp
		// turned into pixels, so 38 dp at density 2 is 76 px. Down, move and up are all sent to
		// the score view at that one point.
		View score = row.findViewById(R.id.sv_score);
		int[] at = new int[2];
		int[] top = new int[2];
		row.findViewById(column).getLocationInWindow(at);
		score.getLocationInWindow(top);
		AppDriver.touch(score, at[0] + row.findViewById(column).getWidth() / 2f,
				top[1] + ydp * score.getResources().getDisplayMetrics().density,
				MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	/**
	 * Returns the laid-out row at that adapter position, or null if the layout manager holds no
	 * view for it.
	 */
	private static View row(Activity motif, int measure) {
		return ((RecyclerView) motif.findViewById(R.id.listview_measures)).getLayoutManager().findViewByPosition(measure);
	}

	/**
	 * The visibility of the measure's position marker, VISIBLE on the measure where playback will
	 * start.
	 */
	private static int marker(Activity motif, int measure) {
		return row(motif, measure).findViewById(R.id.image_measure_position).getVisibility();
	}

	/**
	 * Builds the stored motif's MIDI file path from the row id, as usermotif<id>.mid in the app's
	 * files directory.
	 */
	private static File motifFile(Motif motif) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "usermotif" + motif.getId() + ".mid");
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Depth-first, in child order: returns the first view that is an instance of type, the given
	 * view itself included, or null if none is. The loop condition checks ViewGroup, so leaves
	 * skip the loop.
	 */
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
