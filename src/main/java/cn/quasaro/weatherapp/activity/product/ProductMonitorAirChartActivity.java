/*
 * Downloads the hourly air-quality series for one station and draws it as three column charts, one
 * each for AQI, PM2.5 and PM10. onCreate reads the station name and id from the launching intent,
 * binds the views and starts DownChartTask. The task fetches and decodes the payload off the main
 * thread, parses it with fastjson into an AirChartVO and sorts its hourly entries by time. Back on
 * the main thread it either hides all three charts or calls ShowChart once per type, and ShowChart
 * builds one single-bar column per hourly entry and colours each bar through GetColor.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.AirChartVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lecho.lib.hellocharts.formatter.ColumnChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleColumnChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * @Name ProductMonitorAirChartActivity
 * @Description:环境监测时间序列
 */
public class ProductMonitorAirChartActivity extends BaseActivity {

    private static final String TAG = ProductMonitorAirChartActivity.class.getSimpleName();
    /**
     * The three chart views and the title view are looked up in onCreate and used afterwards by
     * DownChartTask.onPostExecute and ShowChart.
     */
    ColumnChartView chart_air_aqi;
    ColumnChartView chart_air_pm25;
    ColumnChartView chart_air_pm10;
    TextView txt_station_name;
    /**
     * stationName and stationId come from intent extras; stationId is inserted into the download
     * path and stationName is shown above the charts.
     */
    String stationName;
    String stationId;
    String province;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_air_chart);

        setTitle("环境监测时间序列");

        stationName = getIntent().getStringExtra("stationName");
        stationId = getIntent().getStringExtra("stationId");

        chart_air_aqi = (ColumnChartView) findViewById(R.id.chart_air_aqi);
        chart_air_pm25 = (ColumnChartView) findViewById(R.id.chart_air_pm25);
        chart_air_pm10 = (ColumnChartView) findViewById(R.id.chart_air_pm10);
        txt_station_name = (TextView) findViewById(R.id.txt_station_name);

        if (province != null)
            txt_station_name.setText(province + " - " + stationName);
        else
            txt_station_name.setText(stationName);

        // The task runs on the shared thread pool rather than AsyncTask's default serial executor,
        // so this fetch does not queue behind other AsyncTasks.
        new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDataRefresh() {

    }

    /**
     * Fetches and parses in doInBackground, then draws or hides the charts in onPostExecute; a
     * null result stands for every failure: no network, an empty response or empty decoded
     * content.
     */
    private class DownChartTask extends AsyncTask<Void, Void, AirChartVO> {

        @Override
        protected void onPreExecute() {
            // The indicator shown here is dismissed in both branches of onPostExecute.
            indicator.ShowIndicator();
        }

        @Override
        protected AirChartVO doInBackground(Void... params) {

            AirChartVO vo = null;
            if (!ConfigUtils.haveInternet(ProductMonitorAirChartActivity.this)) {
                // Without a connection the shared error handler is told and vo stays null, which
                // hides the charts.
                errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
            } else {

                // A value from TimeUtils keyed by this class's name is appended as the query part
                // of the request URL.
                String timeStamp = TimeUtils.GetTimeStamp(ProductMonitorAirChartActivity.class.getName());

                String content = Downloader.DownloadUriStringContentWithCache(
                        String.format("https://mds.quasaro.cn/mdsx/api/data/air/chart/%s?%s", stationId, timeStamp), "UTF-8");

                if (content != null && !content.isEmpty()) {

                    // The body goes through Encoder.DecryptCompressedBase64 before parsing; an
                    // empty result leaves vo null.
                    content = Encoder.DecryptCompressedBase64(ProductMonitorAirChartActivity.this, content);

                    if (!Converter.isEmpty(content)) {
                        vo = JSON.parseObject(content, AirChartVO.class);
                        //对小时数据进行排序
                        Collections.sort(vo.getHourly(), new Comparator<AirChartVO.HourlyBean>() {
                            @Override
                            public int compare(AirChartVO.HourlyBean lhs, AirChartVO.HourlyBean rhs) {
                                // Times are compared as strings; since ShowChart parses each time
                                // with the fixed-width pattern yyyyMMddHH, string order is
                                // chronological order, and ShowChart uses list order for x
                                // positions and labels.
                                return lhs.getTime().compareTo(rhs.getTime());
                            }
                        });
                    }
                }
            }

            return vo;
        }

        @Override
        protected void onPostExecute(AirChartVO vo) {
            // On failure the charts become INVISIBLE rather than GONE, so they keep their layout
            // space.
            if (vo == null) {
                indicator.dismiss();
                chart_air_aqi.setVisibility(View.INVISIBLE);
                chart_air_pm25.setVisibility(View.INVISIBLE);
                chart_air_pm10.setVisibility(View.INVISIBLE);
            } else {
                // Each call reads the same sorted hourly list and differs only in which value and
                // colour rule it uses.
                ShowChart(vo, chart_air_aqi, "aqi");
                ShowChart(vo, chart_air_pm25, "pm25");
                ShowChart(vo, chart_air_pm10, "pm10");
                indicator.dismiss();
            }
        }
    }

    /**
     * Builds one column per non-null hourly entry at x equal to its list index, labels only chosen
     * x positions, then pads the viewport. type is expected to be "aqi", "pm25" or "pm10"; for any
     * other type val stays empty, so every bar is drawn at 0 in white and the y axis has no name.
     */
    public void ShowChart(AirChartVO vo, final ColumnChartView chart, String type) {
        chart.setInteractive(true);
        chart.setInteractive(true);
        chart.setZoomEnabled(false);
        // Zoom is off but value selection is on; together with setHasLabelsOnlyForSelected, a
        // bar's value appears only when it is selected.
        chart.setValueSelectionEnabled(true);

        List<AxisValue> axisValues = new ArrayList<AxisValue>();

        int pointCount = vo.getHourly().size();
        Log.i(TAG, "Point count: " + pointCount);

        // Both stay null until the first non-null entry; the padding step at the end falls back to
        // a fixed 5 when no entry set them.
        Float maxValue = null;
        Float minValue = null;

        List<Column> columns = new ArrayList<Column>();
        // Zero decimal places, so selected values are shown as whole numbers.
        ColumnChartValueFormatter chartValueFormatter = new SimpleColumnChartValueFormatter(0);

        for (int pointIdx = 0; pointIdx < pointCount; ++pointIdx) {

            if (vo.getHourly().get(pointIdx) != null) {

                String val = "";
                String level = "";

                if (type.equals("aqi")) {
                    val = vo.getHourly().get(pointIdx).getAqi();
                    level = vo.getHourly().get(pointIdx).getAq();
                } else if (type.equals("pm25")) {
                    val = vo.getHourly().get(pointIdx).getPm25();
                } else if (type.equals("pm10")) {
                    val = vo.getHourly().get(pointIdx).getPm10();
                }

                // A missing reading is drawn as a zero-height bar; level also becomes "0", which
                // matches no AQI level in GetColor, so the bar is white.
                if (val.isEmpty()) {
                    val = "0";
                    level = "0";
                }

                float value = Float.parseFloat(val);

                if (maxValue == null)
                    maxValue = Float.parseFloat(val);
                else
                    maxValue = Math.max(maxValue, value);

                if (minValue == null)
                    minValue = Float.parseFloat(val);
                else
                    minValue = Math.min(minValue, value);

                List<SubcolumnValue> subcolumnValues = new ArrayList<SubcolumnValue>();
                SubcolumnValue subcolumnValue;

                // AQI bars are coloured by the separate level field from getAq, PM bars by their
                // own concentration string.
                if (type.equals("aqi")) {
                    subcolumnValue = new SubcolumnValue(value, GetColor(level, type));
                } else {
                    subcolumnValue = new SubcolumnValue(value, GetColor(val, type));
                }

                subcolumnValues.add(subcolumnValue);

                Column column = new Column(subcolumnValues);
                columns.add(column.setHasLabelsOnlyForSelected(true).setFormatter(chartValueFormatter));

                AxisValue axisValue = null;
                // Midnight gets the day of month (pattern d日); other hours divisible by 3, plus
                // the first and last points, get H:mm; all others get no label. Indices 1 and
                // pointCount - 2 get no label unless they fall on midnight. With points starting
                // at 02:00, index 0 shows 2:00, index 1 (03:00) is skipped, index 4 shows 6:00.
                String time = vo.getHourly().get(pointIdx).getTime();
                int h = Integer.parseInt(Converter.Date2String(Converter.String2Date(time, "yyyyMMddHH"), "HH"));
                if (h == 0) {
                    axisValue = new AxisValue(pointIdx).setLabel(Converter.Date2String(Converter.String2Date(time, "yyyyMMddHH"), "d日"));
                } else if (h % 3 == 0 || pointIdx == 0 || pointIdx == pointCount - 1) {
                    if (pointIdx == 1 || pointIdx == pointCount - 2) {
                        // This continue only skips the label; the column for this point was
                        // already added above.
                        continue;
                    } else {
                        axisValue = new AxisValue(pointIdx).setLabel(Converter.Date2String(Converter.String2Date(time, "yyyyMMddHH"), "H:mm"));
                    }
                } else {
                    continue;
                }

                if (axisValue != null)
                    axisValues.add(axisValue);
            }
        }

        ColumnChartData chartData = new ColumnChartData(columns);
        Axis axisY = new Axis().setHasLines(true);
        Axis axisX = new Axis().setHasLines(true);
        if (type.equals("aqi"))
            axisY.setName("AQI");
        else if (type.equals("pm25"))
            axisY.setName("PM 2.5");
        else if (type.equals("pm10"))
            axisY.setName("PM 10");
        // Auto-generation is off, so the x axis shows only the hand-picked labels and unlabelled
        // columns get no tick text.
        axisX.setValues(axisValues);
        axisX.setAutoGenerated(false);
        axisX.setTextSize(8);
        axisY.setTextSize(8);
        chartData.setAxisXBottom(axisX);
        chartData.setAxisYLeft(axisY);
        chartData.setValueLabelTextSize(8);
        chart.setColumnChartData(chartData);

        Viewport currentViewport = chart.getCurrentViewport();
        // Headroom above the bars is 10% of the value range, truncated to int: max 120 and min 20
        // give 10; equal values give 0. The left edge moves out by half a unit and the right by
        // one unit.
        int space = 5;
        if (maxValue != null && minValue != null)
            space = (int) ((maxValue - minValue) * 0.1);
        currentViewport.set(currentViewport.left - 0.5f, currentViewport.top + space, currentViewport.right + 1, currentViewport.bottom);
    }

    //为空气质量等级或浓度设置颜色
    public int GetColor(String str, String type) {
        // Maps a value to one of six colours, used in the same order for all three types, with
        // white as the fallback. For aqi, str is a level code "1" to "6" and any other code,
        // including "0", stays white. For pm25 and pm10, str is parsed as an int and checked
        // against ascending upper bounds: PM2.5 of 80 passes 75 and takes the third colour, PM10
        // of 80 takes the second. An unknown type returns white.
        int color = Color.WHITE;
        if (type.equals("aqi")) {
            if (str.equals("1"))
                color = Color.parseColor("#6ec129");
            else if (str.equals("2"))
                color = Color.parseColor("#e0cf22");
            else if (str.equals("3"))
                color = Color.parseColor("#fd5b30");
            else if (str.equals("4"))
                color = Color.parseColor("#e10724");
            else if (str.equals("5"))
                color = Color.parseColor("#8f0c50");
            else if (str.equals("6"))
                color = Color.parseColor("#410468");
        } else if (type.equals("pm25")) {
            int i = Integer.parseInt(str);
            if (i <= 35)
                color = Color.parseColor("#6ec129");
            else if (i <= 75)
                color = Color.parseColor("#e0cf22");
            else if (i <= 115)
                color = Color.parseColor("#fd5b30");
            else if (i <= 150)
                color = Color.parseColor("#e10724");
            else if (i <= 250)
                color = Color.parseColor("#8f0c50");
            else
                color = Color.parseColor("#410468");
        } else if (type.equals("pm10")) {
            int i = Integer.parseInt(str);
            if (i <= 50)
                color = Color.parseColor("#6ec129");
            else if (i <= 150)
                color = Color.parseColor("#e0cf22");
            else if (i <= 250)
                color = Color.parseColor("#fd5b30");
            else if (i <= 350)
                color = Color.parseColor("#e10724");
            else if (i <= 420)
                color = Color.parseColor("#8f0c50");
            else
                color = Color.parseColor("#410468");
        }
        return color;
    }
}
