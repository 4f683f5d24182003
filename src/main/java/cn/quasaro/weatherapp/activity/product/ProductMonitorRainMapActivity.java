/*
 * Shows rainfall images on a map for five accumulation periods (ER1 to ER72), with a time
 * selector, a threshold slider, a legend and station value labels. SelectProduct starts a
 * background task that loads the threshold configuration once and then this product's image list.
 * Its onPostExecute copies the lists into the activity fields and fills the time selector, whose
 * page changes reach onPageChanged. onPageChanged draws the image and calls ShowStation, which
 * runs a second task for station values; ShowStationMarker then draws them using the threshold
 * rules from GetCurrentThreshold and GetThresholdLevel. Both tasks drop their results if currType
 * or the selected time changed while they ran.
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
 * 降水实况地图页面
 */
public class ProductMonitorRainMapActivity extends BaseActivity
        implements SelectorTimesX.OnPageChangedListener{
    private static final String TAG = ProductMonitorRainMapActivity.class
            .getSimpleName();

    //region Variables
    /**
     * 产品选择组件
     */
    SelectorProduct selector_product;
    /**
     * 时间选择组件
     */
    SelectorTimesX selector_times;
    /**
     * 地图组件
     */
    MapViewController mapController;
    /**
     * 日历
     */
    Calendar calendar = Calendar.getInstance(TimeZone
            .getTimeZone("GMT+8:00"));
    /**
     * 当前产品
     */
    private String currType = "";
    /**
     * 图片数据列表
     */
    List<String> imgList = new ArrayList<>();
    /**
     * 时间列表
     */
    List<String> times = new ArrayList<>();
    /**
     * 图片数据列表
     */
    ImageDataList imageDataList;
    /**
     * 雨量阈值配置
     */
    RainThreshold rainThreshold = null;
    /**
     * 按钮：降水过程
     */
    LinearLayout btnRainSum;
    /**
     * 按钮：降水排行
     */
    LinearLayout btnRainRank;
    /**
     * 描述：降水阈值
     */
    TextView txtRainThreshold;
    /**
     * 进度条：降水阈值
     */
    DiscreteSeekBar seekbarRainThreshold;
    /**
     * 容器：降水阈值
     */
    LinearLayout layoutRainThreshold;
    /**
     * 标题宽度
     */
    int titleWidth = 0;
    /**
     * 时间副标题
     */
    String timeSubTitle = "";
    /**
     * 面板是否打开
     */
    boolean thresholdShow = false;
    /**
     * 容器：图例
     */
    LinearLayout legend_container;
    /**
     * 图标：图例
     */
    ImageView legend_icon;
    /**
     * 是否显示图例
     */
    public boolean showLegend = false;

    //endregion

    //region 事件处理

    /**
     * 页面主事件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up and their listeners attached before the closing SelectProduct("ER1")
        // call, because that call's task writes into the selector, slider and text views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_rain_map);

        setTitle("降水");
        setSns(true);

        this.selector_product = (SelectorProduct) this
                .findViewById(R.id.selector_product);
        this.selector_times = (SelectorTimesX) this
                .findViewById(R.id.selector_times);
        this.mapController = (MapViewController) this.findViewById(R.id
                .mapViewController);

        //计算标题宽度
        int width = ConfigUtils.getDeviceWidth(this);
        // titleWidth is the screen width minus 167 dp in pixels. For example, if 167 dp comes to
        // 501 px on a 1080 px screen, titleWidth is 579, which is above 340, so the time labels
        // get the 时间： prefix.
        int px = Converter.dip2px(this, 167);
        titleWidth = width - px;
        Log.i(TAG, "titleWidth: " + titleWidth);

        //产品列表
        List<SelectorProduct.Item> items = new ArrayList<>();
        // Each id is "ER" followed by an hour count; SelectProduct and ShowStation strip "ER" and
        // parse the rest as the number of hours in the period.
        items.add(new SelectorProduct.Item("ER1", "1小时"));
        items.add(new SelectorProduct.Item("ER6", "6小时"));
        items.add(new SelectorProduct.Item("ER24", "24小时"));
        items.add(new SelectorProduct.Item("ER48", "48小时"));
        items.add(new SelectorProduct.Item("ER72", "72小时"));

        //按钮：降水过程
        this.btnRainSum = (LinearLayout) this.findViewById(R.id.btnRainSum);
        // Passes the currently selected product type, so the search page opens with the product
        // shown on the map.
        this.btnRainSum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(ProductMonitorRainMapActivity.this,
                        ProductMonitorRainDateSearchActivity.class);
                intent.putExtra("type", currType);
                ActivityUtils.activitySwitch(ProductMonitorRainMapActivity.this,
                        intent,
                        true);
            }
        });

        // Picking an item reloads everything through SelectProduct with that item's id.
        this.selector_product.SetProducts(items);
        this.selector_product
                .SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
                    @Override
                    public void OnClick(SelectorProduct.Item item) {
                        SelectProduct(item.getId());
                    }
                });

        // Selector page changes are routed to onPageChanged; SelectProduct's onPostExecute
        // detaches and reattaches this listener around SetTimes.
        this.selector_times.setListener(this);

        //按钮：降水排行
        btnRainRank = (LinearLayout) findViewById(R.id.btnRainRank);
        btnRainRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a loaded list and a position inside it; the rank page gets the selected
                // entry's product time as its "date" extra. Positions run in reverse order of
                // dataList, as in ShowStation.
                if (imageDataList == null) return;
                if (imageDataList.getDataList() == null) return;
                // The position indexes times and imgList, which run in reverse order of dataList,
                // so a position past the end of dataList is rejected.
                int position = selector_times.GetPosition();
                if (position >= imageDataList.getDataList().size()) {
                    return;
                }
                //当前选中产品时刻
                String date = imageDataList.getDataList()
                        .get(imageDataList.getDataList().size() - 1 - position).getProductYmdhmi();

                Intent intent = new Intent();
                intent.setClass(ProductMonitorRainMapActivity.this,
                        ProductMonitorRainRankActivity.class);
                intent.putExtra("type", currType);
                intent.putExtra("date", date);
                ActivityUtils.activitySwitch(ProductMonitorRainMapActivity.this, intent,
                        true);
            }
        });


        this.txtRainThreshold = (TextView) this.findViewById(R.id.txtRainThreshold);
        this.seekbarRainThreshold = (DiscreteSeekBar) this.findViewById(R.id
                .seekbarRainThreshold);
        this.layoutRainThreshold = (LinearLayout) this.findViewById(R.id.layoutRainThreshold);
        //初始化进度条数据
        this.seekbarRainThreshold.setMax(200);
        // The slider runs from 0 to 200, and its progress is used directly as the threshold value
        // in mm.
        this.seekbarRainThreshold.setMin(0);
        this.seekbarRainThreshold
                .setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
                    @Override
                    public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean
                            fromUser) {
                        // Only changes made by the user are logged; setProgress calls from the
                        // zoom listener and from onPostExecute also arrive here.
                        if (fromUser) {
                            Log.i(TAG, "onProgressChanged： " + value);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
                        // The threshold is applied only when the touch ends, not on every step, so
                        // the map is redrawn once per drag.
                        Log.i(TAG, "onStopTrackingTouch： " + seekBar.getProgress());
                        //根据值计算阈值
                        RainThreshold.RainBean.ThresholdsBean threshold = GetCurrentThreshold();
                        // GetCurrentThreshold returns null only while the threshold configuration
                        // has not been loaded yet.
                        if (threshold != null) {
                            //设置文本
                            threshold.setValue(seekBar.getProgress());
                            txtRainThreshold.setText(String.format("%smm", threshold
                                    .getValue()));
                        } else {
                            //如果没读到阈值信息就显示全部
                            txtRainThreshold.setText("全部");
                        }
                        //刷新当前时次
                        onPageChanged(selector_times.GetPosition());
                    }
                });

        // Tapping the slider container opens or closes the panel.
        this.layoutRainThreshold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleThreshold();
            }
        });

        // The threshold depends on the zoom level, so on every zoom the slider and text are reset
        // to the entry GetCurrentThreshold picks for the new level.
        this.mapController.SetMapZoomListener(new IMapProvider.MapZoomListener() {
            @Override
            public boolean onZoom(int level) {
                RainThreshold.RainBean.ThresholdsBean threshold = GetCurrentThreshold();
                // Same display rule as in SelectProduct's onPostExecute: with no configuration the
                // slider goes to 0 and the text says 全部.
                if (threshold == null) {
                    seekbarRainThreshold.setProgress(0);
                    txtRainThreshold.setText("全部");
                } else {
                    seekbarRainThreshold.setProgress(threshold.getValue());
                    txtRainThreshold.setText(String.format("%smm", threshold
                            .getValue()));
                }
                // Returns true to the map provider after updating the slider and text.
                return true;
            }
        });

        //初始化图例
        legend_container = (LinearLayout) findViewById(R.id.legend_container);
        legend_icon = (ImageView) findViewById(R.id.legend_icon);
        // toggleLegend sets this same listener again on each call.
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        // Any map scroll collapses the threshold panel, if it is open.
        this.mapController.SetOnMapScrollListener(new IMapProvider.MapScrollListener() {
            @Override
            public void onScroll() {
                Log.i(TAG, "Close threshold");
                CloseThreshold();
            }
        });

        //初始化图片组件
        ImageUtils.Init(this);
        //调用产品切换函数，显示首个产品雨量等值面图
        SelectProduct("ER1");
    }


    /**
     * 产品切换事件处理函数
     */
    protected void SelectProduct(String id) {
        //记录当前选中的产品类型
        currType = id;
        //如果当前显示图例
        if (showLegend) {
            // Clearing the flag first makes toggleLegend take its expand branch, so an open legend
            // is rebuilt with the layout for the new product and stays open.
            showLegend = false;
            toggleLegend();
        }
        //调用后台线程
        new AsyncTask<String, Void, List<String>>() {
            // The task's own lists and calendar, filled on the worker thread; onPostExecute hands
            // the lists to the activity.
            ImageDataList imageDataList;
            List<String> imgList = new ArrayList<>();
            List<String> times = new ArrayList<>();
            // The task's own calendar, used only on the worker thread; ShowStation uses the
            // activity's calendar on the UI thread.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));

            @Override
            protected void onPreExecute() {
                // The indicator opened here is closed in onPostExecute, unless another product was
                // chosen meanwhile; in that case the newer task closes it.
                indicator.ShowIndicator();
            }

            @Override
            protected List<String> doInBackground(String... params) {
                //确保网络连接正常
                if (!ConfigUtils.haveInternet(ProductMonitorRainMapActivity.this)) {
                    // With no connection the error handler is notified and null is returned, so
                    // onPostExecute only closes the indicator.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return null;
                }

                //region 读取产品配置信息
                //如果产品配置信息不存在则下载全量配置信息
                if (rainThreshold == null) {
                    //下载产品配置信息
                    String url = String.format("https://mds.quasaro.cn/mdsx/api/data/rain/threshold");
                    // The threshold configuration is fetched only while the field is null. It is
                    // written on the worker thread and then reused by every later product switch.
                    String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                    //检测内容合法性
                    if (Converter.isEmpty(content)) {
                        // An empty download or empty decoded text ends the task with null, before
                        // any image list is requested.
                        return null;
                    }

                    //解密并解压数据
                    content = Encoder.DecryptCompressedBase64(ProductMonitorRainMapActivity
                            .this, content);
                    if (Converter.isEmpty(content)) {
                        return null;
                    }
                    //解析配置信息
                    rainThreshold = JSON.parseObject(content, RainThreshold.class);
                }
                //endregion

                //region 读取透明图下载地址
                //当前时间戳
                String t = TimeUtils.GetTimeStamp(ProductMonitorRainMapActivity
                        .class.getName(), false, 2);
                //参数
                String type = params[0];

                //下载透明图列表
                String url = String.format("https://mds.quasaro.cn/mdsx/api/data/rain/transparent/%s?t=%s", type, t);
                // The t timestamp from TimeUtils is added to the query; the response is then
                // decrypted and decompressed like the configuration.
                String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                if (content == null) {
                    return null;
                }
                //解密并解压数据
                content = Encoder.DecryptCompressedBase64(ProductMonitorRainMapActivity.this,
                        content);
                if (Converter.isEmpty(content)) {
                    return null;
                }
                Log.i(TAG, "content: " + content);

                //解析透明图列表
                imageDataList = JSON
                        .parseObject(content, ImageDataList.class);
                // A parse result of null is logged with the content that failed.
                if (imageDataList == null) {
                    Log.i(TAG, "数据解析错误：" + content);
                    return null;
                }
                // Both lists are the task's own; imgList itself is returned, and onPostExecute
                // hands it and times to the activity.
                /*
                 *处理返回结果
                 */
                if (imageDataList == null || imageDataList.getDataList() == null) {
                    Log.i(TAG, "透明图接口返回为空");
                    return null;
                }

                // Walks dataList from its last entry to its first. Selector position k therefore
                // maps to dataList index size-1-k, the rule that ShowStation and the rank button
                // use.
                for (int i = imageDataList.getDataList().size() - 1; i >= 0; i--) {
                    // The stored image path is appended to a fixed image host; onPageChanged later
                    // removes "/medium" from this URL.
                    imgList.add("http://image.quasaro.cn" + imageDataList
                            .getDataList().get(i).getImgPath());

                    String TIME_ZONE = "GMT+8:00";
                    //当前时间
                    Date dtEnd = Converter.String2Date(imageDataList.getDataList().get(i)
                            .getProductYmdhmi(), "yyyyMMdd HH:mm", TimeZone.getTimeZone
                            (TIME_ZONE));
                    //根据当前产品小时数，计算降水起始时刻
                    Date dtStart = new Date();
                    // The start is the end time minus TICK_HOUR times the hour count. For example,
                    // ER6 with an end at 02:00 gives a start at 20:00 on the previous day.
                    dtStart.setTime(dtEnd.getTime() - Constants.TICK_HOUR * Integer.parseInt(type
                            .replace("ER", "")));

                    //判断起始时刻日期是否为当前时刻日期
                    calendar.setTime(dtStart);
                    // The day-of-month of start and end is compared to choose the label format.
                    int dayDtStart = calendar.get(Calendar.DATE);
                    calendar.setTime(dtEnd);
                    int dayDtEnd = calendar.get(Calendar.DATE);

                    //如果是同一天，返回形式为MM月dd日HH时-HH时
                    //如果不是同一天，返回形式为MM月dd日HH时-dd日HH时
                    String time = "";
                    // Same day: the end shows only the hour, e.g. 07月05日08时-14时. Different days:
                    // the end also shows the day, e.g. 07月04日20时-05日02时.
                    if (dayDtStart == dayDtEnd) {
                        time = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone
                                .getTimeZone(TIME_ZONE))
                                + "-" + Converter.Date2String(dtEnd, "HH时", TimeZone
                                .getTimeZone(TIME_ZONE));
                    } else {
                        time = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone
                                .getTimeZone(TIME_ZONE))
                                + "-" + Converter.Date2String(dtEnd, "dd日HH时", TimeZone
                                .getTimeZone(TIME_ZONE));

                    }
                    // titleWidth was computed once in onCreate; when it is 340 px or less, the
                    // label has no 时间： prefix, which leaves more room in the selector.
                    if (titleWidth <= 340) {
                        times.add(time);
                    } else {
                        times.add(String.format("时间：%s", time));
                    }
                }
                // times is filled in the same loop, so times and imgList always have the same
                // length and the same order.
                return imgList;
                //endregion
            }

            @Override
            protected void onPostExecute(List<String> list) {
                //已切换到其他产品时丢弃，由其他产品的任务关闭等待窗口
                if (!id.equals(currType)) {
                    return;
                }
                //如果获取数据为空，则关闭等待窗口
                if (list == null) {
                    // Every failure in doInBackground comes back as null, so only the indicator is
                    // closed; the lists and the map keep what they showed before.
                    indicator.dismiss();
                    return;
                }

                //调用图层阈值变化事件
                RainThreshold.RainBean.ThresholdsBean threshold = GetCurrentThreshold();
                // The slider and text are set for the new product at the current zoom before the
                // time list triggers any redraw.
                if (threshold == null) {
                    seekbarRainThreshold.setProgress(0);
                    txtRainThreshold.setText("全部");
                } else {
                    seekbarRainThreshold.setProgress(threshold.getValue());
                    txtRainThreshold.setText(String.format("%smm", threshold
                            .getValue()));
                }

                //设置图片列表
                ProductMonitorRainMapActivity.this.imgList = list;
                // The lists are replaced as a whole, not modified in place, so onPageChanged and
                // ShowStation only ever see lists from one finished task.
                ProductMonitorRainMapActivity.this.imageDataList = imageDataList;
                ProductMonitorRainMapActivity.this.times = times;
                //设置日期时刻列表，用于SelectorTimes输出
                if (times.size() == 0) {
                    selector_times.SetTimes("此时刻没有预报产品");
                } else {
                    // The listener is removed while SetTimes runs, so any page change it reports
                    // does not reach onPageChanged while the selector is being rebuilt.
                    selector_times.setListener(null);
                    selector_times.SetTimes(times);
                    selector_times.setListener(ProductMonitorRainMapActivity.this);
                    // The listener is back before this call, so a page change reported by
                    // SetPosition reaches onPageChanged; the last position is the first entry of
                    // dataList.
                    selector_times.SetPosition(times.size() - 1);
                }
                //关闭等待窗口
                indicator.dismiss();
            }
        }
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currType);
    }

    /**
     * 时间选择事件
     */
    @Override
    public void onPageChanged(int position) {
        //先关闭雨量阈值面板
        CloseThreshold();
        //关闭Marker窗口
        this.mapController.CloseInfoWindow();
        //根据时间和产品显示雨量图片
        if (imageDataList == null || imageDataList.getDataList() == null
                || position >= this.imageDataList.getDataList().size()
                || imageDataList.getDataList().get(position) == null) {
            // With no entry at this position, everything is cleared from the map and the indicator
            // is closed, so no image from another time stays on screen.
            Log.i(TAG, "当前时次无产品");
            //清空地图元素
            this.mapController.ClearOverlays();
            //刷新地图
            this.mapController.Invalidate();
            //关闭等待窗口
            indicator.dismiss();
            return;
        }

        // Overlays from the previous time, including station labels and VIP markers, are removed
        // before the new image is drawn.
        this.mapController.ClearOverlays();

        ImageInfo image = new ImageInfo();
        // The image is stretched between two fixed corner points passed to setPointWS and
        // setPointEN.
        image.setPointWS(new GeoPoint(57.75, 66.59));
        image.setPointEN(new GeoPoint(5.10, 143.3));
        // The image for this position is loaded from a URL with "/medium" removed.
        image.setImgURL(imgList.get(position).replace("/medium", ""));
        // setThresholdHide(9) is passed to the map for the drawn image.
        image.setThresholdHide(9);

        List<ImageInfo> images = new ArrayList<>();
        images.add(image);
        // Station labels are requested only after the image has been drawn; they arrive later from
        // ShowStation's task.
        this.mapController.DrawImages(images);

        //绘制站点
        ShowStation();

        //刷新地图
        this.mapController.Invalidate();
    }

    /**
     * 显示站点
     */
    protected void ShowStation() {
        //region 调用后台接口，获取站点数据
        //当前选中项目时间
        String strTime = "";
        // The selected position is read once here, and later compared with the selector's position
        // in onPostExecute to detect a change of time.
        int position = selector_times.GetPosition();
        final String type = currType;

        //如果当前有图片
        if ((imageDataList != null) && (imageDataList.getDataList() != null)) {
            //当前选中产品时间
            String date = imageDataList.getDataList()
                    .get(imageDataList.getDataList().size() - 1 - position)
                    .getProductYmdhmi();
            // The product time is turned into yyyyMMddHH for the station request; for example, a
            // product time ending "14:00" becomes a value ending "14".
            String TIME_ZONE = "GMT+8:00";
            //转换为接口时间格式
            strTime = Converter.Date2String(Converter.String2Date(date,
                    "yyyyMMdd HH:mm", TimeZone
                            .getTimeZone(TIME_ZONE)),
                    "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));

            //region 因为要在AsyncTask中使用，所以对传入数据做预处理

            //当前时间
            Date dtEnd = Converter.String2Date(date, "yyyyMMdd HH:mm", TimeZone
                    .getTimeZone(TIME_ZONE));
            //根据当前产品小时数，计算降水起始时刻
            Date dtStart = new Date();
            // Same period rule as in SelectProduct. The result is kept in the field timeSubTitle so
            // ShowStationMarker can put it in every station's subtitle after the request returns.
            dtStart.setTime(dtEnd.getTime() - Constants.TICK_HOUR * Integer.parseInt(currType.replace("ER",
                    ""))
            );

            //判断起始时刻日期是否为当前时刻日期
            calendar.setTime(dtStart);
            // Uses the activity's calendar on the UI thread to compare the day of start and end.
            int dayDtStart = calendar.get(Calendar.DATE);
            calendar.setTime(dtEnd);
            int dayDtEnd = calendar.get(Calendar.DATE);
            //如果是同一天，返回形式为MM月dd日HH时-HH时
            //如果不是同一天，返回形式为MM月dd日HH时-dd日HH时
            if (dayDtStart == dayDtEnd) {
                // Same-day and next-day formats as in SelectProduct, without the 时间： prefix;
                // ShowStationMarker adds that prefix.
                timeSubTitle = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone
                        .getTimeZone("GMT+8:00"))
                        + "-" + Converter.Date2String(dtEnd, "HH时", TimeZone.getTimeZone
                        ("GMT+8:00"));
            } else {
                timeSubTitle = Converter.Date2String(dtStart, "MM月dd日HH时", TimeZone
                        .getTimeZone("GMT+8:00"))
                        + "-" + Converter.Date2String(dtEnd, "dd日HH时", TimeZone.getTimeZone
                        ("GMT+8:00"));
            }
            //endregion

            //调用后台线程
            new AsyncTask<String, Void, RainRankVO.DataBean[]>() {

                @Override
                protected RainRankVO.DataBean[] doInBackground(String... params) {
                    // res stays null on every failure, and onPostExecute ignores a null result.
                    RainRankVO.DataBean[] res = null;

                    //确保网络连接正常
                    if (!ConfigUtils.haveInternet(ProductMonitorRainMapActivity.this)) {
                        // The error handler is notified when there is no network, and no station
                        // data is returned.
                        errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                        return res;
                    }

                    //region 读取站点数据
                    //当前时间戳
                    String t = TimeUtils.GetTimeStamp(ProductMonitorRainMapActivity
                            .class.getName(), false, 2);
                    //站点地址
                    String url = String.format("https://mds.quasaro.cn/mdsx/api/data/rain/station/%s/%s?t=%s", type, params[0], t);
                    // Stations are requested for the product type and the hour string passed to
                    // execute.
                    String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                    //确保流非空和格式正确
                    if (content == null) {
                        return null;
                    }
                    //解密并解压缩数据
                    content = Encoder.DecryptCompressedBase64(ProductMonitorRainMapActivity.this, content);
                    if (Converter.isEmpty(content)) {
                        return null;
                    }
                    Log.i(TAG, "content: " + content);
                    // A failed parse or a null data list throws inside this try; the error is
                    // logged and null is returned.
                    try {
                        RainRankVO rainData = JSON.parseObject(content, RainRankVO.class);

                        //读取雨量进行排序
                        RainRankVO.DataBean[] items = rainData.getData().toArray(new RainRankVO.DataBean[rainData.getData().size()]);
                        // Sorted with the DataBean.desc comparator; ShowStationMarker walks the
                        // sorted array from its end.
                        Arrays.sort(items, RainRankVO.DataBean.desc);
                        res = items;
                    } catch (Exception ex) {
                        Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
                    }
                    //endregion

                    return res;
                }

                @Override
                protected void onPostExecute(RainRankVO.DataBean[] rainData) {
                    //产品或时次已切换时丢弃
                    if (rainData == null || !type.equals(currType)
                            || position != selector_times.GetPosition()) {
                        // The result is discarded if the product or the selected position changed
                        // during the request, so labels never appear over another time's image.
                        return;
                    }

                    //绘制雨量站
                    ShowStationMarker(rainData);
                }
            }
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strTime);
        }
        //endregion
    }

    /**
     * 绘制雨量站
     */
    public void ShowStationMarker(RainRankVO.DataBean[] rainData) {
        // ShowStationMarker reads rainThreshold without a null check, so it must only be called
        // after the configuration has loaded, as in ShowStation's flow.
        if (rainData == null) return;
        //region 站点描述
        //类型说明，字体颜色，字号设置
        List<TextInfo> texts = new ArrayList<>();
        // Label text size is 16 dp converted to pixels.
        int size = Converter.dip2px(this, 16);
        //遍历站点列表，将信息输入进来
        //根据阈值设置颜色
        List<String> vips = new ArrayList<>();
        //获取VIP站点
        for (int i = 0; i < rainThreshold.getVip().size(); i++) {
            // Collects the station id of every VIP entry so the loop below can test each station
            // by id.
            vips.add(rainThreshold.getVip().get(i).getStation());
        }

        //绘制站点
        for (int i = rainData.length - 1; i >= 0; i--) {
            //如果当前对象不存在，则这个站点后面的站点就不能执行了
            if (rainData == null || i >= rainData.length) return;
            // Each station is built inside its own try, so an error in one entry skips only that
            // station.
            try {
                //region 数据准备
                String province = rainData[i].getProvince();
                String stationName = rainData[i].getStationName();
                String stationId = rainData[i].getStationId();
                //如果名字不对，不生成标签
                if (stationName == null || stationName.isEmpty()) continue;
                //endregion

                //region 生成标签
                //生成一个标签
                TextInfo info = new TextInfo();
                // The label shows the raw value, and the pop-up card shows the name, the period
                // and the amount in mm.
                info.setText(String.valueOf(rainData[i].getValue()));
                info.setPoint(new GeoPoint(rainData[i].getLat(), rainData[i].getLon()));
                info.setSize(size);
                info.setTitle(String.format("站名：%s", stationName));
                // timeSubTitle was set by ShowStation before it started the request, so the card
                // shows the same period as the image.
                info.setSubtitle("时间：" + timeSubTitle);
                info.setDescription("降水量：" + rainData[i].getValue() + "mm");
                //region 点击事件
                Map<String, String> param = new HashMap<>();
                // These keys are read back in the click listener below and passed as extras to the
                // chart page.
                param.put("province", province);
                param.put("stationname", stationName);
                param.put("stationid", stationId);
                info.setData(param);
                info.setListener(
                        new CardPopWindow.OnClickListener() {
                            @Override
                            public void OnClick(Map<String, String> prop) {
                                // Opens the chart page only when the card passes its data map;
                                // otherwise the click is only logged.
                                if (prop != null) {
                                    Intent intent = new Intent();
                                    intent.setClass(ProductMonitorRainMapActivity.this,
                                            ProductMonitorRainChartActivity.class);
                                    intent.putExtra("province", prop.get("province"));
                                    intent.putExtra("stationName", prop.get("stationname"));
                                    intent.putExtra("stationId", prop.get("stationid"));
                                    ActivityUtils.activitySwitch(ProductMonitorRainMapActivity
                                            .this, intent,
                                            true);
                                } else {
                                    Log.i(TAG, "prop is null");
                                }
                            }
                        });
                //endregion

                //根据阈值修改文本颜色
                //如果在VIP里就设置VIP颜色（橙色）
                if (vips.contains(stationId)) {
                    // VIP stations always get level 0 and an orange text color, whatever their
                    // value.
                    info.setThresholdLevel(0);
                    info.getPaint().setColor(Color.parseColor("#FF8000"));
                } else {
                    // Other stations get the level of the first threshold their value reaches, or
                    // 99 when none matches.
                    info.setThresholdLevel(GetThresholdLevel(rainData[i].getValue()));
                }
                texts.add(info);
                //endregion
            } catch (Exception ex) {
                // Any exception while building a station skips that station and continues with the
                // next one.
                continue;
            }
        }

        //绘制文字
        this.mapController.DrawText(texts);
        //endregion

        //region VIP点
        //生成图标
        int px = Converter.dip2px(this, 35);
        // One orange icon, scaled to 35 dp square, is shared by all VIP markers.
        Drawable poi = BitmapUtils.zoomDrawable(getResources().getDrawable(R.mipmap.ball_orange)
                , px, px);
        //region 标记
        //VIP点绘制
        Log.i(TAG, "Show VIP: " + rainThreshold.getVip().size());
        // VIP markers are drawn once per station result, at level 0, at each VIP's latitude and
        // longitude.
        if ((rainThreshold.getVip() != null) && (rainThreshold.getVip().size() != 0)) {
            List<MarkerInfo> markers = new ArrayList<>();
            //遍历标记列表，将信息输入进来
            for (int i = 0; i < rainThreshold.getVip().size(); i++) {
                MarkerInfo markerInfo = new MarkerInfo();
                markerInfo.setIcon(poi);
                markerInfo
                        .setPosition(new GeoPoint(rainThreshold.getVip().get(i).getLat(), rainThreshold
                                .getVip().get(i).getLng()));
                markerInfo.setThresholdLevel(0);
                markers.add(markerInfo);
            }
            // Markers are added after the text labels from the same call.
            this.mapController.DrawMarker(markers);
        }
        //endregion

        //刷新地图
        this.mapController.Invalidate();
        //endregion
    }

    @Override
    public void onDataRefresh() {
    }

    /**
     * 关闭雨量阈值面板
     */
    protected void CloseThreshold() {
        // Does nothing when the panel is already closed; toggleThreshold would otherwise open it.
        if (thresholdShow) toggleThreshold();
    }

    /**
     * 切换雨量阈值面板状态
     */
    protected void toggleThreshold() {
        // Closed state: the container is 44 dp wide and the slider is hidden; open state: full
        // width with the slider visible.
        if (thresholdShow) {
            //如果当前面板打开，则立即关闭
            int px = Converter.dip2px(this, 44);
            // Narrowing the container and hiding the slider happen in the same call, so the open
            // flag and the layout always match.
            ViewGroup.LayoutParams params = this.layoutRainThreshold.getLayoutParams();
            //设置容器宽度
            params.width = px;
            this.layoutRainThreshold.setLayoutParams(params);
            //设置进度条不可见
            this.seekbarRainThreshold.setVisibility(View.GONE);
            this.thresholdShow = false;
        } else {
            //如果当前面板关闭，则打开
            //先让进度条可见
            this.seekbarRainThreshold.setVisibility(View.VISIBLE);
            // The slider is made visible before the container is widened to match_parent.
            ViewGroup.LayoutParams params = this.layoutRainThreshold.getLayoutParams();
            //设置容器宽度
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            this.layoutRainThreshold.setLayoutParams(params);
            this.thresholdShow = true;
        }
    }

    /**
     * 返回当前阈值
     */
    public RainThreshold.RainBean.ThresholdsBean GetCurrentThreshold() {
        // Returns null only when no configuration has loaded. Once it has loaded, a bean is always
        // returned: either a configured entry or a fallback with value 0 and level 0.
        if (this.rainThreshold != null) {
            //在阈值配置信息中搜索对应产品的阈值配置信息
            for (RainThreshold.RainBean threshold : this.rainThreshold
                    .getRain()) {
                // Product types are compared without regard to case.
                if (!threshold.getType().equalsIgnoreCase(
                        this.currType)) {
                    continue;
                }
                //如果找到了，则从后向前查找不超过当前缩放级别的阈值
                int level = this.mapController.getZoomLevel();
                // Scans from the end of the list and returns the last entry whose level is not
                // above the current zoom. For example, with levels 5, 8 and 11 and zoom 9, the
                // entry with level 8 is returned.
                for (int i = threshold.getThresholds().size() - 1; i >= 0; i--) {
                    if (threshold.getThresholds().get(i).getLevel() <= level) {
                        return threshold.getThresholds().get(i);
                    }
                }
            }
            //如果没找到或没读到阈值，则返回全部
            RainThreshold.RainBean.ThresholdsBean all = new RainThreshold.RainBean
                    .ThresholdsBean();
            // The fallback has value 0, which the zoom listener and onPostExecute show as "0mm".
            all.setValue(0);
            all.setLevel(0);
            return all;
        }
        return null;
    }

    /**
     * Maps a rain amount to a display level for the current product. The configuration must be
     * loaded before this is called.
     */
    public int GetThresholdLevel(double value) {
        // 99 is returned when the product has no entry or the value reaches none of its
        // thresholds.
        int minLevel = 99;
        for (RainThreshold.RainBean threshold : this.rainThreshold
                .getRain()) {
            //只考虑当前图层
            if (!threshold.getType().equalsIgnoreCase(
                    this.currType)) {
                continue;
            }
            //根据雨量值，判定对标的level等级
            for (RainThreshold.RainBean.ThresholdsBean t : threshold.getThresholds()) {
                // The first threshold in list order whose value the amount reaches decides the
                // level. For example, with values 25 then 10, an amount of 12 skips 25 and gets
                // the level of 10.
                if (value >= t.getValue()) {
                    return t.getLevel();
                }
            }
        }
        return minLevel;
    }

    /**
     * 触摸图例打开/关闭事件
     */
    public void toggleLegend() {
        Log.i(TAG, "toggleLegend");
        // Expanding inflates the legend layout for currType into the container; collapsing
        // restores the 44 dp square with only the icon.
        if (!showLegend) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            LinearLayout ll = null;
            int id = 0;
            // ER48 and ER72 share the 24-hour legend layout.
            switch (currType) {
                case "ER1":
                    id = R.layout.legend_monitor_rain_1h;
                    break;
                case "ER6":
                    id = R.layout.legend_monitor_rain_6h;
                    break;
                case "ER24":
                    id = R.layout.legend_monitor_rain_24h;
                    break;
                case "ER48":
                    id = R.layout.legend_monitor_rain_24h;
                    break;
                case "ER72":
                    id = R.layout.legend_monitor_rain_24h;
                    break;
            }

            // The container's old content is removed before the new legend is added, so only one
            // legend is ever shown.
            ll = (LinearLayout) inflater.inflate(id, null);
            this.legend_container.removeAllViews();
            this.legend_container.addView(ll);

            //生成展开图例
            ViewGroup.LayoutParams params = this.legend_container.getLayoutParams();
            // The expanded container wraps its legend and gets the rounded background.
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            this.legend_container.setLayoutParams(params);
            this.legend_container.setBackground(this.getResources().getDrawable(R.drawable
                    .radius_corner_solid));

            //修改标记
            showLegend = true;
        } else {
            //根据当前的尺寸要求，设置尺寸
            int px = Converter.dip2px(this, 44);
            ViewGroup.LayoutParams params = this.legend_container.getLayoutParams();
            // The collapsed size matches the closed threshold panel: 44 dp in both directions.
            params.width = px;
            params.height = px;
            this.legend_container.setLayoutParams(params);
            this.legend_container.removeAllViews();
            // The icon view kept from onCreate is put back into the container.
            this.legend_container.addView(this.legend_icon);
            this.legend_container.setBackground(this.getResources().getDrawable(R.drawable
                    .product_corner));

            //修改标记
            showLegend = false;
        }
        // The click listener is attached again after each toggle.
        this.legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });
    }
    //endregion

    //region 系统方法

    /**
     * 接收/处理分享信息
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also passed to UMShareAPI so the sharing library can complete its callbacks.
        super.onActivityResult(requestCode, resultCode, data);
        //第三方回调函数
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    //endregion
}
