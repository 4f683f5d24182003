/*
 * Loads the latest lightning observations on a background task, turns the dataset's P5 item into
 * map markers and an update-time caption, and draws them on the map. RetrieveData checks
 * connectivity, downloads and decrypts the content, and calls ExecuteParse on the worker thread,
 * which fills the shared fields marker5 and tips. Only an "OK" result makes onPostExecute call
 * ShowMarks on the UI thread, which reads those two fields to redraw the map and caption.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.DisastrousInfo;
import cn.quasaro.data.product.DisastrousItem;
import cn.quasaro.map.MarkerInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.BitmapUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

/**
 * 最近一小时闪电Activity
 */


@Deprecated
public class ProductMonitorFlashActivity extends BaseActivity  {

    private static final String TAG = ProductMonitorFlashActivity.class.getSimpleName();
    MapViewController mapController;
    SelectorTimesX selector_times;
    String tips = "";
    /**
     * Stays null until a P5 item has been parsed, and ShowMarks skips drawing while it is null.
     */
    List<MarkerInfo> marker5 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_flash);
        setTitle("最近1小时闪电");

        mapController = (MapViewController)findViewById(R.id.mapViewController);
        selector_times = (SelectorTimesX)findViewById(R.id.selector_times);

        RetrieveData();
    }

    public void RetrieveData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Void... params) {
                // Without a connection, the error code goes to errorHandler and the empty result
                // makes onPostExecute only hide the indicator.
                if(!ConfigUtils.haveInternet(ProductMonitorFlashActivity.this))
                {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }

                //获取时间戳
                String timeStamp = TimeUtils.GetTimeStamp(ProductMonitorFlashActivity.class.getName());
                // The per-class time stamp is added as the query string, so the cached download is
                // keyed by it.
                String content = Downloader.DownloadUriStringContentWithCache("https://mds.weather.example/mdsx/api/data/flash?" + timeStamp, "UTF-8");
                if(content==null){
                    return "";
                }

                content = Encoder.DecryptCompressedBase64(ProductMonitorFlashActivity.this,content);

                if(Converter.isEmpty(content)){
                    return "";
                }

                //解析结果
                return ExecuteParse(content) ? "OK" : "";
            }

            @Override
            protected void onPostExecute(String result) {
                // Any non-"OK" result (no connection, null download, empty decrypted text, content
                // that does not parse) only hides the indicator. The map keeps its current markers.
                if (!result.equals("OK")) {
                    indicator.dismiss();
                    return;
                }

                ShowMarks();
                indicator.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false when the content or its P5 rows do not parse; marker5 and tips then keep what
     * they held.
     */
    public boolean ExecuteParse(String content) {

        DisastrousInfo info = null;
        try {
            info = JSON.parseObject(content, DisastrousInfo.class);
        }catch (Exception ex)
        {
            Log.e(TAG,ex.getMessage());
            return false;
        }

        try {

            // When info or its P5 item is absent, nothing is replaced and true is still returned,
            // so ShowMarks redraws the markers and caption already held.
            if(info!=null && info.getP5()!=null)
            {
                marker5 = ShowFlash(info.getP5());

                // P5's time has a two-digit year and is read and written in GMT+8, so the caption
                // shows the same clock time with the full year and minutes added.
                Date time5 = Converter.String2Date(info.getP5().getT(),"yyMMddHH",TimeZone.getTimeZone("GMT+8:00"));
                tips = String.format("数据更新时间：" + Converter.Date2String(time5, "yyyy-MM-dd HH:mm",TimeZone.getTimeZone("GMT+8:00")));
            }

        } catch (Exception ex) {
            Log.e(TAG,"显示P5数据有错："+ex.getMessage(),ex);
            return false;
        }
        return true;
    }

    public List<MarkerInfo> ShowFlash(DisastrousItem item) {

        // Both icons are scaled to 40 dp, converted to pixels for the screen density.
        int iconSize = Converter.dip2px(this,40);
        // 正极闪
        Drawable poiIcon1 = BitmapUtils.zoomDrawable(this.getResources().getDrawable(R.drawable.icon_flash1), iconSize, iconSize);
        // 负极闪
        Drawable poiIcon2 = BitmapUtils.zoomDrawable(this.getResources().getDrawable(R.drawable.icon_flash2), iconSize, iconSize);

        List<MarkerInfo> overlays = new ArrayList<MarkerInfo>();
        // The "20" prefix widens the two-digit year to four digits; unlike ExecuteParse, no time
        // zone is passed to either conversion.
        String time = Converter.Date2String(Converter.String2Date("20" + item.getT(), "yyyyMMddHH"), "yyyy-MM-dd HH:mm");

        for (int i = 0; i < item.getD().length; i++) {

            // Each row needs at least four columns: [1] longitude, [2] latitude, [3] intensity. A
            // non-numeric cell throws here, and ExecuteParse's catch then keeps the previous
            // marker5 and tips and reports the load as failed.
            Double value = Double.parseDouble(item.getD()[i][3]);

            // Rows whose intensity is exactly 9999 get no marker.
            if (value == 9999) {
                // 异常值跳过此点
                continue;
            }

            // GeoPoint takes latitude first, so column 2 comes before column 1.
            GeoPoint point = new GeoPoint(Double.parseDouble(item.getD()[i][2]), Double.parseDouble(item.getD()[i][1]));
            MarkerInfo pvo = new MarkerInfo();
            pvo.setPosition(point);
            pvo.setValue(value);

            // Zero counts as positive, so only a negative intensity gets the second icon.
            if (value >= 0) {
                pvo.setIcon(poiIcon1);
            } else {
                pvo.setIcon(poiIcon2);
            }

            pvo.setTitle(String.format(" 经度%s 纬度%s", Double.parseDouble(item.getD()[i][1]), Double.parseDouble(item.getD()[i][2])));
            pvo.setSubtitle("时间：" + time);
            pvo.setContent("强度：" + value);
            pvo.setConvertGEO2City(true);

            overlays.add(pvo);
        }

        return overlays;
    }

    public void ShowMarks() {
        // Clearing first stops a reload from stacking new markers on the old ones.
        mapController.ClearOverlays();

        if (marker5 != null) {
            mapController.DrawMarker(marker5);
        }

        mapController.Invalidate();
        // tips is still the empty string when no P5 item has been parsed yet.
        selector_times.SetTimes(tips);
    }

    @Override
    public void onDataRefresh() {

    }

}
