/*
 * Builds one text tab per adapter page under a ViewPager and keeps the tabs in step with it.
 * setViewPager rebuilds the tabs and wires tab clicks to the pager and page changes to selectTab.
 * selectTab marks the chosen tab, scrolls it to the centre and has the inner strip redraw its
 * dividers and underline from the optional colorizer.
 */
package cz.rennetro.android.anita;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: one tab a page, titled with the adapter's page title. Tapping a tab
 * shows its page; the selected tab follows the pager, is scrolled into view and is marked with the
 * colorizer's indicator colour, with its divider colour between the tabs.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * A null colour from either method is drawn gray.
	 */
	public interface TabColorizer {
		Integer getIndicatorColor(int position);

		Integer getDividerColor(int position);
	}

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private TabColorizer tabColorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		tabStrip.invalidate();
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		tabStrip.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// The padding is 12 dp converted to pixels for this screen.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Zero width with weight 1 gives every tab an equal share of the strip.
			tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Marks the pager's current page right away, before any page change arrives.
		selectTab(pager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		View tab = tabStrip.getChildAt(position);
		if (tab != null) {
			// Centres the tab in the view: with a 400 px view, a 100 px tab at left 500 scrolls to
			// 500 - (400 - 100) / 2 = 350.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
		tabStrip.invalidate();
	}

	private class TabStrip extends LinearLayout {
		private final Paint paint = new Paint();
		private final float density = getResources().getDisplayMetrics().density;

		TabStrip(Context context) {
			super(context);
			// A LinearLayout without a background skips onDraw unless this flag is cleared.
			setWillNotDraw(false);
		}

		private int color(Integer color) {
			return color != null ? color : Color.GRAY;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			for (int i = 0; i < getChildCount(); i++) {
				View tab = getChildAt(i);
				// Without a colorizer there are no dividers. Otherwise each tab but the first gets
				// a 1 dp line at its left edge, over the middle half of the strip's height.
				if (tabColorizer != null && i > 0) {
					paint.setColor(color(tabColorizer.getDividerColor(i)));
					canvas.drawRect(tab.getLeft(), height / 4, tab.getLeft() + density, height * 3 / 4, paint);
				}
				if (tab.isSelected()) {
					paint.setColor(tabColorizer != null ? color(tabColorizer.getIndicatorColor(i)) : Color.GRAY);
					// The underline is 3 dp high along the bottom of the selected tab.
					canvas.drawRect(tab.getLeft(), height - 3 * density, tab.getRight(), height, paint);
				}
			}
		}
	}
}
