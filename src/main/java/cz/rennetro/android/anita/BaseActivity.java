/*
 * Abstract base activity that sets the subclass layout, keeps three view settings in the private
 * "PREFERENCES" store across pause and resume, and drives the toolbar together with the visibility
 * of the sliding tabs cover panel and its expand and collapse menu items. All of this state is
 * static, so every activity built on this class shares one show mode, one menu and one cover
 * panel. onCreate must run first because it sets the layout and prefSet; initToolbar then stores
 * the menu that the show methods update.
 */
package cz.rennetro.android.anita;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

public abstract class BaseActivity extends AppCompatActivity {

    public static final int SHOW_MODE_BOTH      = 0;
    public static final int SHOW_MODE_PAGER     = 1;
    public static final int SHOW_MODE_MAP       = 2;
    public static final int SHOW_MODE_MODULO    = 3;

    /**
     * Static, so a change made in one activity is seen by all of them; showMode holds one of the
     * SHOW_MODE_* values.
     */
    protected static int          showMode = SHOW_MODE_BOTH;
    protected static boolean      wakeLockOn;
    protected static boolean      collapsedModeOn;
    protected static SharedPreferences prefSet;
    protected static boolean      toolbarOnBottom;
    protected static Menu         menu;
    protected static LinearLayout slidingTabsCoverLayout;

    protected static Toolbar        toolbar;

    public static final String PREFERENCES = "PREFERENCES";

    public static String generalSearchQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set first so findViewById in initToolbar can find the toolbar.
        setContentView(getLayoutResource());

        if (generalSearchQuery == null) {
            generalSearchQuery = "";
        }

        prefSet = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume overwrites the shared settings from storage; defaults apply on first run:
        // both panes, toolbar on bottom, not collapsed.
        showMode = prefSet.getInt("BASE_SM", SHOW_MODE_BOTH);
        toolbarOnBottom = prefSet.getBoolean("BASE_TB", true);
        collapsedModeOn = prefSet.getBoolean("BASE_CM", false);
    }

    @Override
    protected void onPause() {
        // The settings are written before super.onPause; commit writes synchronously, so they are
        // stored before the next onResume reads them.
        SharedPreferences.Editor editor = prefSet.edit();
        editor.putInt("BASE_SM", showMode);
        editor.putBoolean("BASE_TB", toolbarOnBottom);
        editor.putBoolean("BASE_CM", collapsedModeOn);
        editor.commit();

        super.onPause();
    }

    public SharedPreferences getPrefSet() {
        return prefSet;
    }

    protected Toolbar initToolbar() {
        return initToolbar(getToolbarResId());
    }
    /**
     * The subclass supplies the toolbar and menu resources; the menu is stored statically and the
     * cover panel is synced right away, but the panel is only changed if a subclass has already
     * assigned slidingTabsCoverLayout.
     */
    protected Toolbar initToolbar(int res) {
        toolbar = (Toolbar)findViewById(res);
        toolbar.setNavigationIcon(R.drawable.ic_anita);
        toolbar.setNavigationContentDescription("NAvi");
        toolbar.setSaveEnabled(false);
        toolbar.inflateMenu(getMenuResId());
        menu = toolbar.getMenu();
        slidingTabsCoverLayoutShow();    // podle collapsed mode
        return toolbar;
    }

    /**
     * In PAGER mode the panel stays shown and in MAP mode hidden whatever the flag; in BOTH mode,
     * collapsed false then toggled gives true, so the panel becomes GONE, expand shows and
     * collapse hides.
     */
    protected void slidingTabsCoverLayoutToggle() {
        collapsedModeOn = !collapsedModeOn;
        slidingTabsCoverLayoutShow(showMode == SHOW_MODE_PAGER
                || (showMode == SHOW_MODE_BOTH && ! collapsedModeOn));
    }
    protected void slidingTabsCoverLayoutShow() {
        slidingTabsCoverLayoutShow(showMode == SHOW_MODE_PAGER
                || (showMode == SHOW_MODE_BOTH && ! collapsedModeOn));
    }
    /**
     * Expand and collapse items appear only in BOTH mode, and exactly one of them: expand while
     * the panel is hidden, collapse while it is shown.
     */
    protected void slidingTabsCoverLayoutShow(boolean show) {
        if (slidingTabsCoverLayout != null) {
            slidingTabsCoverLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (menu != null) {
            if (showMode == SHOW_MODE_BOTH) {
                menu.findItem(getMenuExpandResId()).setVisible(! show);
                menu.findItem(getMenuCollapseResId()).setVisible(show);
            } else {
                menu.findItem(getMenuExpandResId()).setVisible(false);
                menu.findItem(getMenuCollapseResId()).setVisible(false);
            }
        }
    }

    /**
     * Je aktivni panel CoverLayout ?
     * @param checkShowMode TRUE jen/FALSE vzdy
     */
    public static boolean collapsedModeOn() {
        return collapsedModeOn(false);
    }
    public static boolean collapsedModeOn(boolean checkShowMode) {
        return checkShowMode ? (collapsedModeOn && showMode == SHOW_MODE_BOTH) : collapsedModeOn;
    }

    protected abstract int getLayoutResource();

    protected abstract int getToolbarResId();

    protected abstract int getMenuResId();
    protected abstract int getMenuExpandResId();
    protected abstract int getMenuCollapseResId();

    protected abstract View getMainLayout();
    protected abstract void setMainLayout(View view);

    protected abstract int getSlidingTabsLayoutResId();
    protected abstract LinearLayout getTabsCoverLayout();
    protected abstract void setTabsCoverLayout(LinearLayout layout);

    protected abstract View getSliderLayout();
    protected abstract void setSliderLayout(View view);

    protected abstract View getDividerLayout();
    protected abstract void setDividerLayout(View view);

    protected abstract View getMapLayout();
    protected abstract void setMapLayout(View view);

    protected abstract View getPagerLayout();
    protected abstract void setPagerLayout(View view);

}
