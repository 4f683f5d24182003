/*
 * Shows hourly precipitation for one station over a time window chosen by the caller, as a single
 * column chart. onCreate reads the station details and from/to hour strings from the intent,
 * parses them as yyyyMMddHH in GMT+8, and shows the header and the formatted range. It then starts
 * one DownChartTask, which fetches the H1 series for that range and decrypts and parses it into a
 * RainChartVO. On the main thread the task either shows the error text, or builds columns, picks a
 * tick step from the window length in hours and sizes the chart to the screen.
 */
package cn.quasaro.weatherapp.activity.product;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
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
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.formatter.ColumnChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleColumnChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;

public class ProductMonitorRainDateChartActivity extends BaseActivity {

	private static final String TAG = ProductMonitorRainDateChartActivity.class.getSimpleName();

	String stationId, stationName, province;
	/**
	 * Raw yyyyMMddHH strings from the intent; they are sent unchanged as the from and to query
	 * parameters and parsed into dFrom and dTo.
	 */
	String from, to;
	Date dFrom;
	Date dTo;
	TextView txt_rain_rank_time;
	TextView txt_rain_time_range;
	ColumnChartView chart_rain_h24;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product_monitor_rain_date_chart);
		this.setTitle("降水时间序列");
		
		province = this.getIntent().getStringExtra("province");
		stationName = this.getIntent().getStringExtra("stationName");
		stationId = this.getIntent().getStringExtra("stationId");
		from = this.getIntent().getStringExtra("from");
		to = this.getIntent().getStringExtra("to");

		Log.i(TAG, "from : " + from);
		Log.i(TAG, "to : " + to);

		// Both ends are parsed in GMT+8 and formatted back in GMT+8 for the range text, so the
		// hours shown match the request strings whatever the device time zone is.
		dFrom = Converter.String2Date(from, "yyyyMMddHH", TimeZone.getTimeZone(
				"GMT+8:00"));
		dTo = Converter.String2Date(to, "yyyyMMddHH", TimeZone.getTimeZone(
				"GMT+8:00"));
		
		chart_rain_h24 = (ColumnChartView)findViewById(R.id.chart_rain_h24);
		
		txt_rain_rank_time = (TextView)findViewById(R.id.txt_rain_rank_time);
		txt_rain_time_range = (TextView)findViewById(R.id.txt_rain_time_range);
		if(province != null){		
			txt_rain_rank_time.setText(province + " - " + stationName);
		}else{
			txt_rain_rank_time.setText(stationName);
		}

		txt_rain_time_range.setText(String.format("时间段：%s - %s",Converter.Date2String(dFrom, "MM月dd日HH时", TimeZone.getTimeZone(
				"GMT+8:00")), Converter.Date2String(dTo, "MM月dd日HH时", TimeZone.getTimeZone(
				"GMT+8:00"))));

		RetrieveData();

	}

	@Override
	public void onDataRefresh() {
		
	}

	public void RetrieveData(){
		// Only one task is started; its "h24" argument lands in type, but the request path always
		// asks for the H1 series of the from-to range.
		new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "h24");
	}

	/**
	 * 降雨信息下载
	 */
	private class DownChartTask extends AsyncTask<String, Void, RainChartVO>{
		String type = "";
		@Override
		protected void onPreExecute() {
			indicator.ShowIndicator();
		}

		@Override
		protected RainChartVO doInBackground(String... params) {
			RainChartVO vo = null;

			// With no connection the error handler is notified and null is returned, so
			// onPostExecute hides the chart and shows the error text instead.
			if(!ConfigUtils.haveInternet(ProductMonitorRainDateChartActivity.this)){
				errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
			}else{
				type = params[0];
				String t = TimeUtils.GetTimeStamp(ProductMonitorRainChartActivity.class.getName());
				// Station id is the path segment; from, to and the timestamp are query parameters.
				// A null or empty body, or empty decrypted text, leaves vo null.
				String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/rain/chart/H1/%s?from=%s&to=%s&t=%s", stationId , from, to, t), "UTF-8");
				if(content != null && !content.isEmpty()){

					content = Encoder.DecryptCompressedBase64(ProductMonitorRainDateChartActivity.this, content);

					if(!Converter.isEmpty(content)){
						Log.i(TAG, "content: " + content);

						vo = JSON.parseObject(content, RainChartVO.class);
					}
				}
			}
			return vo;
		}

		@Override
		protected void onPostExecute(RainChartVO result) {

			// Null covers no network, no content and empty decrypted content; the indicator is
			// dismissed here because the success branch is skipped.
			if(result == null){
				indicator.dismiss();
				//显示错误提示
				TextView txt_chart = (TextView)findViewById(R.id.txt_chart_rain_h24);
				chart_rain_h24.setVisibility(View.GONE);
				txt_chart.setVisibility(View.VISIBLE);
			}else{

				ColumnChartView chartView = chart_rain_h24;

				chartView.setInteractive(true);
				chartView.setZoomEnabled(true);
				chartView.setValueSelectionEnabled(true);

				List<Column> columns = new ArrayList<Column>();
				ArrayList<AxisValue> axisValuesX = new ArrayList<AxisValue>();

				ColumnChartValueFormatter chartValueFormatter = new SimpleColumnChartValueFormatter(1);

				// Whole hours between the two ends, truncated by integer division; e.g. 08 to 20
				// on the same day gives 12, and 08 to 08 the next day gives 24.
				int hours = (int) ((dTo.getTime() - dFrom.getTime()) / Constants.TICK_HOUR);

				//按时间跨度（小时）选择刻度间隔
				int step;

				// Wider windows get sparser ticks. 12 hours falls in the 16 band, so step is 2 and
				// even hours are labelled, while 48 hours gives step 6. Above 96 hours step is 24,
				// and since hour 0 is handled earlier as a day label, only midnights and the edge
				// columns carry text.
				if (hours <= 8) {
					step = 1;
				} else if (hours <= 16) {
					step = 2;
				} else if (hours <= 24) {
					step = 3;
				} else if (hours <= 32) {
					step = 4;
				} else if (hours <= 48) {
					step = 6;
				} else if (hours <= 64) {
					step = 8;
				} else if (hours <= 96) {
					step = 12;
				} else {
					step = 24;
				}

				int count = result.getValue().size();
				for(int i = 0; i<count; i++){
					List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
					values.add(new SubcolumnValue(result.getValue().get(i), ChartUtils.COLOR_GREEN));
					columns.add(new Column(values).setHasLabelsOnlyForSelected(true).setFormatter(chartValueFormatter));

					String label = result.getCategory().get(i);
					if(label != null){
						// Each category's hour is taken through a date round trip. Example with
						// step 3: hour 0 shows the day number with 日, hour 15 shows 15:00 and hour
						// 14 shows nothing. Index 0 is always labelled, and index count-1 is
						// labelled unless it is hour 0, which shows its day. Indexes 1 and count-2
						// are blanked unless they fall at hour 0.
						int h = Integer.parseInt(Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "HH"));
						if(h == 0){
							label = Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "d日");
						}else{
							if(h % step == 0 || i == 0 || i == count-1){
								if(i == 1 || i == count-2){
									label = null;
								}else{
									label = Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "H:mm");
								}
							}else{
								label =  null;
							}
						}
					}

					// Unlabelled indexes add no AxisValue; because auto-generation is off, they
					// show no tick text.
					if(label != null){
						axisValuesX.add(new AxisValue(i).setLabel(label));
					}
				}

				// Unlike column values, the axes use a fixed text size of 8 so the sparse hour
				// labels stay small next to the y-axis title.
				ColumnChartData data = new ColumnChartData(columns);
				Axis axisY = new Axis().setHasLines(true);
				Axis axisX = new Axis().setHasLines(true);

				axisY.setName("降水量(mm)");
				axisX.setValues(axisValuesX);
				axisX.setAutoGenerated(false);
				axisX.setTextSize(8);
				axisY.setTextSize(8);

				data.setAxisXBottom(axisX);
				data.setAxisYLeft(axisY);
				data.setValueLabelTextSize(8);

				chartView.setColumnChartData(data);
				Viewport vp = chartView.getCurrentViewport();
				// Pads the viewport read back after the data is set by one column on each side,
				// leaving top and bottom as they are.
				vp.set(vp.left-1, vp.top, vp.right+1, vp.bottom);

				// Sizes the chart to the device width less 32dp and half the device height; this
				// runs only on success, so the layout keeps its own size while the error text is
				// shown.
				int screenWidth = ConfigUtils.getDeviceWidth(ProductMonitorRainDateChartActivity.this);
				int screenHeight = ConfigUtils.getDeviceHeight(ProductMonitorRainDateChartActivity.this);
				int margin = Converter.dip2px(ProductMonitorRainDateChartActivity.this, 32);
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						screenWidth - margin,
						screenHeight / 2
						);
				chartView.setLayoutParams(linearLayoutParams);

				indicator.dismiss();
			}
		}
	}

}
