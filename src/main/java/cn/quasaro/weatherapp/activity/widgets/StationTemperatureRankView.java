/*
 * Shows a ranked list of station temperatures for one ranking type and time inside the host
 * activity. RetrieveData downloads the data on a background thread, decodes and sorts it, and
 * hands the array to ShowRank. ShowRank writes the period label and starts paged display through
 * ShowMoreStation, which adds up to 15 rows per call. Further pages load when the user drags to
 * the bottom of the scroll view. onClick switches between the full list and a name or
 * station-number search, re-sorts on demand, and opens a per-station chart when a row is tapped.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.RainRankVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivity;
import cn.quasaro.weatherapp.activity.product.ProductMonitorTemperatureChartActivity;
import cn.quasaro.weatherapp.activity.product.ProductMonitorTemperatureRankActivity;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * 气温排行页面展示
 */
@SuppressLint("SimpleDateFormat")
public class StationTemperatureRankView extends LinearLayout implements View.OnClickListener {
	private static final String TAG = StationTemperatureRankView.class.getSimpleName();
	/**
	 * Ranking type passed to the server and used to pick the sort order, the order labels and the
	 * time label format.
	 */
	String type;
	/**
	 * Time string in yyyyMMddHH form (GMT+8), used in the request and parsed again for the period
	 * label.
	 */
	String time;
	ProductMonitorTemperatureRankActivity context;
	TextView txt_rain_rank_time;
	LinearLayout layout_rain_rank_container;
	LinearLayout temperature_station_title_container;//排行内容展示区域
	LinearLayout linear_temperature_search_container;//查询容器
	LinearLayout linear_search_product_rain_rank_contaner;//搜索容器
	SearchEditView search_product_monitor_temperature_rand;//搜索控件
	TextView txt_search_cancle;//取消按钮
	public SearchViewTemperatureListener searchTemperatureListener;
	LinearLayout linear_temperature_order_container;
	TextView txt_temperature_order;
	ImageView img_temperature_order;
	/**
	 * Shared calendar in GMT+8, used only to compare the day of month of the two ends of the ET1
	 * period.
	 */
	Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
	List<RainRankVO.DataBean> searchRankList = null;
	RainRankVO.DataBean[] searchResult;
	/**
	 * Full sorted list from the last successful load; row ids and the order button always index
	 * into this array.
	 */
	RainRankVO.DataBean[] result;
	/**
	 * Array that ShowMoreStation pages through: either result or the current searchResult.
	 */
	RainRankVO.DataBean[] performResult;
	ScrollView scrollview_rank;
	IndicatorUtils indicator;
	String publishTime;
	/**
	 * True means the list is currently descending.
	 */
	boolean orderWay;//排序的方式用于存放排序方式
	boolean isSearch = false;/**是查询状态**/
	/**
	 * Number of entries of performResult already handed to ShowItem, and so the start of the next
	 * page.
	 */
	int totalCount = 0;
	/**
	 * Next rank number shown in the non-search list; it is not used for search rows.
	 */
	int index = 1;
	
	public StationTemperatureRankView(ProductMonitorTemperatureRankActivity context, String type, String time, IndicatorUtils indicator) {
		super(context);
		Log.i(TAG, "StationTemperatureRankView");
		this.type = type;
		this.time = time;
		this.context = context;
		this.indicator = indicator;
		Log.i(TAG, "type: " + this.type);
		Log.i(TAG, "time: " + this.time);
		InitLayout();
	}
	
	/**
	 * Inflates the layout into this view and wires the click targets. initOrderMethod must run
	 * before the load so the order label matches the order doInBackground sorts in.
	 */
	protected void InitLayout() {
		LayoutInflater.from(context).inflate(R.layout.layout_temperature_station_rank, this, true);
		txt_rain_rank_time = (TextView) findViewById(R.id.txt_rain_rank_time);
		layout_rain_rank_container = (LinearLayout) findViewById(R.id.layout_rain_rank_container);
		linear_search_product_rain_rank_contaner = (LinearLayout) findViewById(R.id.linear_search_product_rain_rank_contaner);
		search_product_monitor_temperature_rand = (SearchEditView) findViewById(R.id.search_product_monitor_temperature_rand);
		temperature_station_title_container = (LinearLayout) findViewById(R.id.temperature_station_title_container);
		linear_temperature_search_container = (LinearLayout) findViewById(R.id.linear_temperature_search_container);
		linear_temperature_search_container.setOnClickListener(this);
		txt_search_cancle = (TextView) findViewById(R.id.txt_search_cancle);
		txt_search_cancle.setOnClickListener(this);
		
		
		linear_temperature_order_container = (LinearLayout) findViewById(R.id.linear_temperature_order_container);
		
		img_temperature_order = (ImageView) findViewById(R.id.img_temperature_order);
		txt_temperature_order = (TextView) findViewById(R.id.txt_temperature_order);
		linear_temperature_order_container.setOnClickListener(this);
		initOrderMethod();
		RetrieveData();
	}
	
