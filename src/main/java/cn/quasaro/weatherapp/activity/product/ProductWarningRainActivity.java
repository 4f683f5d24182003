/*
 * Shows precipitation areas on a map from one contour file parsed by Micaps14. RetrieveData
 * downloads the file and parses it through ExecuteParse, both on a pool thread; this fills the
 * shared fields tips and polygonInfos, and on success ShowMarks draws them on the UI thread. Each
 * closed contour's value chooses its fill and outline colours through GetFillColor and
 * GetStrokeColor.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.map.PolygonInfo;
import cn.quasaro.micaps.Micaps14;
import cn.quasaro.micaps.item.ClosedContours;
import cn.quasaro.micaps.item.LatLonValue;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * 暂时废弃
 *
 */
@Deprecated
public class ProductWarningRainActivity extends BaseActivity {
    private static final String TAG = ProductWarningRainActivity.class.getSimpleName();

    private MapViewController mapController;
    SelectorProduct selector_product;
    SelectorTimesX selector_times;

    /**
     * Label for the time selector, set in ExecuteParse and shown by ShowMarks.
     */
    String tips = "";

    /**
     * Filled on the background thread by ExecuteParse and read on the UI thread by ShowMarks.
     */
    List<PolygonInfo> polygonInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_warning_rain);

        setTitle("降水");

        mapController = (MapViewController) findViewById(R.id.mapViewController);
        selector_product = (SelectorProduct) findViewById(R.id.selector_product);
        selector_times = (SelectorTimesX) findViewById(R.id.selector_times);

        // Item ids are hour counts from one to seven days, parsed to int for RetrieveData.
        List<SelectorProduct.Item> items = new ArrayList<>();
        items.add(new SelectorProduct.Item("24", "1天"));
        items.add(new SelectorProduct.Item("48", "2天"));
        items.add(new SelectorProduct.Item("72", "3天"));
        items.add(new SelectorProduct.Item("96", "4天"));
        items.add(new SelectorProduct.Item("120", "5天"));
        items.add(new SelectorProduct.Item("144", "6天"));
        items.add(new SelectorProduct.Item("168", "7天"));
        selector_product.SetProducts(items);
        selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
            @Override
            public void OnClick(SelectorProduct.Item item) {
                RetrieveData(Integer.parseInt(item.getId()));
            }
        });
        // The selector is invisible, so it takes no clicks and only the initial 24-hour load runs.
        selector_product.setVisibility(View.INVISIBLE);

        RetrieveData(24);

    }

    public void RetrieveData(int time) {
        // Parsing happens in doInBackground, so onPostExecute only draws; "OK" marks success, and
        // an empty string marks no network or a failed download.
        new AsyncTask<Integer, Void, String>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Integer... params) {
                if (!ConfigUtils.haveInternet(ProductWarningRainActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }

                TimeUtils.GetTimeStamp(ProductWarningRainActivity.class.getName());
                String result = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/mock/f/SEVP_NMC_STFC_SFER_ER6_ACHN_L88_P9_20160810020000606.MIC"), "UTF-8");
                if (result == null)
                    return "";

                ExecuteParse(result);
                return "OK";
            }

            @Override
            protected void onPostExecute(String ret) {
                if (ret.equals("OK")) {
                    ShowMarks();
                    indicator.dismiss();
                } else {
                    indicator.dismiss();
                    Toast.makeText(ProductWarningRainActivity.this, "该时次无数据", Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, time);
    }


    /**
     * Turns each closed contour of the parsed file into one polygon, with points in
     * latitude-longitude order and both colours chosen from the contour's value.
     */
    public void ExecuteParse(String input) {
        Micaps14 m14 = new Micaps14();
        m14.parseM14File(input);

        tips = m14.desc;
        if (tips.indexOf(":") > 0) {
            tips = tips.split(":")[1];
        }
        tips = "降水观测时间：2016-8-10 14：00";


        // Cleared so that a repeated load replaces the previous polygons rather than adding to
        // them.
        polygonInfos.clear();

        for (ClosedContours cc : m14.closedContourses) {
            List<GeoPoint> pts = new ArrayList<>();

            for (LatLonValue v : cc.getPoints()) {
                pts.add(new GeoPoint(v.getLat(), v.getLon()));
            }

            PolygonInfo line = new PolygonInfo();
            line.setFillColor(GetFillColor(Double.parseDouble(cc.getInfoValue())));
            line.setPoints(pts);
            line.setStrokeColor(GetStrokeColor(Double.parseDouble(cc.getInfoValue())));
            line.setStrokeWidth(2);

            polygonInfos.add(line);
        }
    }


    /**
     * Half-transparent fill (alpha 0x80) in three bands: 0 up to 4, 4 up to 13, and all other
     * values, negatives included, in the last colour. For example, 7 takes the middle band.
     */
    public int GetFillColor(double value) {
        if (value >= 0 && value < 4) return Color.parseColor("#80d6fec2");
        else if (value >= 4 && value < 13) return Color.parseColor("#8035a803");
        else
            return Color.parseColor("#8097dbf2");
    }

    /**
     * Opaque outline in five bands with lower bounds 0, 10, 25, 50 and 100; for example, 30 falls
     * in the 25 to 50 band.
     */
    public int GetStrokeColor(double value) {
        if (value >= 0 && value < 10)
            return Color.parseColor("#FFa3f48d");
        else if (value >= 10 && value < 25)
            return Color.parseColor("#FF35a805");
        else if (value >= 25 && value < 50)
            return Color.parseColor("#FF61b8ff");
        else if (value >= 50 && value < 100)
            return Color.parseColor("#FF0000fe");
        else if (value >= 100)
            return Color.parseColor("#FFfa00fa");
        // Reached only for negative values or NaN, since every non-negative value matches one of
        // the bands above.
        return Color.BLACK;
    }

    /**
     * Sets the label, clears old overlays before drawing so polygons do not pile up, then forces a
     * redraw.
     */
    public void ShowMarks() {
        selector_times.SetTimes(tips);

        mapController.ClearOverlays();

        mapController.DrawPolygon(polygonInfos);

        mapController.Invalidate();
    }

    @Override
    public void onDataRefresh() {

    }
}
