package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.android.common.view.SlidingTabLayout;
import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.compose.ComposeFragment;
import jp.co.dradania.emiapp.chordanacomposer.motif.MotifsFragment;
import jp.co.dradania.emiapp.chordanacomposer.song.SongsFragment;
import jp.co.dradania.emiapp.chordanacomposer.sssg.SssgTestFragment;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.NonFlickViewPager;

/**
 * Uses {@link com.example.android.common.view.SlidingTabLayout}
 * to display a custom {@link ViewPager} title strip for the main tabs.
 */
public class SlidingTabsBasicFragment extends Fragment {

	/**
	 * A custom {@link ViewPager} title strip.
	 */
	private SlidingTabLayout tabLayout;

	/**
	 * A {@link android.support.v4.view.ViewPager} which will be used in conjunction with the {@link SlidingTabLayout} above.
	 */
	private NonFlickViewPager viewPager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout.
		View view = inflater
				.inflate(R.layout.fragment_sample, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Get the ViewPager and set it's PagerAdapter so that it can display items
		viewPager = (NonFlickViewPager)view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new MainTabPagerAdapter(getFragmentManager()));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				// Page index maps to a tab: 0 compose, 1 motifs, 2 songs. Each one notifies the
				// activity and sends an analytics click event; any other index does nothing.
				switch (position) {
					case 0:
						listener.onComposeTabSelected();		// 作曲タブが選択された

						MyApp.tracker.send(new HitBuilders.EventBuilder()
										.setCategory("UX")
										.setAction("click")
										.setLabel("new create tab")
										.build()
						);

						break;
					case 1:
						listener.onMotifTabSelected();			// モチーフタブが選択された

						MyApp.tracker.send(new HitBuilders.EventBuilder()
										.setCategory("UX")
										.setAction("click")
										.setLabel("motif tab")
										.build()
						);

						break;
					case 2:
						listener.onSongTabSelected();				// 曲タブが選択された

						MyApp.tracker.send(new HitBuilders.EventBuilder()
										.setCategory("UX")
										.setAction("click")
										.setLabel("song tab")
										.build()
						);
						break;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
		// it's PagerAdapter set.
		tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		// Customise the titles in the strip view
		tabLayout.setCustomTabView(R.layout.tab_textview, R.id.tabtext);
		tabLayout.setViewPager(viewPager);
		tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
	}

	/**
	 * Set in onAttach. The hosting activity must implement SlidingTabsListener, otherwise
	 * attaching throws ClassCastException.
	 */
	SlidingTabsListener listener;

	/**
	 * The register methods pass each tab fragment to the activity when the adapter creates it. The
	 * selected methods report tab changes by page index.
	 */
	public interface SlidingTabsListener {
		public void registerComposeFragment(ComposeFragment fragment);
		public void registerMotifsFragment(MotifsFragment fragment);
		public void registerSongsFragment(SongsFragment fragment);
		public void onComposeTabSelected();
		public void onMotifTabSelected();
		public void onSongTabSelected();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			listener = (SlidingTabsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					activity.toString()
							+ " must implement Listener");
		}
	}

	/**
	 * Gets the page at index 1 through instantiateItem, which reuses the existing fragment for
	 * that position or creates one through getItem.
	 */
	public Fragment getMotifFragment() {
		MainTabPagerAdapter adapter = (MainTabPagerAdapter) viewPager.getAdapter();
		Fragment fragment = adapter.getFragmentAt(viewPager, 1);

		return fragment;
	}

	/**
	 * The {@link android.support.v4.view.PagerAdapter} used to display the main tabs.
	 * {@link #getPageTitle(int)} controls what is displayed in the
	 * {@link SlidingTabLayout}.
	 */
	public class MainTabPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * コンストラクタ
		 *
		 * @param fm FragmentManager
		 */
		public MainTabPagerAdapter(android.app.FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// Positions run from 0 to 2, matching the cases handled in the page change listener.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;

			// Every newly created tab fragment is registered with the activity. Pages destroyed by
			// this state adapter are rebuilt here, so the activity keeps a reference to the latest
			// instance.
			switch (position) {
			case 0: // Composeタブ
				ComposeFragment cfrag = ComposeFragment.newInstance();
				fragment = cfrag;
				listener.registerComposeFragment(cfrag);
				break;
			case 1: // Motifsタブ
				MotifsFragment mfrag = MotifsFragment.newInstance();
				fragment = mfrag;
				listener.registerMotifsFragment(mfrag);
				break;
			case 2: // Songsタブ
				SongsFragment sfrag = SongsFragment.newInstance();
				fragment = sfrag;
				listener.registerSongsFragment(sfrag);
				break;
			default : // SSSGのテストタブ
				fragment = SssgTestFragment.newInstance();
				break;
			}
			return (fragment);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// タブの見出しテキスト
			String title = "曲";

			switch (position) {
			case 0: // Composeタブ
				title = "新規";
				break;
			case 1: // Motifsタブ
				title = "モチーフ";
				break;
			case 2: // Songsタブ
				title = "曲";
				break;
			case 3:
				title = "SSSG";			// SSSGのテストタブ
			}
			return title;
		}

		public Fragment getFragmentAt(ViewPager viewPager, int position) {
			Fragment fragment = (Fragment) instantiateItem(viewPager, position);

			return fragment;
		}
	}
}
