/*
 * Builds the list of trip-area pages, connects them to a ViewPager and a row of tab views, and
 * tracks which page is shown. The constructor chooses the pages from the license state. setup must
 * then run before anything that touches tabViews or pager: it creates the page views, hides every
 * page, builds one tab per page and selects the stored page. Every page change, by swipe or by tab
 * click, goes through onPageSelected, which swaps tab enabled states and calls setHidden on the
 * new and old page. The other methods pass CAN data, night mode, settings, resume and stop on to
 * the pages.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.common.controls.ViewPagerAdapter;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

/**
 * Преключение страниц области трипа
 * Managing page area
 */
public class TabPagerController implements ViewPager.OnPageChangeListener, View.OnClickListener {
	/**
	 * stop and resume both lock on this, so the release and onShow passes over the pages do not
	 * interleave.
	 */
	private final Object lock = new Object();
    private final Context context;

    private View[] tabViews;
    private View.OnClickListener clickListener;
    private final List pages = new ArrayList();
    private ViewPager pager;

    /**
     * The constructor sets this to -1 so the first onPageSelected finds no previous page to hide.
     */
    private int currentPage;
    /**
     * Starts true and is applied to each page as it is selected.
     */
    private boolean nightMode = true;

    public TabPagerController(Context context) {
        this.context = context;

        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if ("free".equals("pro")
                && (!"com.android.vending".equalsIgnoreCase(installer))) {
            // installer is not Google Play, warn user
            pages.add(new AlertPage());
        } else {
            // terms of use have to be accepted first
            if (!ApplicationPreferenceFragment.isLicenseAccepted(context)) {
                // The terms page comes first while the license is unaccepted, and setup then opens
                // index 0, so it is the first page seen.
                pages.add(new TermsPage());
            }

            pages.add(new TripPage());
            pages.add(new SavedTripPage(TripSlot.TRIP_A));
            pages.add(new SavedTripPage(TripSlot.TRIP_B));
            pages.add(new RefuelingTripPage());

            if ("free".equals("pro")) {
                pages.add(new RefuelingServicePage());
                if (RK30PreferenceFragment.isAnySourceConfigured(context)
                        && AvController.isRk30Device()) {
                    pages.add(new VideoPage());
                }
            }

            currentPage = -1;
        }
    }

    /**
     * Clamps index into both tabs and pages; with 5 pages, index 7 becomes 4. The page leaving
     * gets setHidden(true) and the page coming in gets setHidden(false).
     */
    @Override
	public void onPageSelected(int index) {
        if (index < 0) index = 0;
        if (index >= Math.min(tabViews.length, pages.size())) {
            index = Math.min(tabViews.length, pages.size()) - 1;
        }

        // The tab of the shown page is disabled; the previous tab is enabled again below.
        tabViews[index].setEnabled(false);

        // Selecting the current page again only disables its tab; no setHidden call and no
        // preference write happen.
        if (currentPage != index) {
            BaseCanPage previousPage = (currentPage >= 0
                    && currentPage < pages.size())
                    ? (BaseCanPage) pages.get(currentPage)
                    : null;

            View previousTab = (currentPage >= 0
                    && currentPage < tabViews.length)
                    ? tabViews[currentPage]
                    : null;

            if (previousTab != null) previousTab.setEnabled(true);
            currentPage = index;

            // activate current page
            BaseCanPage page = (BaseCanPage) pages.get(index);
            if (page != null) {
                page.setHidden(false);
                page.applyNightMode(isNightMode());
            }

            if (previousPage != null) {
                previousPage.setHidden(true);
            }

            // Saved so setup reopens this page on the next start, once the license is accepted.
            ApplicationPreferenceFragment.setLastOpenedPage(context, currentPage);
        }
    }

    @Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

    @Override
	public void onPageScrollStateChanged(int state) {
	}

