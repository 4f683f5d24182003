/*
 * A LinearLayout widget that shows report headlines in a swipeable pager, with a row of bars that
 * marks the current page. On construction it reads the page count and the page size from a stored
 * layout JSON, inflates its layout, builds one bar per page and starts a background download of
 * the report list. When the download parses, onPostExecute stores the list and ShowNews installs a
 * fresh adapter. Each page lists up to pageSize items, and tapping an item opens its report. The
 * page-change listener highlights the bar for the selected page, and refresh downloads the list
 * again.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.data.SummaryLayout;
import cn.quasaro.data.product.ReportItem;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.ReportListActivity;
import cn.quasaro.weatherapp.activity.ReportNewsActivity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class SummaryTopNews extends LinearLayout  {

    private static final String TAG = SummaryTopNews.class.getSimpleName();
    Context context;
    LinearLayout topNewsScrolling;
    ViewPager viewpager_summary_top;
    /**
     * Holds one indicator bar per page, filled by InitScrolling; its index matches the pager
     * position that ShowScroll receives.
     */
    List<LinearLayout> summary_top_pager = new ArrayList<>();
    /**
     * Stays null until the first successful download; the adapter reads it, so ShowNews is called
     * only from onPostExecute, after this is set.
     */
    List<ReportItem> report;
    LinearLayout layout_summary_report_section;
    /**
     * Defaults used when no stored layout parses: pageNum is the number of pager pages and bars,
     * and pageSize is the number of items per page.
     */
    int pageNum = 3;
    int pageSize = 4;

    /**
     * Set true on the background thread and set false in onPostExecute whether or not the download
     * succeeded.
     */
    public boolean isLoading = false;


    public SummaryTopNews(Context context) {
        super(context);

        InitLayout(context);
    }

    public SummaryTopNews(Context context, AttributeSet attrs) {
        super(context, attrs);

        InitLayout(context);
    }

    public SummaryTopNews(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        InitLayout(context);
    }

    private void InitLayout(final Context context) {

        this.context = context;
        SummaryLayout layout = JSON.parseObject(new SharedPreferenceUtils(context).getString("Layout"), SummaryLayout.class);
        // The stored values replace the defaults only when parsing yields an object.
        if (layout != null) {
            pageNum = layout.getTop().getPageNum();
            pageSize = layout.getTop().getPageSize();
        }

        LayoutInflater.from(context).inflate(R.layout.layout_summary_news, this, true);
        topNewsScrolling = (LinearLayout) findViewById(R.id.topNewsScrolling);

        // In the layout editor only the inflated layout is shown: no listeners, pager setup or
        // network task.
        if (!isInEditMode()) {

            layout_summary_report_section = (LinearLayout) findViewById(R.id.layout_summary_report_section);
            layout_summary_report_section.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the hosting context to Activity, so this click needs the widget to be
                    // inflated with an Activity context.
                    ActivityUtils.activitySwitch((Activity) context, ReportListActivity.class, true);
                }
            });

            viewpager_summary_top = (ViewPager) findViewById(R.id.viewpager_summary_top);
            viewpager_summary_top.setFocusable(true);
            viewpager_summary_top.addOnPageChangeListener(listener);

            // Must run after viewpager_summary_top is assigned, because it sets the pager's
            // height.
            InitScrolling();

            // initialize data
            new GetReportListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void refresh() {

        // get newest data
        TimeUtils.reset(SummaryTopNews.class.getName());
        new GetReportListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void ShowNews()
    {
        // A new adapter rebuilds every page from the current report list.
        viewpager_summary_top.setAdapter(new TopPagerAdapter());
        viewpager_summary_top.setCurrentItem(0);
        // setCurrentItem(0) may not fire onPageSelected when the pager is already on page 0, so
        // the listener is called directly to highlight the first bar.
        listener.onPageSelected(0);
    }

    public void InitScrolling()
    {
        topNewsScrolling.removeAllViews();

        for (int i = 0; i < pageNum; i++)
        {
            LinearLayout scroll = new LinearLayout(context);
            // Zero width with weight 1 splits the row evenly among the pageNum bars, each 2 pixels
            // high.
            LinearLayout.LayoutParams lp = new LayoutParams(0, 2, 1);
            scroll.setLayoutParams(lp);
            scroll.setBackgroundColor(Color.TRANSPARENT);
            scroll.setOrientation(HORIZONTAL);
            topNewsScrolling.addView(scroll);
            summary_top_pager.add(scroll);
        }

        // The pager is made tall enough for pageSize rows of 28 dp each; with pageSize 4 that is
        // 112 dp, converted to pixels.
        int height = Converter.dip2px(context, pageSize * 28);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height);
        viewpager_summary_top.setLayoutParams(lp);
    }

    public void ShowScroll(int position)
    {
        // A position outside the list leaves every bar transparent.
        for (int i = 0; i < summary_top_pager.size(); i++)
        {
            if (i == position)
            summary_top_pager.get(i).setBackgroundColor(Color.parseColor("#f7b916"));
            else
                summary_top_pager.get(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            ShowScroll(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageScrollStateChanged(int arg0) {}
    };

    private class TopPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count is pageNum whatever the size of the report list; pages past the end
            // of the list come out empty.
            return pageNum;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);

            // Shows items from position*pageSize up to the next page boundary or the end of the
            // list; with pageSize 4, position 2 and 10 reports, this shows items 8 and 9.
            for (int i = position * pageSize; i < Math.min(position * pageSize + pageSize, report.size()); i++) {

                View item = LayoutInflater.from(context).inflate(R.layout.layout_summary_news_item, null);

                TextView txt_summary_news_item_title = (TextView)item.findViewById(R.id.txt_summary_news_item_title);
                TextView txt_summary_news_item_time = (TextView)item.findViewById(R.id.txt_summary_news_item_time);

                txt_summary_news_item_title.setText(report.get(i).getTitle());
                txt_summary_news_item_time.setText(report.get(i).getDate());
                // An item color is applied only when it is given; an unparseable color is logged
                // and the default text color is kept.
                if (report.get(i).getColor() != null && !report.get(i).getColor().isEmpty())
                {
                    try {
                        txt_summary_news_item_title.setTextColor(Color.parseColor(report.get(i).getColor()));
                        txt_summary_news_item_time.setTextColor(Color.parseColor(report.get(i).getColor()));
                    } catch (Exception ex) {
                        Log.i(TAG, "Color error: " + report.get(i).getColor());
                    }
                }

                // Builds the report address from a fixed base, the item type and the item URL; it
                // is final so the click listener can capture it.
                final String url = FileUtils.CombineUrl("https://mds.quasaro.cn/mdsx/api/",
                        "data/report/", report.get(i).getType(), report.get(i).getUrl());
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setClass(context, ReportNewsActivity.class);
                        intent.putExtra("url", url);
                        ActivityUtils.activitySwitch((Activity) context, intent, true);
                    }
                });

                view.addView(item);
            }
            container.addView(view);
            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard existing pages when the data changes instead
            // of reusing them.
            return PagerAdapter.POSITION_NONE;
        }

    }

    private class GetReportListTask extends AsyncTask<Void, Integer, Boolean> {

        List<ReportItem> list;

        @Override
        protected Boolean doInBackground(Void... args) {

            try {

                isLoading = true;
                // The timestamp is appended as the query string of the list request.
                String t = TimeUtils.GetTimeStamp(SummaryTopNews.class.getName());

                String content = Downloader.DownloadUriStringContentWithCache(String.format(
                        "https://mds.quasaro.cn/mdsx/api/data/report/merge/list?%s", t), "UTF-8");
                // A null download returns false, so onPostExecute keeps the previous list.
                if (content == null) {
                    return false;
                }
                // The downloaded text is compressed Base64 and is decoded here before parsing.
                content = Encoder.DecryptCompressedBase64(context, content);

                if (!Converter.isEmpty(content)) {

                    // The report list is replaced, on the UI thread, only after the content parses. A
                    // failed download or decode keeps the previous list.
                    list = JSON.parseArray(content, ReportItem.class);
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread, so the report list and the adapter are replaced there rather
            // than from the worker thread.
            isLoading = false;
            if (result) {
                report = list;
                ShowNews();
            }
        }

    }
}
