/*
 * Shows temperature products on a map: a transparent image overlay for the chosen time, plus
 * station values drawn as text markers that are filtered by a percentile threshold tied to the map
 * zoom. Picking a product runs SelectProduct. It loads the threshold config once, then the
 * product's image list, and fills the time selector. Each time change goes through onPageChanged,
 * which places the image and calls ShowStation. ShowStation fetches and sorts station values into
 * tempData, and ShowStationMarker then draws them. The threshold bar, sort toggle and zoom
 * callbacks all adjust the shared threshold state and redraw through onPageChanged.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.data.RainThreshold;
import cn.quasaro.data.product.RainRankVO;
import cn.quasaro.map.IMapProvider;
import cn.quasaro.map.ImageInfo;
import cn.quasaro.map.MarkerInfo;
import cn.quasaro.map.TextInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.BitmapUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

/**
 * 描述：实况监测-数据专栏-产品监测-气温（图属信息）
 */
public class ProductMonitorTemperatureMapActivity extends BaseActivity implements SelectorTimesX.OnPageChangedListener {
    private static final String TAG = ProductMonitorTemperatureMapActivity.class.getSimpleName();
    /**
     * Used on the UI thread by the subtitle code to read day-of-month in GMT+8, so day
     * comparisons match the formatted times.
     */
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
    /**
     * Set before each load starts; async results compare the type they captured against it and are
     * dropped on a mismatch.
     */
    private String currType = ""; // 当前的产品ID
    SelectorProduct selector_product; // 产品选择控件
    SelectorTimesX selector_times; // 时间选择控件
    MapViewController mapController; // 地图显示
    ImageDataList imageDataList; // 当前产品的预报文件图文属性信息
    /**
     * Kept in reverse of the server data list order, so index 0 is the server list's last entry.
     * It is only replaced, together with imageDataList and times, when a load for the current
     * product succeeds.
     */
    List<String> imgList = new ArrayList<>(); // 图片地址列表
    /**
     * Parallel to imgList: entry i is the label for imgList entry i, so both share the reversed
     * order.
     */
    List<String> times = new ArrayList<>(); // 当前产品的时间序列

    LinearLayout btnTempRank; // 排名按钮
    LinearLayout layoutTempThreshold; // 阈值筛选配置按钮
    DiscreteSeekBar seekbarTempThreshold; // 阈值筛选配置控件
    TextView txtTempThreshold; // 当前阈值显示

    LinearLayout legend_container; // 图例容器
    ImageView legend_icon; // 图例显示图标

    /**
     * Sorted with RainRankVO.DataBean.desc; GetThresholdLevel reads positions in this array by
     * percentage.
     */
    RainRankVO.DataBean[] tempData = null; // 当前温度排序列表
    /**
     * Downloaded once and reused by later loads. Seekbar edits are written into its threshold
     * beans, so a chosen percentage stays for that product type and zoom band while the activity
     * lives.
     */
    RainThreshold tempThreshold = null; // 气温阈值配置

    String timeSubTitle = ""; // 地图气泡时间副标题
    boolean thresholdShow = false; // 阈值编辑是否显示
    /**
     * Flipped only inside toggleLegend. SelectProduct clears it and toggles again so the legend
     * image is rebuilt for the new product.
     */
    public boolean showLegend = false; // 是否显示图例

