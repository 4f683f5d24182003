/*
 * Shows air-quality monitoring stations on a map for one of three measures ("aqi", "pm25", "pm10")
 * and one chosen hour. SelectProduct stores the measure in currType, then loads and sorts the list
 * of data file names in the background, builds a time label for each, and hands both to the time
 * selector, ending on the last position. A page change calls onPageChanged, which downloads that
 * file, turns its stations into colored markers through ParseData, and draws them with ShowMarker.
 * currType, dataList and times are shared between these steps, and onPageChanged drops any result
 * whose list, type or position is no longer the one shown. Tapping a marker opens the chart
 * screen; the rank button opens the rank screen for the current type and file.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.AirVO;
import cn.quasaro.map.AirCardInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.AirStationUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

/**
 * 环境监测Activity
 */
public class ProductMonitorAirActivity extends BaseActivity implements SelectorTimesX.OnPageChangedListener {
    /**
     * 日志标签
     */
    private static final String TAG = ProductMonitorAirActivity.class.getSimpleName();

    /**
     * 循环切换（时间）的父组件
     */
    SelectorTimesX selector_times;
    /**
     * 切换类型（aqi pm2.5 pm10）的父组件
     */
    SelectorProduct selector_product;
    /**
     * 空气质量的排行
     */
    LinearLayout btnAirRank;
    /**
     * 地图组件
     */
    MapViewController mapController;
    /**
     * 当前类型 aqi pm2.5 pm10
     */
    private String currType = "";
    /**
     * 数据列表
     */
    List<String> dataList=new ArrayList<>();
    /**
     * 时间列表
     */
    List<String> times=new ArrayList<>();
    /**
     * 时间副标题
     */
    String timeSubTitle;
    /**
     * 标题宽度
     */
    int titleWidth = 0;

    /**
     * 图例容器
     */
    LinearLayout legend_container;
    /**
     * 图例icon
     */
    ImageView legend_icon;
    /**
     * 显示图例
     */
    public boolean showLegend = false;


