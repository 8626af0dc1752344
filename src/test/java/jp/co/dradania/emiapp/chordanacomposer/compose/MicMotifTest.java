package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.media.AudioRecord;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.player.MotifRecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A motif sung into the microphone opens in the motif screen. The test plays the device:
 * the microphone's samples (a steady tone per measure) and a position notification each period.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MicMotifTest {

	private static final int RATE = 44100;
	/** The motif's two measures at tempo 107, in samples: a low tone, then a higher one. */
	private static final long MEASURE = Math.round(RATE * 240.0 / 107);

	private long samples;
	/** What the app reads and drops when it starts the microphone: its first buffer, in samples. */
	private long dropped;

	@Test
	public void withoutPermissionNothingStartsAndWithItTheSungMotifOpensInTheMotifScreen() throws Exception {
		MainTabActivity main = AppDriver.startMain();
		View record = main.findViewById(R.id.compose_record_button);
		AppDriver.answerPermissionDialog(main, false);
		AppDriver.tap(main.findViewById(R.id.compose_tab_microphone));

		// Refused: the touch asks again and starts nothing.
		ShadowToast.reset();
		AppDriver.tap(record);
		assertEquals("マイク録音を行うには権限の許可が必要です", ShadowToast.getTextOfLatestToast());
		assertFalse(record.isSelected());
		assertTrue(main.findViewById(R.id.compose_tab_keyboard).isEnabled());
		AppDriver.pause(300);
		assertFalse(MotifRecorder.getInstance().isRecording);
		AppDriver.answerPermissionDialog(main, true);

		// The lever, pulled from its place up and beyond, passes female, male and mic voice.
		View lever = main.findViewById(R.id.imageViewSetting);
		ImageView icon = main.findViewById(R.id.mic_icon);
		drag(lever, MotionEvent.ACTION_DOWN, 0, 0);
		assertEquals(R.drawable.mic3, shadowOf(icon.getDrawable()).getCreatedFromResId());
		drag(lever, MotionEvent.ACTION_MOVE, 0, -150);
		assertEquals(R.drawable.mic2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		drag(lever, MotionEvent.ACTION_MOVE, 100, -300);
		assertEquals(R.drawable.mic4, shadowOf(icon.getDrawable()).getCreatedFromResId());
		drag(lever, MotionEvent.ACTION_MOVE, 2000, -300); // right of its pivot: still mic voice
		assertEquals(R.drawable.mic4, shadowOf(icon.getDrawable()).getCreatedFromResId());
		drag(lever, MotionEvent.ACTION_MOVE, 0, -150);
		drag(lever, MotionEvent.ACTION_UP, 0, -150);
		assertEquals(R.drawable.mic2, shadowOf(icon.getDrawable()).getCreatedFromResId());
		assertEquals(0x64FFFFFF, ((TextView) main.findViewById(R.id.mic_mode_male)).getCurrentTextColor());

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i < offset + size; i += 2, samples++) {
					double hz = samples < dropped + MEASURE ? 220 : 330;
					short v = (short) (8000 * Math.sin(2 * Math.PI * hz * samples / RATE));
					data[i] = (byte) v;
					data[i + 1] = (byte) (v >> 8);
				}
				return size;
			}
		});
		MotifRecorder recorder = MotifRecorder.getInstance();
		AudioRecord audioRecord = (AudioRecord) field("mRecord").get(recorder);
		dropped = (int) field("mBufSize").get(recorder) / 2;
		long periodMillis = 1000L * ((int) field("mBufSize").get(recorder) / 4) / RATE;
		Method postEvent = AudioRecord.class.getDeclaredMethod("postEventFromNative",
				Object.class, int.class, int.class, int.class, Object.class);
		postEvent.setAccessible(true);

		AppDriver.tap(record);
		assertTrue(record.isSelected());
		assertFalse(main.findViewById(R.id.compose_tab_keyboard).isEnabled());
		// While the microphone records, it notifies the new position each period (what 3 is
		// AudioRecord's NATIVE_EVENT_NEW_POS), until the motif screen is started.
		long[] next = {0};
		AppDriver.waitFor(() -> {
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
					&& System.currentTimeMillis() >= next[0]) {
				next[0] = System.currentTimeMillis() + periodMillis;
				try {
					postEvent.invoke(null, new WeakReference<>(audioRecord), 3, 0, 0, null);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
			return shadowOf(main).peekNextStartedActivity() != null;
		}, 20000);
		Activity motif = AppDriver.openNextFrom(main);
		assertTrue(motif instanceof MotifActivity);
		AppDriver.waitFor(() -> !record.isSelected(), 2000); // posted to the main thread at the end

		// The WAV holds the sound read, with its sizes written into the header.
		try (RandomAccessFile wav = new RandomAccessFile(recorder.filepath, "r")) {
			wav.seek(40);
			long data = Integer.reverseBytes(wav.readInt());
			assertTrue(data >= 2 * 2 * MEASURE);
			assertEquals(wav.length() - 44, data);
		}
		// More than one note, drawn at more than one height.
		assertTrue(AppDriver.drawnNoteTops(motif).size() >= 2);
		assertEquals(11, Composer.getInstance().motif.inputType);
		// The motif holds the tones' pitches: A2 (220 Hz) all the first measure, E3 (330 Hz) the second.
		for (int m = 0; m < 2; m++) {
			assertEquals("{0=" + (m == 0 ? 57 : 64) + "}", AppDriver.motifNotes(m, 1).toString());
		}
		assertTrue(main.findViewById(R.id.compose_tab_keyboard).isEnabled());
	}

	private static Field field(String name) throws NoSuchFieldException {
		Field field = MotifRecorder.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** One event of a finger that went down at the view's centre, now (dx, dy) from there. */
	private static void drag(View view, int action, float dx, float dy) {
		Rect shown = new Rect();
		view.getGlobalVisibleRect(shown);
		AppDriver.touch(view, shown.exactCenterX() + dx, shown.exactCenterY() + dy, action);
	}
}
