/*
 * Builds one row per track from a row layout, each with a label, a timbre spinner and a mute check
 * box, all reading and writing the shared Timbre instance. The spinner's list is built once from
 * Timbre's names and reused for every row, so a list position is a timbre number. Each row shows
 * the stored values before its listeners are attached.
 */
package jp.co.dradania.emiapp.chordanacomposer.preferences;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.Timbre;

/**
 * Settings screen: the timbre and the mute of each of the seven tracks that Timbre keeps in step
 * with the engine. A change is set on the engine at once; back returns.
 */
public class PreferencesActivity extends AppCompatActivity {

	/**
	 * The number of rows built; tracks 0 to 6 are the indices passed to Timbre.
	 */
	private static final int TRACK_COUNT = 7;

	private Timbre timbre;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preferences);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		timbre = Timbre.getInstance();

		// Entry i is numbered from one: index 0 shows "1 " plus timbre 0's name, while the array
		// index itself stays the timbre number given to setTimbreNum.
		String[] names = new String[timbre.timbreCount];
		for (int i = 0; i < names.length; i++) {
			names[i] = (i + 1) + " " + timbre.getTimbreName(i);
		}

		ViewGroup tracks = (ViewGroup) findViewById(R.id.preference_tracks);
		LayoutInflater inflater = getLayoutInflater();
		for (int track = 0; track < TRACK_COUNT; track++) {
			// Inflated without attaching, so the parent's layout params apply, then added once the
			// row is set up.
			View row = inflater.inflate(R.layout.list_track_preference, tracks, false);
			((TextView) row.findViewById(R.id.track_name)).setText("トラック " + (track + 1));
			setupTimbreSpinner((Spinner) row.findViewById(R.id.track_timbre), names, track);
			setupMuteCheckBox((CheckBox) row.findViewById(R.id.track_mute), track);
			tracks.addView(row);
		}
	}

	/**
	 * The listener captures the final track, so each spinner writes only its own track.
	 */
	private void setupTimbreSpinner(Spinner spinner, String[] names, final int track) {
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Shows the track's stored timbre; the value must be below timbreCount to be a valid
		// position.
		spinner.setSelection(timbre.getTimbreNum(track));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				timbre.setTimbreNum(track, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setupMuteCheckBox(CheckBox checkBox, final int track) {
		// Set before the listener exists, so showing the stored state does not call setMute.
		checkBox.setChecked(timbre.isMute(track));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				timbre.setMute(track, isChecked);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in onCreate finishes this screen, returning to whatever opened it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
