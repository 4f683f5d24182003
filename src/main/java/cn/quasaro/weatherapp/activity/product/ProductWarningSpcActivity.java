/*
 * Shows severe-convection forecast and warning products as coloured polygons on a map. Choosing a
 * product calls SelectProduct, which downloads and decrypts that product's file list in the
 * background, turns each file name into a time label and hands the labels to the time selector.
 * Paging that selector calls onPageChanged, which downloads the chosen file and, back on the UI
 * thread, parses it in ExecuteParseTask and draws it in ShowMarks. currProduct, currIndex, list
 * and the choices counter are shared by these steps, and the counter lets each finished load tell
 * whether a newer choice has overtaken it. A collapsible legend follows the chosen product.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.quasaro.data.Constants;
import cn.quasaro.map.PolygonInfo;
import cn.quasaro.map.TextInfo;
import cn.quasaro.micaps.M14Utils;
import cn.quasaro.micaps.Micaps14;
import cn.quasaro.micaps.item.ClosedContours;
import cn.quasaro.micaps.item.LatLonValue;
import cn.quasaro.network.Downloader;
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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

/**
 * Registers itself with its own time selector, so onPageChanged runs whenever the shown page
 * changes.
 */
public class ProductWarningSpcActivity extends BaseActivity implements SelectorTimesX.OnPageChangedListener{
    private static final String TAG = ProductWarningSpcActivity.class.getSimpleName();
    MapViewController mapController;
    SelectorTimesX selector_times;
    SelectorProduct selector_product;

    List<PolygonInfo> polygonInfos = new ArrayList<PolygonInfo>();
    List<TextInfo> textInfos = new ArrayList<TextInfo>();

    /**
     * One slot per time-selector page, holding the file name to load or null for a dropped entry;
     * replaced whole by each finished list load for the current product.
     */
    private String[] list = new String[0];

    /**
     * currProduct is the part of the selector id before the underscore ("sc" or "warning") and
     * names the server path; currIndex is the part after it for sc items, empty otherwise, and
     * picks the contour filter and legend.
     */
    private String currProduct = "";
    private String currIndex = "";
    // Counts the products and pages chosen; a page whose load a later choice has overtaken is
    // not drawn.
    private int choices = 0;

    LinearLayout legend_container;

    /**
     * Contour info values kept for sc index 1 and 2 respectively; contours with any other value
     * are skipped in ExecuteParseTask.
     */
    String[] sc1Value = {"004","053"};
    String[] sc2Value = {"004","050"};

