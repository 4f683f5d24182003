/*
 * Shows precipitation for one station as two column charts, one for the past 24 hours and one for
 * the past 7 days. onCreate reads the station id, name and province from the launching intent and
 * fills the header, then RetrieveData starts one DownChartTask per series. Each task downloads,
 * decrypts and parses its series into a RainChartVO off the main thread. Back on the main thread
 * it either swaps its chart for an error text or builds columns and sparse x-axis labels from the
 * value and category lists, which are read in parallel.
 */
package cn.quasaro.weatherapp.activity.product;

import android.os.AsyncTask;
import android.os.Bundle;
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

public class ProductMonitorRainChartActivity extends BaseActivity {

	/**
	 * Intent extras read once in onCreate; stationId goes into each download path, while name and
	 * province only feed the header text.
	 */
	String stationId, stationName, province;
	TextView txt_rain_rank_time;
	ColumnChartView chart_rain_d7, chart_rain_h24;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_product_monitor_rain_chart);
		this.setTitle("降水时间序列");
		
		province = this.getIntent().getStringExtra("province");
		stationName = this.getIntent().getStringExtra("stationName");
		stationId = this.getIntent().getStringExtra("stationId");
		
		chart_rain_d7 = (ColumnChartView)findViewById(R.id.chart_rain_d7);
		chart_rain_h24 = (ColumnChartView)findViewById(R.id.chart_rain_h24);
		
		txt_rain_rank_time = (TextView)findViewById(R.id.txt_rain_rank_time);
		// Without a province extra the header shows the station name alone, so no "null - " prefix
		// appears.
		if(province != null){		
			txt_rain_rank_time.setText(province + " - " + stationName);
		}else{
			txt_rain_rank_time.setText(stationName);
		}
		
		RetrieveData();		
	}

	@Override
	public void onDataRefresh() {
		
	}
	
	public void RetrieveData(){
		// Both tasks run concurrently on the shared pool, so either chart may fill first; each
		// task shows the indicator when it starts and dismisses it on both the error and the
		// success path.
		new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "h24");
		new DownChartTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "d7");
	}
	
	
	/**
	 * 降雨信息下载
	 * H24 获取过去24小时
	 * D7 获取过去7天
	 */
	private class DownChartTask extends AsyncTask<String, Void, RainChartVO> {
		/**
		 * Series key, "h24" or "d7", taken from the first execute argument in doInBackground and
		 * read in onPostExecute to pick the chart and the label format.
		 */
		String type = "";
		@Override
		protected void onPreExecute() {
			indicator.ShowIndicator();
		}

		@Override
		protected RainChartVO doInBackground(String... params) {
			RainChartVO vo = null; 
			type = params[0];
			
			// With no connection the error handler is notified and null is returned, which makes
			// onPostExecute hide this series' chart and show its error text.
			if(!ConfigUtils.haveInternet(ProductMonitorRainChartActivity.this)){
				errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
			}else{
				String t = TimeUtils.GetTimeStamp(ProductMonitorRainChartActivity.class.getName());
				// The series key and station id form the path and the timestamp is the query
				// string; a null or empty body, or empty decrypted text, leaves vo null.
				String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/rain/chart/%s/%s?%s", type, stationId, t), "UTF-8");
				if(content != null && !content.isEmpty()){
					
					content = Encoder.DecryptCompressedBase64(ProductMonitorRainChartActivity.this, content);
					
					if(!Converter.isEmpty(content)){
						vo = JSON.parseObject(content, RainChartVO.class);
					}
				}
			}
			return vo;
		}

		@Override
		protected void onPostExecute(RainChartVO result) {
			
			if(result == null){
				indicator.dismiss();
				//显示错误提示
				if(type.equals("h24")){
					TextView txt_chart = (TextView)findViewById(R.id.txt_chart_rain_h24);
					chart_rain_h24.setVisibility(View.GONE);
					txt_chart.setVisibility(View.VISIBLE);
				}else{
					TextView txt_chart = (TextView)findViewById(R.id.txt_chart_rain_d7);
					chart_rain_d7.setVisibility(View.GONE);
					txt_chart.setVisibility(View.VISIBLE);
				}
			}else{
			
				ColumnChartView chartView;
				if(type.equalsIgnoreCase("h24")){
					chartView = chart_rain_h24;
				}else{
					chartView = chart_rain_d7;
				}			
				
				chartView.setInteractive(true);
				chartView.setZoomEnabled(true);
				chartView.setValueSelectionEnabled(true);
	
				List<Column> columns = new ArrayList<Column>();
				ArrayList<AxisValue> axisValuesX = new ArrayList<AxisValue>();
				
				ColumnChartValueFormatter chartValueFormatter = new SimpleColumnChartValueFormatter(1);			
				
				// Values and categories are read by the same index, so category needs at least as
				// many entries as value.
				int count = result.getValue().size();
				for(int i = 0; i<count; i++){				
					List<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
					values.add(new SubcolumnValue(result.getValue().get(i), ChartUtils.COLOR_GREEN));
					columns.add(new Column(values).setHasLabelsOnlyForSelected(true).setFormatter(chartValueFormatter));
					
					//24小时图每3小时一个刻度，零点显示日期
					String label = result.getCategory().get(i);
					if(label != null){
						if(type.equalsIgnoreCase("h24")){
							int h = Integer.parseInt(Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "HH"));
							if(h == 0){
								label = Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "d日");
							}else{
								if(h % 3 == 0 || i == 0 || i == count-1){
									if(i == 1 || i == count-2){
										label = null;
									}else{
										label = Converter.Date2String(Converter.String2Date(label, "yyyyMMddHH"), "H:mm");
									}
								}else{
									label =  null;
								}
							}
						}else{
							// Daily categories are yyyyMMdd and every one gets a label, e.g. the
							// 5th of March shows as 3-05.
							label = Converter.Date2String(Converter.String2Date(label, "yyyyMMdd"), "M-dd");
						}
					}
					
					// Indexes whose label ended up null get no AxisValue; with auto-generation
					// turned off below, they carry no tick text.
					if(label != null){
						axisValuesX.add(new AxisValue(i).setLabel(label));
					}			
				}			
		
				ColumnChartData data = new ColumnChartData(columns);
				Axis axisY = new Axis().setHasLines(true);			
				Axis axisX = new Axis().setHasLines(true);
				
				axisY.setName("降水量(mm)");
				axisX.setTextSize(8);
				axisY.setTextSize(8);
				axisX.setValues(axisValuesX);
				axisX.setAutoGenerated(false);
				axisX.setHasSeparationLine(true);
				
				data.setAxisXBottom(axisX);
				data.setAxisYLeft(axisY);
				data.setValueLabelTextSize(8);
				 		
				chartView.setColumnChartData(data);
				// Pads the viewport read back after the data is set: one column on each side for
				// h24, 0.2 for d7, and one unit above the top.
				Viewport vp = chartView.getCurrentViewport();
				if (type.equalsIgnoreCase("h24")) {
					vp.set(vp.left-1, vp.top+1, vp.right+1, vp.bottom);
				}else{
					vp.set(vp.left-0.2f, vp.top+1, vp.right+0.2f, vp.bottom);
				}
						
				indicator.dismiss();
			}
		}
	}	
}