    /**
     * Wires the selectors, map, rank button and legend, then starts the first load with "aqi".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_air);

        setTitle("环境监测");
        setSns(true);

        selector_product = (SelectorProduct) this.findViewById(R.id.selector_product);
        selector_times = (SelectorTimesX) this.findViewById(R.id.selector_times);

        mapController = (MapViewController) findViewById(R.id.mapViewController);

        // titleWidth is the device width less 167 dp converted to pixels; in the code shown it is
        // only logged.
        int w = ConfigUtils.getDeviceWidth(ProductMonitorAirActivity.this);
        int diff = Converter.dip2px(ProductMonitorAirActivity.this, 167);
        titleWidth = w - diff;

        Log.i(TAG, "titleWidth: " + titleWidth);

        // These ids are the exact strings that ParseData and the comparator switch on. With any
        // other id, ParseData keeps no stations and the comparator falls through to PM10.
        List<SelectorProduct.Item> items=new ArrayList<>();
        items.add(new SelectorProduct.Item("aqi","AQI"));
        items.add(new SelectorProduct.Item("pm25","PM 2.5"));
        items.add(new SelectorProduct.Item("pm10","PM 10"));
        selector_product.SetProducts(items);

        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                //切换产品类型
                SelectProduct(item.getId());
            }
        });

        // From here on, selector page changes run onPageChanged, which loads the markers for that
        // hour.
        selector_times.setListener(this);

        btnAirRank = (LinearLayout) this.findViewById(R.id.btnAirRank);

        btnAirRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 跳转到排行榜界面
                if(dataList!=null){
                    // The position is checked against dataList before the file is read. The rank
                    // screen gets the current type and the selected file name.
                    int p=selector_times.GetPosition();
                    // dataList can be empty, or shorter than the selector's range after a failed
                    // load, so a position past its end opens nothing.
                    if(p<dataList.size()){
                        String f=dataList.get(p);

                        Intent i = new Intent();
                        i.setClass(ProductMonitorAirActivity.this, ProductMonitorAirRankActivity.class);
                        i.putExtra("type", currType);
                        i.putExtra("date", f);
                        ActivityUtils.activitySwitch(ProductMonitorAirActivity.this, i, true);
                    }
                }
            }
        });

        legend_container = (LinearLayout) findViewById(R.id.legend_container);
        legend_icon = (ImageView) findViewById(R.id.legend_icon);
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });

        // The initial product; the legend and rank screens start from AQI.
        SelectProduct("aqi");
    }

    /**
     * currType is set on the UI thread before the load starts, so onPageChanged and ParseData see
     * the new type. An open legend is folded back to its icon first.
     */
    protected  void SelectProduct(String type){
        currType=type;

        if (showLegend){
            showLegend=false;
            toggleLegend();
        }

        // This task-local times shadows the activity field. It is filled off the UI thread and
        // published only in onPostExecute, together with the returned list.
        AsyncTask<Void,Void,List<String>> task=new AsyncTask<Void, Void, List<String>>() {
            /**
             * 本次加载的时间列表，与返回的文件列表一起在onPostExecute中交给界面
             */
            List<String> times=new ArrayList<>();

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected List<String> doInBackground(Void... voids) {
                // Without network the error handler is notified and null is returned;
                // onPostExecute then only dismisses the indicator.
                if(!ConfigUtils.haveInternet(ProductMonitorAirActivity.this)){
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                // The URL takes a timestamp from TimeUtils, keyed by this class name, as its t
                // parameter.
                String t=TimeUtils.GetTimeStamp(ProductMonitorAirActivity.class.getName());
                String url=String.format("https://mds.weather.example/mdsx/api/data/air/list?t=%s",t);
                String content= Downloader.DownloadUriStringContentWithCache(url,"UTF-8");
                if(content==null)
                    return null;
                // The cached download is decoded by Encoder.DecryptCompressedBase64; the result is
                // expected to be a JSON array of file-name strings.
                content= Encoder.DecryptCompressedBase64(ProductMonitorAirActivity.this,content);

                if(Converter.isEmpty(content))
                    return null;

                Log.i(TAG, "content: " + content);

                // Built here and handed over in onPostExecute, on the UI thread, where the rank
                // button and onPageChanged read it by selector position.
                List<String> dataList  = JSON.parseArray(content,String.class);

                if(dataList==null){
                    Log.i(TAG, "数据解析错误：" + content);
                    return null;
                }

                // The names are sorted as strings. Because each begins with a fixed-width
                // yyyyMMddHH stamp, the order is chronological, and the time labels, selector
                // positions and dataList indexes all line up.
                Collections.sort(dataList);

                //生成时间列表
                for(int i=0;i<dataList.size();i++){
                    String f=dataList.get(i);
                    String tzStr="GMT+8:00";
                    // The stamp is the text before the first dot of the file name. It is parsed as
                    // yyyyMMddHH in GMT+8 and re-formatted as MM月dd日HH时 in the same zone.
                    String stamp=f.split("\\.")[0];
                    Date date=Converter.String2Date(stamp,"yyyyMMddHH",TimeZone.getTimeZone(tzStr));
                    //时间格式化
                    String time=Converter.Date2String(date,"MM月dd日HH时",TimeZone.getTimeZone("GMT+8:00"));
                    //添加到时间列表
                    times.add(String.format("时间：%s",time));
                }

                return dataList;
            }

            @Override
            protected void onPostExecute(List<String> list) {
                // On failure the previous dataList and times stay in place, so the selector and
                // the rank button still match each other.
                if (list==null){
                    indicator.dismiss();
                } else {
                    dataList=list;
                    ProductMonitorAirActivity.this.times=times;
                    // An empty list shows a single message in the selector instead of time labels.
                    if (times.size()==0){
                        selector_times.SetTimes("此时刻没有预报产品");
                    } else {
                        // The listener is detached while the labels are replaced, so no callback
                        // from SetTimes reaches onPageChanged. SetPosition runs after the listener
                        // is back, so moving to the last (latest) index can start the marker load.
                        selector_times.setListener(null);
                        selector_times.SetTimes(times);
                        selector_times.setListener(ProductMonitorAirActivity.this);
                        selector_times.SetPosition(times.size()-1);
                    }
                }
            }
        };

        // The thread-pool executor lets loads overlap; overlapping results are sorted out by the
        // checks in onPageChanged.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new Void[0]);
    }


    /**
     * Each call starts its own download. The list and type are captured on the UI thread so that
     * the result can be matched against what is still shown.
     */
    @Override
    public void onPageChanged(final int position) {
        // 本次加载所用的文件列表和类型，在UI线程上取定
        final List<String> files=dataList;
        final String type=currType;
        //切换时间
        AsyncTask<Integer,Void,List<AirCardInfo>> task=new AsyncTask<Integer, Void, List<AirCardInfo>>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected List<AirCardInfo> doInBackground(Integer... integers) {
                // No network: the error handler is told and null is returned; onPostExecute then
                // dismisses the indicator if this load is still current.
                if(!ConfigUtils.haveInternet(ProductMonitorAirActivity.this)){
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                // The position is checked against the list that was shown when the page changed.
                if(files==null||position<0||position>=files.size())
                    return null;

                String t= TimeUtils.GetTimeStamp(ProductMonitorAirActivity.class.getName());
                // The file name at the selected position is appended to the data path, so a
                // position outside files was rejected above.
                String url=String.format("https://mds.weather.example/mdsx/api/data/air/%s?t=%s",files.get(position),t);
                String content=Downloader.DownloadUriStringContentWithCache(url,"UTF-8");
                if(content==null)
                    return null;

                content=Encoder.DecryptCompressedBase64(ProductMonitorAirActivity.this,content);

                if(Converter.isEmpty(content))
                    return null;

                Log.i(TAG, "content: " + content);

                // A parse or conversion failure is logged and yields null, so the markers already
                // drawn stay.
                try {
                    // Float.parseFloat inside ParseData throws on a non-numeric value. That
                    // exception lands in this catch, so one bad station value fails the whole
                    // load.
                    AirVO d = JSON.parseObject(content, AirVO.class);
                    return ParseData(d);
                } catch (Exception ex) {
                    Log.e(TAG, "数据解析错误：" + ex.getMessage(), ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<AirCardInfo> data) {
                // A result for a list, type or time no longer shown is dropped; the load started
                // for the shown one dismisses the indicator.
                if (files!=dataList||!type.equals(currType)||position!=selector_times.GetPosition())
                    return;
                if (data==null){
                    indicator.dismiss();
                }else{
                    //更新副标题
                    String f=files.get(position);
                    String tzStr="GMT+8:00";
                    String stamp=f.split("\\.")[0];
                    Date date=Converter.String2Date(stamp,"yyyyMMddHH",TimeZone.getTimeZone(tzStr));
                    timeSubTitle=Converter.Date2String(date,"MM月dd日HH时",TimeZone.getTimeZone("GMT+8:00"));
                    indicator.dismiss();
                    ShowMarker(data);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,position);
    }

    /**
     * 解析数据
     * @param airVO 数据
     * @return 获取后的数据
     */
    protected List<AirCardInfo> ParseData(AirVO airVO)
    {
        // Turns the stations of one file into markers for currType. ParseData reads currType and
        // times directly on the background thread; if either changed meanwhile, the check in
        // onPostExecute discards the result. A missing object or station list yields null, which
        // dismisses the indicator.
        if(airVO==null||airVO.getStations()==null)
            return null;

        List<AirCardInfo> markers=new ArrayList<>();

        List<AirVO.StationsBean> validStations=new ArrayList<>();

        // Only stations with a non-empty value for the current type are kept. A type outside the
        // three cases keeps none, so the map is cleared.
        for(AirVO.StationsBean e:airVO.getStations())
        {
            switch (currType) {
                case "aqi":
                    if (!e.getAqi().isEmpty()) {
                        validStations.add(e);
                    }
                    break;
                case "pm25":
                    if (!e.getPm25().isEmpty()) {
                        validStations.add(e);
                    }
                    break;
                case "pm10":
                    if (!e.getPm10().isEmpty()) {
                        validStations.add(e);
                    }
                    break;
            }
        }
        // The filtered list replaces the AirVO's own station list, and the loop below works on
        // that list.
        airVO.setStations(validStations);//获取有效值

        //排序
        Collections.sort(airVO.getStations(),comparator);

        for(int i=0;i<airVO.getStations().size();i++) {

            //补全
            AirStationUtils.fulfill(this, airVO.getStations().get(i));

            //站名
            String popTitle = airVO.getStations().get(i).getName();
            //全称
            String fullName = String.format("%s%s(%s)",
                    airVO.getStations().get(i).getCname(),
                    airVO.getStations().get(i).getName(),
                    airVO.getStations().get(i).getPname());
            //站点code
            String stationid = airVO.getStations().get(i).getCode();
            //经纬度
            double lat = airVO.getStations().get(i).getLat();
            double lon = airVO.getStations().get(i).getLon();

            // A station without a short name or code gets no marker, since the marker's title and
            // the chart screen's id come from these.
            if (popTitle == null || popTitle.isEmpty() || stationid.isEmpty())
                continue;

            int color = Color.TRANSPARENT;
            String popValue = "";
            AirCardInfo marker = new AirCardInfo();

            try {
                //时间
                marker.setPopTime(times.get(selector_times.GetPosition()));
            } catch (Exception ex) {
            }

            if (currType.equals("aqi")) {
                //AQI 等级
                String level = airVO.getStations().get(i).getAq();
                //AQI值
                popValue = airVO.getStations().get(i).getAqi();

                marker.setPopTitle(String.format("站名：%s", fullName));
                marker.setPopValue(String.format("AQI：%s", popValue));

                // The six AQI levels "1" to "6" map to six colors from green to purple. Only
                // levels 1 and 2 also set a threshold (6 and 5). A level outside "1" to "6" skips
                // the station entirely.
                if (level.equals("1")) {
                    color = Color.parseColor("#6ec129");
                    marker.setThreshold(6);
                } else if (level.equals("2")) {
                    color = Color.parseColor("#e0cf22");
                    marker.setThreshold(5);
                } else if (level.equals("3")) {
                    color = Color.parseColor("#fd5b30");
                } else if (level.equals("4")) {
                    color = Color.parseColor("#e10724");
                } else if (level.equals("5")) {
                    color = Color.parseColor("#8f0c50");
                } else if (level.equals("6")) {
                    color = Color.parseColor("#410468");
                } else {
                    continue;
                }
            } else if (currType.equals("pm25")) {
                //pm2.5的值
                popValue = airVO.getStations().get(i).getPm25();

                marker.setPopTitle(String.format("站名：%s", fullName));
                marker.setPopValue(String.format("PM2.5：%s", popValue));

                if (popValue.isEmpty())
                    continue;

                // Parsed as a float, as the comparator does, so a value such as "12.5" is banded
                // too.
                float value = Float.parseFloat(popValue);

                // Bands are inclusive upper bounds. For example, "35" is in the first (green)
                // band, and "80" is above 75 but at most 115, so it gets #fd5b30 with no
                // threshold. Anything above 250 gets the last color.
                if (value <= 35) {
                    color = Color.parseColor("#6ec129");
                    marker.setThreshold(6);
                } else if (value <= 75) {
                    color = Color.parseColor("#e0cf22");
                    marker.setThreshold(5);
                } else if (value <= 115) {
                    color = Color.parseColor("#fd5b30");
                } else if (value <= 150) {
                    color = Color.parseColor("#e10724");
                } else if (value <= 250) {
                    color = Color.parseColor("#8f0c50");
                } else {
                    color = Color.parseColor("#410468");
                }

            } else if (currType.equals("pm10")) {
                //pm10值
                popValue = airVO.getStations().get(i).getPm10();

                marker.setPopTitle(String.format("站名：%s", fullName));
                marker.setPopValue(String.format("PM10：%s", popValue));

                if (popValue.isEmpty())
                    continue;

                float value = Float.parseFloat(popValue);

                // PM10 uses its own bounds (50, 150, 250, 350, 420). For example, "260" is above
                // 250 but at most 350, so it gets #e10724.
                if (value <= 50) {
                    color = Color.parseColor("#6ec129");
                    marker.setThreshold(6);
                } else if (value <= 150) {
                    color = Color.parseColor("#e0cf22");
                    marker.setThreshold(5);
                } else if (value <= 250) {
                    color = Color.parseColor("#fd5b30");
                } else if (value <= 350) {
                    color = Color.parseColor("#e10724");
                } else if (value <= 420) {
                    color = Color.parseColor("#8f0c50");
                } else {
                    color = Color.parseColor("#410468");
                }
            }

            // The marker shows the short name and the raw value string, while the popup uses the
            // labelled full name and value set above.
            marker.setTitle(popTitle);
            marker.setDescription(popValue);
            marker.setColor(color);
            marker.setPosition(new GeoPoint(lat, lon));

            // clickListener reads these two keys to open the chart for this station.
            Map<String, String> data = new HashMap<>();
            data.put("stationname", fullName);
            data.put("stationid", stationid);
            marker.setData(data);
            marker.setListener(clickListener);
            markers.add(marker);
        }

        return markers;
    }

    /**
     * 绘制地图上的marker
     * @param markers 要绘制的marker
     */
    protected void ShowMarker(List<AirCardInfo> markers)
    {
        // The open info window is closed and the old overlays cleared before drawing, so markers
        // from the previous hour or type do not remain. Invalidate then forces a redraw.
        mapController.CloseInfoWindow();
        mapController.ClearOverlays();
        mapController.DrawAirCardMarker(markers);
        mapController.Invalidate();
    }

    /**
     * 点击marker的回调
     * 打开监测产品详情
     */
    private CardPopWindow.OnClickListener clickListener=new CardPopWindow.OnClickListener() {
        // The station name and id come from the map each marker was given in ParseData; a null map
        // only logs.
        @Override
        public void OnClick(Map<String, String> data) {
            if(data!=null) {
                Intent i=new Intent();
                i.setClass(ProductMonitorAirActivity.this, ProductMonitorAirChartActivity.class);
                i.putExtra("stationName",data.get("stationname"));
                i.putExtra("stationId",data.get("stationid"));
                ActivityUtils.activitySwitch(ProductMonitorAirActivity.this, i, true);
            }
            else
                Log.i(TAG, "prop is null");
        }
    };

    /**
     * Orders stations by the numeric value of the current type, parsed as a float, so "9" sorts
     * before "10", unlike plain string order. An empty value on the left sorts first. Any type
     * other than aqi or pm25 is compared by PM10.
     */
    private Comparator<AirVO.StationsBean> comparator = new Comparator<AirVO.StationsBean>() {
        @Override
        public int compare(AirVO.StationsBean lhs, AirVO.StationsBean rhs){

            if (currType.equals("aqi")) {
                if(lhs.getAqi().isEmpty())
                    return -1;
                if(rhs.getAqi().isEmpty())
                    return 1;
                float aqi_lhs=Float.parseFloat(lhs.getAqi());
                float aqi_rhs=Float.parseFloat(rhs.getAqi());

                if(aqi_lhs<aqi_rhs)
                    return -1;
                else if(aqi_lhs>aqi_rhs)
                    return 1;
                else
                    return 0;
            }

            if (currType.equals("pm25")) {
                if(lhs.getPm25().isEmpty())
                    return -1;
                if(rhs.getPm25().isEmpty())
                    return 1;
                float pm25_lhs=Float.parseFloat(lhs.getPm25());
                float pm25_rhs=Float.parseFloat(rhs.getPm25());

                if(pm25_lhs<pm25_rhs)
                    return -1;
                else if(pm25_lhs>pm25_rhs)
                    return 1;
                else
                    return 0;
            }

            if (lhs.getPm10().isEmpty())
                return -1;
            if (rhs.getPm10().isEmpty())
                return 1;
            float pm10_lhs=Float.parseFloat(lhs.getPm10());
            float pm10_rhs=Float.parseFloat(rhs.getPm10());

            if(pm10_lhs<pm10_rhs)
                return -1;
            else if(pm10_lhs>pm10_rhs)
                return 1;
            else
                return 0;
        }
    };

    @Override
    public void onDataRefresh() {
    }

    /**
     * 切换图例的显示
     */
    public void toggleLegend() {
        Log.i(TAG, "toggleLegend");
        if (!showLegend) {
            int resId = R.layout.legend_monitor_aqi;

            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            LinearLayout v = (LinearLayout) inflater.inflate(resId, null);
            // removeAllViews also detaches legend_icon, which is what allows the closed state to
            // add the same icon view back later.
            legend_container.removeAllViews();
            legend_container.addView(v);
            ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            legend_container.setLayoutParams(lp);
            legend_container.setBackground(getResources().getDrawable(R.drawable.radius_corner_solid));
            showLegend = true;
        } else {
            // 44 dp is converted to pixels so the closed square keeps the same physical size
            // across screen densities.
            int size = Converter.dip2px(ProductMonitorAirActivity.this, 44);
            ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
            lp.width = size;
            lp.height = size;
            legend_container.setLayoutParams(lp);
            legend_container.removeAllViews();
            legend_container.addView(legend_icon);
            legend_container.setBackground(getResources().getDrawable(R.drawable.product_corner));
            showLegend = false;
        }

        // The click listener is set again after each switch, so a tap always toggles the opposite
        // way.
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });
    }

    //分享回调

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to UMShareAPI so the share SDK receives the outcome of the
        // activities it starts.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