    LinearLayout order_container; // 温度排序容器
    TextView txtSorter; // 排序
    /**
     * Read by GetThresholdLevel to pick which end of tempData the percentage counts from. The
     * product selector resets it for each product, and toggleSorter flips it.
     */
    String sorter = "MAX";  // 站点温度插值排序方式: MAX-降序，MIN-升序

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_temperature_map);
        setTitle("气温");
        setSns(true);

        selector_product = (SelectorProduct) findViewById(R.id.selector_product);
        selector_times = (SelectorTimesX) findViewById(R.id.selector_times);
        mapController = (MapViewController) findViewById(R.id.mapViewController);

        // 设置气象要素列表
        List<SelectorProduct.Item> items = new ArrayList<>();
        // The ids go into request URLs as path segments, and elsewhere they are compared
        // case-insensitively to choose time formats, legends and the sort direction.
        items.add(new SelectorProduct.Item("ET1", "逐小时气温"));
        items.add(new SelectorProduct.Item("EMX", "最高气温"));
        items.add(new SelectorProduct.Item("EMN", "最低气温"));
        items.add(new SelectorProduct.Item("Delta", "24小时变温"));
        selector_product.SetProducts(items);
        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                // 根据要素更改排序信息
                if (item.getId().equalsIgnoreCase("Delta")) {
                    sorter = "MIN";
                    txtSorter.setText("降温");
                } else if (item.getId().equalsIgnoreCase("EMN")) {
                    sorter = "MIN";
                    txtSorter.setText("升序");
                } else {
                    sorter = "MAX";
                    txtSorter.setText("降序");
                }

                // The sorter is set before loading so the first drawing of the new product already
                // uses it.
                SelectProduct(item.getId());
            }
        });
        selector_times.setListener(this);
        btnTempRank = (LinearLayout) findViewById(R.id.btnTempRank);
        btnTempRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the selector position back to the server list: position i reads entry
                // size-1-i, so with 24 entries position 0 reads entry 23. Nothing happens if no
                // list is loaded or the position is past the end.
                if(imageDataList != null && imageDataList.getDataList() !=null) {
                    int i = selector_times.GetPosition();
                    if(i < imageDataList.getDataList().size()) {
                        // 时次列表为倒序
                        String date = imageDataList.getDataList().get(imageDataList.getDataList().size() - 1 - i).getProductYmdhmi();
                        Intent intent = new Intent();
                        intent.setClass(ProductMonitorTemperatureMapActivity.this, ProductMonitorTemperatureRankActivity.class);
                        intent.putExtra("type", currType);
                        intent.putExtra("date", date);
                        ActivityUtils.activitySwitch(ProductMonitorTemperatureMapActivity.this, intent, true);
                    }
                }
            }
        });
        txtTempThreshold = (TextView) findViewById(R.id.txtTempThreshold);
        seekbarTempThreshold = (DiscreteSeekBar) findViewById(R.id.seekbarTempThreshold);
        layoutTempThreshold = (LinearLayout) findViewById(R.id.layoutTempThreshold);
        // The bar is a percentage from 0 to 100; 100 equals the default threshold value and is
        // labeled 全部 elsewhere.
        seekbarTempThreshold.setMax(100);
        seekbarTempThreshold.setMin(0);
        seekbarTempThreshold.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                if (fromUser) {
                    Log.i(TAG, "onProgressChanged： " + value);
                }
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                Log.i(TAG, "onStopTrackingTouch： " + seekBar.getProgress());
                // The progress is written into the threshold bean for the current product and zoom
                // band. When the config has no match, the returned bean is a fresh default and the
                // edit is not kept. When no config is loaded at all, the bar snaps back to 0.
                RainThreshold.RainBean.ThresholdsBean data = GetCurrentThreshold();
                if(data != null) {
                    data.setValue(seekBar.getProgress());
                    if (data.getValue() != 0)
                        txtTempThreshold.setText(String.format("%s", data.getValue())+"%");
                }
                else {
                    seekBar.setProgress(0);
                }

                // 重新绘制
                onPageChanged(selector_times.GetPosition());
            }
        });

        layoutTempThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThreshold();
            }
        });

        // 缩放时的回调
        mapController.SetMapZoomListener(new IMapProvider.MapZoomListener() {
            // After a zoom, a different zoom band can supply the active threshold, so the bar and
            // label are synced to its value; the listener returns true.
            @Override
            public boolean onZoom(int zoomLevel) {
                RainThreshold.RainBean.ThresholdsBean data = GetCurrentThreshold();
                if(data == null) {
                    seekbarTempThreshold.setProgress(0);
                }
                else {
                    seekbarTempThreshold.setProgress(data.getValue());
                    txtTempThreshold.setText(String.format("%s", data.getValue())+"%");
                    if (data.getValue() == 100) { // 阈值等级99
                        txtTempThreshold.setText("全部");
                    }
                }

                return true;
            }
        });

        legend_container = findViewById(R.id.legend_container);
        legend_icon = findViewById(R.id.legend_icon);
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        order_container = findViewById(R.id.order_container);
        txtSorter = findViewById(R.id.txtSorter);
        order_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSorter();
            }
        });

        // 地图滚动时关闭滑块条
        mapController.SetOnMapScrollListener(new IMapProvider.MapScrollListener() {
            @Override
            public void onScroll() {
                Log.i(TAG, "Close threshold");
                CloseThreshold();
            }
        });

        ImageUtils.Init(this);

        // 默认显示逐小时气温
        SelectProduct("ET1");
    }

    /**
     * 根据产品类型选择产品
     *
     * @param type 产品类型
     */
    protected void SelectProduct(String type) {
        // currType is assigned first so that both the task's onPostExecute check and toggleLegend
        // below see the new product.
        currType = type;
        // If the legend is open, clearing the flag and toggling reopens it, inflating the legend
        // image for the new currType.
        if(showLegend) {
            showLegend = false;
            toggleLegend();
        }
        // Runs on THREAD_POOL_EXECUTOR, so loads for different products can overlap; each result
        // is checked against currType before it is used.
        new AsyncTask<String, Void, List<String>>() {
            // The task's own list, times and calendar, filled on the worker thread; onPostExecute
            // hands the list and times to the activity.
            ImageDataList imageDataList;
            List<String> times = new ArrayList<>();
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));

            @Override
            protected void onPreExecute() {
                // 显示等待对话框
                indicator.ShowIndicator();
            }

            @Override
            protected List<String> doInBackground(String... params) {
                List<String> imgList = null;

                // 判断网络连接
                if (!ConfigUtils.haveInternet(ProductMonitorTemperatureMapActivity.this)) {
                    // A missing network is reported through errorHandler and gives null, which
                    // onPostExecute treats as a failed load.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                // 有网络取阈值定义文件
                if(tempThreshold == null) {
                    // 下载阈值文件
                    final String thresholdUrl = String.format("https://mds.quasaro.cn/mdsx/api/data/temperature/threshold");
                    // Fetched only while no config is held. If it fails to download or decrypt,
                    // the product load fails too, and the next selection tries again.
                    String thresholdJson = Downloader.DownloadUriStringContentWithCache(thresholdUrl, "UTF-8");
                    if (Converter.isEmpty(thresholdJson)) {
                        return null; // 数据获取失败
                    }
                    // 解密成原文
                    thresholdJson = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureMapActivity.this, thresholdJson);
                    if (Converter.isEmpty(thresholdJson)) {
                        return null; // 数据获取失败
                    }
                    // Assigned on the worker thread; UI-thread code such as GetCurrentThreshold
                    // reads it afterwards.
                    tempThreshold = JSON.parseObject(thresholdJson, RainThreshold.class);
                }

                String url = "";
                // 获取时间戳
                String ts = TimeUtils.GetTimeStamp(ProductMonitorTemperatureMapActivity.class.getName(), false, 2);
                // 产品类型
                String curr_type = params[0];
                url = String.format("https://mds.quasaro.cn/mdsx/api/data/temperature/transparent/%s?t=%s", curr_type, ts);
                String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                // A null download ends the load here; an empty result is caught after decryption.
                if (content == null) {
                    return null; // 数据获取失败
                }
                // 解密成原文
                content = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureMapActivity.this, content);
                if (Converter.isEmpty(content)) {
                    return null; // 数据获取失败
                }
                Log.i(TAG, "list content: " + content);
                // 解析json串
                imageDataList = JSON.parseObject(content, ImageDataList.class);
                // The parse fills the task's own imageDataList. The activity field only changes in
                // onPostExecute.
                if (imageDataList == null) { // 数据解析错误
                    Log.i(TAG, "数据解析错误：" + content);
                    return null;
                }

                imgList = new ArrayList<>(); // 图片地址列表
                imgList.clear();
                if (imageDataList != null && imageDataList.getDataList() != null) {
                    // 取图片地址
                    int len = imageDataList.getDataList().size();
                    // Walking from the last entry builds imgList and times in reverse server
                    // order, which the size-1-position lookups in the rank button and ShowStation
                    // rely on.
                    for (int i = len-1; i >=0 ; i--) {
                        imgList.add("http://image.quasaro.cn" + imageDataList.getDataList().get(i).getImgPath());
                        // 处理时间序列
                        String time = "", timeZone="";

                        // ET1 labels cover the hour that ends at the product time. An end of 08时
                        // gives a start of 07时 on the same day, so the short form MM月dd日07时-08时 is
                        // used. An end of 00时 gives a start of 23时 on the previous day, so the end
                        // keeps its day as dd日00时.
                        if (curr_type.equalsIgnoreCase("ET1")) {
                            timeZone = "GMT+8:00";

                            Date dtEnd = Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(),
                                    "yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone));

                            Date dtStart = new Date();
                            dtStart.setTime(dtEnd.getTime()-Constants.TICK_HOUR);

                            // 跨天时的格式
                            time = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-"
                                    + Converter.Date2String(dtEnd, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));

                            // 算出当天是几号
                            calendar.setTime(dtStart);
                            int dayDtStart = calendar.get(Calendar.DAY_OF_MONTH);
                            calendar.setTime(dtEnd);
                            int dayDtEnd = calendar.get(Calendar.DAY_OF_MONTH);
                            if (dayDtStart == dayDtEnd) {
                                time = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-"
                                        + Converter.Date2String(dtEnd, "HH时", TimeZone.getTimeZone("GMT+8:00"));
                            }
                            times.add(String.format("时间：%s", time));
                        } else if (curr_type.equalsIgnoreCase("Delta")) {
                            // Delta labels span 24 hours but print the end first and the start
                            // second; an end at 08时 on day d gives MM月dd日08时 followed by the
                            // previous day's dd日08时.
                            timeZone = "GMT+8:00";

                            Date dtEnd = Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(),
                                    "yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone));
                            Date dtStart = new Date();
                            dtStart.setTime(dtEnd.getTime()-24*Constants.TICK_HOUR);

                            time = Converter.Date2String(dtEnd, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-"
                                    + Converter.Date2String(dtStart, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
                            times.add(String.format("时间：%s", time));
                        } else if (curr_type.equalsIgnoreCase("EMX") || curr_type.equalsIgnoreCase("EMN")) {
                            // EMX and EMN are daily: the time is parsed as yyyyMMdd and shown as
                            // MM月dd日. A type matching none of these branches adds an image URL but
                            // no time label.
                            timeZone = "GMT+8:00";

                            Date dtEnd = Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(),
                                    "yyyyMMdd", TimeZone.getTimeZone(timeZone));
                            time = Converter.Date2String(dtEnd, "MM月dd日", TimeZone.getTimeZone(timeZone));
                            times.add(String.format("时间：%s", time));
                        }
                    }
                } else {
                    Log.i(TAG, "透明图接口返回为空");
                    return null;
                }
                return imgList;
            }

            @Override
            protected void onPostExecute(List<String> list) {
                // 已切换到其他产品时丢弃，由其他产品的任务关闭等待对话框
                if (!type.equals(currType)) {
                    return;
                }
                // A failed load keeps the previous product's list, times and image URLs and only
                // hides the indicator.
                if (list == null) {
                    indicator.dismiss();
                } else {
                    // The bar is synced to the new product's threshold at the current zoom before
                    // the times are installed.
                    RainThreshold.RainBean.ThresholdsBean dataThreshold = GetCurrentThreshold();
                    if(dataThreshold == null) {
                        seekbarTempThreshold.setProgress(0);
                    }
                    else {
                        seekbarTempThreshold.setProgress(dataThreshold.getValue());
                        if (dataThreshold.getValue() == 100) { // 阈值等级99
                            txtTempThreshold.setText("全部");
                        } else {
                            txtTempThreshold.setText(String.format("%s", dataThreshold.getValue())+"%");
                        }
                    }

                    // All three fields are replaced together so image URLs, labels and the server
                    // list stay aligned.
                    imgList = list;
                    ProductMonitorTemperatureMapActivity.this.imageDataList = imageDataList;
                    ProductMonitorTemperatureMapActivity.this.times = times;
                    // 判断时次列表是否有数据
                    if (times.size() == 0) {
                        // With no entries the selector shows a message; nothing on the map is
                        // redrawn here.
                        selector_times.SetTimes("此时刻没有预报产品");
                    } else {
                       // The listener is detached while the new times are installed, so no
                       // page-change notification from the rebuild is delivered. It is reattached
                       // before SetPosition selects times.size()-1, the server list's first entry.
                       selector_times.setListener(null);
                       selector_times.SetTimes(times);
                       selector_times.setListener(ProductMonitorTemperatureMapActivity.this);
                       selector_times.SetPosition(times.size()-1);
                    }

                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currType);
    }

    /**
     * 时次切换的回调接口
     *
     * @param position 切换后的页面位置
     */
    @Override
    public void onPageChanged(int position) {
        // 时间变化时关闭阈值窗口
        CloseThreshold();

        // 关闭气泡
        mapController.CloseInfoWindow();
        // 当前时次无产品时清空图层
        if(imageDataList == null || imageDataList.getDataList() == null || position >= imageDataList.getDataList().size()
                || imageDataList.getDataList().get(position) == null)
        {
            // Reached when no list is loaded or the position lies past the server list. Overlays
            // are cleared so no stale image stays, and the indicator is hidden.
            Log.i(TAG, "当前时次无产品");
            mapController.ClearOverlays();
            mapController.Invalidate();
            indicator.dismiss();
            return;
        }

        // 移除图层
        mapController.ClearOverlays();
        // One image overlay per time; the transparent image is stretched between two fixed corner
        // points given as latitude and longitude.
        ImageInfo imageInfo = new ImageInfo();
        // 图片范围
        imageInfo.setPointWS(new GeoPoint(57.75, 66.59));
        imageInfo.setPointEN(new GeoPoint(5.1, 143.3));
        String url = imgList.get(position);
        url = url.replace("/medium", ""); // 大图
        imageInfo.setImgURL(url);
        imageInfo.setThresholdHide(9);
        List<ImageInfo> imgs = new ArrayList<ImageInfo>();
        imgs.add(imageInfo);
        // 添加图层
        mapController.DrawImages(imgs);

        // Station values are fetched after the image is placed. ShowStation reads the selector
        // position itself, not the position passed here.
        ShowStation(); // 显示气温数据
        mapController.Invalidate();
    }

    /**
     * 显示气温数据
     */
    protected void ShowStation() {
        // Captured so the async result can be dropped if the selector has moved on before it
        // arrives.
        int current = selector_times.GetPosition();
        if (imageDataList == null || imageDataList.getDataList() == null)
            return;

        Log.i(TAG, "imageDataList : " + JSON.toJSONString(imageDataList));
        Log.i(TAG, "position : " + current);

        // 倒序，列表最后一个是最新的
        String time = imageDataList.getDataList().get(imageDataList.getDataList().size()-1 - current).getProductYmdhmi();
        String timeZone = "GMT+8:00";
        String strTime = "";
         // strTime is the station request key. ET1 and Delta keep the hour as yyyyMMddHH, so 08:00
         // ends in 08. EMX and EMN have only a date, so 00 is appended to keep the same length.
         // timeSubTitle becomes the subtitle of the marker popups.
         if (currType.equalsIgnoreCase("ET1")) {
            strTime = Converter.Date2String(Converter.String2Date(time, "yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone)),
                    "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));

            Date dtEnd = Converter.String2Date(time,"yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone));
            Date dtStart = new Date();
            dtStart.setTime(dtEnd.getTime()-Constants.TICK_HOUR);

            // 算出当天是几号
            calendar.setTime(dtStart);
            int dayDtStart = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.setTime(dtEnd);
            int dayDtEnd = calendar.get(Calendar.DAY_OF_MONTH);
            // Same day-of-month test as the ET1 labels in SelectProduct, so the subtitle matches
            // the selector text.
            if (dayDtStart == dayDtEnd) {
                timeSubTitle = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-"
                        + Converter.Date2String(dtEnd, "HH时", TimeZone.getTimeZone("GMT+8:00"));
            } else {
                timeSubTitle = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-"
                        + Converter.Date2String(dtEnd, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));

            }
        } else if (currType.equalsIgnoreCase("Delta")) {
            // For Delta the subtitle shows only the end time, not the 24-hour span used in the
            // selector label.
            strTime = Converter.Date2String(Converter.String2Date(time, "yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone)),
                    "yyyyMMddHH", TimeZone.getTimeZone(timeZone));
            // 显示为副标题
            timeSubTitle = Converter.Date2String(Converter.String2Date(time, "yyyyMMdd HH:mm", TimeZone.getTimeZone(timeZone)),
                    "MM月dd日HH时", TimeZone.getTimeZone(timeZone));
        } else if (currType.equalsIgnoreCase("EMX") || currType.equalsIgnoreCase("EMN")) {
            strTime = Converter.Date2String(Converter.String2Date(time, "yyyyMMdd", TimeZone.getTimeZone(timeZone)),
                    "yyyyMMdd", TimeZone.getTimeZone(timeZone)) + "00";
            // 显示为副标题
            timeSubTitle = Converter.Date2String(Converter.String2Date(time, "yyyyMMdd", TimeZone.getTimeZone(timeZone)),
                    "MM月dd日", TimeZone.getTimeZone(timeZone));
        }
        Log.i(TAG, "strTime: " + strTime);
        // Cleared on the UI thread before the request. onPostExecute stores only a non-null
        // result, so a failed request leaves tempData null and no markers are drawn.
        tempData = null; // 重置气温数据
        // Captured for both the URL and the staleness check, so a product switch during the
        // request cannot mix data.
        final String type = currType;

        // 逐小时，最高温，最低温，变温
        new AsyncTask<String, Void, RainRankVO.DataBean[]>() {
            @Override
            protected RainRankVO.DataBean[] doInBackground(String... strings) {
                // 判断网络连接
                if (!ConfigUtils.haveInternet(ProductMonitorTemperatureMapActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }
                // 获取时间戳
                String ts = TimeUtils.GetTimeStamp(ProductMonitorTemperatureMapActivity.class.getName(), false, 2);
                // 请求参数
                String url = String.format("https://mds.quasaro.cn/mdsx/api/data/temperature/station/%s/%s?t=%s", type, strings[0], ts);
                // Station data follows the same download, decrypt and parse steps as the image
                // list, keyed by type and strTime.
                String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                if (content == null) {
                    return null; // 数据获取失败
                }
                // 解密成原文
                content = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureMapActivity.this, content);
                if (Converter.isEmpty(content)) {
                    return null; // 数据获取失败
                }
                Log.i(TAG, "station content: " + content);

                // 解析数据
                try {
                    // Any parse failure, including a response without data, lands in the catch and
                    // gives null. The beans are sorted off the UI thread, and GetThresholdLevel's
                    // index arithmetic depends on that order.
                    RainRankVO vo = JSON.parseObject(content, RainRankVO.class);
                    RainRankVO.DataBean[] beans = vo.getData().toArray(new RainRankVO.DataBean[vo.getData().size()]);
                    Arrays.sort(beans, RainRankVO.DataBean.desc);
                    return beans;
                } catch (Exception e) {
                    Log.e(TAG, "数据问题：" + e.getMessage(), e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(RainRankVO.DataBean[] data) {
                // 产品或时次已切换时丢弃
                if(data != null && type.equals(currType) && current == selector_times.GetPosition()) {
                    // tempData is set only here, on the UI thread, and drawing follows at once.
                    tempData = data;
                    Log.i(TAG, "Start show station mark");
                    // 站点标记
                    ShowStationMarker();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strTime);
    }

    /**
     * 显示数据站点
     */
    public void ShowStationMarker() {

        // Draws each station value as a text overlay, then a balloon for each VIP entry in the
        // config.
        if(tempData == null)
            return;
        Log.i(TAG, "tempData: " + tempData.length);
        List<TextInfo> textInfoList = new ArrayList<TextInfo>();
        TextInfo textInfo = null;
        // A 16dp text size, converted to pixels.
        int textSize = Converter.dip2px(this, 16);

        List<String> stationVipList = new ArrayList<String>(); // 重点测站列表
        // 重点阈值的站点
        if(tempThreshold != null && tempThreshold.getVip() != null) {
            // VIP station ids from the config; these stations skip the percentile filter.
            for (int k = 0; k < tempThreshold.getVip().size(); k++) {
                stationVipList.add(tempThreshold.getVip().get(k).getStation());
            }
        }

        // 倒序遍历
        for(int i=tempData.length-1; i>=0; i--) {
            if(tempData == null || i >= tempData.length)
                return;

            // Each station is built on its own; an exception from one station's data skips only
            // that station.
            try {
                textInfo = new TextInfo();
                textInfo.setText(String.valueOf(tempData[i].getValue()));
                textInfo.setPoint(new GeoPoint(tempData[i].getLat(), tempData[i].getLon()));
                textInfo.setSize(textSize);

                // 为了详细数据时用
                String province, stationName, stationId;
                province = tempData[i].getProvince();
                stationName = tempData[i].getStationName();
                stationId = tempData[i].getStationId();

                textInfo.setTitle(String.format("站名：%s", stationName));
                textInfo.setSubtitle("时间：" + timeSubTitle);
                // Delta: 变温
                if (currType.equalsIgnoreCase("Delta")) {
                    textInfo.setDescription("变温：" + tempData[i].getValue() +"°C");
                } else {
                    textInfo.setDescription("气温：" + tempData[i].getValue() +"°C");
                }

                // These keys must match the reads in the popup's OnClick below, which passes them
                // to the chart screen.
                Map<String, String> d = new HashMap<String, String>();
                d.put("province", province);
                d.put("stationname", stationName);
                d.put("stationid", stationId);
                textInfo.setData(d);
                textInfo.setListener(new CardPopWindow.OnClickListener() {
                    @Override
                    public void OnClick(Map<String, String> data) {
                        if (data != null) {
                            Intent intent = new Intent();
                            intent.setClass(ProductMonitorTemperatureMapActivity.this, ProductMonitorTemperatureChartActivity.class);
                            intent.putExtra("province", data.get("province"));
                            intent.putExtra("stationName", data.get("stationname"));
                            intent.putExtra("stationId", data.get("stationid"));
                            ActivityUtils.activitySwitch(ProductMonitorTemperatureMapActivity.this, intent, true);
                        } else {
                            Log.i(TAG, "prop is null");
                        }
                    }
                });

                // VIP stations get level 0 and orange text; the rest take a level from
                // GetThresholdLevel, where 99 means hidden.
                if (stationVipList.contains(stationId)) {
                    textInfo.setThresholdLevel(0);
                    textInfo.getPaint().setColor(Color.parseColor("#FF8000")); // 重点预警用橘色
                } else {
                    textInfo.setThresholdLevel(GetThresholdLevel(tempData[i].getValue()));
                }
                textInfoList.add(textInfo);
            } catch (Exception ex) {
                // 跳过异常站点数据
            }
        }

        // 添加图层
        mapController.DrawText(textInfoList);
        // The balloon icon is scaled to a 35dp square and placed at each VIP entry's configured
        // lat and lng at level 0.
        int size = Converter.dip2px(this, 35);
        Drawable balloon = getResources().getDrawable(R.mipmap.ball_orange);
        Drawable balloonResize = BitmapUtils.zoomDrawable(balloon, size, size);

        if(tempThreshold != null && tempThreshold.getVip() != null) {
            Log.i(TAG, "Show VIP: " + tempThreshold.getVip().size());
            MarkerInfo marker;
            List<MarkerInfo> markerInfos = new ArrayList<MarkerInfo>();
            for (int k = 0; k < tempThreshold.getVip().size(); k++) {
                marker = new MarkerInfo();
                marker.setIcon(balloonResize);
                marker.setPosition(new GeoPoint(tempThreshold.getVip().get(k).getLat(), tempThreshold.getVip().get(k).getLng()));
                marker.setThresholdLevel(0);
                markerInfos.add(marker);
            }
            mapController.DrawMarker(markerInfos);
        }

        mapController.Invalidate();
    }

    @Override
    public void onDataRefresh() {

    }

    // 阈值窗口显示时将其关闭
    protected void CloseThreshold() {
        if(thresholdShow) {
            toggleThreshold();
        }
    }

    protected void toggleThreshold() {
        if(thresholdShow) {
            // Collapsing shrinks the container to 44dp and hides the bar; expanding stretches it
            // to the parent width. thresholdShow records which state is active.
            int width =  Converter.dip2px(this, 44);
            ViewGroup.LayoutParams params = layoutTempThreshold.getLayoutParams();
            params.width = width;
            layoutTempThreshold.setLayoutParams(params);
            seekbarTempThreshold.setVisibility(View.GONE);
            thresholdShow = false;
        } else {
            // 显示进度条
            seekbarTempThreshold.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = layoutTempThreshold.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutTempThreshold.setLayoutParams(params);
            thresholdShow = true;
        }
    }


    // 当前缩放等级的阈值设置
    public RainThreshold.RainBean.ThresholdsBean GetCurrentThreshold() {
        // 阈值文件未读到时返回null
        if (tempThreshold == null)
            return null;
        // Thresholds are scanned from last to first, and the first whose level is at or below the
        // map zoom wins. With levels 5, 8 and 11 at zoom 9, 11 fails and 8 is returned; at zoom 4
        // none match. With no entry for the type, or no match, the default below is used.
        for (RainThreshold.RainBean data : tempThreshold.getRain()) {
            if(data.getType().equalsIgnoreCase(currType)) { // 当前类型
                int level = mapController.getZoomLevel();
                Log.i(TAG, "map level: " + level);

                for(int i=data.getThresholds().size()-1; i>=0; i --) {
                    if(data.getThresholds().get(i).getLevel() <= level) { // 满足阈值以上
                        Log.i(TAG, "threshold: " + data.getThresholds().get(i).getLevel());
                        return data.getThresholds().get(i); // 等级大的优先
                    }
                }
            }
        }

        // 未配置时阈值为100，等级99
        RainThreshold.RainBean.ThresholdsBean data = new RainThreshold.RainBean.ThresholdsBean();
        // The default has value 100 and level 99. It is a new object on each call, so changes made
        // to it are lost.
        data.setValue(100);
        data.setLevel(99);
        Log.i(TAG, "threshold: " + 99);
        return data;
    }

    // 根据值获取阈值等级
    public int GetThresholdLevel(double value) {
        // Each threshold's value is a percentage turned into an index into tempData. With 201
        // stations and value 25, the index is 200*25/100 = 50. Under MAX a station qualifies if
        // its value is at least tempData[50]; under MIN the mirrored index 150 is used and the
        // value must be at most tempData[150]. Thresholds are tried in config order, and the first
        // match gives the level.
        for (RainThreshold.RainBean threshold : tempThreshold.getRain()) {
            if (threshold.getType().equalsIgnoreCase(currType)) {
                for (RainThreshold.RainBean.ThresholdsBean dataThreshold : threshold.getThresholds()) {
                    // Integer division truncates: 10 stations with value 25 gives 9*25/100 = 2.
                    int index = ((tempData.length - 1) * dataThreshold.getValue()) / 100;
                    if (index >= 0 && index < tempData.length) {
                        if(sorter.equalsIgnoreCase("MAX")) {
                            double v = tempData[index].getValue();
                            if (value >= v) {
                                return dataThreshold.getLevel();
                            }
                        } else {
                            double v = tempData[tempData.length-1 - index].getValue();
                            if (value <= v) {
                                return dataThreshold.getLevel();
                            }
                        }
                    }
                }
            }
        }

        // Stations matching no threshold get level 99, which is not shown.
        return 99; //不显示
    }

    /**
     * Opening inflates the legend layout, picks its image by currType and wraps the container
     * around it. Closing restores the 44dp icon and its background.
     */
    public void toggleLegend() {
        Log.i(TAG, "toggleLegend");
        if(!showLegend) {
            // 展示图例
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            LinearLayout legend = (LinearLayout) inflater.inflate(R.layout.legend_monitor_temper, null);
            ImageView imge_temperature = legend.findViewById(R.id.imge_legend_temperature);
            if (currType.equalsIgnoreCase("ET1")) {
                imge_temperature.setImageResource(R.mipmap.legend_temper);
            } else if (currType.equalsIgnoreCase("Delta")) {
                imge_temperature.setImageResource(R.mipmap.legend_temper_delta);
            } else {
                imge_temperature.setImageResource(R.mipmap.legend_temp_mxn);
            }
            legend_container.removeAllViews();
            legend_container.addView(legend);

            ViewGroup.LayoutParams params = legend_container.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height= ViewGroup.LayoutParams.WRAP_CONTENT;
            legend_container.setLayoutParams(params);
            legend_container.setBackground(getResources().getDrawable(R.drawable.radius_corner_solid));
            showLegend = true;
        } else {
            int size = Converter.dip2px(this, 44);
            ViewGroup.LayoutParams params = legend_container.getLayoutParams();
            params.width = size;
            params.height = size;
            legend_container.setLayoutParams(params);
            legend_container.removeAllViews();
            legend_container.addView(legend_icon);
            legend_container.setBackground(getResources().getDrawable(R.drawable.product_corner));
            showLegend = false;
        }
        // The click listener is set again after every toggle, with the same action as the one set
        // in onCreate.
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });
    }

    public void toggleSorter() {
        // Delta and the other products flip MAX and MIN the same way and differ only in label
        // text.
        if (currType.equalsIgnoreCase("Delta")) {
            if(sorter.equalsIgnoreCase("MAX")) {
                sorter = "MIN";
                txtSorter.setText("降温");
            } else {
                sorter = "MAX";
                txtSorter.setText("升温");
            }
        } else {
            if(sorter.equalsIgnoreCase("MAX")) {
                sorter = "MIN";
                txtSorter.setText("升序");
            } else {
                sorter = "MAX";
                txtSorter.setText("降序");
            }
        }

        // Redraws the current time so station data is fetched again and levels are recomputed with
        // the new direction.
        onPageChanged(selector_times.GetPosition());
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to UMShareAPI so share flows started from this screen can
        // deliver their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


}
