package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would under Robolectric: starts it from its launcher intent, opens
 * the screens that it starts, and touches views through the window, so that parents' touch
 * handling takes part.
 */
public final class AppDriver {

	private AppDriver() {
	}

	/** The launcher intent opens the splash; after its second, the main screen it starts. */
	public static MainTabActivity startMain() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		MainTabActivity main = (MainTabActivity) open(shadowOf(splash).getNextStartedActivity());
		idle();
		return main;
	}

	/** Builds, starts and shows the activity that the intent names. */
	public static Activity open(Intent intent) {
		assertNotNull("no activity was started", intent);
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity has started another one, and opens that one. */
	public static Activity openNextFrom(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> shadow.peekNextStartedActivity() != null, 10000);
		return open(shadow.getNextStartedActivity());
	}

	/** Runs what is due on the main looper. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app's own threads (recording, playback, timers) run in real time while the main
	 * looper runs what they post, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A finger's touch at the view's centre: down, then up, dispatched through the window. */
	public static void tap(View view) {
		press(view, MotionEvent.ACTION_DOWN);
		press(view, MotionEvent.ACTION_UP);
	}

	/** One touch event at the view's centre, dispatched through the window that holds it. */
	public static void press(View view, int action) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float x = location[0] + view.getWidth() / 2f;
		float y = location[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		idle();
	}
}
