/*
 * Builds one equally weighted TextView tab per pager page in a horizontal strip and draws the
 * selection bar in dispatchDraw. Three pager callbacks feed select. A finger drag moves the bar by
 * the fractional page offset. Selection and settling to idle snap it to a whole page, mark that
 * tab selected and scroll the strip to centre it. selected and selectionOffset are the state
 * shared by select and dispatchDraw. The pager's adapter must be set before setViewPager is
 * called. The bar uses the Paint's default black until setSelectedIndicatorColors is called.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.graphics.Canvas;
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
 * A scrollable row of tabs, one per page of a ViewPager (titles from getPageTitle). A tab click
 * selects its page, and a bar under the selected tab follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final LinearLayout strip;
    private final Paint indicatorPaint = new Paint();
    private final float density;
    private int selected;
    private float selectionOffset;
    /**
     * Lets onPageScrolled tell a finger drag apart from a settling or programmatic scroll.
     */
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setHorizontalScrollBarEnabled(false);
        // Fill viewport lets the weighted tabs stretch across the full width when they all fit on
        // screen.
        setFillViewport(true);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only the first colour is used, and at least one colour must be passed.
        indicatorPaint.setColor(colors[0]);
        invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        // Clears the tabs of any earlier call before the new set is built.
        strip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        // 12 dp converted to pixels; at density 2.0 the padding is 24 px.
        int padding = (int) (12 * density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(14);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // WRAP_CONTENT with weight 1 shares leftover space evenly. A few short titles fill the
            // row, while long ones overflow and scroll.
            strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }
        // Marks the pager's current page before any listener exists. Before layout the tab
        // positions are still 0, so the centring scroll has no effect yet.
        select(viewPager.getCurrentItem(), 0f);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The bar follows a finger drag; a click or a settle jumps through onPageSelected.
                if (scrollState == ViewPager.SCROLL_STATE_DRAGGING)
                    select(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                select(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    select(viewPager.getCurrentItem(), 0f);
            }
        });
    }

    private void select(int position, float offset) {
        // Ignores a position that has no tab in the strip.
        if (position >= strip.getChildCount())
            return;
        selected = position;
        selectionOffset = offset;
        // Only a whole-page selection changes the tabs' selected states and scrolls the strip; a
        // fractional drag only moves the bar.
        if (offset == 0f) {
            for (int i = 0; i < strip.getChildCount(); i++)
                strip.getChildAt(i).setSelected(i == position);
            View tab = strip.getChildAt(position);
            // Centres the tab in the view: with a 400 px view and a 100 px tab at left 500, the
            // scroll x is 500 - 150 = 350.
            smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Nothing is drawn while the strip holds no tab for the selected index.
        if (selected >= strip.getChildCount())
            return;
        View tab = strip.getChildAt(selected);
        float left = tab.getLeft(), right = tab.getRight();
        // During a drag the bar slides toward the next tab. With tab lefts of 0 and 100 and an
        // offset of 0.25, the bar's left edge is 25.
        if (selectionOffset > 0f && selected + 1 < strip.getChildCount()) {
            View next = strip.getChildAt(selected + 1);
            left += (next.getLeft() - left) * selectionOffset;
            right += (next.getRight() - right) * selectionOffset;
        }
        // The bar is 3 dp high and runs along the bottom edge, as wide as the tab or the
        // interpolated span.
        canvas.drawRect(left, getHeight() - 3 * density, right, getHeight(), indicatorPaint);
    }
}
