package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.MotifSongsActivity;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.OneKeyboardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 5, 6 and 10: the motif screen (play, skip, edit, tempo, rename, save, delete, back), composing
 * a song from it, and the list of the songs made from it, on a motif recorded through the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MotifScreenTest {

	private static final int[] NOTES = {R.id.note1, R.id.note2, R.id.note3, R.id.note4, R.id.note5,
			R.id.note6, R.id.note7, R.id.note8, R.id.note9, R.id.note10, R.id.note11, R.id.note12,
			R.id.note13, R.id.note14, R.id.note15, R.id.note16};

	private MainTabActivity main;

	@Before
	public void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void recordedMotifPlaysSkipsTakesATempoIsRenamedSavedAndListed() {
		MotifActivity motif = record();
		assertEquals(str(R.string.default_motif_name), text(motif, R.id.text_title));
		assertTrue(text(motif, R.id.text_create_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(2, ((RecyclerView) motif.findViewById(R.id.listview_measures)).getChildCount());
		assertEquals("2", ((TextView) row(motif, 1).findViewById(R.id.measure_num)).getText().toString());
		assertTrue(score(row(motif, 0)), noteCount(row(motif, 0)) >= 2);
		assertEquals("00.00", text(motif, R.id.text_elapsed_time));
		assertEquals("-02.40", text(motif, R.id.text_remaining_time));
		assertFalse(((Toolbar) motif.findViewById(R.id.abtoolbar)).getMenu().findItem(R.id.menu_delete).isVisible());

		View play = motif.findViewById(R.id.button_play);
		AppDriver.tap(play);
		AppDriver.waitFor(() -> !text(motif, R.id.text_elapsed_time).equals("00.00"), 3000);
		AppDriver.tap(play);
		assertFalse(play.isSelected());
		String elapsed = text(motif, R.id.text_elapsed_time);
		assertNotEquals("-02.40", text(motif, R.id.text_remaining_time));
		pause(300);
		assertEquals(elapsed, text(motif, R.id.text_elapsed_time));

		AppDriver.tap(motif.findViewById(R.id.button_skip_next));
		assertEquals(View.VISIBLE, marker(motif, 1));
		assertEquals(View.INVISIBLE, marker(motif, 0));
		AppDriver.tap(motif.findViewById(R.id.button_skip_next));
		assertEquals(View.VISIBLE, marker(motif, 1));
		touch(motif.findViewById(R.id.button_skip_back));
		assertEquals(View.VISIBLE, marker(motif, 0));
		assertEquals(View.INVISIBLE, marker(motif, 1));

		AppDriver.tap(play);
		assertTrue(play.isSelected());
		AppDriver.waitFor(() -> !play.isSelected(), 5000);
		assertEquals("00.00", text(motif, R.id.text_elapsed_time));

		AppDriver.tap(motif.findViewById(R.id.tab3));
		AppDriver.tap(motif.findViewById(R.id.toggle_tab1));
		((SeekBar) motif.findViewById(R.id.tempo_gauge)).setProgress(200);
		AppDriver.idle();
		assertEquals("240", text(motif, R.id.tempo_text));
		assertEquals("-02.00", text(motif, R.id.text_remaining_time));

		AppDriver.tap(motif.findViewById(R.id.abtoolbar_title));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("朝のモチーフ");
		AppDriver.tap(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("朝のモチーフ", text(motif, R.id.abtoolbar_title));

		shadowOf(motif).clickMenuItem(R.id.menu_save);
		assertEquals(str(R.string.saved_app_completion), ShadowToast.getTextOfLatestToast());
		Motif stored = new Select().from(Motif.class).executeSingle();
		assertEquals("朝のモチーフ", stored.title);
		assertEquals(240, stored.tempo);
		assertTrue(motifFile(stored).length() > 0);

		AppDriver.tap(play);
		AppDriver.waitFor(() -> CPlayer.getInstance().isRunning, 3000);
		motif.onBackPressed(); // stops the playback and leaves
		AppDriver.waitFor(() -> !CPlayer.getInstance().isRunning, 3000);
		assertTrue(motif.isFinishing());
		returnToMain();
		showTab(1);
		assertEquals("朝のモチーフ", text(main, R.id.motif_item_title));
	}

	@Test
	public void scorePageMovesInsertsOnlyOnARestInRangeAndDeletes() {
		MotifActivity motif = record();
		AppDriver.tap(motif.findViewById(R.id.tab3));
		String empty = score(row(motif, 1));
		assertEquals("0=" + str(R.string.restWhole), empty);

		AppDriver.tap(motif.findViewById(R.id.editModeInsert));
		AppDriver.tap(motif.findViewById(R.id.buttonNoteType4));
		drag(row(motif, 1), R.id.noteText05, 38); // a quarter G4 on step 4
		String placed = score(row(motif, 1));
		assertTrue(placed, placed.contains("4=" + str(R.string.noteQuarterStemDown)));
		drag(row(motif, 1), R.id.noteText07, 20); // step 6 is inside that note
		assertEquals(placed, score(row(motif, 1)));
		drag(row(motif, 1), R.id.noteText01, 106); // D2 lies below E flat 2
		assertEquals(placed, score(row(motif, 1)));
		drag(row(motif, 1), R.id.noteText13, 38); // a quarter on the rest at step 12
		assertEquals(2, noteCount(row(motif, 1)));
		AppDriver.tap(motif.findViewById(R.id.editModeDelete));
		drag(row(motif, 1), R.id.noteText13, 38);
		assertEquals(placed, score(row(motif, 1)));

		AppDriver.tap(motif.findViewById(R.id.editModeMove));
		AppDriver.tap(row(motif, 1).findViewById(R.id.noteText05));
		touch(motif.findViewById(R.id.buttonArrowUp));
		View accidental = row(motif, 1).findViewById(R.id.accidental5);
		assertEquals(View.VISIBLE, accidental.getVisibility()); // A flat 4
		assertEquals(str(R.string.accFlat), ((TextView) accidental).getText().toString());
		touch(motif.findViewById(R.id.buttonArrowDown));
		assertEquals(placed, score(row(motif, 1)));
		touch(motif.findViewById(R.id.buttonArrowRight));
		assertTrue(score(row(motif, 1)).contains("5=" + str(R.string.noteQuarterStemDown)));
		touch(motif.findViewById(R.id.buttonArrowLeft));
		assertEquals(placed, score(row(motif, 1)));

		AppDriver.tap(motif.findViewById(R.id.editModeDelete));
		drag(row(motif, 1), R.id.noteText05, 38);
		assertEquals(empty, score(row(motif, 1)));
	}

	@Test
	public void savedMotifOpensFromTheMotifsTabAndDeleteAsksFirst() {
		MotifActivity recorded = record();
		String notes = score(row(recorded, 0));
		shadowOf(recorded).clickMenuItem(R.id.menu_save);
		recorded.onBackPressed();
		returnToMain();
		showTab(1);
		AppDriver.tap(((RecyclerView) main.findViewById(R.id.list_motif)).getChildAt(0));
		MotifActivity motif = (MotifActivity) AppDriver.openNextFrom(main);
		String title = str(R.string.default_motif_name);
		assertEquals(title, text(motif, R.id.abtoolbar_title));
		assertEquals(notes, score(row(motif, 0)));
		Motif stored = new Select().from(Motif.class).executeSingle();
		File file = motifFile(stored);

		shadowOf(motif).clickMenuItem(R.id.menu_delete);
		AppDriver.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("「" + title + "」を削除しますか？", shadowOf(dialog).getMessage().toString());
		AppDriver.tap(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(motif.isFinishing());
		assertEquals(1, new Select().from(Motif.class).execute().size());
		assertTrue(file.exists());

		shadowOf(motif).clickMenuItem(R.id.menu_delete);
		AppDriver.idle();
		AppDriver.tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(str(R.string.toast_delete_motif), ShadowToast.getTextOfLatestToast());
		assertTrue(motif.isFinishing());
		assertEquals(0, new Select().from(Motif.class).execute().size());
		assertFalse(file.exists());
		returnToMain();
		assertEquals(0, ((RecyclerView) main.findViewById(R.id.list_motif)).getChildCount());
	}

	@Test
	public void composeOpensTheSongOfTheDialogsSettingsAndTheSongsTabListsIt() {
		MotifActivity motif = record();
		int motifNotes = noteCount(row(motif, 0));

		AppDriver.tap(motif.findViewById(R.id.tab1));
		View dialog = ((android.app.DialogFragment) motif.getFragmentManager()
				.findFragmentByTag("compose_dialog")).getDialog().getWindow().getDecorView();
		AppDriver.tap(dialog.findViewById(R.id.checkbox_one)); // the dialog's tempo, not the motif's
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.section_one).getVisibility());
		((SeekBar) dialog.findViewById(R.id.seekbar_tempo)).setProgress(180);
		assertEquals("240", ((TextView) dialog.findViewById(R.id.textview_tempo_bpm)).getText().toString());
		AppDriver.tap(dialog.findViewById(R.id.checkbox_two)); // a key of one's own
		((Spinner) dialog.findViewById(R.id.spinner_key)).setSelection(2); // D
		((Spinner) dialog.findViewById(R.id.spinner_genre)).setSelection(3); // jazz
		((Spinner) dialog.findViewById(R.id.spinner_concept)).setSelection(0);
		((SeekBar) dialog.findViewById(R.id.seekbar_melody_tension)).setProgress(0);
		AppDriver.idle();
		AppDriver.tap(dialog.findViewById(R.id.button_compose_confirm));

		Activity song = AppDriver.openNextFrom(motif);
		assertTrue(song instanceof SongActivity);
		assertEquals(1, new Select().from(Motif.class).execute().size()); // compose saved the motif
		String[] sections = {"Intro", "A", "B", "A", "Ending"};
		int[] labels = {R.id.measure_label_1, R.id.measure_label_2, R.id.measure_label_3,
				R.id.measure_label_4, R.id.measure_label_5};
		for (int i = 0; i < sections.length; i++) {
			assertEquals(sections[i], text(song, labels[i]));
		}
		RecyclerView measures = (RecyclerView) song.findViewById(R.id.song_measure_list);
		View intro = measures.getLayoutManager().findViewByPosition(0);
		// jazz, the first concept and no tension choose I maj7 - vi m7 - ii m7 - V7, here in D
		assertEquals("DM7", ((TextView) intro.findViewById(R.id.lyric1)).getText().toString());
		assertEquals(motifNotes, noteCount(measures.getLayoutManager().findViewByPosition(2)));
		assertEquals("00:16", text(song, R.id.playback_residual)); // 16 measures at 240

		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		Song saved = new Select().from(Song.class).executeSingle();
		song.onBackPressed();
		AppDriver.idle();

		AppDriver.tap(motif.findViewById(R.id.tab2));
		Activity songs = AppDriver.openNextFrom(motif);
		assertTrue(songs instanceof MotifSongsActivity);
		RecyclerView list = (RecyclerView) songs.findViewById(R.id.fragment_songlist);
		assertEquals(1, list.getChildCount());
		assertEquals(str(R.string.default_song_name), text(songs, R.id.list_item_textview_title));
		AppDriver.tap(list.getChildAt(0));
		Activity opened = AppDriver.openNextFrom(songs);
		assertTrue(opened instanceof SongActivity);
		assertEquals(saved.getId().longValue(), opened.getIntent().getLongExtra("id", -1));
		assertEquals(str(R.string.default_song_name), text(opened, R.id.title));
	}

	/**
	 * Starts the app, sets the recording tempo to 200 and records two measures on the keyboard,
	 * three keys early in the first measure; returns the motif screen that opens.
	 */
	private MotifActivity record() {
		main = AppDriver.startMain();
		AppDriver.tap(main.findViewById(R.id.input_setting_header));
		((SeekBar) main.findViewById(R.id.input_setting_tempo_seekbar)).setProgress(160);
		AppDriver.idle();
		ViewGroup keyboard = (ViewGroup) main.findViewById(R.id.keyboard_view);
		List<View> keys = new ArrayList<>();
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			if (keyboard.getChildAt(i) instanceof OneKeyboardView) {
				keys.add(keyboard.getChildAt(i));
			}
		}
		long start = System.currentTimeMillis() + 1200; // after the count-in measure
		AppDriver.tap(main.findViewById(R.id.compose_record_button));
		for (int k = 0; k < 3; k++) {
			long down = start + 100 + 300 * k;
			AppDriver.waitFor(() -> System.currentTimeMillis() >= down, 3000);
			AppDriver.press(keys.get(3 + 2 * k), MotionEvent.ACTION_DOWN);
			AppDriver.waitFor(() -> System.currentTimeMillis() >= down + 150, 3000);
			AppDriver.press(keys.get(3 + 2 * k), MotionEvent.ACTION_UP);
		}
		return (MotifActivity) AppDriver.openNextFrom(main);
	}

	/** The system hands the motif screen's result back to the main screen. */
	private void returnToMain() {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
			if (started.requestCode == 1) {
				shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
			}
		}
		AppDriver.idle();
	}

	/** Touches a tab and lets the frames draw while the pager slides to it. */
	private void showTab(int index) {
		AppDriver.tap(((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index));
		View decor = main.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	/** A touch at the centre of what the view shows (AppDriver.tap misses rotated views). */
	private static void touch(View view) {
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		touch(view, rect.exactCenterX(), rect.exactCenterY(), MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** A finger drawn on a score row over a note column, at ydp below the row's top. */
	private static void drag(View row, int column, int ydp) {
		View score = row.findViewById(R.id.sv_score);
		int[] at = new int[2];
		int[] top = new int[2];
		row.findViewById(column).getLocationInWindow(at);
		score.getLocationInWindow(top);
		touch(score, at[0] + row.findViewById(column).getWidth() / 2f,
				top[1] + ydp * score.getResources().getDisplayMetrics().density,
				MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
	}

	private static void touch(View view, float x, float y, int... actions) {
		for (int action : actions) {
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
			AppDriver.idle();
		}
	}

	/** The glyphs a score row shows, by step, with their height. */
	private static String score(View row) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			TextView note = row.findViewById(NOTES[i]);
			if (note.getVisibility() == View.VISIBLE) {
				out.append(out.length() > 0 ? " " : "").append(i).append('=').append(note.getText());
				if (isNote(note)) {
					out.append('@').append(((RelativeLayout.LayoutParams) note.getLayoutParams()).topMargin);
				}
			}
		}
		return out.toString();
	}

	private static int noteCount(View row) {
		int count = 0;
		for (int id : NOTES) {
			TextView note = row.findViewById(id);
			count += note.getVisibility() == View.VISIBLE && isNote(note) ? 1 : 0;
		}
		return count;
	}

	private static boolean isNote(TextView glyph) {
		return glyph.getText().toString().codePointAt(0) >= 0x1D15D; // rests lie below the notes
	}

	private static View row(Activity motif, int measure) {
		return ((RecyclerView) motif.findViewById(R.id.listview_measures)).getLayoutManager().findViewByPosition(measure);
	}

	private static int marker(Activity motif, int measure) {
		return row(motif, measure).findViewById(R.id.image_measure_position).getVisibility();
	}

	private static File motifFile(Motif motif) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "usermotif" + motif.getId() + ".mid");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		AppDriver.waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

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
