/*
 * Feeds a ViewPager one blank View per title. The pager thus has a page count and titles for
 * SlidingTabLayout to build tabs from, but no content of its own.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Titles for a SlidingTabLayout. Its pages are empty views: the pager only drives tab selection.
 */
public class SlidingTabAdapter extends PagerAdapter {

    private final Context context;
    private final String[] titles;

    public SlidingTabAdapter(Context context, String[] titles) {
        this.context = context;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        // instantiateItem must add the view to the container itself. The view doubles as its own
        // key object, which isViewFromObject matches by identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the view itself, so removing it undoes exactly what instantiateItem
        // added.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
