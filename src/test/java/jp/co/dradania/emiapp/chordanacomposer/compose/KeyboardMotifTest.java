package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.TreeMap;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.OneKeyboardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A motif played on the compose tab's keyboard opens in the motif screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KeyboardMotifTest {

	@Test
	public void keysTouchedWhileRecordingBecomeTheMotifThatTheMotifScreenShows() throws Exception {
		MainTabActivity main = AppDriver.startMain();
		AppDriver.answerPermissionDialog(main, true);
		ViewGroup keyboard = main.findViewById(R.id.keyboard_view);
		View record = main.findViewById(R.id.compose_record_button);

		// Dragged right of its pivot, the knob stops at its top: the high band.
		View knob = main.findViewById(R.id.slider_knob);
		Rect shown = new Rect();
		knob.getGlobalVisibleRect(shown);
		AppDriver.touch(knob, shown.exactCenterX(), shown.exactCenterY(), MotionEvent.ACTION_DOWN);
		AppDriver.touch(knob, shown.exactCenterX() + 2000, shown.exactCenterY() - 300, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
		assertEquals(main.getColor(R.color.notation_lcd_off),
				((TextView) main.findViewById(R.id.keyboard_position_label_high_note)).getCurrentTextColor());

		// The position knob shifts the keys: another key now sits in each shown place.
		View shownBefore = keyboard.getChildAt(5);
		AppDriver.tap(main.findViewById(R.id.slider_knob));
		assertNotSame(shownBefore, keyboard.getChildAt(5));
		View low = keyboard.getChildAt(5);
		View high = keyboard.getChildAt(9);

		long started = System.currentTimeMillis();
		AppDriver.tap(record);
		assertTrue(record.isSelected());
		assertLocked(main, true);
		AppDriver.tap(AppDriver.tabStrip(main).getChildAt(1));
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

		// After the count-in the elapsed time runs; the keys are touched as it goes.
		waitForElapsed(main, 0.3);
		double lowAt = CPlayer.getInstance().getRecCurrentTime();
		AppDriver.press(low, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 0.9);
		AppDriver.press(low, MotionEvent.ACTION_UP);
		waitForElapsed(main, 2.4);
		double highAt = CPlayer.getInstance().getRecCurrentTime();
		AppDriver.press(high, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 3.0);
		AppDriver.press(high, MotionEvent.ACTION_UP);
		assertTrue(-Double.parseDouble(AppDriver.text(main, R.id.compose_rec_time_right)) <= 4.49 - 3.0);

		// It ends after the count-in and two measures at tempo 107: 6.73 s.
		AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null, 10000);
		long took = System.currentTimeMillis() - started;
		assertTrue("took " + took, took > 3 * 240000 / 107 - 50 && took < 3 * 240000 / 107 + 1500);
		Activity motif = AppDriver.openNextFrom(main);
		assertTrue(motif instanceof MotifActivity);
		AppDriver.waitFor(() -> !record.isSelected(), 2000); // posted to the main thread at the end
		// More than one note, drawn at more than one height.
		assertTrue(AppDriver.drawnNoteTops(motif).size() >= 2);
		// The motif holds each key's pitch where it was touched, and nothing else.
		TreeMap<Integer, Integer> notes = AppDriver.motifNotes(0, 2);
		assertEquals(notes.toString(), 2, notes.size());
		assertPlayed(notes, lowAt, low);
		assertPlayed(notes, highAt, high);
		assertLocked(main, false);
		assertEquals("-04.49", AppDriver.text(main, R.id.compose_rec_time_right));
	}

	@Test
	public void aSecondTouchOfRecordStopsWithoutAMotif() {
		MainTabActivity main = AppDriver.startMain();
		AppDriver.answerPermissionDialog(main, true);
		View record = main.findViewById(R.id.compose_record_button);
		AppDriver.tap(record);
		waitForElapsed(main, 0.2);
		View key = ((ViewGroup) main.findViewById(R.id.keyboard_view)).getChildAt(8);
		AppDriver.press(key, MotionEvent.ACTION_DOWN);
		AppDriver.press(key, MotionEvent.ACTION_UP);

		AppDriver.tap(record);
		assertFalse(record.isSelected());
		assertLocked(main, false);
		// Past the time the recording would have ended, no motif screen was started, and the
		// elapsed time stopped running.
		AppDriver.pause(5000);
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertTrue(Double.parseDouble(AppDriver.text(main, R.id.compose_rec_time_left)) < 1.0);
		assertTrue(CPlayer.getInstance().getRecCurrentTime() < 1.0); // the engine's clock stopped too

		// Taken down while it records (the phone turned), the screen's elapsed time stops with it.
		AppDriver.tap(record);
		waitForElapsed(main, 0.2);
		AppDriver.destroy(main);
		AppDriver.pause(300);
		CPlayer.getInstance().stopRecMotif();
	}

	/** The key's pitch on the grid step nearest the time it was touched, or one either side. */
	private static void assertPlayed(TreeMap<Integer, Integer> notes, double seconds, View key) throws Exception {
		Field number = OneKeyboardView.class.getDeclaredField("noteNumber");
		number.setAccessible(true);
		int grid = CPlayer.getInstance().is16thNoteOn() ? 1 : 2, step = grid * (int) Math.round(seconds * 107 / 15 / grid);
		assertTrue(notes + " " + key, notes.subMap(step - grid, true, step + grid, true).containsValue(number.getInt(key)));
	}

	private static void assertLocked(MainTabActivity main, boolean locked) {
		for (int i = 0; i < 3; i++) {
			assertEquals(!locked, AppDriver.tabStrip(main).getChildAt(i).isEnabled());
		}
		assertEquals(!locked, main.findViewById(R.id.compose_tab_keyboard).isEnabled());
		assertEquals(!locked, main.findViewById(R.id.compose_tab_microphone).isEnabled());
		assertEquals(!locked, main.findViewById(R.id.main_setting_button).isEnabled());
	}

	private static void waitForElapsed(MainTabActivity main, double seconds) {
		AppDriver.waitFor(() -> Double.parseDouble(AppDriver.text(main, R.id.compose_rec_time_left)) >= seconds, 10000);
	}
}
