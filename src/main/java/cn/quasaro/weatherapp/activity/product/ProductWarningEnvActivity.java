/*
 * Shows fog, haze and dust forecast areas on a map, one product at a time, chosen from a selector.
 * RetrieveData downloads the chosen product's JSONP text on a pool thread. On the UI thread,
 * ExecuteParseTask then turns that text into coloured polygons and a time label, held in the
 * shared fields polygonInfos and tips, and ShowMarks draws them. currType records the latest
 * choice; it discards stale downloads and also picks which legend toggleLegend inflates.
 * CalcForecastRange needs the layout read in onCreate, whose time range defaults are filled in
 * before the first load starts.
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
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.SummaryLayout;
import cn.quasaro.data.product.EnvContourVO;
import cn.quasaro.data.product.EnvItemVO;
import cn.quasaro.map.PolygonInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class ProductWarningEnvActivity extends BaseActivity {

    private static final String TAG = ProductWarningEnvActivity.class.getSimpleName();

    SelectorProduct selector_product;
    SelectorTimesX selector_times;
    MapViewController mapController;

    /**
     * Label passed to the time selector; ExecuteParseTask sets it to either a forecast period or a
     * no-product notice.
     */
    String tips = "";

    /**
     * Indexed by product id: selector ids 0, 1 and 2 pick the first three entries, and each
     * entry's single %s receives a timestamp.
     */
    String[] url = new String[]{
            "http://typhoon.quasaro.cn/weatherservice/diamond14/fog/json?t=%s&callback=diamond14_fog_json",
            "http://typhoon.quasaro.cn/weatherservice/diamond14/haze/json?t=%s&callback=diamond14_haze_json",
            "http://typhoon.quasaro.cn/weatherservice/diamond14/disastrous/dust.json?t=%s&callback=diamond14_disastrous_dust_json",
            "http://typhoon.quasaro.cn/weatherservice/diamond14/disastrous/windAndTemperature.json?t=%s&callback=diamond14_disastrous_windAndTemperature_json",
    };

    /**
     * Polygons from the latest parse; ExecuteParseTask clears and refills them on the UI thread,
     * then ShowMarks reads them.
     */
    List<PolygonInfo> polygonInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_warning_env);

        setTitle("环境");
        setSns(true);
        selector_product = (SelectorProduct) findViewById(R.id.selector_product);
        selector_times = (SelectorTimesX) findViewById(R.id.selector_times);
        mapController = (MapViewController) findViewById(R.id.mapViewController);

        // The saved layout supplies the hour bounds that CalcForecastRange uses to choose an 08时
        // or a 20时 period.
        SharedPreferenceUtils spu = new SharedPreferenceUtils(this);
        String strLayout = spu.getString("Layout");
        layout = JSON.parseObject(strLayout, SummaryLayout.class);

        if (layout.getForecastEnv() == null)
            layout.setForecastEnv(new SummaryLayout.ForecastEnvBean());

        // CalcForecastRange reads timerange[0] and timerange[1], so a missing or one-element array
        // is replaced here by 4 and 16.
        if (layout.getForecastEnv().getTimerange() == null ||
                layout.getForecastEnv().getTimerange().length < 2)
            layout.getForecastEnv().setTimerange(new int[]{4, 16});

        // Item ids double as url indexes and currType values; the click handler parses them back
        // to int.
        List<SelectorProduct.Item> items = new ArrayList<>();
        items.add(new SelectorProduct.Item("0", "雾"));
        items.add(new SelectorProduct.Item("1", "霾"));
        items.add(new SelectorProduct.Item("2", "沙尘"));
        selector_product.SetProducts(items);
        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                RetrieveData(Integer.parseInt(item.getId()));
            }
        });

        legend_container = (LinearLayout) findViewById(R.id.legend_container);
        legend_icon = (ImageView) findViewById(R.id.legend_icon);
        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        // The first product loads as soon as the screen is built.
        RetrieveData(0);
    }

    /**
     * Records the choice in currType before the download starts, so a result that arrives after a
     * later choice can tell it is stale.
     */
    public void RetrieveData(int index) {
        currType = index;

        // Setting showLegend to false and then toggling reopens the legend rather than closing it,
        // so an open legend is rebuilt with the new product's layout.
        if (showLegend) {
            showLegend = false;
            toggleLegend();
        }

        new AsyncTask<Integer, Void, String>() {

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Integer... values) {
                // With no network the error handler is notified, and the empty result sends
                // onPostExecute to the no-data toast.
                if (!ConfigUtils.haveInternet(ProductWarningEnvActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }

                String now = TimeUtils.GetTimeStamp(ProductWarningEnvActivity.class.getName());
                // values[0] is the index given to executeOnExecutor; it selects the url, whose %s
                // is filled with the timestamp.
                String uri = String.format(url[values[0]], now);
                Log.i(TAG, "ENV Start: " + uri);
                String result = Downloader.DownloadUriStringContentWithCache(uri, "UTF-8");
                Log.i(TAG, "ENV End");
                if (result == null)
                    return "";

                // Parsed in onPostExecute, on the UI thread that reads polygonInfos and tips, so two
                // products chosen in quick succession do not fill them at once.
                return result;
            }

            @Override
            protected void onPostExecute(String ret) {
                if (index != currType) {
                    // The user has since chosen another product; its own load shows that one.
                    return;
                }
                // An empty result stands for no network, a failed download or an empty body.
                if (!ret.isEmpty()) {
                    // Parsing must come before ShowMarks, which reads the polygonInfos and tips
                    // this call fills.
                    ExecuteParseTask(ret);
                    Log.i(TAG, "ENV Parsed");
                    ShowMarks();
                    Log.i(TAG, "ENV Shown");
                    indicator.dismiss();
                } else {
                    indicator.dismiss();
                    Toast.makeText(ProductWarningEnvActivity.this, "该时次无数据", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, index);
    }

    /**
     * Expects a JSONP reply such as cb({...}) and keeps the text between the first '(' and the
     * last ')', so only the JSON body reaches the parser.
     */
    public void ExecuteParseTask(String input) {
        String json = input.substring(input.indexOf("(") + 1, input.lastIndexOf(")"));
        EnvItemVO vo = JSON.parseObject(json, EnvItemVO.class);

        // Builds the product time in GMT+8 at minute 0 from the year, month, day and hour of vo's
        // date; Calendar months are zero-based, hence the minus one.
        Calendar cl_t = Calendar.getInstance();
        cl_t.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        cl_t.set(vo.getDate().getYear(), vo.getDate().getMonthValue() - 1, vo.getDate().getDayOfMonth(), vo.getDate().getHour(), 0);

        Date now = TimeUtils.GetNow();

        // Cleared before the age check, so an old product leaves the map empty instead of showing
        // the previous product's areas.
        polygonInfos.clear();

        // A product more than 24 hours older than now shows only the notice; for example, a
        // product made at 08时 stays on the map until 08时 the next day.
        if (now.getTime() - cl_t.getTime().getTime() > 24 * 60 * 60 * 1000) {
            tips = "此时刻没有预报产品";
        } else {
            tips = "预报时间：" + CalcForecastRange(vo.getDate().getYear(), vo.getDate().getMonthValue()
                    , vo.getDate().getDayOfMonth(), vo.getDate().getHour());

            // Each contour becomes one polygon; if one contour fails, it is logged and only that
            // contour is dropped.
            for (EnvContourVO contvo : vo.getContours()) {
                try {
                    PolygonInfo po = new PolygonInfo();
                    List<GeoPoint> points = new ArrayList<>();

                    // Each pair is [latitude, longitude], the same order as GeoPoint's
                    // constructor.
                    for (int i = 0; i < contvo.getLatAndLong().length; i++) {
                        GeoPoint gp = new GeoPoint(contvo.getLatAndLong()[i][0], contvo.getLatAndLong()[i][1]);
                        points.add(gp);
                    }
                    // A contour without a colour is skipped, even though its points have already
                    // been built.
                    if (contvo.getColor() == null || contvo.getColor().isEmpty())
                        continue;

                    po.setPoints(points);

                    // The colour text holds red, green and blue parts; for example "255,0,0" gives
                    // a red fill at alpha 128 and an opaque red outline. Fewer than three parts,
                    // or parts that are not numbers, throw and are caught below.
                    String[] cols = contvo.getColor().split(",");

                    int alpha = 128;
                    int fill = Color.argb(alpha, Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));
                    int stroke = Color.argb(255, Integer.parseInt(cols[0]), Integer.parseInt(cols[1]), Integer.parseInt(cols[2]));


                    // A contour with symbol "040" gets no fill and a blue outline instead of its
                    // own colour; a null symbol throws and is caught below.
                    if (!contvo.getSymbol().equals("040")) {
                        po.setFillColor(fill);
                    } else {
                        stroke = Color.argb(255, 0, 0, 255);
                    }

                    po.setStrokeColor(stroke);
                    po.setStrokeWidth(2);
                    polygonInfos.add(po);
                } catch (Exception e) {
                    Log.e(TAG, "error: " + e.getMessage(), e);
                }
            }
        }

    }

    /**
     * Clears old overlays first so polygons from an earlier product do not remain, then draws the
     * new ones, forces a redraw and updates the time label.
     */
    public void ShowMarks() {
        mapController.ClearOverlays();

        mapController.DrawPolygon(polygonInfos);

        mapController.Invalidate();

        selector_times.SetTimes(tips);
    }

    @Override
    public void onDataRefresh() {

    }


    /**
     * Parsed from the saved "Layout" preference in onCreate; this screen reads only its env
     * forecast time range.
     */
    SummaryLayout layout;

    /**
     * Returns a 24-hour period label in GMT+8, chosen by where the hour falls in timerange. With
     * the default bounds 4 and 16, on day 10 of month 3: hour 2 gives "03月09日20时 - 10日20时", hour 8
     * gives "03月10日08时 - 11日08时", and hour 20 gives "03月10日20时 - 11日20时". The 08 or 20 in the
     * label is fixed text in the patterns, not taken from the calendars.
     */
    public String CalcForecastRange(int year, int month, int day, int hour) {
        Calendar cToday = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        cToday.set(year, month - 1, day, hour, 0);

        Calendar cOther = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
        cOther.set(year, month - 1, day, hour, 0);

        String ret = "";

        // An hour equal to the upper bound still takes the 08时 period; only hours above it use the
        // same day's 20时 period.
        if (hour < layout.getForecastEnv().getTimerange()[0]) {
            cOther.add(Calendar.DAY_OF_MONTH, -1);
            ret = String.format("%s - %s", Converter.Date2String(cOther.getTime(), "MM月dd日20时", TimeZone.getTimeZone("GMT+8:00")), Converter.Date2String(cToday.getTime(), "dd日20时", TimeZone.getTimeZone("GMT+8:00")));
        } else if (hour <= layout.getForecastEnv().getTimerange()[1]) {
            cOther.add(Calendar.DAY_OF_MONTH, 1);
            ret = String.format("%s - %s", Converter.Date2String(cToday.getTime(), "MM月dd日08时", TimeZone.getTimeZone("GMT+8:00")), Converter.Date2String(cOther.getTime(), "dd日08时", TimeZone.getTimeZone("GMT+8:00")));

        } else {
            cOther.add(Calendar.DAY_OF_MONTH, 1);
            ret = String.format("%s - %s", Converter.Date2String(cToday.getTime(), "MM月dd日20时", TimeZone.getTimeZone("GMT+8:00")), Converter.Date2String(cOther.getTime(), "dd日20时", TimeZone.getTimeZone("GMT+8:00")));
        }

        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the share SDK.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stays -1 until the first RetrieveData; any value other than 0 to 3 falls back to the default
     * legend layout.
     */
    int currType = -1;

    LinearLayout legend_container;
    ImageView legend_icon;

    public boolean showLegend = false;

    /**
     * Switches the legend box between the full legend for currType and a 44dp square holding
     * legend_icon, flipping showLegend each time it runs.
     */
    public void toggleLegend() {

        Log.i(TAG, "toggleLegend");
        if (!showLegend) {
            LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
            int id = R.layout.legend_monitor_temper;
            if (currType == 0)
                id = R.layout.legend_env_fog;
            else if (currType == 1)
                id = R.layout.legend_env_haze;
            else if (currType == 2)
                id = R.layout.legend_env_dust;
            else if (currType == 3)
                id = R.layout.legend_env_wind;

            LinearLayout legend = (LinearLayout) inflater.inflate(id, null);

            // The old content is removed first because a view can have only one parent, and the
            // box holds either the legend or the icon.
            legend_container.removeAllViews();
            legend_container.addView(legend);

            ViewGroup.LayoutParams params = legend_container.getLayoutParams();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            legend_container.setLayoutParams(params);

            legend_container.setBackground(getResources().getDrawable(cn.quasaro.weatherapp.R.drawable.radius_corner_solid));

            showLegend = true;
        } else {
            // Converts 44dp to pixels so the collapsed box keeps the same physical size across
            // screen densities.
            int size = Converter.dip2px(this, 44);
            ViewGroup.LayoutParams params = legend_container.getLayoutParams();
            params.width = size;
            params.height = size;
            legend_container.setLayoutParams(params);

            legend_container.removeAllViews();
            legend_container.addView(legend_icon);

            legend_container.setBackground(getResources().getDrawable(cn.quasaro.weatherapp.R.drawable.product_corner));

            showLegend = false;
        }

        legend_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });
    }

}
