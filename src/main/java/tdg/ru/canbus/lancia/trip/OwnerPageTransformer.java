/*
 * Page transformer that TabPagerController.setup installs on the pager; it holds its controller,
 * but transformPage leaves every page unchanged while scrolling.
 */
package tdg.ru.canbus.lancia.trip;

import android.annotation.TargetApi;
import android.support.v4.view.ViewPager;
import android.view.View;

class OwnerPageTransformer implements ViewPager.PageTransformer {

    final TabPagerController owner;

    OwnerPageTransformer(TabPagerController controller) {
        owner = controller;
    }

    @Override
    @TargetApi(value = 14)
    public void transformPage(View page, float position) {
    }
}