    /**
     * Data goes to every page, whether or not it is shown.
     */
    public void notifyPages(int type, String sentence) {
        if (pages != null)
            for (BaseCanPage baseCanPage : (ArrayList<BaseCanPage>) pages) {
                baseCanPage.sendCanBusData(type, sentence);
            }
    }

    /**
     * Set handler on click event
     *
     * @param listener Handler
     */
    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * Initialize component
     *
     * @param activity
     * @param pagerId
     * @param tabsId
     */
    public void setup(MainActivity activity, int pagerId, int tabsId) {
        // Every page starts with setHidden(true), the off-screen state, before the first
        // onPageSelected puts one on screen.
        ViewPagerAdapter adapter = new ViewPagerAdapter();
        for (final BaseCanPage page : (ArrayList<BaseCanPage>) pages) {
            adapter.addPage(page.createView(activity.getLayoutInflater()));
            page.setHidden(true);
        }

        pager = (ViewPager) activity.findViewById(pagerId);
        pager.setPageTransformer(false, new OwnerPageTransformer(this));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);

        // One tab per page in the same order, so tab and page indexes line up; createTabView also
        // receives this controller.
        tabViews = new View[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            tabViews[i] = BaseCanPage.createTabView(activity, (Page) pages.get(i), this);
        }

        // A tabsId of 0 skips attaching the tabs to a container, but they are still created and
        // used by onPageSelected.
        if (tabsId != 0) {
            ViewGroup tabsView = (ViewGroup) activity.findViewById(tabsId);
            tabsView.removeAllViews();
            for (View view : tabViews) {
                tabsView.addView(view);
            }
        }

        int selectedPage = ApplicationPreferenceFragment.isLicenseAccepted(context)
                ? ApplicationPreferenceFragment.getLastOpenedPage(context)
                : 0;

        // Clamped to 0..pages.size(). pages.size() itself can pass, for example 5 with 5 pages,
        // and onPageSelected clamps the index read back from the pager to 4.
        selectedPage = Math.min(selectedPage, pages.size());
        selectedPage = Math.max(0, selectedPage);

        pager.setCurrentItem(selectedPage, false);
        // Called directly so the start page gets setHidden(false), night mode and its tab state;
        // currentPage -1 makes this count as a change.
        onPageSelected(pager.getCurrentItem());
    }

    /**
     * Only the current page gets the new mode now; other pages receive it from onPageSelected when
     * shown. currentPage and pager must already be set by setup.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;

        if (pages.get(currentPage) != null) {
            ((BaseCanPage) pages.get(currentPage)).applyNightMode(nightMode);
        }

        pager.setBackgroundColor(ColorSchemePreferenceFragment.getBackgroundColor(context, nightMode));
    }

    public boolean isNightMode() {
        return nightMode;
    }



    /**
     * The first exception ends the loop, so pages after a failing one are not released.
     */
    public void stop() {
        synchronized (lock) {
            try {
                for (final BaseCanPage page : (ArrayList<BaseCanPage>) pages) {
                    page.release();
                }
            } catch (Exception e) {
                // do nothing;
            }
        }
    }

    /**
     * Activate
     */
    public void resume() {
        // onShow goes to every page, not only the one on screen.
        synchronized (lock) {
            for (final BaseCanPage page : (ArrayList<BaseCanPage>) pages) {
                page.onShow();
            }
        }
    }

    /**
     * Reload every page's settings
     */
    public void reloadSettings() {
        if (pages != null)
            for (Page page : (ArrayList<Page>) pages) {
                page.reloadSettings();
            }
    }

    /**
     * A tab click is forwarded to the outer listener first and then switches the pager; with no
     * listener set, tab clicks do nothing.
     */
    @Override
	public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);

            for (int index = 0; index < pages.size(); index++) {
                // Tabs are matched by tag against getName; if several match, the last one wins.
                if (view.getTag().equals(((BaseCanPage) pages.get(index)).getName())) {
                    // A change of item reaches onPageSelected through the change listener
                    // registered in setup.
                    pager.setCurrentItem(index, false);
                }

            }
        }

    }
}
