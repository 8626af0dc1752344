package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a motif played on the compose tab's keyboard opens in the motif screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KeyboardMotifTest {

	@Test
	public void keysTouchedWhileRecordingBecomeTheMotifThatTheMotifScreenShows() {
		MainTabActivity main = AppDriver.startMain();
		AppDriver.answerPermissionDialog(main, true);
		ViewGroup keyboard = main.findViewById(R.id.keyboard_view);
		View record = main.findViewById(R.id.compose_record_button);

		// The position knob shifts the keys: another key now sits in each shown place.
		View shownBefore = keyboard.getChildAt(5);
		AppDriver.tap(main.findViewById(R.id.slider_knob));
		assertNotSame(shownBefore, keyboard.getChildAt(5));
		View low = keyboard.getChildAt(5);
		View high = keyboard.getChildAt(9);

		AppDriver.tap(record);
		assertTrue(record.isSelected());
		assertLocked(main, true);
		AppDriver.tap(AppDriver.tabStrip(main).getChildAt(1));
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

		// After the count-in the elapsed time runs; the keys are touched as it goes.
		waitForElapsed(main, 0.3);
		AppDriver.press(low, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 0.9);
		AppDriver.press(low, MotionEvent.ACTION_UP);
		waitForElapsed(main, 2.4);
		AppDriver.press(high, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 3.0);
		AppDriver.press(high, MotionEvent.ACTION_UP);
		assertTrue(-Double.parseDouble(AppDriver.text(main, R.id.compose_rec_time_right)) <= 4.49 - 3.0);

		Activity motif = AppDriver.openNextFrom(main);
		assertTrue(motif instanceof MotifActivity);
		AppDriver.waitFor(() -> !record.isSelected(), 2000); // posted to the main thread at the end
		// More than one note, drawn at more than one height.
		assertTrue(AppDriver.drawnNoteTops(motif).size() >= 2);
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
