/*
 * Robolectric checks, on a 411×891 dp screen, of the rules the app's jobs build on. They cover how
 * ScoreMaker draws pitches and lengths into an inflated measure row, how Composer and CPlayer
 * behave, which permission the main screen asks for, and the header of the WAV that MotifRecorder
 * writes. A new measure row is inflated before each test. The id, shown, top and str helpers all
 * look up views and resources through that row. CPlayer, Composer and MotifRecorder are singletons
 * that keep their state between calls, so tests set the lengths and tempos they rely on before
 * use.
 */
package jp.co.dradania.emiapp.chordanacomposer;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.query.Select;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntSupplier;

import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.player.MotifRecorder;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.NoteHelper;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ScoreMaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the jobs rest on: score drawing, compose, the player's skips, permissions, the WAV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RulesTest {

	/**
	 * Pitch-class names indexed by p % 12; a pitch's name is its class plus p / 12 - 2. For
	 * example, 60 is "C3" and 61 is "Cs3". Over 48..95 the octave is a single digit, so a name has
	 * three characters exactly when it carries a sharp 's' or flat 'f'.
	 */
	private static final String[] NAMES = {"C", "Cs", "D", "Ef", "E", "F", "Fs", "G", "Af", "A", "Bf", "B"};
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	/**
	 * The exact toast text expected whenever a permission is refused or the dialog gives no
	 * answer.
	 */
	private static final String REFUSED = "マイク録音を行うには権限の許可が必要です";

	/**
	 * The same singleton the app's screens use, so the motif length, tempo and listener set here
	 * are what the app code sees.
	 */
	private final CPlayer player = CPlayer.getInstance();
	/** A score row as the motif screen's list inflates it. */
	private View row;
	/**
	 * Pixels per dp: expected offsets in dp are multiplied by it and truncated to int before being
	 * compared with the top margins read back.
	 */
	private float dp;

	@Before
	public void inflateARow() {
		// Inflated without a parent; the helpers below look up their views in this one row.
		row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.measure_list_item, null);
		dp = row.getResources().getDisplayMetrics().density;
	}

	@Test
	public void eachPitchIsNamedAndDrawnOnItsStaffStepWithItsAccidentalAndLedgerLines() {
		NoteHelper names = NoteHelper.getInstance();
		// Three measures of 16 steps give 48 slots, one for each pitch from 48 to 95.
		Motif motif = motif(3);
		for (int p = 48; p <= 95; p++) {
			// Pitch p goes to measure (p - 48) / 16, step (p - 48) % 16, with length 1; for
			// example, 70 lands in measure 1, step 6.
			motif.insertNote((p - 48) / 16, (p - 48) % 16, 1, p);
		}
		ScoreMaker maker = new ScoreMaker(row.getContext(), motif);
		// The same row is redrawn for measures 2, 0 and 1, so any view left over from an earlier
		// measure would fail the checks.
		for (int m : new int[]{2, 0, 1}) { // one row redrawn, as the list recycles it
			maker.drawMeasure(row, m, false);
			for (int step = 0; step < 16; step++) {
				int p = 48 + 16 * m + step;
				String name = NAMES[p % 12] + (p / 12 - 2);
				char mark = name.length() == 3 ? name.charAt(1) : ' ';
				assertEquals(name, names.getNoteName(p));
				assertEquals(p, names.getNoteNumber(name));
				assertEquals(name, mark != ' ', names.hasAccidental(p));
				assertEquals(name, mark == 's', names.isSharp(p));
				assertEquals(name, mark == 'f', names.isFlat(p));

				// For example, A3 (69) gives 5 + 7 × 5 - 38 = 2, so its note is expected at a top
				// margin of -8 dp; F3 (65) gives 0.
				int staff = "CDEFGAB".indexOf(name.charAt(0)) + 7 * (p / 12) - 38; // steps above F3
				int top = top("note", step);
				// Each staff step raises the note glyph by 4 dp, which is a smaller (more
				// negative) top margin.
				assertEquals(name, (int) (-4 * staff * dp), top);
				View accidental = row.findViewById(id("accidental", step));
				assertEquals(name, mark != ' ', accidental.getVisibility() == View.VISIBLE);
				if (mark != ' ') {
					assertEquals(str(mark == 's' ? R.string.accSharp : R.string.accFlat), AppDriver.text(row, accidental.getId()));
					// The accidental sits 4 dp higher than its note.
					assertEquals(name, top - (int) (4 * dp), top("accidental", step));
				}
				// Lines below at C3, A2, F2, D2 (staff -3, -5, -7, -9); above at A4, C5, E5, G5, B5 (9 to 17).
				int low = staff <= -3 ? (-3 - staff) / 2 + 1 : 0;
				int high = staff >= 9 ? (staff - 9) / 2 + 1 : 0;
				for (int k = 0; k < 5; k++) {
					if (k < 4) {
						// Each step owns 4 low and 5 high ledger views, numbered on from 1; for
						// example, step 2, k 1 is low_ledger10.
						assertEquals(name, k < low, shown("low_ledger", step * 4 + k));
					}
					assertEquals(name, k < high, shown("high_ledger", step * 5 + k));
				}
			}
		}
	}

	@Test
	public void eachLengthHasItsNoteAndRestGlyphStemsTurnAtBFlat3AndDotsFollowDottedNotes() {
		// Lengths in sixteenths; 3, 6 and 12 are the dotted ones, so l % 3 == 0 marks a dotted
		// note or rest.
		int[] lengths = {1, 2, 3, 4, 6, 8, 12, 16};
		int[] up = {R.string.noteSixteenth, R.string.noteEighth, R.string.noteEighth, R.string.noteQuarter,
				R.string.noteQuarter, R.string.noteHalf, R.string.noteHalf, R.string.noteWhole};
		int[] down = {R.string.noteSixteenthStemDown, R.string.noteEighthStemDown, R.string.noteEighthStemDown,
				R.string.noteQuarterStemDown, R.string.noteQuarterStemDown, R.string.noteHalfStemDown,
				R.string.noteHalfStemDown, R.string.noteWhole};
		int[] rests = {R.string.restSixteenth, R.string.restEighth, R.string.restEighthD, R.string.restQuarter,
				R.string.restQuarterD, R.string.restHalf, R.string.restHalfD, R.string.restWhole};
		// Per length three measures: on A3, on B flat 3, and a rest of that length before a note.
		Motif motif = motif(3 * lengths.length);
		for (int i = 0; i < lengths.length; i++) {
			motif.insertNote(3 * i, 0, lengths[i], 69);
			motif.insertNote(3 * i + 1, 0, lengths[i], 70);
			// A whole-measure note leaves no room for a rest before it, so that third measure is
			// left empty.
			if (lengths[i] < 16) {
				// The note starts at step l and fills the measure, so the measure opens with a
				// rest of length l.
				motif.insertNote(3 * i + 2, lengths[i], 16 - lengths[i], 69);
			}
		}
		ScoreMaker maker = new ScoreMaker(row.getContext(), motif);
		for (int i = 0; i < lengths.length; i++) {
			int l = lengths[i];
			for (int stem = 0; stem < 2; stem++) {
				maker.drawMeasure(row, 3 * i + stem, false);
				String what = l + "/" + stem;
				assertEquals(what, str(stem == 0 ? up[i] : down[i]), AppDriver.text(row, id("note", 0)));
				// Only the one note at step 0 is expected in the measure.
				assertEquals(what, Collections.singletonList(0), AppDriver.noteSteps(row));
				// A3 lies 2 staff steps above F3, B flat 3 three; a whole note sits one step higher.
				assertEquals(what, (int) (-4 * (2 + stem + (l == 16 ? 1 : 0)) * dp), top("note", 0));
				// The dot appears only for dotted lengths and shares the note's top margin.
				assertEquals(what, l % 3 == 0, shown("dot", 0));
				if (l % 3 == 0) {
					assertEquals(what, top("note", 0), top("dot", 0));
				}
			}
			maker.drawMeasure(row, 3 * i + 2, false);
			assertEquals(str(rests[i]), AppDriver.text(row, id("note", 0)));
			// Rests have a fixed top margin of -16 dp whatever pitch was drawn in the row before.
			assertEquals((int) (-16 * dp), top("note", 0)); // not where the note before was
			// The first step expected is l, where the note after the rest starts; for the empty
			// measure after a whole note it is -1 (none).
			assertEquals(l < 16 ? l : -1, AppDriver.noteSteps(row).stream().findFirst().orElse(-1).intValue());
		}
		// Past the motif's end the engine has nothing: a whole rest.
		maker.drawMeasure(row, 3 * lengths.length, false);
		assertEquals("0=" + str(R.string.restWhole), AppDriver.score(row));
	}

	@Test
	public void composeWithoutAMotifMakesNoSongAndSavesNothing() {
		Composer composer = Composer.getInstance();
		Song before = composer.song;
		// With no motif set, compose must return false, leave the song object as it was, and store
		// no Motif rows.
		composer.motif = null;
		assertFalse(composer.compose());
		assertSame(before, composer.song);
		// ActiveAndroid query on the Motif table, which must still be empty.
		assertTrue(new Select().from(Motif.class).execute().isEmpty());
	}

	@Test
	public void eachGenreOfTheComposeDialogGivesTheSongItsCode() {
		// Genre code expected for each dialog position; the codes are not in ascending order.
		int[] codes = {1, 2, 3, 11, 4, 10, 5, 6, 7, 9}; // pops ... electro; SongListAdapter's icons follow them
		// One recorded motif is composed once per dialog position.
		MotifActivity motif = AppDriver.recordMotif(AppDriver.startMain());
		for (int position = 0; position < codes.length; position++) {
			assertEquals("genre " + position, codes[position], AppDriver.compose(motif, position).getSong().genre);
		}
	}

	@Test
	public void skipsWhilePlayingStopAtTheLastMeasureRewindsAtTheFirstAndTimesAreMeasuresAtTheTempo() {
		player.resetDidEndListener();
		player.setMotifLength(1); // 2 measures
		Composer composer = Composer.getInstance();
		composer.motif = motif(2);
		assertTrue(composer.compose());
		player.maxMeasureSong = composer.song.measure; // as the motif screen sets it after composing
		player.setPlayTempo(60);
		// At tempo 60 a measure is 4 s, so the 2-measure motif takes 8 s and the song takes 4 s
		// per measure.
		assertEquals(8.0, player.getMotifTotalTime(), 1e-9);
		assertEquals(4.0 * composer.song.measure, player.getSongTotalTime(), 1e-9);
		// The motif is started as target 1 and the song as target 0; each then runs the same skip
		// checks.
		skips(1, 2, player::ffMotif, player::rewMotif, player::getMotifCurrentMeasure);
		skips(0, composer.song.measure, player::ffSong, player::rewSong, player::getSongCurrentMeasure);
	}

	@Test
	public void aSinglePermissionIsAskedAloneAndARefusalOrAnEmptyAnswerIsToldInAToast() {
		MainTabActivity main = null;
		Intent dialog = null;
		// Each pair holds the permission left denied and the request code expected for asking it.
		for (String[] asked : new String[][]{{AUDIO, "1002"}, {STORAGE, "1001"}}) {
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(AUDIO, STORAGE);
			// The other permission is granted, so the request must name the denied one only.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0].equals(AUDIO) ? STORAGE : AUDIO);
			main = AppDriver.startMain();
			ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
			assertEquals(Arrays.asList(asked[0]), Arrays.asList(request.requestedPermissions));
			assertEquals(Integer.parseInt(asked[1]), request.requestCode);
			dialog = shadowOf(main).getNextStartedActivity();
			ShadowToast.reset();
			// A grant shows no toast; a refusal of the same dialog shows the refusal text.
			AppDriver.answerPermissionDialog(main, dialog, true);
			assertNull(ShadowToast.getLatestToast());
			AppDriver.answerPermissionDialog(main, dialog, false);
			assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
		}
		// A dialog that goes without an answer gives empty results.
		ShadowToast.reset();
		// The main screen and dialog from the last pass, the storage one, are reused; a cancelled
		// result with null data gives empty permission results.
		shadowOf(main).receiveResult(dialog, Activity.RESULT_CANCELED, null);
		AppDriver.idle();
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMicrophonesWavHeaderIsMonoPcm44100SixteenBitWithItsSizes() throws Exception {
		player.setMotifLength(0); // 1 measure after the count-in
		MotifRecorder recorder = MotifRecorder.getInstance();
		// A fast tempo keeps the one-measure recording short enough to finish within the 10 s
		// wait.
		recorder.setRecTempo(300);
		AtomicBoolean done = new AtomicBoolean();
		// The callback passed to startRec sets the flag; the header is read only after it fires.
		recorder.startRec(() -> done.set(true));
		AppDriver.waitFor(done::get, 10000);
		try (RandomAccessFile wav = new RandomAccessFile(recorder.filepath, "r")) {
			byte[] head = new byte[44];
			wav.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(head, 0, 4, "US-ASCII"));
			// The RIFF chunk size counts everything after its first 8 bytes.
			assertEquals(wav.length() - 8, h.getInt(4));
			assertEquals("WAVEfmt ", new String(head, 8, 8, "US-ASCII"));
			assertEquals(16, h.getInt(16));
			assertEquals(1, h.getShort(20)); // PCM
			assertEquals(1, h.getShort(22)); // mono
			assertEquals(44100, h.getInt(24));
			// The byte rate is 44100 samples × 1 channel × 2 bytes = 88200.
			assertEquals(88200, h.getInt(28));
			// The block align is 1 channel × 16 bits / 8 = 2 bytes.
			assertEquals(2, h.getShort(32));
			assertEquals(16, h.getShort(34));
			assertEquals("data", new String(head, 36, 4, "US-ASCII"));
			// The data chunk size is the file length less the 44-byte header.
			assertEquals(wav.length() - 44, h.getInt(40));
		}
	}

	/** From the start, a skip more than the measures lands on the last; a rewind more, on the first. */
	private void skips(int target, int measures, Runnable ff, Runnable rew, IntSupplier at) {
		// Both the start position and the measure are reset, and the player is started before any
		// skip.
		player.resetMeasure();
		player.startPlayer(target);
		AppDriver.waitFor(() -> player.isRunning, 3000);
		// One more fast forward than there are measures, so the last measure would be passed if
		// skips did not stop there.
		for (int i = 0; i <= measures; i++) {
			ff.run();
		}
		// The wait ends only once the player is still running and sits on the last measure, index
		// measures - 1.
		AppDriver.waitFor(() -> player.isRunning && at.getAsInt() == measures - 1, 3000);
		player.stopPlayer();
		AppDriver.waitFor(() -> !player.isRunning, 3000);
		AppDriver.pause(100); // the stop position is kept just after that
		assertEquals(measures - 1, at.getAsInt());
		// Rewinds happen after the stop and again number one more than the measures, yet must end
		// on 0.
		for (int i = 0; i <= measures; i++) {
			rew.run();
		}
		assertEquals(0, at.getAsInt());
	}

	/** A motif of so many measures, as the app makes one, its notes in the engine cleared. */
	private static Motif motif(int measures) {
		Motif motif = new Motif(0);
		motif.measure = measures;
		// makeScore fills the engine's score; every step of every measure is then deleted so tests
		// start from empty measures.
		motif.makeScore(false);
		for (int m = 0; m < measures; m++) {
			for (int step = 0; step < 16; step++) {
				motif.deleteNote(m, step);
			}
		}
		return motif;
	}

	private int id(String name, int index) {
		// Looks up the id resource named by appending index + 1 to name; for example, index 0 of
		// "note" gives note1.
		return row.getResources().getIdentifier(name + (index + 1), "id", row.getContext().getPackageName());
	}

	private boolean shown(String name, int index) {
		return row.findViewById(id(name, index)).getVisibility() == View.VISIBLE;
	}

	private int top(String name, int index) {
		// Reads the top margin; the view's layout params must be MarginLayoutParams or the cast
		// throws.
		return ((ViewGroup.MarginLayoutParams) row.findViewById(id(name, index)).getLayoutParams()).topMargin;
	}

	private String str(int id) {
		return row.getResources().getString(id);
	}
}
