/*
 * Shows rainfall observation images for five accumulation windows in a swipeable image pager.
 * Picking a tab maps its index to a type code from "h1" to "h72" and calls RetrieveData, which
 * records currType and runs a task that downloads, decrypts and parses an ImageDataList, building
 * image URLs and matching caption strings. If the type is still current when the task ends, its
 * results replace the activity's imageDataList and times and a new adapter is installed on the
 * last page. Swiping updates the caption and progress bar, and the rank button opens
 * ProductMonitorRainRankActivity for the shown page's time.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabAdapter;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabLayout;
import cn.quasaro.weatherapp.activity.widgets.ZoomImageView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 降水实况Activity
 */

@Deprecated
public class ProductMonitorRainActivity extends BaseActivity {
    private static final String TAG = ProductMonitorRainActivity.class.getSimpleName() ;
    ViewPager viewpager_monitor;
    LinearLayout btnRainRank;
    TextView txt_rain_time;
    ProgressBar progressBar;
    SlidingTabLayout slidingTabLayout;

    /**
     * Holds the type code of the latest request, set before its download starts, so it can differ
     * from the type whose images are on screen.
     */
    String currType;
    /**
     * One caption per image page, in page order; replaced as a whole by a finished task rather
     * than appended to.
     */
    List<String> times = new ArrayList<>();
    /**
     * Null until the first load succeeds; the rank button reads it to find the time behind the
     * current page.
     */
    ImageDataList imageDataList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_rain);
        setTitle("降水");
        setRefreshEnable(false);
        ImageUtils.Init(this);

        txt_rain_time = (TextView) findViewById(R.id.txt_temper_time);
        btnRainRank = (LinearLayout)findViewById(R.id.btnRainRank);
        viewpager_monitor = (ViewPager) findViewById(R.id.viewpager_monitor);
        viewpager_monitor.addOnPageChangeListener(picChangedListener);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // TAB 切换
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabLayout);
        ViewPager viewpager_tab = (ViewPager) findViewById(R.id.viewpager_tab);

        String[] titles = new String[]{"1小时","6小时","24小时","48小时","72小时"};
        SlidingTabAdapter tabAdapter = new SlidingTabAdapter(this,titles);
        viewpager_tab.setAdapter(tabAdapter);
        slidingTabLayout.setViewPager(viewpager_tab);
        // Tab selection, not the image pager, is what triggers a new download.
        viewpager_tab.addOnPageChangeListener(tabChangedListener);
        slidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#256db7"));

        btnRainRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the first successful load the button does nothing.
                if(imageDataList==null || imageDataList.getDataList()==null)
                    return;

                int index = viewpager_monitor.getCurrentItem();
                // Guards the click against a page index beyond the current data list.
                if(index >= imageDataList.getDataList().size())
                    return;

                // Pages run in reverse order of the data list (see RetrieveData).
                String productYmdhmi = imageDataList.getDataList().get(imageDataList.getDataList().size() - 1 - index).getProductYmdhmi();
                Intent intent = new Intent();
                intent.setClass(ProductMonitorRainActivity.this,ProductMonitorRainRankActivity.class);

                // The rank screen gets the type with "h" replaced by "ER", so "h24" becomes
                // "ER24".
                intent.putExtra("type",currType.replace("h","ER"));
                intent.putExtra("date",productYmdhmi);

                ActivityUtils.activitySwitch(ProductMonitorRainActivity.this,intent,true);
            }
        });

        // The first tab's 1-hour data is loaded on start.
        RetrieveData("h1");
    }

    // 图片左右移动改变对应时间，进度条
    public ViewPager.OnPageChangeListener picChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position < times.size()) {
                txt_rain_time.setText(times.get(position));
                // Progress equals the page index, against a maximum of count minus one set in
                // onPostExecute.
                progressBar.setProgress(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public ViewPager.OnPageChangeListener tabChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // Positions 0 to 4 follow the order of the titles array; any other position loads
            // nothing.
            switch (position){
                case 0:
                    RetrieveData("h1");
                    break;
                case 1:
                    RetrieveData("h6");
                    break;
                case 2:
                    RetrieveData("h24");
                    break;
                case 3:
                    RetrieveData("h48");
                    break;
                case 4:
                    RetrieveData("h72");
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void RetrieveData(String type) {


        // Assigned before the task starts, so every older task still running sees a different
        // currType when it finishes.
        currType = type;
        new AsyncTask<String, Void, List<String>>() {
            // The task's own data and times, filled on the worker thread; onPostExecute hands
            // them to the activity.
            ImageDataList imageDataList;
            // Shadowing the activity's fields keeps a task from changing what the screen shows
            // until onPostExecute decides to publish.
            List<String> times = new ArrayList<>();

            @Override
            protected void onPreExecute() {

                indicator.ShowIndicator();
            }

            @Override
            protected List<String> doInBackground(String... params) {

                // A null result makes onPostExecute hide the indicator, provided this type is
                // still current.
                if (!ConfigUtils.haveInternet(ProductMonitorRainActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                //获取时间戳
                String timeStamp = TimeUtils.GetTimeStamp(ProductMonitorRainActivity.class.getName());
                // The type code becomes a path segment and the time stamp the t parameter.
                String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.weather.example/mdsx/api/data/rain/monitor/%s?t=%s", params[0],timeStamp), "UTF-8");
                if(content==null){
                    return null;
                }
                content = Encoder.DecryptCompressedBase64(ProductMonitorRainActivity.this,content);

                if(Converter.isEmpty(content))
                    return null;
                Log.i(TAG,"content: " + content);
                imageDataList = JSON.parseObject(content, ImageDataList.class);
                if(imageDataList==null) {
                    Log.i(TAG,"数据解析错误：" + content);
                    return null;
                }

                List<String> imgList = new ArrayList<String>();

                imgList.clear();

                if (imageDataList != null && imageDataList.getDataList() != null) {
                    // Walking backwards makes the last data element page 0 and the first element
                    // the final page. onPostExecute selects that final page as the newest.
                    // imgList and times are filled in the same loop, so index i of both is
                    // the same page.
                    for (int i = imageDataList.getDataList().size() -1 ;  i>= 0; i--) { //倒序绑定
                        // Each image path from the data is appended to a fixed image host.
                        imgList.add("http://image.weather.example" + imageDataList.getDataList().get(i).getImgPath());

                        String timeZone = "GMT+8:00";
                        // The 48- and 72-hour times arrive in GMT+0 and are shown in GMT+8, so
                        // 12:00 in the data becomes 20时 in the caption.
                        if(params[0].equalsIgnoreCase("h48") || params[0].equalsIgnoreCase("h72"))
                        {
                            timeZone = "GMT+0:00";
                            //时间从GMT+0:00转换到GMT+8:00
                        }

                        // productYmdhmi is expected in "yyyy-MM-dd HH:mm" form.
                        Date date = Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone(timeZone));
                        times.add(String.format("观测时间：%s", Converter.Date2String(date, "MM月dd日HH时",TimeZone.getTimeZone("GMT+8:00"))));
                    }
                } else {
                    return null;
                }

                // An empty data list returns an empty, non-null list, so onPostExecute installs an
                // empty adapter and leaves the caption text as it was.
                return imgList;
            }

            @Override
            protected void onPostExecute(List<String> imgList) {

                // A fetch for a type that is no longer selected is dropped; the current type's
                // fetch dismisses the indicator.
                if (!type.equals(currType)) {
                    return;
                }
                if (imgList == null) {
                    indicator.dismiss();
                    return;
                }

                // Publishing only after the staleness check keeps the rank button and page
                // captions in step with the adapter on screen.
                ProductMonitorRainActivity.this.imageDataList = imageDataList;
                ProductMonitorRainActivity.this.times = times;
                // A fresh adapter is built for every load instead of changing the old adapter's
                // list.
                MonitorRainViewPageAdapter adapter = new MonitorRainViewPageAdapter(imgList);
                viewpager_monitor.setAdapter(adapter);

                // 默认显示最新一张图片
                viewpager_monitor.setCurrentItem(imgList.size() - 1);
                // With ten images the maximum is 9, so the bar is full on the last page.
                progressBar.setMax(imgList.size() - 1);
                progressBar.setProgress(imgList.size() -1);
                if (times.size() >0) {
                    txt_rain_time.setText(times.get(times.size() - 1));
                }

                indicator.dismiss();
                // Only a successful, current load calls refreshFinished.
                refreshFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,type);
    }

    @Override
    public void onDataRefresh() {
        // The time stamp kept under this class's name is reset before the current type is fetched
        // again.
        TimeUtils.reset(ProductMonitorRainActivity.class.getName());
        RetrieveData(currType);
    }

    /**
     * 自定义适配器用来展示降水数据
     */
    public class MonitorRainViewPageAdapter extends PagerAdapter {

        /**
         * Holds one image URL per page, in page order.
         */
        List<String> imgList=new ArrayList<>();

        public MonitorRainViewPageAdapter(List<String> imgList){
            this.imgList=imgList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page gets a new zoomable view that ImageUtils.LoadImg fills from that page's
            // URL.
            ZoomImageView imageView = new ZoomImageView(ProductMonitorRainActivity.this);
            String url = imgList.get(position);

            ImageUtils.LoadImg(url,imageView);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imgList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity is the match.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as changed, so the pager rebuilds pages on
            // notifyDataSetChanged instead of keeping old images.
            return POSITION_NONE;
        }

    }

}
