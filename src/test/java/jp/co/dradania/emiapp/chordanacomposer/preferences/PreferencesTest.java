/*
 * Robolectric test of the settings screen, opened from the main screen's settings button. Its
 * seven track rows must mirror the shared Timbre singleton, show and change one track's timbre and
 * mute, and show those values again when reopened. openSettings performs both openings and checks
 * that the opened screen is exactly PreferencesActivity.
 */
package jp.co.dradania.emiapp.chordanacomposer.preferences;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.co.dradania.emiapp.chordanacomposer.AppDriver;
import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.Timbre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings screen, opened from the main toolbar's menu (the song screen's is in SongScreenTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PreferencesTest {

	@Test
	public void mainMenuOpensSettingsThatShowAndSetEachTracksTimbreAndMute() {
		MainTabActivity main = AppDriver.startMain();
		PreferencesActivity settings = openSettings(main);

		ViewGroup tracks = settings.findViewById(R.id.preference_tracks);
		// Each of the seven rows is labelled with its 1-based track number and lists the 128
		// timbres. Its selection and mute box must equal what Timbre holds for that track.
		assertEquals(7, tracks.getChildCount());
		Timbre timbre = Timbre.getInstance();
		for (int track = 0; track < 7; track++) {
			View row = tracks.getChildAt(track);
			Spinner spinner = row.findViewById(R.id.track_timbre);
			assertEquals("トラック " + (track + 1), AppDriver.text(row, R.id.track_name));
			assertEquals(128, spinner.getCount());
			assertEquals(timbre.getTimbreNum(track), spinner.getSelectedItemPosition());
			assertEquals(timbre.isMute(track), ((CheckBox) row.findViewById(R.id.track_mute)).isChecked());
		}
		Spinner second = tracks.getChildAt(1).findViewById(R.id.track_timbre);
		// Entries are numbered from 1, so position 0 reads "1 …" and position 127 reads "128 …".
		assertEquals("1 " + settings.getString(R.string.timbre_gm1), second.getItemAtPosition(0));
		assertEquals("128 " + settings.getString(R.string.timbre_gm128), second.getItemAtPosition(127));

		// Picking a timbre and ticking mute set that track only.
		int other = timbre.getTimbreNum(2);
		// Choosing position 40 on track 2's spinner must set Timbre for index 1 only; track index
		// 2 keeps its value.
		AppDriver.tap(second);
		second.setSelection(40);
		AppDriver.idle();
		assertEquals(40, timbre.getTimbreNum(1));
		assertEquals(other, timbre.getTimbreNum(2));
		CheckBox mute = tracks.getChildAt(3).findViewById(R.id.track_mute);
		// Mute is tapped three times: the first tap flips Timbre, the second restores it, and the
		// third leaves it flipped for the reopening check.
		boolean muted = mute.isChecked();
		AppDriver.tap(mute);
		assertEquals(!muted, timbre.isMute(3));
		AppDriver.tap(mute);
		assertEquals(muted, timbre.isMute(3));
		AppDriver.tap(mute);

		// Back (the toolbar's up button) returns; opened again, the screen shows what was set.
		Toolbar toolbar = settings.findViewById(R.id.toolbar);
		// Taps each ImageButton child of the toolbar; the up button is the one expected among
		// them.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				AppDriver.tap(toolbar.getChildAt(i));
			}
		}
		assertTrue(settings.isFinishing());
		settings = openSettings(main);
		tracks = settings.findViewById(R.id.preference_tracks);
		// A new screen reads the values back from Timbre, so they survive leaving and reopening.
		assertEquals(40, ((Spinner) tracks.getChildAt(1).findViewById(R.id.track_timbre)).getSelectedItemPosition());
		assertEquals(!muted, ((CheckBox) tracks.getChildAt(3).findViewById(R.id.track_mute)).isChecked());
	}

	private static PreferencesActivity openSettings(MainTabActivity main) {
		AppDriver.tap(main.findViewById(R.id.main_setting_button));
		Activity opened = AppDriver.openNextFrom(main);
		assertEquals(PreferencesActivity.class, opened.getClass());
		return (PreferencesActivity) opened;
	}
}
