/*
 * Shows station rainfall rankings for five accumulation periods, chosen by tabs. onCreate reads
 * the starting type code from the intent, selects the matching tab through getTypeIndex and calls
 * RetrieveList, and each later tab change calls RetrieveList with that tab's code. RetrieveList
 * downloads, decodes and parses a JSON string array off the UI thread, stores it in list and
 * installs a StationPageAdapter, whose pages each build a StationRainRankView from currType and
 * one list entry. Pages report their search state back into searchViewState and cancelSearchView,
 * so flipping to another page can cancel an open search.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabAdapter;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabLayout;
import cn.quasaro.weatherapp.activity.widgets.StationRainRankView;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class ProductMonitorRainRankActivity extends BaseActivity {

    private static final String TAG = ProductMonitorRainRankActivity.class.getSimpleName();
    /**
     * Entries from the last accepted download; StationPageAdapter reads it for both its page count
     * and each page's value, so it is assigned before the adapter is installed.
     */
    String[] list;
    SlidingTabLayout slidingTabLayout;
    ViewPager viewpager_station;
    /**
     * Written by each page's SearchViewListener; the last page to report wins, and the station
     * pager's page listener reads both this flag and cancelSearchView.
     */
    boolean searchViewState;

    StationRainRankView cancelSearchView;
    /**
     * Type code of the most recent request; onPostExecute compares against it, and new pages are
     * built with it.
     */
    String currType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_rain_rank);
        setTitle("降水量排行");
        currType = getIntent().getStringExtra("type");

        Log.i(TAG, "type:" + currType);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        ViewPager viewpager_tab = (ViewPager) findViewById(R.id.viewpager_tab);
        SlidingTabAdapter tabAdapter = new SlidingTabAdapter(this, new String[]{"1小时", "6小时", "24小时", "48小时", "72小时"});
        viewpager_tab.setAdapter(tabAdapter);

        slidingTabLayout.setViewPager(viewpager_tab);
        // The tab is selected before tabChangedListener is registered, so this initial selection
        // does not trigger a second RetrieveList; an unknown type code lands on tab 0.
        viewpager_tab.setCurrentItem(this.getTypeIndex(currType));
        viewpager_tab.addOnPageChangeListener(tabChangedListener);

        slidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#256db7"));

        viewpager_station = (ViewPager) findViewById(R.id.viewpager_station);

        // Only exceptions raised while starting the task are caught here; doInBackground runs on a
        // pool thread and handles its own parse errors.
        try {
            this.RetrieveList(currType);
        } catch (Exception ex) {
            Log.e(TAG, "数据解析错误：" + ex.getMessage(), ex);
        }
    }

    public void RetrieveList(String type) {
        // Set before the task starts because pages created later read it. doInBackground builds
        // its URL from its parameter, and a result that arrives after another tab was chosen is
        // dropped.
        currType = type;
        new AsyncTask<String, Void, String[]>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String[] doInBackground(String... params) {
                String rankType = params[0];
                Log.i(TAG, "rank type: " + rankType);
                String[] rankList = null;
                // With no network the error handler is notified and rankList stays null, so
                // onPostExecute also shows the no-data toast.
                if (!ConfigUtils.haveInternet(ProductMonitorRainRankActivity.this)) {
                    //无网络
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);

                } else {
                    String t = TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName(), false, 2);
                    String result = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/rain/station/%s/list?t=%s", rankType, t), "UTF-8");

                    if (result == null) {
                        rankList = null;
                    } else {
                        // The response body is decoded by Encoder before parsing; a null download
                        // or empty decoded text both yield null, the no-data case.
                        String content = Encoder.DecryptCompressedBase64(ProductMonitorRainRankActivity.this, result);
                        if (Converter.isEmpty(content)) {
                            rankList = null;
                        } else {
                            Log.i(TAG, "content: " + content);
                            try {
                                // The content must be a JSON array of strings; each string becomes
                                // one page of the station pager.
                                List<String> idList = JSON.parseArray(content, String.class);
                                rankList = idList.toArray(new String[idList.size()]);
                            } catch (Exception ex) {
                                Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
                                rankList = null;
                            }
                        }
                    }

                }
                return rankList;
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (!type.equals(currType)) {
                    return;
                }
                if (result == null) {
                    indicator.dismiss();
                    Toast.makeText(ProductMonitorRainRankActivity.this, "对不起，无当前时次降水统计数据", Toast.LENGTH_SHORT).show();
                    // Removing the adapter drops pages left over from the previously shown type.
                    viewpager_station.setAdapter(null);
                } else {
                    list = result;
                    StationPageAdapter adapter = new StationPageAdapter();
                    viewpager_station.setAdapter(adapter);
                    // Opens on the last entry, e.g. a five-entry list opens on page 4.
                    viewpager_station.setCurrentItem(list.length - 1);
                    // A new listener is attached on each successful load; any page change cancels
                    // the search in whichever view last reported an active one.
                    viewpager_station.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int i, float v, int i2) {

                        }

                        @Override
                        public void onPageSelected(int i) {
                            if (searchViewState && cancelSearchView != null)
                                cancelSearchView.cancelSearch();
                        }

                        @Override
                        public void onPageScrollStateChanged(int i) {

                        }
                    });
                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);

    }

    /**
     * Maps tab positions 0 to 4 onto ER1, ER6, ER24, ER48 and ER72, the inverse of getTypeIndex,
     * and reloads the station pages for that code.
     */
    public ViewPager.OnPageChangeListener tabChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            switch (i) {
                case 0:
                    RetrieveList("ER1");
                    break;
                case 1:
                    RetrieveList("ER6");
                    break;
                case 2:
                    RetrieveList("ER24");
                    break;
                case 3:
                    RetrieveList("ER48");
                    break;
                case 4:
                    RetrieveList("ER72");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Returns the tab position for a type code, e.g. "ER24" gives 2; any code not listed falls
     * back to 0.
     */
    public int getTypeIndex(String type) {
        int index = 0;
        switch (type) {
            case "ER1":
                index = 0;
                break;
            case "ER6":
                index = 1;
                break;
            case "ER24":
                index = 2;
                break;
            case "ER48":
                index = 3;
                break;
            case "ER72":
                index = 4;
                break;
        }
        return index;
    }

    /**
     * Pages over the list array, one StationRainRankView per entry.
     */
    public class StationPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every existing page as removed on a data
            // change, so pages are recreated rather than reused.
            return PagerAdapter.POSITION_NONE;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page captures currType at creation time along with its own list entry and the
            // shared progress indicator.
            StationRainRankView view = new StationRainRankView(ProductMonitorRainRankActivity.this, currType, list[position], indicator);
            // The view reports itself and its search state, letting the pager cancel that search
            // when the user moves to another page.
            view.searchViewListener = new StationRainRankView.SearchViewListener() {
                @Override
                public void searchListener(StationRainRankView stationRankView, boolean state) {
                    cancelSearchView = stationRankView;
                    searchViewState = state;
                }
            };
            container.addView(view);
            return view;
        }
    }


    @Override
    public void onDataRefresh() {

    }
}