	/**
	 * 初始化数据排行类型
	 */
	public void initOrderMethod(){
		// EMN and Delta start ascending, matching the ascending sort in doInBackground; every
		// other type starts descending.
		if(type.equals("EMN")){
			txt_temperature_order.setText("升序");
			img_temperature_order.setBackgroundResource(R.mipmap.order_asc);
			orderWay = false;
		}else if(type.equalsIgnoreCase("Delta")){
			txt_temperature_order.setText("降温");
			img_temperature_order.setBackgroundResource(R.mipmap.order_asc);
			orderWay = false;
		}else{
			txt_temperature_order.setText("降序");
			img_temperature_order.setBackgroundResource(R.mipmap.order_desc);
			orderWay = true;
		}
	}
	/**
	 * AsyncTask:执行后台任务,下载站点气温排行数据并排序
	 */
	public void RetrieveData() {
		new AsyncTask<String, Void, RainRankVO.DataBean[]>() {
			@Override
			protected void onPreExecute() {
				indicator.ShowIndicator();
			}
			
			@Override
			protected RainRankVO.DataBean[] doInBackground(String... params) {
				Log.i(TAG, "rank type: " + params[0]);
				RainRankVO.DataBean[] result = null;
				// With no network the error goes to the activity's handler and null is returned,
				// so onPostExecute shows the no-data message.
				if (!ConfigUtils.haveInternet(context)) {
					context.errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
				} else {
					final String t = TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName());
					String url = String.format("https://mds.weather.example/mdsx/api/data/temperature/station/%s/%s?t=%s",type, time, t);
					String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
					if (content == null) {
						result = null;
					} else {
						// The downloaded text is passed through the decryption step before
						// parsing; an empty result is treated the same as a failed download.
						content = Encoder.DecryptCompressedBase64(context, content);
						if (Converter.isEmpty(content)) {
							result = null;
						} else {
							Log.i(TAG, "content: " + content);
							try {
								RainRankVO rank = JSON.parseObject(content, RainRankVO.class);
								publishTime = rank.getLatestTime();
								Log.i(TAG, "1 publishTime: " + publishTime);
								// The station list is copied into an array so it can be sorted in
								// place here and later re-sorted by the order button.
								result = rank.getData().toArray(new RainRankVO.DataBean [rank.getData().size()]);
								if(type.equalsIgnoreCase("EMN")||type.equalsIgnoreCase("Delta")){
									Arrays.sort(result, RainRankVO.DataBean.asc);
								}else{
									Arrays.sort(result, RainRankVO.DataBean.desc);
								}
							} catch (Exception ex) {
								Log.e(TAG, "数据问题：" + ex.getMessage(), ex);
								result = null;
							}
						}
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(RainRankVO.DataBean[] result) {
				if (result == null) {
					indicator.dismiss();
					txt_rain_rank_time.setText("对不起，无当前时次气温统计数据");
				} else {
					index = 1;
					Log.i(TAG, "开始显示排行");
					// ShowRank assigns scrollview_rank, so the touch listener can only be attached
					// after it; on failure no listener is set and no paging happens.
					ShowRank(result);
					indicator.dismiss();
					scrollview_rank.setOnTouchListener(new TouchListenerImpl());
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { type });
	}
	
	@SuppressLint("DefaultLocale")
	public void ShowRank(RainRankVO.DataBean[] result) {
		TextView txt_rain_rank_count = (TextView) findViewById(R.id.txt_rain_rank_count);
		LinearLayout layout_rain_rank_container = (LinearLayout) findViewById(R.id.layout_rain_rank_container);
		scrollview_rank = (ScrollView) findViewById(R.id.scrollview_rank);
		this.result = result;
		performResult = this.result;
		txt_rain_rank_count.setText(String.format("共 %s 站点", result.length));
		totalCount = 0;
		index = 1;
		String strTime = "";
		Log.i(TAG, "publishTime: " + this.time);
		if (type.equalsIgnoreCase("ET1")) {// 前1时;
			Date timeEnd = Converter.String2Date(this.time, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
			Date timeStart = new Date();
			// The ET1 period starts one hour before the given time. If the end hour is 00, the
			// start falls on the previous day, the days differ, and the end part of the label
			// carries its own day.
			timeStart.setTime(timeEnd.getTime() - Constants.TICK_HOUR);
			calendar.setTime(timeStart);
			int dayStart = calendar.get(Calendar.DATE);
			calendar.setTime(timeEnd);
			int dayEnd = calendar.get(Calendar.DATE);
			if (dayStart == dayEnd) {
				strTime = Converter.Date2String(timeStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-" + Converter.Date2String(timeEnd, "HH时", TimeZone.getTimeZone("GMT+8:00"));
			} else {
				strTime = Converter.Date2String(timeStart, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-" + Converter.Date2String(timeEnd, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
			}
		} else if (type.equalsIgnoreCase("EMX") || type.equalsIgnoreCase("EMN")) {// 日最高/最低
			Log.i(TAG, "time:" + time);
			Date timeDay = Converter.String2Date(time, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
			strTime = Converter.Date2String(timeDay, "MM月dd日", TimeZone.getTimeZone("GMT+8:00"));
			Log.i(TAG, "type time: " + strTime);
		} else if (type.equalsIgnoreCase("Delta")) {// 24小时变温
			// The Delta label is built from the given time and the time 24 hours earlier.
			Date timeEnd = Converter.String2Date(time, "yyyyMMddHH", TimeZone.getTimeZone("GMT+8:00"));
			Date timeStart = new Date();
			timeStart.setTime(timeEnd.getTime() - 24 * Constants.TICK_HOUR);
			strTime = Converter.Date2String(timeEnd, "MM月dd日HH时", TimeZone.getTimeZone("GMT+8:00")) + "-" + Converter.Date2String(timeStart, "dd日HH时", TimeZone.getTimeZone("GMT+8:00"));
		}
		txt_rain_rank_time.setText(strTime);
		layout_rain_rank_container.removeAllViews();
		isSearch = false;
		ShowMoreStation();
	}
	
	//加载更多站点
	public void ShowMoreStation() {
		int currCount = 0;
		for (int i = totalCount; i < performResult.length; i++) {
			RainRankVO.DataBean stationInfo = performResult[i];
			// An entry without a station name is not shown by ShowItem but is still counted toward
			// the page and totalCount.
			ShowItem(stationInfo);
			currCount++;
			totalCount++;
			if (currCount >= 15) {
				break;
			}
		}
	}
	
	@SuppressLint("DefaultLocale")
	public boolean ShowItem(RainRankVO.DataBean item) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_product_monitor_rain_rank_item, null);
		TextView txt_rain_rank_name = (TextView) view.findViewById(R.id.txt_rain_rank_name);
		TextView txt_rain_rank_value = (TextView) view.findViewById(R.id.txt_rain_rank_value);
		if (item.getProvince() != null && !item.getProvince().trim().isEmpty()) {
			txt_rain_rank_name.setText(String.format("%d. %s-%s", isSearch ? item.getStationIndex() : (index++), item.getProvince(), item.getStationName()));
		} else if (item.getStationName() != null) {
			txt_rain_rank_name.setText(String.format("%d. %s", isSearch ? item.getStationIndex() : (index++), item.getStationName()));
		} else
			return false;
		txt_rain_rank_value.setText(String.format("%.1f", item.getValue()) + "°C");
		layout_rain_rank_container.addView(view);
		try {
			if (isSearch) {
				// The view id is the entry's position in result, so onClick can read result[id].
				// Outside search, totalCount is still the entry's position here because
				// ShowMoreStation increments it after this call.
				view.setId(item.getStationIndex() - 1);
			} else {
				view.setId(totalCount);
			}
		} catch (Exception ex) {
		}
		view.setOnClickListener(this);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.linear_temperature_search_container) {
			linear_search_product_rain_rank_contaner.setVisibility(View.VISIBLE);
			temperature_station_title_container.setVisibility(View.GONE);
			// Opening search shows the search bar in place of the title and installs a text
			// callback that rebuilds the list for each query.
			if (null == searchRankList){
				searchRankList = new ArrayList<RainRankVO.DataBean>();
			}
			searchTemperatureListener.searchListener(this, true);
			search_product_monitor_temperature_rand.edit_searview_content.setHint("请输入您要查找的城市名称或者站号");
			search_product_monitor_temperature_rand.upKeyboard();
			search_product_monitor_temperature_rand.searchViewTextContent = new SearchEditView.searchViewText() {
				@Override
				public void searchViewContent(String content) {
					// Each query starts from an empty match list and an empty container.
					searchRankList.clear();//每次搜索都将先前的集合清空
					layout_rain_rank_container.removeAllViews();//清空全部内容重新加载搜索内容
					if (result == null) {
						return;
					} else {
						// An empty query restores the full list from the first page with normal
						// numbering.
						if("".equals(content)){
							totalCount = 0;
							index = 1;
							isSearch = false;
							performResult = result;
							ShowMoreStation();
						}else{
							for (int i = 0; i < result.length; i++) {
								RainRankVO.DataBean dataBean = result[i];
								// A station matches when its name, station id or province contains
								// the query, but only stations with a name are kept, since
								// ShowItem would skip the others.
								if (((dataBean.getStationName() != null && dataBean.getStationName().contains(content)) || (dataBean.getStationId() != null && dataBean.getStationId().contains(content)) || (dataBean.getProvince() != null && dataBean.getProvince().contains(content))) && dataBean.getStationName() != null) {
									// Records the 1-based position in result; for a match at
									// position 4 the row shows rank 5 and gets view id 4, which
									// onClick maps back to result[4].
									dataBean.setStationIndex(i + 1);
									searchRankList.add(dataBean);
								}
							}
							totalCount = 0;
							index = 0;
							searchResult = searchRankList.toArray(new RainRankVO.DataBean[searchRankList.size()]);
							performResult = searchResult;
							isSearch = true;
							ShowMoreStation();
						}
					}
				}
			};
		} else if (v.getId() == R.id.txt_search_cancle) {
			cancelSearch();
		} else if (v.getId() == R.id.linear_temperature_order_container) {
			// orderWay true means the list is currently descending. The array is re-sorted in
			// place, and ShowRank resets paging, numbering and search mode. Until a load succeeds
			// there is no list to sort, and the order stays as it is.
			if (result == null) {
				return;
			}
			if (!orderWay) {
				if(type.equalsIgnoreCase("Delta")){
					txt_temperature_order.setText("升温");
				}else{
					txt_temperature_order.setText("降序");
				}
				img_temperature_order.setBackgroundResource(R.mipmap.order_desc);
				Arrays.sort(result, RainRankVO.DataBean.desc);
				ShowRank(result);
			} else {
				if(type.equalsIgnoreCase("Delta")){
					txt_temperature_order.setText("降温");
				}else{
					txt_temperature_order.setText("升序");
				}
				img_temperature_order.setBackgroundResource(R.mipmap.order_asc);
				Arrays.sort(result, RainRankVO.DataBean.asc);
				ShowRank(result);
			}
			orderWay = orderWay == true ? false : true;
		} else {
			try {
				// Any other clicked view is a station row whose id is its position in result; an
				// id outside the array throws, and the exception is caught and printed.
				String province = result[v.getId()].getProvince();
				String stationname = result[v.getId()].getStationName();
				String stationid = result[v.getId()].getStationId();
				Log.i(TAG, "stationname: " + stationname);
				Log.i(TAG, "stationid: " + stationid);
				Intent intent = new Intent();
				intent.setClass(context, ProductMonitorTemperatureChartActivity.class);
				intent.putExtra("province", province);
				intent.putExtra("stationName", stationname);
				intent.putExtra("stationId", stationid);
				ActivityUtils.activitySwitch(context, intent, true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * 取消查询
	 */
	public void cancelSearch() {
		linear_search_product_rain_rank_contaner.setVisibility(View.GONE);
		temperature_station_title_container.setVisibility(View.VISIBLE);
		search_product_monitor_temperature_rand.edit_searview_content.setText("");
		search_product_monitor_temperature_rand.hiddenKeyboard();
	}
	
	/**
	 * The host calls searchListener with true when search opens; searchTemperatureListener must be
	 * assigned before the search container is clicked.
	 */
	public interface SearchViewTemperatureListener {// 定义接口
		public void searchListener(StationTemperatureRankView rankView, boolean isShowEditSearch);
	}
	
	// 计算滚动条高度对滚动条滚动做监听
	private class TouchListenerImpl implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				int scrollY = v.getScrollY();
				int height = v.getHeight();
				int scrollViewMeasuredHeight = scrollview_rank.getChildAt(0).getMeasuredHeight();
				if ((scrollY + height) >= scrollViewMeasuredHeight) {
					ShowMoreStation();
				}
				break;
			}
			return false;
		}
	}
}
