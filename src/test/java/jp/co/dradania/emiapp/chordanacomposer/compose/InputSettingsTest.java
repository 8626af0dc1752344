/*
 * Drives the compose tab's input settings panel through MainTabActivity. It opens the panel from
 * its header, moves the tempo bar to its end, picks one measure from the length spinner's popup
 * and turns on sixteenth-note input. After each step it checks the CPlayer singleton and the
 * summary text. The remaining time shown is measures × 240 / tempo seconds. The panel and the
 * keyboard's vertical slider knob take turns being shown.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The compose tab's input settings panel sets the player and what the tab shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class InputSettingsTest {

	@Test
	public void panelOpensAndItsTempoLengthAndSixteenthSetThePlayerSummaryAndLength() {
		MainTabActivity main = AppDriver.startMain();
		View list = main.findViewById(R.id.input_setting_list);
		View keyboardKnob = main.findViewById(R.id.compose_keyboard_vertical_slider);
		CPlayer player = CPlayer.getInstance();

		// Starting values are tempo 107, a 2-measure motif and sixteenth-note input off.
		assertEquals("テンポ : 107, モチーフの長さ : 2小節, 16分音符入力 : OFF", summary(main));
		// 2 × 240 / 107 = 4.486 s, shown as -04.49.
		assertEquals("-04.49", AppDriver.text(main, R.id.compose_rec_time_right));
		// The panel list starts collapsed.
		assertEquals(View.GONE, list.getVisibility());

		AppDriver.tap(main.findViewById(R.id.input_setting_header));
		assertEquals(View.VISIBLE, list.getVisibility());
		// While the panel is open the keyboard's slider knob is hidden but keeps its space
		// (INVISIBLE, not GONE).
		assertEquals(View.INVISIBLE, keyboardKnob.getVisibility());

		// The tempo bar's far end is its highest tempo.
		View bar = main.findViewById(R.id.input_setting_tempo_seekbar);
		// A tap at 99% of the bar's width must give the top tempo, 200.
		AppDriver.touchAt(bar, 0.99f, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		assertEquals(200, player.getRecTempo());
		assertEquals("200", AppDriver.text(main, R.id.input_setting_tempo_value));
		assertEquals("テンポ : 200, モチーフの長さ : 2小節, 16分音符入力 : OFF", summary(main));
		// 2 × 240 / 200 = 2.40 s.
		assertEquals("-02.40", AppDriver.text(main, R.id.compose_rec_time_right));

		// The length spinner opens its list in a popup window; its first item is 1 measure.
		AppDriver.tap(main.findViewById(R.id.input_setting_spinner));
		View item = null;
		// The spinner's list lives in a separate popup window; it is found by its class name among
		// all root views, and the last match wins.
		for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (window.getClass().getSimpleName().equals("PopupDecorView")) {
				item = window.findViewById(android.R.id.text1);
			}
		}
		assertEquals("1", ((TextView) item).getText().toString());
		AppDriver.tap(item);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); // the list clicks after its pressed state
		assertEquals(1, player.getMotifMeasure());
		assertEquals("テンポ : 200, モチーフの長さ : 1小節, 16分音符入力 : OFF", summary(main));
		// 1 × 240 / 200 = 1.20 s.
		assertEquals("-01.20", AppDriver.text(main, R.id.compose_rec_time_right));

		AppDriver.tap(main.findViewById(R.id.input_setting_switch));
		assertTrue(player.is16thNoteOn());
		assertEquals("テンポ : 200, モチーフの長さ : 1小節, 16分音符入力 : ON", summary(main));

		// Closing the panel shows the knob again and keeps the time for the new settings.
		AppDriver.tap(main.findViewById(R.id.input_setting_header));
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, keyboardKnob.getVisibility());
		assertEquals("-01.20", AppDriver.text(main, R.id.compose_rec_time_right));
	}

	private static String summary(MainTabActivity main) {
		return AppDriver.text(main, R.id.input_setting_summary_text);
	}
}
