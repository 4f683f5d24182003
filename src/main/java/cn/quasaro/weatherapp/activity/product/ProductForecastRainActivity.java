/*
 * Shows a rain forecast as seven swipeable pages, each with an image and an update-time label.
 * onCreate inflates the seven page views, attaches them to the pager through the inner adapter,
 * links the sliding tabs, then calls RetrieveData. That background task downloads the forecast
 * list, decrypts it and parses it into ImageDataList, producing image URLs and filling the shared
 * times list in the same order. onPostExecute then writes each label and image into the
 * already-inflated page at the same index.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.SlidingTabLayout;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ProductForecastRainActivity extends BaseActivity {
    private static final String TAG = ProductForecastRainActivity.class.getSimpleName();

    ViewPager viewpager_temperature;
    SlidingTabLayout slidingTabLayout;
    ImageDataList imageDataList;

    /**
     * One label per data entry, filled in doInBackground in step with the image URL list, so both
     * can be read with the same index.
     */
    List<String> times = new ArrayList<>();
    /**
     * Created once in onCreate and handed out as-is by the adapter, so filling a view later
     * updates its page in place without rebinding.
     */
    List<View> views = new ArrayList<>();
    /**
     * Read by getPageTitle per position; its length must cover views.size(), which is what
     * getCount reports.
     */
    String[] titles = new String[]{"1天","2天","3天","4天","5天","6天","7天"};
    MonitorTemperViewPageAdapter tabAdapter = new MonitorTemperViewPageAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_forecast_rain);
        setTitle("降水预报");
        setSns(true);
        ImageUtils.Init(this);

        // The count must not exceed titles.length, or getPageTitle would index past the array for
        // the extra pages.
        for (int i=0;i<7;i++){
            LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_product_monitor_temperature_item,null);
            views.add(view);
        }

        viewpager_temperature = (ViewPager) this.findViewById(R.id.viewpager_temperature);
        viewpager_temperature.setAdapter(tabAdapter);
        slidingTabLayout = (SlidingTabLayout) this.findViewById(R.id.slidingTabLayout);
        slidingTabLayout.setViewPager(viewpager_temperature);
        slidingTabLayout.setSelectedIndicatorColors(Color.parseColor("#256db7"));
        // Called last because onPostExecute writes into the views list, which must already be
        // populated.
        RetrieveData();
    }

    public void RetrieveData(){
        AsyncTask<String,Void,List<String>> task = new AsyncTask<String, Void, List<String>>() {
            @Override
            protected void onPreExecute() {
                // Shown here and dismissed on both branches of onPostExecute, including failures
                // that return null.
                indicator.ShowIndicator();
            }

            @Override
            protected List<String> doInBackground(String... params) {

                String t = TimeUtils.GetTimeStamp(ProductMonitorRainActivity.class.getName());

                String url = String.format("https://mds.quasaro.cn/mdsx/api/data/rain/forecast?t=%s", t);

                if (!ConfigUtils.haveInternet(ProductForecastRainActivity.this)) {
                    // Only posts the error; control then reaches the final return null, so
                    // onPostExecute just hides the indicator.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                } else {
                    String content = Downloader.DownloadUriStringContentWithCache(url,"UTF-8");
                    if (content == null){
                        // A failed download returns null, leaving the pages as they are.
                        return null;
                    }
                    content = Encoder.DecryptCompressedBase64(ProductForecastRainActivity.this,content);
                    Log.i(TAG,"content: "+content);
                    if (!Converter.isEmpty(content)){
                        imageDataList = JSON.parseObject(content, ImageDataList.class);
                        if (imageDataList == null){
                            Log.i(TAG,"数据解析错误："+content);
                            return null;
                        }else {
                            List<String> imgList = new ArrayList<>();

                            // Cleared before refilling so repeated runs do not append labels after
                            // stale ones and shift the index pairing.
                            times.clear();
                            if (imageDataList != null && imageDataList.getDataList() != null) {
                                for (int i = 0; i < imageDataList.getDataList().size(); i++) {
                                    imgList.add("http://image.quasaro.cn"+imageDataList.getDataList().get(i).getImgPath());
                                    String timeZone ="GMT+8:00";
                                    // Parses and formats in the same fixed zone, so the clock
                                    // fields are kept as they are and only the pattern changes,
                                    // from a full timestamp to month, day and hour.
                                    String time = Converter.Date2String(Converter.String2Date(imageDataList.getDataList().get(i).getUpdateDate(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone(timeZone)), "MM月dd日HH时", TimeZone.getTimeZone(timeZone));
                                    times.add(String.format("更新时间：%s", time));
                                }
                                // Returned only when a data list exists; an empty list gives an
                                // empty result and no page is filled.
                                return imgList;
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<String> list) {
                // A null result means no network, a download or parse failure, or empty content,
                // and only hides the indicator.
                if (list == null) indicator.dismiss();
                else {
                    // Fills at most seven pages; list and times are filled in step, and the days
                    // missing from a shorter list keep their page empty.
                    for (int i=0;i<7 && i<list.size();i++){
                        View view = views.get(i);
                        TextView txtTime = (TextView) view.findViewById(R.id.txt_temper_time);
                        ImageView img_temper = (ImageView) view.findViewById(R.id.img_temper);
                        txtTime.setText(times.get(i));
                        ImageUtils.LoadImg(list.get(i),img_temper);
                    }
                    indicator.dismiss();
                }
            }
        };
        // Runs on the shared thread pool instead of the default serial executor, so it does not
        // wait behind other queued AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Left empty, so a refresh request triggers no reload here.
     */
    @Override
    public void onDataRefresh() {

    }

    public class MonitorTemperViewPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view itself is the page key, which isViewFromObject compares by identity.
            View v = views.get(position);
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view only from the container; it stays in views and is added again when
            // the page returns.
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every page as changed, so notifyDataSetChanged rebuilds all
            // pages instead of keeping cached ones.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result so the share SDK receives the outcome of screens it opened from this
        // activity.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
