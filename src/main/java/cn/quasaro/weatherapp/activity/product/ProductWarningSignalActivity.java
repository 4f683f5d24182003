/*
 * Shows the active warning signals for a chosen hour window (1, 3, 6 or 12) as map markers,
 * coloured region borders, summary chips and a list. RetrieveData downloads and decrypts the rows
 * off the UI thread. Back on the UI thread, ExecuteParseTask folds them into alerts and counters,
 * DrawIcon builds markers and starts the border task, ShowDetail builds the chips and list, and
 * ShowMarks redraws the map. The alerts, counters, markers, cityBorders and iconStatus fields are
 * shared state, so parsing must come before DrawIcon, and DrawIcon before ShowMarks. Tapping a
 * chip hides or shows one warning type by adding or removing it in iconStatus.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.AlertCityBorder;
import cn.quasaro.data.Constants;
import cn.quasaro.data.product.AlertCounter;
import cn.quasaro.data.product.AlertSignalInfo;
import cn.quasaro.map.MarkerInfo;
import cn.quasaro.map.PolygonInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.BitmapUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.utils.data.WarningSignalUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class ProductWarningSignalActivity extends BaseActivity {

    private final static String TAG = ProductWarningSignalActivity.class.getSimpleName();

    SelectorProduct selector_product;
    SelectorTimesX selector_times;
    ImageView btn_product_signal_detail_toogle;

    LinearLayout view_warning_signal_container;
    LinearLayout layout_product_signal_container;
    LinearLayout layout_product_signal_list;
    TextView txt_product_signal_count;

    SlidingUpPanelLayout sliderRoot;

    MapViewController mapController;

    /**
     * Update-time text built in the background load and pushed to the time selector by ShowMarks.
     */
    String tips = "";

    /**
     * Rebuilt by DrawIcon from alerts, skipping hidden types, and drawn by ShowMarks.
     */
    List<MarkerInfo> markers = new ArrayList<>();
    /**
     * One entry per warning name, holding how many active alerts have it and the highest level
     * code among them. The order follows HashMap iteration, not the data.
     */
    List<AlertCounter> counters = new ArrayList<>();
    /**
     * Alerts still active after issue and cancel rows are applied; filled only by
     * ExecuteParseTask.
     */
    List<AlertSignalInfo> alerts = new ArrayList<>();
    /**
     * Only the presence of a key matters; the stored Boolean is never read.
     */
    Map<String, Boolean> iconStatus = new HashMap<>();  // 已隐藏的预警类型

    /**
     * Keyed by Encoder.generate of the region name, which is also the border cache file name.
     * Replaced, not cleared, by each merge.
     */
    Map<String, AlertCityBorder> cityBorders = new HashMap<>();

    /**
     * The hour window last chosen; a load for another window is dropped.
     */
    int currHour = 1;

    @Override
    public void onDataRefresh() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_warning_signal);

        setTitle("预警信号");
        setSns(true);

        sliderRoot = (SlidingUpPanelLayout) this.findViewById(R.id.sliderRoot);

        mapController = (MapViewController) this.findViewById(R.id.mapViewController);

        selector_product = (SelectorProduct) this.findViewById(R.id.selector_product);

        selector_times = (SelectorTimesX) this.findViewById(R.id.selector_times);

        view_warning_signal_container = (LinearLayout) this.findViewById(R.id.view_warning_signal_counter_container);

        layout_product_signal_container = (LinearLayout) this.findViewById(R.id.layout_product_signal_container);
        layout_product_signal_list = (LinearLayout) this.findViewById(R.id.layout_product_signal_list);
        btn_product_signal_detail_toogle = (ImageView) this.findViewById(R.id.btn_product_signal_detail_toogle);

        txt_product_signal_count = (TextView) this.findViewById(R.id.txt_product_signal_count);

        // Each item id is the hour count later parsed by the click listener and placed in the
        // request path.
        List<SelectorProduct.Item> items = new ArrayList<>();
        items.add(new SelectorProduct.Item("1", "1小时"));
        items.add(new SelectorProduct.Item("3", "3小时"));
        items.add(new SelectorProduct.Item("6", "6小时"));
        items.add(new SelectorProduct.Item("12", "12小时"));
        selector_product.SetProducts(items);
        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                RetrieveData(Integer.parseInt(item.getId()));
            }
        });

        btn_product_signal_detail_toogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The first load uses the 1-hour window, matching the initial currHour.
        RetrieveData(1);
    }

    /**
     * Records the window before starting the task; the task's onPostExecute compares its captured
     * hour with currHour to drop stale results.
     */
    public void RetrieveData(int hour) {

        // Closes any open marker popup, since its marker is about to be replaced.
        mapController.CloseInfoWindow();
        currHour = hour;

        new AsyncTask<Integer, Void, String>() {
            @Override
            protected void onPreExecute() {

                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Integer... params) {

                // With no connection, an error message is posted and the empty result leads to the
                // "no data" toast.
                if (!ConfigUtils.haveInternet(ProductWarningSignalActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }
                // One timestamp serves as the cache-busting query value and as the source of the
                // update-time text.
                final String timeStamp = TimeUtils.GetTimeStamp(ProductWarningSignalActivity.class.getName());
                // The 14-digit stamp is read in GMT+8 and reformatted as month, day, hour and
                // minute for display.
                Date date = Converter.String2Date(timeStamp, "yyyyMMddHHmmss", TimeZone.getTimeZone("GMT+8:00"));
                tips = String.format("数据更新时间：" + Converter.Date2String(date, "MM月dd日 HH:mm", TimeZone.getTimeZone("GMT+8:00")));
                String json = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/warning/%s?t=%s", params[0], timeStamp), "UTF-8");
                if (json == null) {
                    return "";
                }
                // A null download or an empty decrypted result both return "", which onPostExecute
                // treats as no data.
                json = Encoder.DecryptCompressedBase64(ProductWarningSignalActivity.this, json);
                if (Converter.isEmpty(json)) {
                    return "";
                }

                // Parsed on the UI thread in onPostExecute, where alerts and counters are read, so
                // two windows chosen in quick succession do not fill them at once.
                return json;
            }

            @Override
            protected void onPostExecute(String s) {
                if (hour != currHour) {
                    // The user has since chosen another window; its own load shows that one.
                    return;
                }
                // Parsing runs here on the UI thread. A parse failure leaves the previous alerts
                // in place, because alerts is cleared only after a successful parse.
                if (s.isEmpty() || !ExecuteParseTask(s)) {

                    indicator.dismiss();
                    Toast.makeText(ProductWarningSignalActivity.this, "该时次无数据", Toast.LENGTH_SHORT).show();

                } else {

                    // A new window starts with every warning type visible; the chips rebuilt by
                    // ShowDetail all start in the normal state.
                    iconStatus.clear();

                    // DrawIcon runs first because ShowMarks draws the markers it builds.
                    DrawIcon();

                    ShowDetail();

                    ShowMarks();

                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hour);
    }

    /**
     * Each row must hold at least 12 positional fields. Index 10 is a status: "0" issues an alert,
     * "1" cancels it, and any other value is ignored. A shorter row throws outside the try.
     * Returns false when the content does not parse as rows.
     */
    public boolean ExecuteParseTask(String json) {

        List<String[]> signals;

        //解析json
        try {
            signals = (JSON.parseArray(json, String[].class));

            Log.i(TAG, "预警信号，信号数量：" + signals.size());

        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        // Cleared only after parsing succeeds, so a failure returns before touching the previous
        // results.
        alerts.clear();


        // Rows are walked from last to first, so a lower-index row overrides higher-index rows for
        // the same region and warning. For example, with rows [issue A, cancel A], the cancel runs
        // first and finds nothing, then the issue adds A, so A stays active. With [cancel A, issue
        // A], the issue is added first and then removed by the cancel.
        for (int i = signals.size() - 1; i >= 0; i--) {
            String prov = signals.get(i)[0];
            String city = signals.get(i)[1];
            String dist = signals.get(i)[2];
            String name = signals.get(i)[3];
            String level = signals.get(i)[4];
            String date = signals.get(i)[5];
            String icon = signals.get(i)[6];
            String lat = signals.get(i)[7];
            String lng = signals.get(i)[8];
            String txt = signals.get(i)[9];
            String status = signals.get(i)[10];
            String url = signals.get(i)[11];

            // An issue row replaces any earlier entry with the same province, city, district and
            // warning name, compared without case. Level is not part of the key, so a new level
            // replaces the old one.
            if (status.trim().equalsIgnoreCase("0")) {

                AlertSignalInfo alert = new AlertSignalInfo();
                alert.setProvince(prov);
                alert.setState(city);
                alert.setCity(dist);
                alert.setWarning(name);
                alert.setLevel(level);
                alert.setTime(date);
                alert.setIcon(icon);
                alert.setLat(lat);
                alert.setLng(lng);
                alert.setDesc(txt);
                alert.setType(status);
                alert.setUrl(url);

                alerts.add(alert);

                //去重
                for (int m = alerts.size() - 2; m >= 0; m--) {

                    AlertSignalInfo tmp = alerts.get(m);

                    if (tmp.getProvince().equalsIgnoreCase(prov) &&
                            tmp.getState().equalsIgnoreCase(city) &&
                            tmp.getCity().equalsIgnoreCase(dist) &&
                            tmp.getWarning().equalsIgnoreCase(name)) {

                        alerts.remove(m);
                    }
                }

            } else if (status.trim().equalsIgnoreCase("1")) {

                // A cancel row removes every matching entry added so far, meaning those from
                // higher-index rows.
                for (int j = alerts.size() - 1; j >= 0; j--) {

                    AlertSignalInfo alert = alerts.get(j);

                    //del
                    if (alert.getProvince().equalsIgnoreCase(prov) &&
                            alert.getState().equalsIgnoreCase(city) &&
                            alert.getCity().equalsIgnoreCase(dist) &&
                            alert.getWarning().equalsIgnoreCase(name)) {
                        alerts.remove(j);
                    }
                }
            }

        }


        //数量
        counters.clear();
        // Aggregates by warning name. For example, two alerts of one type with level codes 2 and 3
        // give count 2 and level 3.
        Map<String, AlertCounter> counter = new HashMap<>();
        for (int i = 0; i < alerts.size(); i++) {

            final String warning = alerts.get(i).getWarning();

            // The level name is turned into a numeric code so Math.max can pick the most severe
            // level.
            int level = WarningSignalUtils.LevelName2Code(alerts.get(i).getLevel());

            if (counter.containsKey(warning)) {

                AlertCounter tmp = counter.get(warning);

                tmp.setCount(tmp.getCount() + 1);

                tmp.setLevel(Math.max(tmp.getLevel(), level));

                counter.put(warning, tmp);

            } else {

                AlertCounter tmp = new AlertCounter();

                tmp.setCount(1);
                tmp.setWarning(warning);
                tmp.setLevel(level);

                counter.put(warning, tmp);
            }
        }
        for (Map.Entry<String, AlertCounter> entry : counter.entrySet()) {

            counters.add(entry.getValue());
        }
        return true;
    }

    private void MergeCityBorder() {

        // A new map rather than a cleared one: a border task still running keeps its own.
        cityBorders = new HashMap<>();

        // Every alert is merged, including those whose type is hidden in iconStatus, so hidden
        // types still get borders.
        for (int i = 0; i < alerts.size(); i++) {

            AlertSignalInfo alert = alerts.get(i);

            // Province, city and district names are joined with a fixed suffix and hashed into the
            // key. Alerts in the same region share one border.
            String cityName = alert.getProvince() + alert.getState() + alert.getCity() + "__V40";

            String key = Encoder.generate(cityName);

            Log.i(TAG, "city: " + cityName + "  " + key);

            // The first alert seen for a region sets the border's starting level.
            if (!cityBorders.containsKey(key)) {

                AlertCityBorder border = new AlertCityBorder();

                border.setProvince(alert.getProvince());
                border.setCity(alert.getState());
                border.setDistrict(alert.getCity());
                border.setLevel(alert.getLevel());

                cityBorders.put(key, border);

            } else {

                AlertCityBorder border = cityBorders.get(key);

                // Compares the levelRank ranks, so a border takes the most severe level among its
                // alerts; unknown names rank 0.
                if (levelRank(border.getLevel()) < levelRank(alert.getLevel())) {

                    border.setLevel(alert.getLevel());

                }
            }
        }

        // Runs whenever alert markers are rebuilt, from DrawIcon.
        RetrieveCityBorderData();
    }

    private void RetrieveCityBorderData() {

        new AsyncTask<Void, AlertCityBorder, String>() {
            // The borders of this merge; a later merge replaces cityBorders with its own.
            final Map<String, AlertCityBorder> borders = cityBorders;

            @Override
            protected void onPreExecute() {


            }

            @Override
            protected String doInBackground(Void... params) {

                try {

                    String dir = FileUtils.GetAppFileFullPath("border");

                    // Each region is fetched in its own try, so one failing region does not stop
                    // the rest.
                    for (String key : borders.keySet()) {

                        try {
                            AlertCityBorder city = borders.get(key);

                            File borderFile = new File(dir, key);

                            // A cached file from an earlier download is used instead of the
                            // network.
                            if (borderFile.exists()) {

                                //从缓存中读取文件
                                String content = org.apache.commons.io.FileUtils.readFileToString(borderFile, "UTF-8");

                                city.setBorder(content);

                            } else {

                                // Region names are URL-encoded into the query.
                                String json = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/cityborder?province=%s&city=%s&district=%s",
                                        Converter.URLEncoder(city.getProvince()),
                                        Converter.URLEncoder(city.getCity()),
                                        Converter.URLEncoder(city.getDistrict())), "UTF-8");

                                if (json == null) {
                                    continue;
                                }
                                json = Encoder.DecryptCompressedBase64(ProductWarningSignalActivity.this, json);
                                // Only null is skipped here, so an empty result is cached and set.
                                // ShowBorder then draws nothing for it.
                                if (json == null) {
                                    continue;
                                }

                                // The decrypted border is cached under the region key, so later
                                // merges for the same region read it from disk.
                                org.apache.commons.io.FileUtils.writeStringToFile(borderFile, json, "UTF-8");

                                city.setBorder(json);
                            }

                            // Each border is handed to the UI thread as soon as it is ready,
                            // rather than waiting for the whole set.
                            publishProgress(city);

                        } catch (Exception ex) {

                            Log.e(TAG, "城市边界错误：" + ex.getMessage());
                        }
                    }

                } catch (Exception e) {

                    Log.e(TAG, "retrieve border data error: " + e.getMessage(), e);

                }

                return "OK";
            }

            @Override
            protected void onProgressUpdate(AlertCityBorder... values) {

                // The map has been cleared for a later merge, whose own task draws its borders.
                if (borders != cityBorders) {
                    return;
                }

                try {

                    // Any failure while drawing, such as border text that does not parse, is
                    // swallowed so the remaining borders still arrive.
                    AlertCityBorder border = values[0];

                    ShowBorder(border);

                } catch (Exception e) {

                }
            }

            @Override
            protected void onPostExecute(String s) {

                // One final redraw after every region has been tried.
                mapController.Invalidate();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds markers from alerts, leaving out types in iconStatus, and then merges borders.
     * Every call therefore also starts a new border task.
     */
    public void DrawIcon() {

        markers.clear();

        for (int i = 0; i < alerts.size(); i++) {

            AlertSignalInfo alert = alerts.get(i);

            if (!iconStatus.containsKey(alert.getWarning())) {

                MarkerInfo mr = new MarkerInfo();
                // Latitude and longitude must be decimal strings; parseDouble throws on anything
                // else.
                mr.setPosition(new GeoPoint(Double.parseDouble(alert.getLat()), Double.parseDouble(alert.getLng())));
                mr.setTitle(alert.getProvince() + alert.getState() + alert.getCity());
                mr.setSubtitle(alert.getDesc());
                mr.setBundle(alert.getWarning());

                // The icon is scaled to 1.25 times the 48 dp size in width and the full size in
                // height. For example, a size of 96 px gives 120 by 96.
                int size = Converter.dip2px(this, 48.0F);

                // The icon is chosen from both the warning name and its level name.
                Drawable poiIcon = BitmapUtils.zoomDrawable(getResources().getDrawable(WarningSignalUtils.GetWarningIcon(alert.getWarning(), alert.getLevel())), (int) (size * 1.25), size);

                mr.setIcon(poiIcon);

                markers.add(mr);
            }
        }

        MergeCityBorder();
    }

    public void ShowMarks() {

        selector_times.SetTimes(tips);

        // Clearing overlays also removes earlier border polygons. Border tasks redraw them through
        // onProgressUpdate, which runs only after this UI-thread call returns.
        mapController.ClearOverlays();

        mapController.DrawMarker(markers);

        mapController.Invalidate();
    }

    /**
     * Builds one chip per counter and then the full alert list. It reads counters and alerts, so
     * it must follow a successful ExecuteParseTask.
     */
    public void ShowDetail() {

        view_warning_signal_container.removeAllViews();

        for (int i = 0; i < counters.size(); i++) {

            RelativeLayout layout_summary_warning_signal_item = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_summary_warning_signal_item, null, false);

            ImageView img_summary_warning_signal_icon = (ImageView) layout_summary_warning_signal_item.findViewById(R.id.img_summary_warning_signal_icon);
            TextView txt_summary_warning_signal_count = (TextView) layout_summary_warning_signal_item.findViewById(R.id.txt_summary_warning_signal_count);
            RelativeLayout round_summary_warning_signal_count = (RelativeLayout) layout_summary_warning_signal_item.findViewById(R.id.round_summary_warning_signal_count);

            AlertCounter item = counters.get(i);

            // The chip icon shows the type's most severe level; the stored code is converted back
            // to a level name for the icon lookup.
            img_summary_warning_signal_icon.setImageResource(WarningSignalUtils.GetWarningIcon(item.getWarning(), WarningSignalUtils.LevelCodeToName(item.getLevel())));
            txt_summary_warning_signal_count.setText(String.valueOf(item.getCount()));

            view_warning_signal_container.addView(layout_summary_warning_signal_item);

            layout_summary_warning_signal_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the type in iconStatus and greys the chip while the type is hidden.
                    if (iconStatus.containsKey(item.getWarning())) {

                        iconStatus.remove(item.getWarning());

                        round_summary_warning_signal_count.setBackground(getResources().getDrawable(R.drawable.bg_summary_warning_icon));

                    } else {

                        iconStatus.put(item.getWarning(), false);

                        round_summary_warning_signal_count.setBackground(getResources().getDrawable(R.drawable.bg_summary_warning_icon_gray));

                    }

                    // DrawIcon rebuilds markers and borders, ToggleDetail hides or shows list
                    // rows, and ShowMarks puts the new markers on the map.
                    DrawIcon();

                    ToggleDetail();

                    ShowMarks();
                }
            });
        }

        DrawDetail();

        // Counts every active alert, whether or not its type is hidden.
        txt_product_signal_count.setText(String.format("当前发生预警 %s 个", alerts.size()));

        Log.i(TAG, "finnished calc.");
    }

    protected void ShowBorder(AlertCityBorder alertCityBorder) {

        // An empty border string, such as a cached empty download, draws nothing.
        if (!alertCityBorder.getBorder().isEmpty()) {


            // The border is a list of rings, each a list of coordinate pairs; the first value of
            // each pair is passed as latitude and the second as longitude.
            Double[][][] lines = JSON.parseObject(alertCityBorder.getBorder(), Double[][][].class);

            List<PolygonInfo> polygonInfos = new ArrayList<>();

            for (int i = 0; i < lines.length; i++) {

                PolygonInfo polygonInfo = new PolygonInfo();

                List<GeoPoint> points = new ArrayList<>();

                for (int j = 0; j < lines[i].length; j++) {
                    points.add(new GeoPoint(lines[i][j][0], lines[i][j][1]));
                }

                polygonInfo.setPoints(points);
                // Every ring of a region gets the same half-transparent fill and opaque stroke for
                // its merged level. An unrecognised level gives colour 0, which is fully
                // transparent.
                polygonInfo.setFillColor(fillColorByLevel(alertCityBorder.getLevel()));
                polygonInfo.setStrokeColor(borderColorByLevel(alertCityBorder.getLevel()));
                polygonInfo.setStrokeWidth(1.0f);

                polygonInfos.add(polygonInfo);
            }

            mapController.DrawPolygon(polygonInfos, true);
        }
    }

    public void DrawDetail() {

        layout_product_signal_list.removeAllViews();

        // Rows are added in reverse alert order.
        for (int i = alerts.size() - 1; i >= 0; i--) {

            LinearLayout view_product_warning_signal_item = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_product_warning_signal_item, null);

            ImageView img_signal_icon = (ImageView) view_product_warning_signal_item.findViewById(R.id.img_signal_icon);
            TextView txt_signal_title = (TextView) view_product_warning_signal_item.findViewById(R.id.txt_signal_title);
            TextView txt_signal_date = (TextView) view_product_warning_signal_item.findViewById(R.id.txt_signal_date);

            img_signal_icon.setImageResource(WarningSignalUtils.GetWarningIcon(alerts.get(i).getWarning(), alerts.get(i).getLevel()));
            txt_signal_title.setText(String.format("%s%s%s发布%s%s预警", alerts.get(i).getProvince(), alerts.get(i).getState(), alerts.get(i).getCity(), alerts.get(i).getWarning(), alerts.get(i).getLevel()));

            // The issue time is parsed as a full Chinese-format date in GMT+8 and shown as day and
            // hour:minute only.
            Date date = Converter.String2Date(alerts.get(i).getTime(), "yyyy年MM月dd日HH时mm分", TimeZone.getTimeZone("GMT+8:00"));

            String fmtDate = Converter.Date2String(date, "dd日HH:mm", TimeZone.getTimeZone("GMT+8:00"));

            txt_signal_date.setText(fmtDate);

            // The warning name is stored as the tag so ToggleDetail can match rows to hidden
            // types.
            view_product_warning_signal_item.setTag(alerts.get(i).getWarning());

            layout_product_signal_list.addView(view_product_warning_signal_item);
        }
    }

    /**
     * Depends on the tags set in DrawDetail: rows whose warning is in iconStatus are hidden, and
     * all others are shown again.
     */
    public void ToggleDetail() {

        for (int i = 0; i < layout_product_signal_list.getChildCount(); i++) {

            LinearLayout view = (LinearLayout) layout_product_signal_list.getChildAt(i);
            String warning = view.getTag().toString();

            if (iconStatus.containsKey(warning)) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {

        // An expanded panel is collapsed first; only a second back press leaves the screen.
        if (sliderRoot.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            sliderRoot.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Ranks level names from blue 1 up to red 4; any other name, including empty, ranks 0.
     */
    public int levelRank(String level) {

        int c = 0;
        if (level.equals("蓝色")) {
            c = 1;
        } else if (level.equals("黄色")) {
            c = 2;
        } else if (level.equals("橙色")) {
            c = 3;
        } else if (level.equals("红色")) {
            c = 4;
        }
        return c;
    }

    /**
     * Alpha 128 makes the fill half transparent. An unknown level returns 0, which draws nothing.
     */
    public int fillColorByLevel(String level) {

        int c = 0;

        if (level.equals("橙色")) {
            c = Color.argb(128, 255, 140, 0);
        } else if (level.equals("黄色")) {
            c = Color.argb(128, 255, 255, 0);
        } else if (level.equals("蓝色")) {
            c = Color.argb(128, 0, 0, 255);
        } else if (level.equals("红色")) {
            c = Color.argb(128, 255, 0, 0);
        }

        return c;
    }

    /**
     * Same level colours as the fill but opaque. An unknown level returns 0, a fully transparent
     * stroke.
     */
    public int borderColorByLevel(String level) {

        int c = 0;

        if (level.equals("橙色")) {
            c = Color.rgb(255, 140, 0);
        } else if (level.equals("黄色")) {
            c = Color.rgb(255, 255, 0);
        } else if (level.equals("蓝色")) {
            c = Color.rgb(0, 0, 255);
        } else if (level.equals("红色")) {
            c = Color.rgb(255, 0, 0);
        }

        return c;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results back to the sharing library enabled by setSns(true) so its share flows
        // can complete.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
