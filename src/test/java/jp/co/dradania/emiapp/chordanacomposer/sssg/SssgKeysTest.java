/*
 * Checks that every synth test key, once its fragment is added to the main activity, sends a
 * note-on to the synthesizer when touched and a note-off when released or cancelled. The shadow
 * records each byte array passed to putmidiSSSG as a string, and the test compares that list after
 * each press.
 */
package jp.co.dradania.emiapp.chordanacomposer.sssg;

import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;

import static org.junit.Assert.assertEquals;

/**
 * The synth test keys, made by a caller and added to an activity. What reaches the
 * synthesizer is read at its native door, putmidiSSSG, which the stand-in otherwise only accepts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.co.dradania.emiapp.chordanacomposer.sssg",
		shadows = SssgKeysTest.SynthDoor.class)
public class SssgKeysTest {

	/** The MIDI messages that reach the synthesizer. */
	@Implements(Sssg.class)
	public static class SynthDoor {
		/**
		 * Static so that the shadow instance and the test share one list. Entries are
		 * Arrays.toString forms: the first key's note-on is "[-112, 72, 127]", because 0x90 as a
		 * signed byte is -112.
		 */
		static final List<String> received = new ArrayList<>();

		@Implementation
		protected void putmidiSSSG(byte[] midi) {
			received.add(Arrays.toString(midi));
		}
	}

	/**
	 * The order matters, because index i must send note 72 + i. The 16 keys map to notes 72 to 87,
	 * so the entry at index 8 is expected to send note 80.
	 */
	private static final int[] KEYS = {R.id.keyC4Button, R.id.keyCs4Button, R.id.keyD4Button,
			R.id.keyEb4Button, R.id.keyE4Button, R.id.keyF4Button, R.id.keyFs4Button,
			R.id.keyG4Button, R.id.keyAs5Button, R.id.keyA4Button, R.id.keyBb4Button,
			R.id.keyB4Button, R.id.keyC5Button, R.id.keyCs5Button, R.id.keyD5Button,
			R.id.keyEb5Button};

	@Test
	public void eachKeySendsNoteOnWhenTouchedAndNoteOffWhenReleasedOrCancelled() {
		MainTabActivity main = AppDriver.startMain();
		SssgTestFragment keys = SssgTestFragment.newInstance();
		// commitNow attaches the fragment at once, so getView() below is not null.
		main.getFragmentManager().beginTransaction().add(android.R.id.content, keys).commitNow();
		AppDriver.idle();

		for (int i = 0; i < KEYS.length; i++) {
			View key = keys.getView().findViewById(KEYS[i]);
			// A note-on has status 0x90 and velocity 0x7f; for i = 3 this is "[-112, 75, 127]".
			String on = Arrays.toString(new byte[]{(byte) 0x90, (byte) (72 + i), 0x7f});
			String off = Arrays.toString(new byte[]{(byte) 0x80, (byte) (72 + i), 0x7f});
			// The list still holds the previous key's messages, so it is cleared before each
			// press.
			SynthDoor.received.clear();
			AppDriver.press(key, MotionEvent.ACTION_DOWN);
			assertEquals(Arrays.asList(on), SynthDoor.received);
			AppDriver.press(key, MotionEvent.ACTION_UP);
			assertEquals(Arrays.asList(on, off), SynthDoor.received);
			SynthDoor.received.clear();
			AppDriver.press(key, MotionEvent.ACTION_DOWN);
			AppDriver.press(key, MotionEvent.ACTION_CANCEL); // a parent took the touch
			// A cancel must send the same note-off as a release, so the key does not keep
			// sounding.
			assertEquals(Arrays.asList(on, off), SynthDoor.received);
		}
	}
}
