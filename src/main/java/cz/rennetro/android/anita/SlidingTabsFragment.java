/*
 * Builds a screen with a map area above a tabbed pager, separated by a slider the user drags to
 * resize both. onCreate fills a static list of four tab descriptors, each with a title and strip
 * colors. onViewCreated hands the layouts to the hosting AppActivity, wires the drag handler, and
 * connects the ViewPager and SlidingTabLayout to those descriptors. Static fields keep the pager,
 * container and tab list reachable from static methods that switch tabs or store each tab's view,
 * so those methods depend on the fragment having been created.
 */
package cz.rennetro.android.anita;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingTabsFragment extends Fragment {

	/**
	 * Static so selectTab can reach it; it is assigned in onViewCreated.
	 */
	private static ViewPager viewPager;
	private SlidingTabLayout slidingTabLayout;
	private static ViewGroup viewContainer;

	private static List<BasePagerItem> tabs;

	/**
	 * The number of tabs that the strip hues are spread over, matching the four tabs added in
	 * onCreate.
	 */
	private static int colors = 4;

	/**
	 * Describes one tab: its title, its strip colors, and the content view stored later through
	 * setView.
	 */
	static class BasePagerItem {
		private final CharSequence title;
		private Integer indicatorColor;
		private Integer dividerColor;
		View view;

		BasePagerItem(CharSequence title) {
			this.title = title;
		}

		BasePagerItem(CharSequence title, int indicatorColor, int dividerColor) {
			this.title = title;
			this.indicatorColor = indicatorColor;
			this.dividerColor = dividerColor;
			view = null;
		}

		/**
		 * Both colors may be null when the title-only constructor was used.
		 */
		Fragment createFragment(int position) {
			return SlidingTabsContentFragment.newInstance(position, title, indicatorColor, dividerColor);
		}

		CharSequence getTitle() {
			return title;
		}

		Integer getIndicatorColor() {
			return indicatorColor;
		}

		Integer getDividerColor() {
			return dividerColor;
		}

		View getView() {
			return view;
		}
	}

	/**
	 * Spreads hues evenly around the color wheel. Example: step = 360 / 4 = 90, so position 1
	 * gives 90 + 45 = 135, a fully saturated green. Out-of-range positions are clamped to 0 or 3.
	 */
	private static int getStripColor(int position) {
		int huevalue = 360;
		int pos = position;

		// clamp position to the available colors
		if (pos < 0) pos = 0;
		if (pos >= colors) pos = colors - 1;

		// find the color for the tab
		int step = huevalue / colors;
		int color = (step * (pos) + (step / 2)) % huevalue;

		// return color
		return Color.HSVToColor(new float[] { color, 1f, 1f });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is static and outlives the fragment, so it is cleared before refilling to avoid
		// duplicate tabs when the fragment is recreated.
		if (tabs == null) {
			tabs = new ArrayList<BasePagerItem>();
		} else {
			tabs.clear();
		}
		tabs.add(new BasePagerItem(getString(R.string.tab_dog_list), getStripColor(0), Color.GRAY));
		tabs.add(new BasePagerItem(getString(R.string.tab_dog_edit), getStripColor(1), Color.GRAY));
		tabs.add(new BasePagerItem(getString(R.string.tab_dog_history), getStripColor(2), Color.GRAY));
		tabs.add(new BasePagerItem(getString(R.string.tab_settings), getStripColor(3), Color.GRAY));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so the slider's touch handler can stop the parent from intercepting the drag.
		viewContainer = container;
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		final LinearLayout mapLayout = (LinearLayout) view.findViewById(R.id.map_layout);
		final LinearLayout pagerLayout = (LinearLayout) view.findViewById(R.id.pager_layout);
		final View slider = view.findViewById(R.id.slider);
		final View divider = view.findViewById(R.id.divider);
		final LinearLayout tabsCoverLayout = (LinearLayout) view.findViewById(((AppActivity) getActivity()).getSlidingTabsLayoutResId());
		
		((AppActivity) getActivity()).setMainLayout(view);
		((AppActivity) getActivity()).setMapLayout(mapLayout);
		((AppActivity) getActivity()).setPagerLayout(pagerLayout);
		((AppActivity) getActivity()).setSliderLayout(slider);
		((AppActivity) getActivity()).setDividerLayout(divider);
		((AppActivity) getActivity()).setTabsCoverLayout(tabsCoverLayout);
		
		// On touch-down the handler records the start point and both heights; each move then
		// shifts height from one area to the other by the distance from that point.
		slider.setOnTouchListener(new View.OnTouchListener() {
			int mapHeight;
			int pagerHeight;
			float oldY;
			ViewGroup.LayoutParams mapParams;
			ViewGroup.LayoutParams pagerParams;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				if (action == MotionEvent.ACTION_DOWN) {
					// Stops the parent container from taking over the gesture while the slider is
					// dragged.
					viewContainer.requestDisallowInterceptTouchEvent(true);
					oldY = event.getY();
					mapHeight = mapLayout.getHeight();
					pagerHeight = pagerLayout.getHeight();
					mapParams = mapLayout.getLayoutParams();
					pagerParams = pagerLayout.getLayoutParams();
					// The pressed and normal colors are applied only when setSliderColors has set
					// both.
					if (sliderColorNormal != null && sliderColorPressed != null) v.setBackgroundColor(sliderColorPressed);
				}
				
				if (action == MotionEvent.ACTION_UP) {
					viewContainer.requestDisallowInterceptTouchEvent(false);
					if (sliderColorNormal != null && sliderColorPressed != null) v.setBackgroundColor(sliderColorNormal);
				}
				
				if (action == MotionEvent.ACTION_MOVE) {
					int dY = (int)(event.getY() - oldY);
					mapHeight += dY;
					pagerHeight -= dY;
					// An area that would fall below its minimum is held at that minimum, and the
					// other area gives back the excess, so the sum of the heights stays the same.
					// Example: if the map ends 30 below its minimum, the pager loses 30 and the
					// map sits at its minimum.
					if (mapHeight < MainActivity.MIN_MAP_LAYOUT_HEIGHT) {
						pagerHeight += mapHeight - MainActivity.MIN_MAP_LAYOUT_HEIGHT;
						mapHeight = MainActivity.MIN_MAP_LAYOUT_HEIGHT;
					} else if (pagerHeight < MainActivity.MIN_PAGER_LAYOUT_HEIGHT) {
						mapHeight += pagerHeight - MainActivity.MIN_PAGER_LAYOUT_HEIGHT;
						pagerHeight = MainActivity.MIN_PAGER_LAYOUT_HEIGHT;
					}
					mapParams.height = mapHeight;
					pagerParams.height = pagerHeight;
					mapLayout.setLayoutParams(mapParams);
					pagerLayout.setLayoutParams(pagerParams);
					
					// The new heights are shared through MainActivity's static fields.
					MainActivity.heightMap = mapHeight;
					MainActivity.heightPager = pagerHeight;
				}
				
				return true;
			}
		});

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		viewPager.setAdapter(new BaseFragmentPagerAdapter(getChildFragmentManager()));
		// a page shown by a swipe or a tab is filled anew
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				SlidingTabsContentFragment.updateView(position);
			}
		});

		slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		if (slidingTabLayout != null) {
			slidingTabLayout.setViewPager(viewPager);
			// Tab strip colors are read from the descriptor at each position.
			slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

				@Override
				public Integer getIndicatorColor(int position) {
					return tabs.get(position).getIndicatorColor();
				}

				@Override
				public Integer getDividerColor(int position) {
					return tabs.get(position).getDividerColor();
				}
			});
		}
	}

	class BaseFragmentPagerAdapter extends FragmentPagerAdapter {

		BaseFragmentPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter asks for a fragment only when none exists yet for that
			// position, and reuses it afterwards.
			return tabs.get(position).createFragment(position);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabs.get(position).getTitle();
		}
	}
	
	/**
	 * Both slider colors stay null until setSliderColors is called, and the touch handler then
	 * leaves the slider's background unchanged.
	 */
	static Integer sliderColorNormal;
	
	static Integer sliderColorPressed;
	
	public static void setSliderColors(int colorNormal, int colorPressed) {
		sliderColorNormal = colorNormal;
		sliderColorPressed = colorPressed;
	}
	
	public static void selectTab(int tabIdx) {
		if (tabs != null && tabIdx >= 0 && tabIdx < tabs.size()) {
			// Indexes outside the tab list are ignored; a valid index scrolls to its page with
			// animation.
			viewPager.setCurrentItem(tabIdx, true);
		}
	}

	public static void selectTab(String title) {
		if (title != null && tabs != null) {
			// Every tab with a matching title is selected in turn, so among duplicate titles the
			// last one wins.
			for (int i = 0; i < tabs.size(); i++) {
				if (title.equals(tabs.get(i).getTitle())) {
					viewPager.setCurrentItem(i, true);
				}
			}
		}
	}
	
	/**
	 * idx must be a valid tab index; unlike getView, there is no range check here.
	 */
	public static void setView(int idx, View view) {
		tabs.get(idx).view = view;
	}
	
	public static View getView(int idx) {
		// An out-of-range index returns null.
		return (idx >= 0 && idx < tabs.size()) ? tabs.get(idx).view : null;
	}

}