    /**
     * True while the legend is expanded; toggleLegend flips it and SelectProduct reads it.
     */
    public boolean showLegend = false;
    ImageView legend_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_warning_spc);
        setTitle("强天气");
        setSns(true);

        mapController = (MapViewController) findViewById(R.id.mapViewController);

        selector_times = (SelectorTimesX)findViewById(R.id.selector_times);
        selector_product = (SelectorProduct)findViewById(R.id.selector_product);

        List<SelectorProduct.Item> items = new ArrayList<SelectorProduct.Item>();
        items.add(new SelectorProduct.Item("sc_1", "短时强降水预报"));
        items.add(new SelectorProduct.Item("sc_2","雷暴大风冰雹预报"));
        items.add(new SelectorProduct.Item("warning", "强对流天气预警"));
        selector_product.SetProducts(items);
        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                SelectProduct(item.getId());
            }
        });
        selector_times.setListener(this);

        legend_container = (LinearLayout)findViewById(R.id.legend_container);
        legend_icon = (ImageView)findViewById(R.id.legend_icon);
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });

        // Opens on the first item, so the first list load runs without a user choice.
        SelectProduct("sc_1");
    }

    protected void SelectProduct(String data) {
        // Example: "sc_2" gives currProduct "sc" and currIndex "2"; "warning" has no underscore,
        // so split yields the whole id and currIndex is cleared.
        currProduct = data.split("_")[0];
        if(currProduct.equals("sc")){
            currIndex = data.split("_")[1];
        }
        else{
            currIndex = "";
        }
        // Counting the choice here makes any page load still running for the old product stale
        // when it finishes.
        choices++;
        // With the legend open, clearing the flag and toggling re-inflates it for the new product
        // instead of closing it.
        if(showLegend) {
            showLegend = false;
            toggleLegend();
        }
        new AsyncTask<String, Void, String>() {
            // This load's own list and labels, handed to the screen in onPostExecute, so that two
            // products chosen in quick succession do not fill one list at once.
            final String product = currProduct;
            // Stay empty when the download or decryption fails, and onPostExecute then publishes
            // them as an empty list.
            String[] files = new String[0];
            List<String> times = new ArrayList<String>();

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(String... arg) {
                String t = TimeUtils.GetTimeStamp(ProductWarningSpcActivity.class.getName());

                // The timestamp from TimeUtils is appended as the query string; both sc items
                // request the same "sc" list.
                String content =  Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/spc/%s/list?%s", arg[0], t), "UTF-8");

                // A failed download leaves an empty list and no times, so the selector shows its
                // "no product" text.
                if (content == null) {
                    return "";
                }
                content = Encoder.DecryptCompressedBase64(ProductWarningSpcActivity.this, content);

                if (Converter.isEmpty(content)) {
                    return "";
                }

                List<String> names = JSON.parseArray(content, String.class);
                // The screen's list is replaced as a whole. onPageChanged indexes into it, so its
                // slots must stay in server order.
                files = names.toArray(new String[names.size()]);

                Log.i(TAG, "list: " + content);
                Log.i(TAG, "list: " + files.length);
                Date now = TimeUtils.GetNow();
                // Each name is read as a base time "yyMMddHH" in GMT+8 before the first dot and a
                // count of hours after it. A label runs from the previous entry's end, or from
                // this entry's own base time when it is first or the previous one was dropped, to
                // this entry's end. Example: a previous entry based at 08 with 12 hours ends at
                // 20, so this entry's label starts at 20时.
                for (int i = 0; i < files.length; i++) {
                    Date d = Converter.String2Date(files[i].split("\\.")[0], "yyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
                    // Entries older than one day are dropped
                    if (now.getTime() - d.getTime() > 1000 * 60 * 60 * 24) {
                        // Dropped entries become null instead of being removed, so later indexes
                        // do not shift; its page keeps the selector in step with the list. onPageChanged
                        // treats a null slot as having no product.
                        files[i] = null;
                        times.add("此时刻没有预报产品");
                        continue;
                    }
                    String strStart;
                    if(i==0 || files[i-1] == null){
                        strStart = Converter.Date2String(d,"MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
                    }
                    else{
                        Date d1 = Converter.String2Date(files[i-1].split("\\.")[0], "yyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
                        // The hour count is parsed as an integer, so "012" gives 12, and that many
                        // TICK_HOUR steps are added to the previous base time.
                        d1.setTime(d1.getTime() + Constants.TICK_HOUR * Integer.parseInt(files[i-1].split("\\.")[1]));
                        strStart = Converter.Date2String(d1,"MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
                    }

                    Date d2 = Converter.String2Date(files[i].split("\\.")[0], "yyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
                    d2.setTime(d2.getTime() + Constants.TICK_HOUR * Integer.parseInt(files[i].split("\\.")[1]));
                    // The end label leaves out the month, unlike the start label.
                    String strEnd = Converter.Date2String(d2,"dd日HH时", TimeZone.getTimeZone("GMT+8:00"));

                    String time = String.format("预报时间：%s - %s", strStart, strEnd);
                    times.add(time);
                    Log.i(TAG,"Start: " + time);
                }

                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                Log.i(TAG,"产品列表获取完成，绑定界面");
                // product was captured when the task was created; both sc items share the value
                // "sc", so a list loaded for one is kept for the other, which requests the same
                // list.
                if (!product.equals(currProduct)) {
                    // The user has since chosen another product; its own list is on the way.
                    return;
                }
                // Assigned before SetTimes so that page lookups made once the new times are shown
                // index the new list.
                list = files;
                if(times.size() == 0 ) {
                    selector_times.SetTimes("此时刻没有预报产品");
                }else{
                    selector_times.SetTimes(times);
                }

                Log.i(TAG,"设置时间了");
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currProduct);
    }

    @Override
    public void onPageChanged(int page) {
        // Incrementing here both claims this page's load and makes any earlier page or list load
        // stale.
        final int choice = ++choices;
        // A page past the end, as when the list is empty, or a dropped slot clears the map instead
        // of loading anything.
        if (page >= list.length || list[page] == null){
            Log.i(TAG, "当前时次无产品");
            mapController.ClearOverlays();
            mapController.Invalidate();
            indicator.dismiss();
            return;
        }
        // Taken here, where the slot was just checked: a later product choice may replace the list
        // before the worker runs.
        final String file = list[page];

        new AsyncTask<Integer, Void, String>() {

            @Override
            protected void onPreExecute() {
                Log.i(TAG, "spc 开始下载数据");
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Integer... args) {
                //未联网不进行操作
                if (!ConfigUtils.haveInternet(ProductWarningSpcActivity.this)) {
                    // The error is reported through errorHandler; the empty return then only
                    // dismisses the indicator.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }
                String t = TimeUtils.GetTimeStamp(ProductWarningSpcActivity.class.getName());
                // currProduct is read when the worker runs, while the file name comes from the
                // slot captured above.
                String url = String.format("https://mds.quasaro.cn/mdsx/api/data/spc/%s/%s?t=%s",
                        currProduct,
                        file,t);
                Log.i(TAG, url);
                String content =  Downloader.DownloadUriStringContentWithCache(url, "UTF-8");


                if (content == null) {
                    return "";
                }
                content = Encoder.DecryptCompressedBase64(ProductWarningSpcActivity.this, content);
                if (Converter.isEmpty(content)) {
                    return "";
                }
                // Parsed in onPostExecute, on the UI thread that draws polygonInfos, so that pages
                // loading at once do not fill it together.
                return content;
            }

            @Override
            protected void onPostExecute(String result) {
                // On an empty result, or once a later product or page has been chosen, the
                // indicator is dismissed and the map is not redrawn.
                if (result.isEmpty() || choice != choices) {
                    indicator.dismiss();
                } else {
                    // Parsing refills polygonInfos, then ShowMarks replaces the map's overlays
                    // with them.
                    ExecuteParseTask(result);
                    ShowMarks();
                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
    }

    @Override
    public void onDataRefresh() {}

    /**
     * Rebuilds polygonInfos from the closed contours of the downloaded text, filtered by
     * currIndex. It runs on the UI thread from onPostExecute, so the list is cleared and refilled
     * in one step before drawing.
     */
    public void ExecuteParseTask(String result){
        //result 即为读取到的闭合等值线
        Log.i(TAG,"开始处理 SPC SC 文件");
        Micaps14 m14 = new Micaps14();
        m14.parseM14File(result);

        // Cleared first so a page never shows the previous page's polygons.
        polygonInfos.clear();
        textInfos.clear();

        for (ClosedContours cc : m14.closedContourses) {
            //对 sc 数据进行筛选
            if(currIndex.equals("1")){
                if(!Converter.ArraysContains(sc1Value, cc.getInfoValue()))
                    continue;
            }
            else if(currIndex.equals("2")){
                if(!Converter.ArraysContains(sc2Value, cc.getInfoValue()))
                    continue;
            }
            List<GeoPoint> pts = new ArrayList<GeoPoint>();
            for(LatLonValue v:cc.getPoints()){
                pts.add(new GeoPoint(v.getLat(), v.getLon()));
            }
            PolygonInfo line = new PolygonInfo();
            // The info value string is parsed as a number for both colour lookups, so "053"
            // becomes 53.0; a value that is not numeric throws NumberFormatException here.
            line.setFillColor(M14Utils.GetFillColor(Double.parseDouble(cc.getInfoValue())));
            line.setPoints(pts);
            line.setStrokeColor(M14Utils.GetStrokeColor(Double.parseDouble(cc.getInfoValue())));
            line.setStrokeWidth(2f);
            polygonInfos.add(line);
        }
    }

    /**
     * Clears first, so the map shows only the polygons of the page just parsed.
     */
    protected void ShowMarks(){
        mapController.ClearOverlays();
        mapController.DrawPolygon(polygonInfos);
        mapController.Invalidate();
    }

    /**
     * Switches the legend container between an expanded legend for the current product and a 44 dp
     * square holding only legend_icon.
     */
    public void toggleLegend() {

        Log.i(TAG,"toggleLegend");
        if (!showLegend) {
            // sc_1 and sc_2 each have their own legend layout; any other product, here only
            // warning, uses the warning layout.
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            LinearLayout view;
            //若当前产品为 sc_1
            if(currProduct.equalsIgnoreCase("sc") && currIndex.equalsIgnoreCase("1"))
                view = (LinearLayout) inflater.inflate(R.layout.legend_spc_sc1,null);
            else if(currProduct.equalsIgnoreCase("sc") && currIndex.equalsIgnoreCase("2"))
                view = (LinearLayout) inflater.inflate(R.layout.legend_spc_sc2,null);
            else
                view = (LinearLayout) inflater.inflate(R.layout.legend_spc_warning,null);
            // Replacing all children detaches legend_icon, which the collapse branch adds back.
            legend_container.removeAllViews();
            legend_container.addView(view);

            ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
            lp.width       = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.height      = ViewGroup.LayoutParams.WRAP_CONTENT;
            legend_container.setLayoutParams(lp);
            legend_container.setBackground(getResources().getDrawable(R.drawable.radius_corner_solid));
            showLegend = true;
        } else {
            // 44 dp converted to pixels for this screen's density.
            int width = Converter.dip2px(this, 44);
            ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
            lp.width = width;
            lp.height = width;
            legend_container.setLayoutParams(lp);
            legend_container.removeAllViews();
            // addView would throw if legend_icon still had a parent; the expand branch's
            // removeAllViews detaches it from this container.
            legend_container.addView(legend_icon);
            legend_container.setBackground(getResources().getDrawable(R.drawable.product_corner));
            showLegend = false;
        }
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLegend();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to Umeng's share API, which needs it to complete share
        // flows started from this screen.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
