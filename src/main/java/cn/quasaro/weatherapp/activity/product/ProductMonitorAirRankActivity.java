/*
 * Shows air-quality rankings through two pagers: a tab pager for AQI, PM2.5 and PM10, and a
 * station pager with one StationAirRankView per entry of a downloaded string list. onCreate
 * selects the tab from the intent's type extra and calls RetrieveList for it; later tab changes
 * call RetrieveList again. RetrieveList records the type in currType, fetches, decodes and sorts
 * the list off the main thread, then installs a fresh StationPageAdapter that opens on the last
 * entry. Pages report their search state into cancelSearchView and searchViewState, which the
 * station pager uses to cancel an open search on swipe.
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
import cn.quasaro.weatherapp.activity.widgets.StationAirRankView;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

/***
 * @Name ProductMonitorAirRankActivity
 * @Description:环境监测排行
 *
 */
public class ProductMonitorAirRankActivity extends BaseActivity {

    private static final String TAG = ProductMonitorAirRankActivity.class.getSimpleName() ;
    /**
     * Sorted entries of the last accepted download; each becomes one station page and is handed to
     * StationAirRankView with currType.
     */
    String[] list;
    SlidingTabLayout slidingTabLayout;
    ViewPager viewpager_station;
    /**
     * cancelSearchView and searchViewState are set by a page's SearchViewListener: the page that
     * last reported, and whether its search was open.
     */
    StationAirRankView cancelSearchView;
    boolean searchViewState;
    /**
     * The type whose list is currently wanted; every page the adapter creates also reads it.
     */
    String currType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_monitor_air_rank);

        setTitle("环境监测排行");

        currType = getIntent().getStringExtra("type");
        Log.i(TAG, "type:" + currType);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        ViewPager viewpager_tab = (ViewPager) findViewById(R.id.viewpager_tab);
        SlidingTabAdapter adapter = new SlidingTabAdapter(this, new String[] {"AQI", "PM 2.5", "PM 10"});
        viewpager_tab.setAdapter(adapter);
        slidingTabLayout.setViewPager(viewpager_tab);

        // The initial tab is set before tabChangedListener is added, so this selection does not
        // start a second fetch; RetrieveList is called directly below instead. An unknown type
        // maps to tab 0.
        viewpager_tab.setCurrentItem(getTypeIndex(currType));

        viewpager_tab.addOnPageChangeListener(tabChangedListener);
        slidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#256db7"));

        viewpager_station = (ViewPager) findViewById(R.id.viewpager_station);
        viewpager_station.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to another station page closes the search on the page that last reported
                // an open one.
                if (searchViewState) {
                    if (cancelSearchView != null)
                        cancelSearchView.cancelSearch();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // An exception thrown while starting the fetch is logged instead of ending the activity;
        // the station pager is then left without an adapter.
        try
        {
            RetrieveList(currType);
        }catch (Exception ex)
        {
            Log.e(TAG, "数据解析错误：" + ex.getMessage(), ex);
        }
    }

    @Override
    public void onDataRefresh() {

    }

    /**
     * 选择项改变监听
     */
    public ViewPager.OnPageChangeListener tabChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Positions follow the order of the titles given to SlidingTabAdapter; getTypeIndex is
            // the reverse mapping.
            switch (position) {
                case 0:
                    RetrieveList("aqi");
                    break;
                case 1:
                    RetrieveList("pm25");
                    break;
                case 2:
                    RetrieveList("pm10");
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void RetrieveList(String type) {

        // currType is updated before the task starts, because every page view built by the adapter
        // reads this field. A result that arrives after another tab was chosen is dropped.
        currType = type;

        new AsyncTask<String, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String[] doInBackground(String... params) {

                Log.i(TAG, "rank type: " + params[0]);
                String[] listArr = null;

                // With no connection the shared error handler is notified, and the null result
                // leads to the toast in onPostExecute.
                if (!ConfigUtils.haveInternet(ProductMonitorAirRankActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                } else {

                    String timeStamp = TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName(), false, 2L);

                    String content = Downloader.DownloadUriStringContentWithCache(
                            String.format("https://mds.quasaro.cn/mdsx/api/data/air/list?t=%s", timeStamp), "UTF-8");

                    // A null body and empty decoded content both end as null, which clears the
                    // station pager in onPostExecute.
                    if (content == null) {
                        return null;
                    } else {

                        content = Encoder.DecryptCompressedBase64(ProductMonitorAirRankActivity.this, content);

                        if (Converter.isEmpty(content)) {
                            return null;
                        }

                        Log.i(TAG, "content: " + content);

                        try{

                            // The decoded body must be a JSON array of strings; parse errors are
                            // logged and also yield null. Sorting uses natural string order, so
                            // ["b","a","c"] becomes ["a","b","c"].
                            List<String> listInfos = JSON.parseArray(content, String.class);
                            //对列表数据进行排序
                            Collections.sort(listInfos);

                            listArr = listInfos.toArray(new String[listInfos.size()]);
                        }catch (Exception ex)
                        {
                            Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
                            listArr = null;
                        }
                    }
                }

                return listArr;
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (!type.equals(currType)) {
                    return;
                }
                if (result == null) {
                    indicator.dismiss();
                    Toast.makeText(ProductMonitorAirRankActivity.this, "对不起，无当前时次统计数据", Toast.LENGTH_SHORT).show();
                    // Removing the adapter drops the pages of the previously shown type, so no
                    // stale rankings stay on screen.
                    viewpager_station.setAdapter(null);
                } else {
                    // list is assigned before the adapter is created because getCount and
                    // instantiateItem read it.
                    list = result;

                    StationPageAdapter adapter = new StationPageAdapter();
                    viewpager_station.setAdapter(adapter);
                    // The pager opens on the last entry of the ascending sort, the greatest
                    // string, "c" in the example above.
                    viewpager_station.setCurrentItem(list.length - 1);
                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }

    //站点列表Adapter
    public class StationPageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is built fresh from currType and its own list entry and shares the
            // activity's indicator; its listener writes the fields that the station pager's
            // onPageSelected reads.
            StationAirRankView layout = new StationAirRankView(ProductMonitorAirRankActivity.this, currType, list[position], indicator);
            layout.searchViewListener = new StationAirRankView.SearchViewListener() {
                @Override
                public void searchListener(StationAirRankView stationRankView, boolean state) {
                    cancelSearchView = stationRankView;
                    searchViewState = state;
                }
            };
            container.addView(layout);
            return layout;
        }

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
            // POSITION_NONE marks every existing page as stale whenever the pager's data changes,
            // so pages are rebuilt rather than reused.
            return POSITION_NONE;
        }

    }

    public int getTypeIndex(String s) {
        // Returns the tab index for a type; any string other than the three known types falls back
        // to 0, the AQI tab.
        int index = 0;
        switch (s) {
            case "aqi":
                index = 0;
                break;
            case "pm25":
                index = 1;
                break;
            case "pm10":
                index = 2;
                break;
        }
        return index;
    }
}
