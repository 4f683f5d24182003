/*
 * Draws temperature line charts for one station, identified by the stationId, stationName and
 * province intent extras. RetrieveData starts two DownChartTask instances in parallel, one for the
 * last 24 hours and one for the last 7 days. Each task downloads, decrypts and parses its own
 * RainChartVO, then fills only the chart that matches its type. A failed task hides its chart and
 * shows a text view in its place, leaving the other chart as it is. Each task shows the shared
 * progress indicator when it starts and dismisses it when it finishes.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.RainChartVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.LineChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class ProductMonitorTemperatureChartActivity extends BaseActivity {
    private static final String TAG=ProductMonitorTemperatureChartActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_temperature_chart);
        setTitle("气温时间序列");

        // province is optional: without it the header shows the station name alone. stationId is
        // inserted into both request URLs.
        province = getIntent().getStringExtra("province");
        stationName = getIntent().getStringExtra("stationName");
        stationId = getIntent().getStringExtra("stationId");

        chart_temp_d7 = (LineChartView)findViewById(R.id.chart_temp_d7);
        chart_temp_h24 = (LineChartView)findViewById(R.id.chart_temp_h24);

        txt_temp_rank_time = (TextView)findViewById(R.id.txt_temp_rank_time);

        // 设置标题
        if(province != null) {
            txt_temp_rank_time.setText(province + " - " + stationName);
        }
        else{
            txt_temp_rank_time.setText(stationName);
        }

        RetrieveData();
    }

    /**
     * 下载数据
     */
    public void RetrieveData(){
        // 近24小时
        new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"h24");

        // 近7天
        new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"d7");
    }

    /**
     * One instance is created per chart. Its single string parameter picks the endpoint path
     * segment and the chart view that receives the result.
     */
    private class DownChartTask extends AsyncTask<String, Void, RainChartVO> {

        /**
         * This is set first in doInBackground, so onPostExecute knows the chart of this task even
         * when it is offline.
         */
        String type="";   // h24 or d7

        @Override
        protected void onPreExecute() {
            // Each of the two tasks calls this, and each dismisses the indicator in onPostExecute
            // on both success and failure.
            indicator.ShowIndicator();   // 显示进度图标
        }

        @Override
        protected RainChartVO doInBackground(String... params) {
            // Stays null when there is no network, the download is empty or decryption returns
            // nothing; null tells onPostExecute to show the error text.
            RainChartVO model = null;
            // 获取参数
            type = params[0];

            if(!ConfigUtils.haveInternet(ProductMonitorTemperatureChartActivity.this)){
                errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
            }
            else {
                // 获取时间戳
                String t = TimeUtils.GetTimeStamp(ProductMonitorTemperatureChartActivity.class.getName());

                // type becomes the path segment before the station ID, so h24 and d7 request
                // different series.
                String url = String.format("https://data.weather.example/mdsx/api/data/temperature/chart/%s/%s?%s",type,stationId,t);
                String json = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");

                // Null and empty bodies both skip decryption.
                if(json != null && !json.isEmpty()){
                    json = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureChartActivity.this, json);
                    if(!Converter.isEmpty(json)){
                        Log.i(TAG,"content: " + json);
                        model = JSON.parseObject(json, RainChartVO.class);
                    }
                }
            }

            return model;
        }

        @Override
        protected void onPostExecute(RainChartVO result) {
            // Only this task's chart is swapped for its text view; any type other than h24 is
            // treated as d7.
            if (result == null) {  // 没有获取到有效数据

                indicator.dismiss();
                TextView txt_chart;

                // 根据类型显示错误信息
                if(type.equals("h24")) {
                    txt_chart = (TextView)findViewById(R.id.txt_chart_temp_h24);
                    chart_temp_h24.setVisibility(View.GONE);
                    txt_chart.setVisibility(View.VISIBLE);
                }
                else{
                    txt_chart = (TextView)findViewById(R.id.txt_chart_temp_d7);
                    chart_temp_d7.setVisibility(View.GONE);
                    txt_chart.setVisibility(View.VISIBLE);
                }
            }
            else{

                // 根据type 选择
                LineChartView chartView;
                // Decides which series of the result is read: value for hourly points, maxTemp and
                // minTemp for daily ones.
                boolean h24;

                if(type.equalsIgnoreCase("h24")){
                    chartView = chart_temp_h24;
                    h24 = true;
                }
                else {
                    chartView = chart_temp_d7;
                    h24 = false;
                }

                // Tapping a point selects it, while zooming is disabled.
                chartView.setInteractive(true);
                chartView.setZoomEnabled(false);
                chartView.setValueSelectionEnabled(true);

                // 曲线数据列表
                List<PointValue> mPointValuesMax = new ArrayList<PointValue>();   // 最高气温数据
                List<PointValue> mPointValuesMin = new ArrayList<PointValue>();   // 最低气温数据
                List<PointValue> mPointValuesHour = new ArrayList<PointValue>();   // 小时气温数据
                List<AxisValue> mAxisXValues = new ArrayList<AxisValue>();        // X轴显示标记

                // 数值标记保留一位小数
                LineChartValueFormatter mLineChartValueFormatter = new SimpleLineChartValueFormatter(1);

                // 数据点个数
                int count = h24 ? result.getValue().size() : result.getMaxTemp().size();
                Log.i(TAG, "Point count: " + count);

                // count comes from value for h24 and from maxTemp for d7, so minTemp and category
                // must hold at least that many entries. Index i is the x coordinate of every point
                // and label, and a null value is skipped, leaving a gap without shifting later
                // points.
                for (int i = 0; i < count; i++) {

                    // 数据点
                    if(h24){  // 小时
                        if (result.getValue().get(i) != null) {
                            mPointValuesHour.add(new PointValue(i, result.getValue().get(i)));
                        }
                    }
                    else {  //最高气温和最低气温
                        if (result.getMaxTemp().get(i) != null) {
                            mPointValuesMax.add(new PointValue(i, result.getMaxTemp().get(i)));
                        }

                        if (result.getMinTemp().get(i) != null) {
                            mPointValuesMin.add(new PointValue(i, result.getMinTemp().get(i)));
                        }
                    }

                    // 横坐标轴标记
                    String date = result.getCategory().get(i);
                    if (date != null) {

                        if (type.equalsIgnoreCase("h24")) {
                            // Labels hourly points sparsely. Midnight shows the day as d日, hours
                            // divisible by 3 and the first and last points show H:mm, and every
                            // other point gets no label. Trace with 24 points starting at 14:00:
                            // i=0 shows 14:00, i=1 (15:00) is dropped by the neighbour rule, i=4
                            // shows 18:00, i=10 at midnight shows the day, i=22 (12:00) is dropped
                            // and i=23 shows 13:00.
                            int hour = Integer.parseInt(Converter.Date2String(Converter.String2Date(date, "yyyyMMddHH"),"HH"));
                            if (hour == 0) {   //0点
                                date = Converter.Date2String(Converter.String2Date(date, "yyyyMMddHH"),"d日");
                            }
                            else if( hour % 3 == 0 || i == 0 || i == count-1){
                                // 时间区间中，标记对应的时间点
                                if(i ==1 || i == count -2) { //不标记紧邻起止的点
                                    date = null;
                                }
                                else {   // 例如 16:00
                                    date = Converter.Date2String(Converter.String2Date(date, "yyyyMMddHH"), "H:mm");
                                }
                            }
                            else{
                                date = null;
                            }
                        }
                        else{
                            // Daily categories become M-dd, with no padding on the month and two
                            // digits for the day; the seventh day of March becomes 3-07.
                            date = Converter.Date2String(Converter.String2Date(date,"yyyyMMdd"),"M-dd");
                        }
                    }

                    // Only points that kept a label become axis values, so indices without a label
                    // show no tick text.
                    if (date != null) {
                        mAxisXValues.add(new AxisValue(i).setLabel(date));
                    }
                }

                // 气温折线
                List<Line> lines = new ArrayList<Line>(); //图表中的线型统计
                // Hourly mode draws one green line that shows a one-decimal value only for the
                // selected point. Daily mode draws red maxima and blue minima, with every point
                // labelled to one decimal.
                if(h24){

                    Line line = new Line(mPointValuesHour).setColor(Color.parseColor("#00FF00"))
                            .setCubic(true).setStrokeWidth(2).setHasLabels(false)
                            .setPointRadius(5)
                            .setFilled(false)  // 线以下是否填充
                            .setFormatter(mLineChartValueFormatter) // 设置标记格式
                            .setHasLabelsOnlyForSelected(true);  // 只在选中时显示标记

                    lines.add(line);
                }
                else {
                    // 最高
                    Line line1 = new Line(mPointValuesMax).setColor(Color.parseColor("#FF0000")).setCubic(true).setStrokeWidth(2).setHasLabels(true)
                            .setPointRadius(3)
                            .setFilled(false)  // 线以下是否填充
                            .setFormatter(mLineChartValueFormatter); // 设置标记格式

                    // 最低
                    Line line2 = new Line(mPointValuesMin).setColor(Color.parseColor("#0000FF")).setCubic(true).setStrokeWidth(2).setHasLabels(true)
                            .setPointRadius(3)
                            .setFilled(false)  // 线以下是否填充
                            .setFormatter(mLineChartValueFormatter); // 设置标记格式

                    //添加各自的折线类型
                    lines.add(line1);
                    lines.add(line2);
                }

                LineChartData data = new LineChartData(lines);

                Axis axisY = new Axis().setHasLines(true); //Y轴，并且有线条
                Axis axisX = new Axis().setHasLines(true); //X轴

                axisY.setName("气温(\u00b0C)");               //y轴标注
                axisX.setValues(mAxisXValues);
                // Turns off automatic ticks so the X axis shows only the sparse labels built in
                // the loop.
                axisX.setAutoGenerated(false);
                axisX.setTextSize(8);  // 标注字体大小
                axisY.setTextSize(8);  // 标注字体大小

                data.setAxisXBottom(axisX); //x 轴在底部
                data.setAxisYLeft(axisY);  //Y轴设置在左边
                data.setValueLabelTextSize(8);
                chartView.setLineChartData(data);

                // 设定视口大小
                Viewport v = chartView.getCurrentViewport();
                // Widens the viewport computed for the new data, in data units. For hourly data it
                // adds one x step and one degree on each side; for daily data it adds 0.2 of a day
                // and 0.5 degree, keeping edge points and their labels inside the frame.
                if(h24){
                    v.set(v.left-1, v.top+1, v.right+1, v.bottom-1);
                }
                else {
                    v.set(v.left-0.2f, v.top + 0.5f, v.right +0.2f, v.bottom - 0.5f);
                }

                // Dismissed only after the chart is filled; the failure branch dismisses it before
                // swapping the views.
                indicator.dismiss();
            }
        }
    }

    /**
     * Has no body, so a data refresh does not run RetrieveData again.
     */
    @Override
    public void onDataRefresh() {

    }

    LineChartView chart_temp_h24;  // 小时图表
    LineChartView chart_temp_d7;   // 七天图表
    TextView txt_temp_rank_time;   // 站点名称

    /**
     * Copied from the intent in onCreate; every DownChartTask reads stationId when it builds its
     * request.
     */
    String province;
    String stationName;
    String stationId;
}
