/*
 * Shows the report list in swipeable tabs: an all-reports tab first, then one tab per tag from the
 * layout JSON saved under the Layout key. Each tab's page is inflated once in onCreate and kept in
 * views, and the pager adapter hands the pages out by position. LoadDataTask downloads and decodes
 * the list, then on the main thread fills every tab's ListView from the same items, filtering by
 * category in all tabs but the first. The pull-down views are wired up during the first successful
 * load; a pull then reruns LoadDataTask, and tapping an item opens its URL in ReportNewsActivity.
 */
package cn.quasaro.weatherapp.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import cn.quasaro.data.SummaryLayout;
import cn.quasaro.data.product.ReportItem;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.adapter.ReportItemAdapter;
import cn.quasaro.weatherapp.activity.product.BaseActivity;
import cn.quasaro.weatherapp.activity.widgets.PullDownElasticImp;
import cn.quasaro.weatherapp.activity.widgets.PullDownScrollView;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabLayout;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportListActivity extends BaseActivity implements PullDownScrollView.RefreshListener {

    private static final String TAG = ReportListActivity.class.getSimpleName();

    List<String> titles;
    List<View> views = new ArrayList<View>();
    /**
     * One pull-down view per tab in tab order, added during the first successful load, so index k
     * matches page k; the list is empty until then.
     */
    List<PullDownScrollView> pullDownScrollViewList;

    ReportListViewPageAdapter tabAdapter = new ReportListViewPageAdapter();

    ViewPager viewpager_report_list;
    SlidingTabLayout slidingTabLayout_report_list;

    /**
     * Index of the page on screen, kept so that the refresh ended after a load is the one on that
     * page.
     */
    int viewPageIndex = 0;

    SharedPreferenceUtils pref;


    /**
     * Sizes the list to the full height of its items so it can sit inside a ScrollView without
     * scrolling itself. Each item is measured at the screen width, which the list spans, so its
     * text wraps as it does in the list. Example: three 100 px items with a 2 px divider give
     * 300 + 2 * 2 = 304. With no items the height is 0.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        if (listView != null) {
            ListAdapter listAdapter = listView.getAdapter();
            if (listAdapter != null) {
                int totalHeight = 0;
                // Passing 0 as the height spec means UNSPECIFIED, so each item reports its natural
                // height; getView with a null convertView builds a new item view for every
                // position, used only for measuring.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY);
                for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
                    View listItem = listAdapter.getView(i, null, listView);
                    listItem.measure(widthSpec, 0); // 计算子项View 的宽高
                    totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0));
                listView.setLayoutParams(params);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_list);

        setTitle("决策服务");

        titles = new ArrayList<>();
        pullDownScrollViewList = new ArrayList<>();
        pref = new SharedPreferenceUtils(ReportListActivity.this);
        String strLayout = pref.getString("Layout");
        // Depends on the Layout JSON that the login screen saves under this key; its report tags
        // name the tabs after the first one.
        SummaryLayout layout = JSON.parseObject(strLayout, SummaryLayout.class);

        titles.add("全部");
        for (int i = 0; i < layout.getReport().getTags().length; i ++) {
            titles.add(layout.getReport().getTags()[i]);
        }

        // One page per title, so views and titles keep the same length and index k of each refers
        // to the same tab.
        for (int n = 0; n < titles.size(); n++) {
            LinearLayout view = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.layout_report_viewpage_item, null);
            views.add(view);
        }

        viewpager_report_list = (ViewPager) findViewById(R.id.viewpager__report_list);
        viewpager_report_list.setAdapter(tabAdapter);
        viewpager_report_list.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                viewPageIndex = position;

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        slidingTabLayout_report_list = (SlidingTabLayout) findViewById(R.id.slidingTabLayout_report_list);
        slidingTabLayout_report_list.setViewPager(viewpager_report_list);
        slidingTabLayout_report_list.setSelectedIndicatorColors(Color.parseColor("#256db7"));

        ImageUtils.Init(this);

        // First load; later loads come only from onRefresh.
        new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 下拉刷新数据
     */
    @Override
    public void onRefresh(PullDownScrollView view) {
        // Posts the reload to this thread's message queue rather than starting it inside the pull
        // callback; it first resets the TimeUtils entry under this class name, the same key
        // LoadDataTask passes to GetTimeStamp.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                TimeUtils.reset(ReportListActivity.class.getName());
                new LoadDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 1);
    }

    @Override
    public void onDataRefresh() {}

    public class ReportListViewPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are built in onCreate and reused; the adapter only attaches and detaches them
            // and never inflates one.
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed whenever the adapter
            // is notified, so it removes and adds them again.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    private class OnItemClickListenerImpl implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // The adapter is read back from the ListView's tag, set in onPostExecute next to
                // the adapter itself; any exception here is only logged.
                ReportItemAdapter adapter = (ReportItemAdapter) parent.getTag();
                Map<String, String> map = (Map<String, String>) adapter.getItem(position);
                OpenDetailView(map.get("url"));

            } catch (Exception e) {
                Log.e("WebViewError", e.getMessage());
            }
        }
    }

    protected void OpenDetailView(String newUrl) {
        Intent intent = new Intent();
        intent.setClass(this, ReportNewsActivity.class);
        intent.putExtra("url", newUrl);
        startActivity(intent);
        // Replaces the default transition with the app's opening animations.
        overridePendingTransition(R.anim.activity_open_enter, R.anim.inout_0);
    }

    protected class LoadDataTask extends AsyncTask<Void, Void, ReportItem[]> {

        @Override
        protected ReportItem[] doInBackground(Void... voids) {
            // Returns null when the download fails or the decoded text is empty or no list.
            // onPostExecute then only ends the refresh.
            String content = null;
            String t = TimeUtils.GetTimeStamp(ReportListActivity.class.getName());

            content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.weather.example/mdsx/api/data/report/merge/list?%s", t), "UTF-8");

            if (content != null) {
                // The downloaded text goes through Encoder.DecryptCompressedBase64, and its output
                // is parsed as a JSON array of ReportItem.
                String unzipContent = Encoder.DecryptCompressedBase64(ReportListActivity.this, content);
                if (!Converter.isEmpty(unzipContent)) {
                    try {
                        List<ReportItem> listItems = JSON.parseArray(unzipContent, ReportItem.class);
                        return listItems.toArray(new ReportItem[listItems.size()]);
                    } catch (Exception ex) {
                        return null;
                    }
                }
            }
            return null;
        }

        /**
         * The refresh on the visible page ends first, even when the load failed; on the first load
         * the list is still empty, so nothing is ended.
         */
        @Override
        protected void onPostExecute(ReportItem[] listItems) {
            // 表示完成下拉刷新操作
            if (ReportListActivity.this.pullDownScrollViewList != null && ReportListActivity.this.pullDownScrollViewList.size() > 0)
                ReportListActivity.this.pullDownScrollViewList.get(viewPageIndex).finishRefresh("");

            if (listItems != null) {
                String prefixReport = "https://mds.weather.example/mdsx/api/data/report/";

                if (listItems != null) {

                    // Every tab is rebuilt from the full item array: tab 0 takes every item and
                    // tab k only items whose category equals its title exactly, so an item whose
                    // category matches no tag shows only under the first tab.
                    for (int k = 0; k < titles.size(); k++) {
                        ArrayList<HashMap<String, String>> reportlist = new ArrayList<>();
                        for (int i = 0; i < listItems.length; i++) {
                            HashMap<String, String> map = new HashMap<>();
                            // A null, empty or literal "null" thumb falls back to the bundled
                            // placeholder; a value starting with http, which includes https, is
                            // used as is, and anything else is joined onto the report prefix and
                            // the item's type.
                            if (listItems[i].getThumb() != null
                                    && !listItems[i].getThumb().equals("null")
                                    && !listItems[i].getThumb().isEmpty()) {
                                if (listItems[i].getThumb().startsWith("http"))
                                    map.put("thumb", listItems[i].getThumb());
                                else
                                    map.put("thumb", FileUtils.CombineUrl(prefixReport, listItems[i].getType(), listItems[i].getThumb()));
                            } else
                                map.put("thumb", "assets://nodata1.jpg");

                            map.put("title", listItems[i].getTitle());
                            map.put("date", listItems[i].getDate());
                            // The url follows the same prefix rule but has no placeholder; it is
                            // what a tap later opens.
                            if (listItems[i].getUrl().startsWith("http"))
                                map.put("url", listItems[i].getUrl());
                            else
                                map.put("url", FileUtils.CombineUrl(prefixReport, listItems[i].getType(), listItems[i].getUrl()));
                            map.put("desc", listItems[i].getDesc());
                            map.put("color", listItems[i].getColor());

                            if (k == 0) {
                                reportlist.add(map);
                            } else {
                                if (listItems[i].getCategory().equals(titles.get(k)))
                                    reportlist.add(map);
                            }
                        }

                        View view = views.get(k);
                        ListView listView = (ListView) view.findViewById(R.id.reportListView);
                        // The from and to arrays bind thumb, title, date and desc to the four item
                        // views in that order; url stays in the map for the click listener.
                        ReportItemAdapter adapter =
                                new ReportItemAdapter(ReportListActivity.this,
                                                        reportlist,
                                                        R.layout.layout_report_list_item,
                                                        new String[]{"thumb", "title", "date", "desc"},
                                                        new int[]{R.id.ivLogo, R.id.ItemTitle, R.id.ItemDate, R.id.ItemDesc});

                        // The tag lets OnItemClickListenerImpl reach the adapter from the
                        // AdapterView it is given.
                        listView.setTag(adapter);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new ReportListActivity.OnItemClickListenerImpl());
                        // Called after setAdapter because it measures the items of the adapter
                        // just set.
                        setListViewHeightBasedOnChildren(listView);
                        listView.setFocusable(false);

                        // True only during the first successful load, because each pass over k
                        // adds one view until the sizes match; later loads leave the pull-down
                        // wiring as it is.
                        if (ReportListActivity.this.pullDownScrollViewList.size() != ReportListActivity.this.titles.size()) {

                            ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollViewReport);

                            //实例化下拉刷新的布局
                            PullDownScrollView mPullDownScrollView = (PullDownScrollView) view.findViewById(R.id.refresh_root);

                            //设置下拉刷新监听器
                            mPullDownScrollView.setRefreshListener(ReportListActivity.this);

                            mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(ReportListActivity.this));
                            ReportListActivity.this.pullDownScrollViewList.add(mPullDownScrollView);

                            // Both the animated and the immediate scroll run, leaving the page at
                            // its top.
                            scrollView.smoothScrollTo(0, 0);
                            scrollView.scrollTo(0, 0);
                        }
                    }
                }
            }
        }
    }


}
