/*
 * A single instance holds 128 timbre display names, loaded from the string resources timbre_gm1 to
 * timbre_gm128, and exposes native getters and setters for each track's timbre and mute state.
 */
package jp.co.dradania.emiapp.chordanacomposer.player;

import android.content.Context;
import android.content.res.Resources;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;

public class Timbre {

	private static Timbre instance = new Timbre();
	private String[] timbreNames;

	public int timbreCount = 128;

	public static Timbre getInstance() {
		return instance;
	}
	
	private Timbre() {

		timbreCount = 128;

		timbreNames = new String[timbreCount];

		String tNamePrefix = "timbre_gm";

		Context context = MyApp.getAppContext();
		Resources resources = context.getResources(); 

		for (int i = 0; i < timbreCount; i++) {
			// Index i maps to resource timbre_gm(i+1), so index 0 holds timbre_gm1.
			int id = resources.getIdentifier(tNamePrefix + (i+1), "string", context.getPackageName());
			timbreNames[i] = context.getString(id);
		}

		syncTimbres();
	}

	/**
	 * For tracks 0 to 6, each current native timbre is read and written back unchanged.
	 */
	private void syncTimbres() {

		// シーケンサと同期する
		for (int i = 0; i < 7; i++) {
			int timbre = getTimbreNum(i);
			setTimbreNum(i, timbre);
		}
	}

	/**
	 * Valid indices are 0 to 127; others throw ArrayIndexOutOfBoundsException.
	 */
	public String getTimbreName(int timbre) {
		return timbreNames[timbre];
	}

	public native int getTimbreNum(int trackNum);
	public native void setTimbreNum(int trackNum, int timbreNum);
	public native boolean isMute(int trackNum);
	public native void setMute(int trackNum, boolean isMute);
}
