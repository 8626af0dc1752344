/*
 * Hosts the three main tabs and routes events between them. SlidingTabsBasicFragment creates the
 * compose, motif and song fragments and registers each one here, then reports tab changes, which
 * stop any running playback and reload the newly selected tab. Picking a motif or a song starts
 * MotifActivity or SongActivity for a result behind a loading dialog that a worker thread closes
 * after one second. The request code, 0 or 1, decides which lists are reloaded on return. Storage
 * and microphone permissions are checked when the activity is created.
 */
package jp.co.dradania.emiapp.chordanacomposer;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.example.android.common.view.SlidingTabLayout;
import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.compose.ComposeFragment;
import jp.co.dradania.emiapp.chordanacomposer.compose.Composer;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifActivity;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifsFragment;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.player.Timbre;
import jp.co.dradania.emiapp.chordanacomposer.preferences.PreferencesActivity;
import jp.co.dradania.emiapp.chordanacomposer.song.SongActivity;
import jp.co.dradania.emiapp.chordanacomposer.song.SongsFragment;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.MyProgressDialogFragment;

public class MainTabActivity extends AppCompatActivity
		implements SlidingTabsBasicFragment.SlidingTabsListener,
		ComposeFragment.ComposeFragmentListener,
		MotifsFragment.OnMotifSelectListener, SongsFragment.OnSongSelectListener {

	/**
	 * These stay null until the pager adapter builds the matching tab through getItem. Most
	 * callers wrap their use in try/catch, so a missing fragment only skips a reload.
	 */
	private ComposeFragment composeFragment;
	private MotifsFragment motifsFragment;
	private SongsFragment songsFragment;

	/**
	 * These are singletons fetched in onCreate. Only player is read here, to decide whether
	 * playback must be stopped on a tab change.
	 */
	private CPlayer player;
	private Composer composer;
	private Timbre timbre;

	/**
	 * The ids last selected. The worker threads in openSong and onMotifSelected read the id that
	 * was passed to their own call.
	 */
	Long selectedMotifId;
	Long selectedSongId;

	/**
	 * Set to this before the worker threads start, so the inner Runnables can build Intents
	 * against the activity.
	 */
	Context context;

	// 権限リクエストのコード
	private final int permissionRequestCode = 1000;
	private final int storagePermissionRequestCode = 1001;
	private final int audioPermissionRequestCode = 1002;

	SlidingTabsBasicFragment tabsFragment;

	/**
	 * Always holds the dialog created most recently. The launchers in openSong and onMotifSelected
	 * dismiss the dialog they captured, not this field.
	 */
	MyProgressDialogFragment progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_tabs);

		// Toolbarをセットアップ
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.menu_main);

		// Any menu item opens the preferences, because the item id is never checked. The tap is
		// also sent as a UX event.
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			// Toolbar内のButtonにリスナーをセットします
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				startPreferences();

				MyApp.tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UX")
						.setAction("click")
						.setLabel("config btn")
						.build());

				return true;
			}
		});

		// On recreation the fragment manager restores the tab fragment itself, so a new one is
		// added only when there is no saved state.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			SlidingTabsBasicFragment fragment = new SlidingTabsBasicFragment();
			ft.replace(R.id.sample_content_fragment, fragment);
			ft.commit();
		}

		player = CPlayer.getInstance();
		composer = Composer.getInstance();
		timbre = Timbre.getInstance();

		// パーミッション取得
		this.checkPermissions();
	}

	final void startPreferences() {
		Intent intent = new Intent(this, PreferencesActivity.class);
		startActivity(intent);
	}

	/**
	 * SlidingTabsListener implementation
	 */

	@Override
	public void registerComposeFragment(ComposeFragment fragment) {
		composeFragment = fragment;
	}

	@Override
	public void onComposeTabSelected() {
		// タブ切り替え時にプレイヤーをリセット
		try {
			// Both lists are told to stop, whichever one was playing. The compose player is then
			// reset and its views refreshed.
			if (!player.isPlayerHalt()) {
				// タブ遷移時に再生停止
				motifsFragment.stopPlaying();
				songsFragment.stopPlayback();
			}
			composeFragment.resetPlayer();
			// タブ切り替え時にリフレッシュするように
			composeFragment.refreshAll();
		} catch (Exception e) {

		}
	}

	@Override
	public void registerMotifsFragment(MotifsFragment fragment) {
		motifsFragment = fragment;
	}

	@Override
	public void onMotifTabSelected() {
		// This is null when the pager supplied the page without calling getItem here, for instance
		// after restoring it from saved state. In that case the fragment is looked up by its
		// position, 1, in the tab fragment.
		if (motifsFragment == null) {
			tabsFragment =
					(SlidingTabsBasicFragment) getFragmentManager()
							.findFragmentById(R.id.sample_content_fragment);
			motifsFragment = (MotifsFragment) tabsFragment.getMotifFragment();
		}

		if (!player.isPlayerHalt()) {
			// タブ遷移時に再生停止
			motifsFragment.stopPlaying();
			songsFragment.stopPlayback();
		}
		try {
			motifsFragment.loadMotifs();
		} catch (Exception e) {
			Log.e("select", "no mf");
		}
	}

	@Override
	public void registerSongsFragment(SongsFragment fragment) {
		songsFragment = fragment;
	}

	@Override
	public void onSongTabSelected() {
		if (!player.isPlayerHalt()) {
			// タブ遷移時に再生停止
			motifsFragment.stopPlaying();
			songsFragment.stopPlayback();
		}
		try {
			songsFragment.loadSongs();
		} catch (Exception e) {
			Log.e("select", "no sf");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 comes from SongActivity and code 1 from MotifActivity. Other codes are ignored,
		// and the lists are reloaded whatever the result code is.
		switch (requestCode) {
		case 0:
			// 曲画面から戻ってきたとき
			this.refreshSongs(resultCode, data);
			break;
		case 1:
			// モチーフ画面から戻ってきたとき
			this.refreshFragments(requestCode, data);
			break;
		}
	}

	@Override
	public void onMotifReady() {
		context = this;
		// The outer thread creates and shows the dialog. The inner thread starts the activity,
		// waits one second so the dialog stays up while the new screen opens, and then dismisses
		// it. dismissAllowingStateLoss is used because by then the activity may already have saved
		// its state.
		new Thread(new Runnable() {
			@Override
			public void run() {
				progressDialog = MyProgressDialogFragment.newInstance(null, "ロード中...");
				progressDialog.show(getFragmentManager(), "progress");

				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(context, MotifActivity.class);
						// Unlike onMotifSelected, no id extra is added. Request code 1 makes the
						// return reload the motifs and the compose tab.
						startActivityForResult(intent, 1);
						overridePendingTransition(0, 0);

						try {
							Thread.sleep(1000);
						}
						catch(InterruptedException e) {
							Log.d("test","Error");
						}

						progressDialog.dismissAllowingStateLoss();
					}
				}).start();
			}
		}).start();
	}

	/**
	 * If any fragment is still null, the first failing call ends the block, so every later step is
	 * skipped. For example, a null motifsFragment also skips the compose refresh.
	 */
	private void refreshFragments(int requestCode, Intent data) {
		try {
			motifsFragment.loadMotifs();
			composeFragment.resetPlayer();
			composeFragment.refreshAll();
		} catch (Exception e) {
			Log.e("result", "no fragment");
		}
	}

	@Override
	public void onSongSelected(Long id) {
		Log.i("songs", "ID:" + id);
		openSong(id);
	}

	private void openSong(Long id) {
		selectedSongId = id;
		context = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each touch dismisses its own dialog, even when another touch follows at once.
				final MyProgressDialogFragment dialog = progressDialog = MyProgressDialogFragment.newInstance(null, "ロード中...");
				dialog.show(getFragmentManager(), "progress");

				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(context, SongActivity.class);
						intent.putExtra("id", id);
						// Request code 0 routes the return to refreshSongs.
						startActivityForResult(intent, 0);
						overridePendingTransition(0, 0);

						try {
							Thread.sleep(1000);
						}
						catch(InterruptedException e) {
							Log.d("test","Error");
						}

						dialog.dismissAllowingStateLoss();
					}
				}).start();
			}
		}).start();
	}

	/**
	 * An exception here, such as when the songs fragment is not registered yet, is only logged.
	 */
	private void refreshSongs(int resultCode, Intent data) {
		try {
			songsFragment.loadSongs();
		} catch (Exception e) {
			Log.e("result", "no fragment");
		}
	}

	@Override
	public void onMotifSelected(Long id) {
		this.selectedMotifId = id;
		context = this;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each touch dismisses its own dialog, even when another touch follows at once.
				final MyProgressDialogFragment dialog = progressDialog = MyProgressDialogFragment.newInstance(null, "ロード中...");
				dialog.show(getFragmentManager(), "progress");

				new Thread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(context, MotifActivity.class);
						intent.putExtra("id", id);
						// Request code 1 routes the return to refreshFragments.
						startActivityForResult(intent, 1);
						overridePendingTransition(0, 0);

						try {
							Thread.sleep(1000);
						}
						catch(InterruptedException e) {
							Log.d("test","Error");
						}

						dialog.dismissAllowingStateLoss();
					}
				}).start();
			}
		}).start();
	}

	@Override
	public void onRecordingStateChanged(boolean isRecordingFinish) {
		// The flag is passed straight through, so the tab strip is enabled only once recording has
		// finished.
		SlidingTabLayout tabs = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
		tabs.setEnabledTabStrip(isRecordingFinish);
	}

	// マイク録音許可ダイアログ
	public boolean checkPermissions() {
		// Returns true only when both permissions are already granted. Otherwise it requests the
		// missing ones and returns false. checkSelfPermission yields either GRANTED or DENIED, so
		// the three branches below cover every missing case: both, storage only, and microphone
		// only.
		boolean permissionFlag = false;

		if (ActivityCompat.checkSelfPermission(MainTabActivity.this,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(MainTabActivity.this,
				Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.checkSelfPermission(MainTabActivity.this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED
					&& ActivityCompat.checkSelfPermission(MainTabActivity.this,
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				askForPermissions(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.RECORD_AUDIO});
			} else if (ActivityCompat.checkSelfPermission(MainTabActivity.this,
					Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				askForPermissions(new String[]{
						Manifest.permission.READ_EXTERNAL_STORAGE});
			} else if (ActivityCompat.checkSelfPermission(MainTabActivity.this,
					Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
				askForPermissions(new String[]{
						Manifest.permission.RECORD_AUDIO});
			}
		} else {
			permissionFlag = true;
		}
		return permissionFlag;
	}

	// 実際に許可を求める処理
	private void askForPermissions(String permissions[]) {
		// The rationale check always tests both permissions, whatever the array holds. When both
		// need a rationale, the request goes out at once with code 1000. Otherwise a toast is
		// shown first, and the code follows the array: 1000 for two entries, 1001 for storage and
		// 1002 for the microphone.
		if (ActivityCompat.shouldShowRequestPermissionRationale(MainTabActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
				&& ActivityCompat.shouldShowRequestPermissionRationale(MainTabActivity.this, Manifest.permission.RECORD_AUDIO)) {
			// 一度パーミッションを拒否している場合はそのままリクエストする
			ActivityCompat.requestPermissions(MainTabActivity.this, permissions, permissionRequestCode);
		} else {
			Toast.makeText(MainTabActivity.this, "マイク録音を行うには権限の許可が必要です", Toast.LENGTH_SHORT).show();
			if (permissions.length == 2) {
				ActivityCompat.requestPermissions(MainTabActivity.this, permissions, permissionRequestCode);
			} else if (permissions[0] == Manifest.permission.READ_EXTERNAL_STORAGE) {
				ActivityCompat.requestPermissions(MainTabActivity.this, permissions, storagePermissionRequestCode);
			} else if (permissions[0] == Manifest.permission.RECORD_AUDIO) {
				ActivityCompat.requestPermissions(MainTabActivity.this, permissions, audioPermissionRequestCode);
			}

		}
	}

	// パーミッションリクエストの結果が帰ってきたとき
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResults) {
		if (
				requestCode == permissionRequestCode
						|| requestCode == storagePermissionRequestCode
						|| requestCode == audioPermissionRequestCode) {
			// The toast is skipped only for exactly two grants or exactly one grant. For example,
			// [GRANTED, DENIED] fails the first test at index 1 and the second test on its length,
			// so the toast shows. An empty array, which the platform returns when the request is
			// cancelled, also shows it.
			if ((grantResults.length != 2
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED
					|| grantResults[1] != PackageManager.PERMISSION_GRANTED)
					&& (grantResults.length != 1
					|| grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
				Toast.makeText(MainTabActivity.this, "マイク録音を行うには権限の許可が必要です",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
