package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.OneKeyboardView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a person would under Robolectric: starts it from its launcher intent, opens
 * the screens that it starts, answers the system's permission dialog, and touches views through
 * the window, so that parents' touch handling takes part; and reads what the screens show.
 */
public final class AppDriver {

	/** The ids of a score row's sixteen note glyphs, by step. */
	public static final int[] NOTES = {R.id.note1, R.id.note2, R.id.note3, R.id.note4, R.id.note5,
			R.id.note6, R.id.note7, R.id.note8, R.id.note9, R.id.note10, R.id.note11, R.id.note12,
			R.id.note13, R.id.note14, R.id.note15, R.id.note16};

	private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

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
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The system takes the screen down, as when the phone is turned: paused, stopped, destroyed. */
	public static void destroy(Activity screen) {
		CONTROLLERS.get(screen).pause().stop().destroy();
		idle();
	}

	/**
	 * Waits until the activity has started another one of the app's, and opens that one; what it
	 * started of the system's (no component: the permission dialog) is passed over.
	 */
	public static Activity openNextFrom(Activity from) {
		ShadowActivity shadow = shadowOf(from);
		waitFor(() -> {
			while (shadow.peekNextStartedActivity() != null
					&& shadow.peekNextStartedActivity().getComponent() == null) {
				shadow.getNextStartedActivity();
			}
			return shadow.peekNextStartedActivity() != null;
		}, 10000);
		return open(shadow.getNextStartedActivity());
	}

	/** Back from a screen that the activity started for a result: back, and the system's answer. */
	public static void back(Activity screen, Activity to) {
		if (!screen.isFinishing()) {
			screen.onBackPressed();
		}
		idle();
		shadowOf(to).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		idle();
	}

	/** The system's permission dialog that the activity opened (the next it started), answered. */
	public static void answerPermissionDialog(Activity activity, boolean grant) {
		answerPermissionDialog(activity, shadowOf(activity).getNextStartedActivity(), grant);
	}

	/**
	 * Answers the permission dialog for all it asks, as the system does: the grant is given to the
	 * application, and the answer is handed back through the activity's result.
	 */
	public static void answerPermissionDialog(Activity activity, Intent dialog, boolean grant) {
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
		String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (grant) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
		}
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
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

