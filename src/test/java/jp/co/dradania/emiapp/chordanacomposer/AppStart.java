package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: the launcher intent opens SplashActivity, its
 * one-second handler opens MainTabActivity, and what the main screen shows is printed. Not part of
 * the test run; README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		System.out.println("Launcher: " + splash.getClass().getSimpleName());

		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		System.out.println("Opened: " + main.getClass().getSimpleName()
				+ (splash.isFinishing() ? " (the splash has finished)" : ""));
		print(main.getWindow().getDecorView(), "");
	}

	/** Prints each shown view that has an id or a text, indented as it is nested. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder();
		if (view.getId() != View.NO_ID && (view.getId() >>> 24) == 0x7f) {
			line.append(view.getResources().getResourceEntryName(view.getId()));
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		}
		String childIndent = indent;
		if (line.length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + " " + line.toString().trim()
					+ (view.isEnabled() ? "" : " (disabled)"));
			childIndent = indent + "  ";
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), childIndent);
			}
		}
	}
}
