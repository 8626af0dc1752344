package jp.co.dradania.emiapp.chordanacomposer;

import android.Manifest;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ProgressCircleView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The motifs and songs tabs, with the tab switches between them: two motifs recorded on the
 * keyboard and two songs composed from the first, all saved as a person saves them, then listed,
 * played, opened and deleted from those tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListTabsTest {

	/** One key held for part of the first measure. */
	private static final int[] KEY = {0, 100, 700};

	private final CPlayer player = CPlayer.getInstance();

	@Test
	public void listsPlayOpenAndDeleteWhatIsSavedAndTabSwitchesStopAndReload() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
		MainTabActivity main = AppDriver.startMain();
		MotifActivity first = AppDriver.recordMotif(main, KEY);
		saveSong(AppDriver.compose(first, 0));
		saveSong(AppDriver.compose(first, 1));
		Long firstId = first.getMotif().getId();
		AppDriver.back(first, main);
		MotifActivity second = AppDriver.recordMotif(main, KEY);
		shadowOf(second).clickMenuItem(R.id.menu_save);
		Long secondId = second.getMotif().getId();
		AppDriver.back(second, main);

		// Motifs tab: newest first, each with its title, date, input icon and first measure.
		AppDriver.showTab(main, 1);
		List<Motif> motifs = new Select().from(Motif.class).orderBy("CreateDate DESC").execute();
		assertEquals(secondId, motifs.get(0).getId());
		assertEquals(firstId, motifs.get(1).getId());
		RecyclerView list = main.findViewById(R.id.list_motif);
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			assertEquals(motifs.get(i).title, AppDriver.text(row, R.id.motif_item_title));
			assertEquals(motifs.get(i).getFormattedCreateDate(), AppDriver.text(row, R.id.motif_item_date));
			assertEquals(0x7f0200a6, icon(row, R.id.motif_input_type_icon));
			assertEquals("1", AppDriver.text(row, R.id.measure_num));
			assertFalse("a note drawn in the first measure", AppDriver.noteSteps(row).isEmpty());
		}

		// Play shows its progress; a second touch stops it.
		View play0 = list.getChildAt(0).findViewById(R.id.toggleButton);
		View play1 = list.getChildAt(1).findViewById(R.id.toggleButton);
		ProgressCircleView circle0 = list.getChildAt(0).findViewById(R.id.play_progress);
		ProgressCircleView circle1 = list.getChildAt(1).findViewById(R.id.play_progress);
		int wrap = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
		circle1.measure(wrap, wrap); // as wrap_content: its size attribute, 24dp, across
		assertEquals(2 * (int) (24 * main.getResources().getDisplayMetrics().density), circle1.getMeasuredWidth());
		circle1.requestLayout();
		AppDriver.tap(play0);
		assertTrue(play0.isSelected());
		AppDriver.waitFor(() -> circle0.getProgress() >= 20 && player.isRunning, 10000);
		AppDriver.tap(play0);
		assertFalse(play0.isSelected());
		assertEquals(0, circle0.getProgress());
		assertStopped();

		// Left alone, a play stops by itself at the motif's end.
		AppDriver.tap(play1);
		AppDriver.waitFor(() -> circle1.getProgress() >= 50, 10000);
		AppDriver.waitFor(() -> !play1.isSelected(), 10000);
		assertEquals(0, circle1.getProgress());
		assertStopped();

		// Leaving the motifs tab stops its playback; the songs tab lists the songs newest first.
		AppDriver.tap(play1);
		AppDriver.waitFor(() -> circle1.getProgress() >= 10, 10000);
		AppDriver.showTab(main, 2);
		assertEquals(0, circle1.getProgress());
		assertStopped();
		List<Song> songs = new Select().from(Song.class).orderBy("CreateDate DESC").execute();
		RecyclerView songList = main.findViewById(R.id.songListView);
		assertEquals(2, songs.size());
		assertEquals(2, songList.getChildCount());
		int[] genreIcons = {0x7f02008f, 0x7f020093};
		for (int i = 0; i < 2; i++) {
			View row = songList.getChildAt(i);
			assertEquals(songs.get(i).title, AppDriver.text(row, R.id.list_item_textview_title));
			assertEquals(songs.get(i).getCreateDateText(), AppDriver.text(row, R.id.list_item_textview_createdate));
			assertEquals(genreIcons[i], icon(row, R.id.list_item_genre_image));
		}

		// Songs: play with progress, a second touch stops; leaving the tab stops it too.
		View song0 = songList.getChildAt(0).findViewById(R.id.list_select_button);
		ProgressCircleView songCircle0 = songList.getChildAt(0).findViewById(R.id.progress_circle);
		AppDriver.tap(song0);
		assertTrue(song0.isSelected());
		AppDriver.waitFor(() -> songCircle0.getProgress() >= 2 && player.isRunning, 10000);
		AppDriver.tap(song0);
		assertFalse(song0.isSelected());
		assertStopped();
		AppDriver.tap(song0);
		AppDriver.waitFor(() -> player.isRunning, 10000);
		AppDriver.showTab(main, 1);
		assertEquals(0, songCircle0.getProgress());
		assertStopped();

		// Returning to either tab reloads its list: nothing left shown as playing.
		for (int i = 0; i < 2; i++) {
			assertFalse(list.getChildAt(i).findViewById(R.id.toggleButton).isSelected());
		}
		AppDriver.showTab(main, 2);
		for (int i = 0; i < 2; i++) {
			assertFalse(songList.getChildAt(i).findViewById(R.id.list_select_button).isSelected());
		}

		// Another song's play stops the one playing.
		View playing = songList.getChildAt(0).findViewById(R.id.list_select_button);
		ProgressCircleView playingCircle = songList.getChildAt(0).findViewById(R.id.progress_circle);
		AppDriver.tap(playing);
		AppDriver.waitFor(() -> playingCircle.getProgress() >= 1, 10000);
		AppDriver.tap(songList.getChildAt(1).findViewById(R.id.list_select_button));
		assertFalse(playing.isSelected());
		assertEquals(0, playingCircle.getProgress());

		// A song row opens the song screen for that song.
		AppDriver.tap(songList.getChildAt(1).findViewById(R.id.list_item_textview_title));
		SongActivity songScreen = (SongActivity) AppDriver.openNextFrom(main);
		assertEquals(songs.get(1).getId(), songScreen.getSong().getId());
		AppDriver.back(songScreen, main);

		// The menu button asks; cancel keeps the song, OK deletes it and the list follows.
		AppDriver.tap(songList.getChildAt(0).findViewById(R.id.list_add_menu_button));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("「" + songs.get(0).title + "」を削除しますか？", shadowOf(ask).getMessage());
		AppDriver.tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(2, new Select().from(Song.class).execute().size());
		AppDriver.tap(songList.getChildAt(1).findViewById(R.id.list_select_button)); // plays on
		AppDriver.waitFor(() -> player.isRunning, 10000);
		AppDriver.tap(songList.getChildAt(0).findViewById(R.id.list_add_menu_button));
		AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertNull(new Select().from(Song.class).where("Id = ?", songs.get(0).getId()).executeSingle());
		AppDriver.settle(main);
		assertEquals(1, songList.getChildCount());
		assertEquals(songs.get(1).getCreateDateText(),
				AppDriver.text(songList.getChildAt(0), R.id.list_item_textview_createdate));
		// The playing song's row, bound anew, shows it playing and its circle follows.
		assertTrue(songList.getChildAt(0).findViewById(R.id.list_select_button).isSelected());
		ProgressCircleView moved = songList.getChildAt(0).findViewById(R.id.progress_circle);
		AppDriver.waitFor(() -> moved.getProgress() >= 2, 10000);

		// Another motif's play stops the one playing.
		AppDriver.showTab(main, 1);
		assertStopped();
		View play = list.getChildAt(0).findViewById(R.id.toggleButton);
		View other = list.getChildAt(1).findViewById(R.id.toggleButton);
		ProgressCircleView circle = list.getChildAt(0).findViewById(R.id.play_progress);
		AppDriver.tap(play);
		AppDriver.waitFor(() -> circle.getProgress() >= 10, 10000);
		AppDriver.tap(other);
		assertFalse(play.isSelected());
		assertEquals(0, circle.getProgress());
		AppDriver.waitFor(() -> !other.isSelected() && !player.isRunning, 10000);

		// A motif row's score opens the motif screen for it; two rows clicked at once (before a
		// progress dialog shows) open each its own, and each click's dialog goes. The options
		// button asks, then deletes.
		AppDriver.tap(((ViewGroup) list.getChildAt(1)).getChildAt(1));
		MotifActivity motifScreen = (MotifActivity) AppDriver.openNextFrom(main);
		assertEquals(motifs.get(1).getId(), motifScreen.getMotif().getId());
		AppDriver.back(motifScreen, main);
		list.getChildAt(1).performClick();
		list.getChildAt(0).performClick();
		Set<Long> opened = new HashSet<>();
		for (int i = 0; i < 2; i++) {
			motifScreen = (MotifActivity) AppDriver.openNextFrom(main);
			opened.add(motifScreen.getMotif().getId());
			AppDriver.back(motifScreen, main);
		}
		assertEquals(new HashSet<>(Arrays.asList(firstId, secondId)), opened);
		AppDriver.waitFor(() -> main.getFragmentManager().findFragmentByTag("progress") == null, 5000);
		AppDriver.tap(list.getChildAt(0).findViewById(R.id.motif_options_button));
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("「" + motifs.get(0).title + "」を削除しますか？", shadowOf(ask).getMessage());
		AppDriver.tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(2, new Select().from(Motif.class).execute().size());
		AppDriver.tap(list.getChildAt(0).findViewById(R.id.motif_options_button));
		AppDriver.tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("モチーフを削除しました", ShadowToast.getTextOfLatestToast());
		assertNull(new Select().from(Motif.class).where("Id = ?", motifs.get(0).getId()).executeSingle());
		AppDriver.settle(main);
		assertEquals(1, list.getChildCount());
		assertEquals(motifs.get(1).getFormattedCreateDate(), AppDriver.text(list.getChildAt(0), R.id.motif_item_date));

		// Leaving a list for the compose tab stops what it plays as well.
		AppDriver.showTab(main, 2);
		AppDriver.tap(songList.getChildAt(0).findViewById(R.id.list_select_button));
		AppDriver.waitFor(() -> player.isRunning, 10000);
		AppDriver.showTab(main, 0);
		assertStopped();
	}

	/** Stopped, and still stopped a moment later (no playback starts again behind the screen). */
	private void assertStopped() {
		AppDriver.waitFor(() -> !player.isRunning, 3000);
		AppDriver.pause(300);
		assertFalse(player.isRunning);
		assertTrue(player.isPlayerHalt());
	}

	private static void saveSong(SongActivity song) {
		AppDriver.tap(song.findViewById(R.id.song_compose_button));
		song.onBackPressed();
		AppDriver.idle();
	}

	private static int icon(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
