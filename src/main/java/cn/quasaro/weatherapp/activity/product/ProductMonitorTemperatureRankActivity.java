/*
 * Shows a ranking of station temperatures for one of four kinds (hourly, maximum, minimum or
 * 24-hour change), chosen by an upper tab strip. onCreate builds the tabs from the type code in
 * the launching intent and calls RetrieveList. RetrieveList downloads, decrypts and parses a JSON
 * array of strings off the main thread. Each string becomes one page of a second pager through
 * StationPageAdapter, which reads the shared list and currType fields. Selecting another tab calls
 * RetrieveList again with that tab's code, and each rank page reports its search state back so the
 * station pager can close an open search when the page changes.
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
import cn.quasaro.weatherapp.activity.widgets.StationTemperatureRankView;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class ProductMonitorTemperatureRankActivity extends BaseActivity {
    /**
     * Strings parsed from the last accepted response, one per station page; StationPageAdapter
     * reads it for its count and for each page, so it must be set before that adapter is attached.
     */
    String[] list;
    /**
     * Type code of the latest request; RetrieveList overwrites it at once, so a finished download
     * compares against it to know whether it is stale, and new pages are built with it.
     */
    String currType;
    ViewPager viewpager_station;
    SlidingTabLayout slidingTabLayout;
    /**
     * Search state and page last reported by a rank page's listener; both are read when the
     * station pager changes page.
     */
    boolean searchViewState;
    StationTemperatureRankView cancelSearchView;
    private static final String TAG = ProductMonitorTemperatureRankActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_temperature_rank);
        setTitle("气温排行");
        currType = getIntent().getStringExtra("type");
        Log.i(TAG, "type:" + currType);
        //设置tab
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        ViewPager viewpager_tab = (ViewPager) findViewById(R.id.viewpager_tab);
        SlidingTabAdapter tabAdapter = new SlidingTabAdapter(this, new String[]{"逐小时气温", "最高气温", "最低气温", "24小时变温"});
        viewpager_tab.setAdapter(tabAdapter);
        slidingTabLayout.setViewPager(viewpager_tab);
        // Selecting the tab before the listener is attached keeps this from starting a second
        // download; the one for the initial type runs from the RetrieveList call below.
        viewpager_tab.setCurrentItem(getTypeIndex(currType));
        viewpager_tab.addOnPageChangeListener( tabChangedListener);
        slidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#256db7"));

        viewpager_station = (ViewPager) findViewById(R.id.viewpager_station);
        viewpager_station.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Closes the search that the last reporting page left open, so it does not stay
                // open on a page that has been scrolled away from.
                if (searchViewState) {//SearchView展开
                    if (cancelSearchView != null)
                        cancelSearchView.cancelSearch();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        try{
            RetrieveList(currType);
        }catch (Exception ex){
            Log.e(TAG,"数据解析错误："+ex.getMessage(),ex);
        }
    }



    public void RetrieveList(String type) {
        // Recorded before the task starts, so any task launched earlier now sees a different
        // currType when it finishes.
        currType = type;
        // The thread pool runs requests in parallel instead of one after another, so fast tab
        // switches can overlap; only the result for the tab still chosen sets the pages.
        new AsyncTask<String, Void, String[]>() {

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String[] doInBackground(String... params) {
                Log.i(TAG, "rank type: "+params[0]);
                String[] rankList = null;
                // Without a connection the error handler is told and null is returned, which
                // onPostExecute turns into the no-data toast.
                if (!ConfigUtils.haveInternet(ProductMonitorTemperatureRankActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                } else {
                    String t= TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName(),false,2);
                    String content = Downloader.DownloadUriStringContentWithCache(String.format("https://api.weather.example/mdsx/api/data/temperature/station/%s/list?t=%s", params[0],t), "UTF-8");
                    // A null download, an empty decrypted text or a parse failure all end as null
                    // and are handled the same way after the task.
                    if (content == null) {
                        rankList = null;
                    } else {
                        //解密
                        content = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureRankActivity.this, content);

                        if(Converter.isEmpty(content)){
                            rankList=null;
                        }else {
                            Log.i(TAG, "content: " + content);
                            try {
                                // The decrypted body must be a JSON array of strings; each element
                                // becomes one station page.
                                List<String> result = JSON.parseArray(content, String.class);
                                rankList = result.toArray(new String[result.size()]);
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
                // type is this call's own argument, kept by the task; if a later call has changed
                // currType, this result is dropped without touching the pages or the indicator.
                if(!type.equals(currType)){
                    return;
                }
                if(result==null){
                    indicator.dismiss();
                    Toast.makeText(ProductMonitorTemperatureRankActivity.this, "对不起，无当前时次气温统计数据", Toast.LENGTH_SHORT).show();
                    // Clearing the adapter removes pages left from the previous type so they are
                    // not shown under the new tab.
                    viewpager_station.setAdapter(null);
                }else{
                    list=result;
                    StationPageAdapter adapter = new StationPageAdapter();
                    viewpager_station.setAdapter(adapter);
                    // Opens on the last page of the list rather than the first.
                    viewpager_station.setCurrentItem(list.length - 1);
                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);

    }

    /**
     * Maps a type code to its tab position, ignoring case; any other code falls back to tab 0.
     * Example: the tab listener sends "Delta", which upper-cases to "DELTA" and gives 3.
     */
    public int getTypeIndex(String type){
        int index=0;
        switch (type.toUpperCase()){
            case "ET1":
                index=0;
                break;
            case "EMX":
                index=1;
                break;
            case "EMN":
                index=2;
                break;
            case "DELTA":
                index=3;
                break;
        }
        return index;
    }

    /**
     * Builds one StationTemperatureRankView per entry of list, using the value currType holds at
     * the moment each page is created.
     */
    public class StationPageAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StationTemperatureRankView view = new StationTemperatureRankView(ProductMonitorTemperatureRankActivity.this, currType, list[position], indicator);
            // Each page reports search-view changes here; the last report wins, and the station
            // pager's listener uses it to close that search.
            view.searchTemperatureListener = new StationTemperatureRankView.SearchViewTemperatureListener() {
                @Override
                public void searchListener(StationTemperatureRankView stationRankView, boolean state) {
                    cancelSearchView = stationRankView;
                    searchViewState = state;
                }
            };
            container.addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Returning POSITION_NONE makes the pager treat existing pages as gone on a data change,
         * so they are destroyed and rebuilt instead of reused.
         */
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    @Override
    public void onDataRefresh() {

    }




    /**
     * Tab positions follow the titles given to SlidingTabAdapter; each selection starts a new
     * download for the matching type code.
     */
    public ViewPager.OnPageChangeListener tabChangedListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    RetrieveList("ET1");
                    break;
                case 1:
                    RetrieveList("EMX");
                    break;
                case 2:
                    RetrieveList("EMN");
                    break;
                case 3:
                    RetrieveList("Delta");
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
