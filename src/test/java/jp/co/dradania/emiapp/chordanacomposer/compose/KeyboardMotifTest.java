package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
		MainTabActivity main = startMain();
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
		AppDriver.tap(tab(main, 1));
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

		// After the count-in the elapsed time runs; the keys are touched as it goes.
		waitForElapsed(main, 0.3);
		touch(low, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 0.9);
		touch(low, MotionEvent.ACTION_UP);
		waitForElapsed(main, 2.4);
		touch(high, MotionEvent.ACTION_DOWN);
		waitForElapsed(main, 3.0);
		touch(high, MotionEvent.ACTION_UP);
		assertTrue(-Double.parseDouble(text(main, R.id.compose_rec_time_right)) <= 4.49 - 3.0);

		Activity motif = AppDriver.openNextFrom(main);
		assertTrue(motif instanceof MotifActivity);
		AppDriver.waitFor(() -> !record.isSelected(), 2000); // posted to the main thread at the end
		// More than one note, drawn at more than one height.
		assertTrue(new HashSet<>(drawnNoteTops(motif)).size() >= 2);
		assertLocked(main, false);
		assertEquals("-04.49", text(main, R.id.compose_rec_time_right));
	}

	@Test
	public void aSecondTouchOfRecordStopsWithoutAMotif() {
		MainTabActivity main = startMain();
		View record = main.findViewById(R.id.compose_record_button);
		AppDriver.tap(record);
		waitForElapsed(main, 0.2);
		View key = ((ViewGroup) main.findViewById(R.id.keyboard_view)).getChildAt(8);
		touch(key, MotionEvent.ACTION_DOWN);
		touch(key, MotionEvent.ACTION_UP);

		AppDriver.tap(record);
		assertFalse(record.isSelected());
		assertLocked(main, false);
		// Past the time the recording would have ended, no motif screen was started, and the
		// elapsed time stopped running.
		long end = System.currentTimeMillis() + 5000;
		AppDriver.waitFor(() -> System.currentTimeMillis() > end, 10000);
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertTrue(Double.parseDouble(text(main, R.id.compose_rec_time_left)) < 1.0);
	}

	/** The main screen, with the system's permission dialog that it opens answered. */
	private static MainTabActivity startMain() {
		MainTabActivity main = AppDriver.startMain();
		answerPermissionDialog(main, true);
		return main;
	}

	/** The system's permission dialog that the main screen opened, answered for all it asks. */
	private static void answerPermissionDialog(MainTabActivity main, boolean grant) {
		Intent dialog = shadowOf(main).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
		String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		}
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		AppDriver.idle();
	}

	private static void assertLocked(MainTabActivity main, boolean locked) {
		for (int i = 0; i < 3; i++) {
			assertEquals(!locked, tab(main, i).isEnabled());
		}
		assertEquals(!locked, main.findViewById(R.id.compose_tab_keyboard).isEnabled());
		assertEquals(!locked, main.findViewById(R.id.compose_tab_microphone).isEnabled());
		assertEquals(!locked, main.findViewById(R.id.main_setting_button).isEnabled());
	}

	private static View tab(MainTabActivity main, int index) {
		return ((ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0)).getChildAt(index);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void waitForElapsed(MainTabActivity main, double seconds) {
		AppDriver.waitFor(() -> Double.parseDouble(text(main, R.id.compose_rec_time_left)) >= seconds, 10000);
	}

	/** A touch at the key's centre, found through the keyboard's rotation, sent through the window. */
	private static void touch(View key, int action) {
		float[] point = {key.getWidth() / 2f, key.getHeight() / 2f};
		for (View view = key; ; ) {
			view.getMatrix().mapPoints(point);
			point[0] += view.getLeft();
			point[1] += view.getTop();
			if (!(view.getParent() instanceof View)) {
				break;
			}
			view = (View) view.getParent();
			point[0] -= view.getScrollX();
			point[1] -= view.getScrollY();
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, point[0], point[1], 0);
		key.getRootView().dispatchTouchEvent(event);
		event.recycle();
		AppDriver.idle();
	}

	/** The top of each note (not rest) glyph that the motif screen's score rows draw. */
	private static List<Integer> drawnNoteTops(Activity motif) {
		Set<String> glyphs = new HashSet<>();
		for (int id : new int[]{R.string.noteWhole, R.string.noteHalf, R.string.noteQuarter,
				R.string.noteEighth, R.string.noteSixteenth, R.string.noteHalfStemDown,
				R.string.noteQuarterStemDown, R.string.noteEighthStemDown, R.string.noteSixteenthStemDown}) {
			glyphs.add(motif.getString(id));
		}
		RecyclerView rows = motif.findViewById(R.id.listview_measures);
		List<Integer> tops = new ArrayList<>();
		for (int r = 0; r < rows.getChildCount(); r++) {
			for (int i = 1; i <= 16; i++) {
				TextView note = rows.getChildAt(r).findViewById(
						motif.getResources().getIdentifier("note" + i, "id", motif.getPackageName()));
				if (note.getVisibility() == View.VISIBLE && glyphs.contains(note.getText().toString())) {
					tops.add(note.getTop());
				}
			}
		}
		return tops;
	}
}