	/** Lets the app run in real time for so long (see waitFor). */
	public static void pause(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end, millis + 1000);
	}

	/** Runs the activity's frames for a while, drawing each, so that scrolls and animations end. */
	public static void settle(Activity activity) {
		View decor = activity.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			decor.draw(canvas);
		}
	}

	/** The main screen's tab strip: a tab a child. */
	public static ViewGroup tabStrip(MainTabActivity main) {
		return (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
	}

	/** Touches a tab of the strip and lets the pager scroll to its page, frame by frame. */
	public static void showTab(MainTabActivity main, int index) {
		tap(tabStrip(main).getChildAt(index));
		settle(main);
	}

	/** A finger's touch at the centre of what the view shows: down, then up. */
	public static void tap(View view) {
		touchAt(view, 0.5f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
	}

	/** One touch event at the centre of what the view shows. */
	public static void press(View view, int action) {
		touchAt(view, 0.5f, action);
	}

	/**
	 * Touch events at a fraction of the width of what the view shows on screen (1: its last pixel),
	 * halfway down; right for a rotated view too.
	 */
	public static void touchAt(View view, float fraction, int... actions) {
		Rect shown = new Rect();
		assertTrue("not shown: " + view, view.getGlobalVisibleRect(shown));
		touch(view, Math.min(shown.left + shown.width() * fraction, shown.right - 1), shown.exactCenterY(), actions);
	}

	/** Touch events at a point of the view's window, dispatched through the window, each run. */
	public static void touch(View view, float x, float y, int... actions) {
		for (int action : actions) {
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
			view.getRootView().dispatchTouchEvent(event);
			event.recycle();
			idle();
		}
	}

	/**
	 * Records a motif on the compose tab's keyboard at the highest tempo: the input settings' tempo
	 * bar at its far end, record, and each touch {key, down, up} while it records (the key by its
	 * place among the keys shown, the times in ms after the count-in); returns the motif screen.
	 */
	public static MotifActivity recordMotif(MainTabActivity main, int[]... touches) {
		if (main.findViewById(R.id.input_setting_list).getVisibility() != View.VISIBLE) {
			tap(main.findViewById(R.id.input_setting_header));
		}
		touchAt(main.findViewById(R.id.input_setting_tempo_seekbar), 1f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		ViewGroup keyboard = main.findViewById(R.id.keyboard_view);
		List<View> keys = new ArrayList<>();
		for (int i = 0; i < keyboard.getChildCount(); i++) {
			if (keyboard.getChildAt(i) instanceof OneKeyboardView) {
				keys.add(keyboard.getChildAt(i));
			}
		}
		tap(main.findViewById(R.id.compose_record_button));
		long start = System.currentTimeMillis() + 240 * 1000 / CPlayer.getInstance().getRecTempo();
		for (int[] touch : touches) {
			waitFor(() -> System.currentTimeMillis() >= start + touch[1], 5000);
			press(keys.get(touch[0]), MotionEvent.ACTION_DOWN);
			waitFor(() -> System.currentTimeMillis() >= start + touch[2], 5000);
			press(keys.get(touch[0]), MotionEvent.ACTION_UP);
		}
		return (MotifActivity) openNextFrom(main);
	}

	/** Opens the motif screen's compose dialog; returns its view. */
	public static View composeDialog(MotifActivity motif) {
		tap(motif.findViewById(R.id.tab1));
		return ((DialogFragment) motif.getFragmentManager().findFragmentByTag("compose_dialog"))
				.getDialog().getWindow().getDecorView();
	}

	/** Composes from the motif screen's compose dialog with the genre at that place (the motif's tempo). */
	public static SongActivity compose(MotifActivity motif, int genre) {
		View dialog = composeDialog(motif);
		((Spinner) dialog.findViewById(R.id.spinner_genre)).setSelection(genre);
		tap(dialog.findViewById(R.id.button_compose_confirm));
		return (SongActivity) openNextFrom(motif);
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The steps at which a score row draws a note (rests, which lie below the notes, left out). */
	public static List<Integer> noteSteps(View row) {
		List<Integer> steps = new ArrayList<>();
		for (int i = 0; i < NOTES.length; i++) {
			if (isNote(row.findViewById(NOTES[i]))) {
				steps.add(i);
			}
		}
		return steps;
	}

	private static boolean isNote(TextView glyph) {
		return glyph.getVisibility() == View.VISIBLE && glyph.length() > 0
				&& Character.codePointAt(glyph.getText(), 0) >= 0x1D15D;
	}

	/** The glyphs a score row shows, by step, with the notes' heights. */
	public static String score(View row) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < NOTES.length; i++) {
			TextView glyph = row.findViewById(NOTES[i]);
			if (glyph.getVisibility() == View.VISIBLE) {
				out.append(out.length() > 0 ? " " : "").append(i).append('=').append(glyph.getText());
				if (isNote(glyph)) {
					out.append('@').append(((ViewGroup.MarginLayoutParams) glyph.getLayoutParams()).topMargin);
				}
			}
		}
		return out.toString();
	}

	/** The heights at which the motif screen's score rows draw notes. */
	public static Set<Integer> drawnNoteTops(Activity motif) {
		RecyclerView rows = motif.findViewById(R.id.listview_measures);
		Set<Integer> tops = new HashSet<>();
		for (int r = 0; r < rows.getChildCount(); r++) {
			for (int step : noteSteps(rows.getChildAt(r))) {
				tops.add(rows.getChildAt(r).findViewById(NOTES[step]).getTop());
			}
		}
		return tops;
	}

	/** The current motif's notes in measures from one on, as ScoreMaker reads them: step to pitch. */
	public static TreeMap<Integer, Integer> motifNotes(int from, int measures) {
		return notes(Composer.getInstance().motif::readScoreNote, from, measures);
	}

	/** The current song's notes, likewise. */
	public static TreeMap<Integer, Integer> songNotes(int from, int measures) {
		return notes(Composer.getInstance().song::getScoreNote, from, measures);
	}

	private interface Score {
		void read(int measure, int step, int[] note);
	}

	private static TreeMap<Integer, Integer> notes(Score score, int from, int measures) {
		TreeMap<Integer, Integer> notes = new TreeMap<>();
		int[] note = new int[3];
		for (int step = 0; step < 16 * measures; step++) {
			score.read(from + step / 16, step % 16, note);
			if (note[0] >= 0 && note[2] == step % 16) {
				notes.put(step, note[0]);
			}
		}
		return notes;
	}

	/** The notes on a channel of a Standard MIDI File, as a MIDI reader finds them: step to pitch. */
	public static TreeMap<Integer, Integer> midiNotes(File file, int channel) throws Exception {
		Sequence midi = MidiSystem.getSequence(file);
		TreeMap<Integer, Integer> notes = new TreeMap<>();
		for (Track track : midi.getTracks()) {
			for (int i = 0; i < track.size(); i++) {
				if (track.get(i).getMessage() instanceof ShortMessage) {
					ShortMessage m = (ShortMessage) track.get(i).getMessage();
					if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0 && m.getChannel() == channel) {
						notes.put((int) (track.get(i).getTick() * 4 / midi.getResolution()), m.getData1());
					}
				}
			}
		}
		return notes;
	}
}
