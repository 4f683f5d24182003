/*
 * Reads a GeoJSON feature collection from an assets file and draws every ring of its polygons on
 * the map view as a separate shape with a random colour. onCreate calls ShowMyLocation, which only
 * logs, and then ShowMap. ShowMap walks the features, hands each polygon's ring array to
 * ParseCoordinates and passes the collected PolygonInfo list to the map controller.
 */
package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import cn.quasaro.map.PolygonInfo;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.osmdroid.util.GeoPoint;

@Deprecated
public class ProductTestActivity extends Activity {

    MapViewController mapController;

    private final static String TAG = ProductTestActivity.class.getSimpleName();
    /**
     * Coordinates are rounded to multiples of 1/200 degree; for example 116.123 becomes
     * round(23224.6)/200 = 116.125.
     */
    private final static double scale = 200.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_test);

        mapController = (MapViewController) findViewById(R.id.mapViewController);

        ShowMyLocation();
        ShowMap("");
    }

    /**
     * A MultiPolygon's coordinates hold one array of rings per polygon, so each is parsed in turn;
     * any other geometry type is read as the rings of a single polygon.
     */
    protected void ShowMap(String city) {

        String content = FileUtils.OpenAssetsFile(this, city);

        List<PolygonInfo> polygons = new ArrayList<PolygonInfo>();
        JSONObject jsonContent = JSON.parseObject(content);
        JSONArray features = jsonContent.getJSONArray("features");
        for (int i = 0; i < features.size(); i++) {
            JSONObject feature = features.getJSONObject(i);
            JSONObject geometry = feature.getJSONObject("geometry");
            if (geometry.getString("type").equalsIgnoreCase("MultiPolygon")) {
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                for (int c = 0; c < coordinates.size(); c++) {
                    JSONArray lines = coordinates.getJSONArray(c);
                    List<PolygonInfo> polygonInfos = ParseCoordinates(lines);
                    polygons.addAll(polygonInfos);
                }
            } else {
                JSONArray lines = geometry.getJSONArray("coordinates");
                List<PolygonInfo> polygonInfos = ParseCoordinates(lines);
                polygons.addAll(polygonInfos);
            }
        }
        // Invalidate follows the drawing so the new shapes are painted on screen.
        mapController.DrawPolygon(polygons);
        mapController.Invalidate();
    }

    public List<PolygonInfo> ParseCoordinates(JSONArray lines) {
        // Seeded with the current time in milliseconds, so the colours differ between runs.
        Random r = new Random((new Date()).getTime());
        List<PolygonInfo> infos = new ArrayList<PolygonInfo>();
        for (int i = 0; i < lines.size(); i++) {
            PolygonInfo polygonInfo = new PolygonInfo();
            // last holds the previous kept point after rounding; a point equal to it is dropped,
            // so runs of points that fall into the same rounded cell collapse to one.
            GeoPoint last = new GeoPoint(0.000, 0.000);
            List<GeoPoint> points=new ArrayList<GeoPoint>();
            JSONArray line = lines.getJSONArray(i);
            Log.i(TAG, "实际点个数：" + line.size());
            for (int k = 0; k < line.size(); k++) {
                JSONArray jsonPoint = line.getJSONArray(k);
                // GeoJSON stores longitude first, so index 1 is passed as latitude and index 0 as
                // longitude.
                GeoPoint point = new GeoPoint(Math.round(jsonPoint.getDoubleValue(1) * scale) / scale, Math.round(jsonPoint.getDoubleValue(0) * scale) / scale);
                //跳过与上一点重复的点

                    if (!(point.getLatitude() == last.getLatitude() && point.getLongitude() == last.getLongitude())) {
                        points.add(point);
                        last = new GeoPoint(Math.round(jsonPoint.getDoubleValue(1) * scale) / scale, Math.round(jsonPoint.getDoubleValue(0) * scale) / scale);
                    }

            }

            Log.i(TAG, "画的点个数：" + points.size());
            // nextInt(255) yields 0 to 254 for each channel; the fill uses the same colour at
            // alpha 128, about half transparent, while the stroke is opaque.
            int red = r.nextInt(255);
            int green = r.nextInt(255);
            int blue = r.nextInt(255);

            polygonInfo.setPoints(points);
            polygonInfo.setFillColor(Color.argb(128, red, green, blue));
            polygonInfo.setStrokeColor(Color.rgb(red, green, blue));
            polygonInfo.setStrokeWidth(1);
            infos.add(polygonInfo);
        }
        return infos;
    }

    /**
     * Only logs; no location is shown on the map.
     */
    public void ShowMyLocation() {
        Log.i(TAG, "ShowMyLocation");
    }


}
