/*
 * Starts the app through its splash into MainTabActivity and checks the main screen. It checks the
 * three tab titles, and that a horizontal drag across the pager leaves it on the first page while
 * a touch on a tab pages it. It then checks that one request asks for both the audio and storage
 * permissions. The same permission dialog is answered twice: a grant must show no toast and a
 * refusal must show the refusal text.
 */
package jp.co.dradania.emiapp.chordanacomposer;

import android.Manifest;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's splash opens the main tabs, paged by their tabs, which ask for the
 * permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The exact toast text shown when the permission is refused.
	 */
	private static final String REFUSED = "マイク録音を行うには権限の許可が必要です";

	@Test
	public void splashOpensTheThreeTabsAndARefusalIsToldInAToast() {
		MainTabActivity main = AppDriver.startMain();

		ViewGroup strip = AppDriver.tabStrip(main);
		String[] titles = new String[strip.getChildCount()];
		for (int i = 0; i < titles.length; i++) {
			// Each tab's title is read from the tabtext view inside that tab.
			titles[i] = AppDriver.text(strip.getChildAt(i), R.id.tabtext);
		}
		assertEquals(Arrays.asList("新規", "モチーフ", "曲"), Arrays.asList(titles));

		// A swipe across the page does not page; a touch on a tab does.
		ViewPager pager = main.findViewById(R.id.viewpager);
		Rect from = new Rect();
		// The drag starts at the centre of the compose tab's remaining-time text, as it is shown
		// on screen.
		main.findViewById(R.id.compose_rec_time_right).getGlobalVisibleRect(from);
		AppDriver.touch(pager, from.exactCenterX(), from.exactCenterY(), MotionEvent.ACTION_DOWN);
		// Moves left by a tenth of the pager's width per event, up to 80%, and lifts there.
		for (int i = 1; i <= 8; i++) {
			AppDriver.touch(pager, from.exactCenterX() - pager.getWidth() * i / 10f, from.exactCenterY(),
					MotionEvent.ACTION_MOVE);
		}
		AppDriver.touch(pager, from.exactCenterX() - pager.getWidth() * 0.8f, from.exactCenterY(),
				MotionEvent.ACTION_UP);
		AppDriver.settle(main);
		// The pager must still be on the first tab after the drag.
		assertEquals(0, pager.getCurrentItem());
		AppDriver.showTab(main, 1);
		assertEquals(1, pager.getCurrentItem());

		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		// Both permissions must be asked for in one request; their order is not checked.
		assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(
				Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE)));

		Intent dialog = shadowOf(main).getNextStartedActivity();
		ShadowToast.reset();
		AppDriver.answerPermissionDialog(main, dialog, true);
		assertNull(ShadowToast.getLatestToast());

		// The same dialog intent is answered again, this time with a refusal.
		AppDriver.answerPermissionDialog(main, dialog, false);
		assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
	}
}
