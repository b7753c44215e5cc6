/*
 * Pager adapter over a list of page views added with addPage. Each page object is the view itself:
 * it is added to the container when instantiated and removed when destroyed, so isViewFromObject
 * is a plain equality check. No state is saved or restored.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {
	private List pages;

	@Override
	public int getCount() {
		// The list is created lazily, so there are zero pages until the first addPage.
		return pages == null ? 0 : pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = (View) pages.get(position);
		container.addView(view, 0);
		return view;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public void startUpdate(ViewGroup container) {
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
	}

	/**
	 * Pages are shown in the order they were added.
	 */
	public void addPage(View pageView) {
		if (pages == null) {
			pages = new ArrayList();
		}
		pages.add(pageView);
	}
}
