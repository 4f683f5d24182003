/*
 * Shows observed severe weather (wind, rain, hail and lightning) as map markers, a row of per-type
 * summary icons and a detail list, for a period picked from six choices. Choosing a period calls
 * RetrieveData, which downloads and decrypts the reply on a worker thread; on the UI thread
 * ExecuteParse fills the four marker lists and the counters. ShowDetail and ShowMarks then draw
 * from those fields, so they must run after a successful parse. The iconStatus map is shared by
 * the summary icons, ShowMarks and ToggleDetail: a type whose key is present is hidden both on the
 * map and in the list.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.product.DisastrousInfo;
import cn.quasaro.data.product.DisastrousItem;
import cn.quasaro.map.MarkerInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.BitmapUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.utils.data.WindUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorProduct;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;

import com.alibaba.fastjson.JSON;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.osmdroid.util.GeoPoint;

public class ProductMonitorDisastrousActivity extends BaseActivity {

	private static final String TAG = ProductMonitorDisastrousActivity.class
			.getSimpleName();

	MapViewController mapController;
	LinearLayout view_warning_signal_container;
	LinearLayout legend_container;
	ImageView legend_icon;

	LinearLayout layout_product_signal_container;
	LinearLayout layout_product_signal_list;
	ImageView btn_product_signal_detail_toogle;
	TextView txt_product_signal_count;
	SlidingUpPanelLayout sliderRoot;

	SelectorProduct selector_product;
	SelectorTimesX selector_times;

	String tips = "";

	/**
	 * One list per drawn type: marker2 wind (with the P1 rows merged in), marker3 rain, marker4
	 * hail, marker5 lightning. They stay null until the first successful parse, which is why
	 * ShowMarks checks for null.
	 */
	List<MarkerInfo> marker2 = null;
	List<MarkerInfo> marker3 = null;
	List<MarkerInfo> marker4 = null;
	List<MarkerInfo> marker5 = null;
	/**
	 * Filled in the order wind, rain, hail, flash, which is also the order of the summary icons
	 * built by ShowDetail.
	 */
	List<Counter> counters = new ArrayList<>();
	/**
	 * Only the presence of a key matters; the code only ever stores false. Keys are the same type
	 * strings used for the counters and the detail row tags.
	 */
	Map<String, Boolean> iconStatus = new HashMap<>();
	
	/**
	 * Indexed by selector id minus one, so id 4 gives hours[3] = 12 in the summary sentence; this
	 * must stay aligned with the selector labels built in onCreate.
	 */
	int[] hours={1,3,6,12,21,24};
	// The selector id of the period last chosen; a load for another period is dropped.
	int currTime = 1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_monitor_disastrous);
		setTitle("强天气");
		setSns(true);
		
		mapController = (MapViewController) findViewById(R.id.mapViewController);
		selector_product = (SelectorProduct) findViewById(R.id.selector_product);
		selector_times = (SelectorTimesX) findViewById(R.id.selector_times);

		view_warning_signal_container = (LinearLayout) findViewById(R.id.view_warning_signal_counter_container);

		layout_product_signal_container = (LinearLayout) findViewById(R.id.layout_product_signal_container);
		layout_product_signal_list = (LinearLayout) findViewById(R.id.layout_product_signal_list);
		btn_product_signal_detail_toogle = (ImageView) findViewById(R.id.btn_product_signal_detail_toogle);
		txt_product_signal_count = (TextView) findViewById(R.id.txt_product_signal_count);
		

		// The ids "1" to "6" are parsed to int and passed to RetrieveData as the period, so they
		// are both part of the request URL and the index base for the hours array.
		List<SelectorProduct.Item> items = new ArrayList<SelectorProduct.Item>();
		items.add(new SelectorProduct.Item("1", "1小时"));
		items.add(new SelectorProduct.Item("2", "3小时"));
		items.add(new SelectorProduct.Item("3", "6小时"));
		items.add(new SelectorProduct.Item("4", "12小时"));
		items.add(new SelectorProduct.Item("5", "21小时"));
		items.add(new SelectorProduct.Item("6", "24小时"));
		

		selector_product.SetProducts(items);
		selector_product.SetOnItemClickListener(new SelectorProduct.OnItemClickListener() {
			@Override
			public void OnClick(SelectorProduct.Item item) {
				RetrieveData(Integer.parseInt(item.getId()));
			}
		});
		legend_container=(LinearLayout)findViewById(R.id.legend_container);
		legend_icon=(ImageView)findViewById(R.id.legend_icon);
		legend_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLegend();
			}
		});

		// The first load uses id 1, the one-hour period.
		RetrieveData(1);
	}

	public void RetrieveData(final int time) {
		// Any open info window is closed first because the markers it may belong to are about to
		// be replaced.
		mapController.CloseInfoWindow();
		currTime = time;
		// This runs on the thread pool, so two selections in quick succession can run at once. The
		// worker only downloads; the reply is parsed on the UI thread, and only for the period
		// still chosen, so the marker lists and counters hold that period's result alone.
		new AsyncTask<Integer, Void, String>() {
			@Override
			protected void onPreExecute() {
				// Every exit of onPostExecute dismisses this indicator, including the error and
				// stale-period cases.
				indicator.ShowIndicator();
			}

			@Override
			protected String doInBackground(Integer... params) {
				// With no network the error is reported through errorHandler and an empty string
				// is returned, so onPostExecute only dismisses the indicator.
				if (!ConfigUtils.haveInternet(ProductMonitorDisastrousActivity.this)) {
					errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork); // 无网络
					return "";
				}
				
				// The timestamp is read as yyyyMMddHHmmss in GMT+8, reformatted to "yyyy-MM-dd
				// HH:mm" for the update-time text, and appended unchanged to the request URL as
				// its query string.
				String t = TimeUtils.GetTimeStamp(ProductMonitorDisastrousActivity.class.getName());
				Date date = Converter.String2Date(t, "yyyyMMddHHmmss",
						TimeZone.getTimeZone("GMT+8:00"));
				tips = String.format("数据更新时间："
						+ Converter.Date2String(date, "yyyy-MM-dd HH:mm",
								TimeZone.getTimeZone("GMT+8:00")));

				// A null result means no reply; the reply is otherwise an encrypted, compressed
				// Base64 body that must be decrypted before JSON parsing.
				String content = Downloader.DownloadUriStringContentWithCache("https://data.weather.example/api/data/disastrous/"
								+ params[0] + "?" + t, "UTF-8");

				if (content == null) {
					// 服务器未响应
					return "";
				}
				
				content = Encoder.DecryptCompressedBase64(ProductMonitorDisastrousActivity.this,
							content);
				if (Converter.isEmpty(content)) {
					// 返回空
					return "";
				}
				
				return content;
			}

			@Override
			protected void onPostExecute(String s) {
				// An empty result, a reply that does not parse, or one for a period the user has
				// since left, leaves the markers and lists from the previous load on screen.
				if (s.isEmpty() || time != currTime || !ExecuteParse(s)) {
					indicator.dismiss(); // 表明出错了
					return;
				}

				// Clearing first resets hidden types from the previous load; ShowDetail then marks
				// lightning hidden again, so on every load flash starts off.
				iconStatus.clear();

				// ShowDetail must run before ShowMarks, because it is what puts the flash key into
				// iconStatus that ShowMarks checks when deciding what to draw.
				ShowDetail();// 展示统计信息
				ShowMarks(); // 展示Mark

				// The total includes the P1 rows, since they were merged into marker2.
				txt_product_signal_count
						.setText(String
								.format("最近 %s 小时内，发生强天气事件 %s 起", hours[time-1],
										(marker2.size() + marker3.size()
												+ marker4.size() + marker5.size())));
				indicator.dismiss();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, time);
	}

	/**
	 * Each of P1 to P5 is parsed in its own try block, so a failure in one type does not stop the
	 * others; a type that fails shows no events rather than those of an earlier load.
	 */
	public boolean ExecuteParse(String content) {
		DisastrousInfo info = null;
		try {
			// Any parse exception or a null result makes the whole load count as failed, leaving
			// the previous load on screen.
			info = JSON.parseObject(content, DisastrousInfo.class);
			if (info == null)
				return false;
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			return false;
		}
        
		// P1 has no list of its own; its wind markers are only kept when P2 is present, because
		// they are appended to P2's list below.
		List<MarkerInfo> marker1=null;
		try {
			if(info.getP1()!=null)
				marker1 = ShowWind(info.getP1());
			else
				marker1=new ArrayList<>();
		} catch (Exception ex) {
			Log.e(TAG, "显示P1数据有错：" + ex.getMessage(), ex);
			marker1 = new ArrayList<>();
		}
		try {
			if(info.getP2()!=null){
				marker2 = ShowWind(info.getP2());
				// The P1 markers are added before sorting, so they are ordered together with the
				// P2 markers in both the map and the detail list.
				marker2.addAll(marker1);
				Collections.sort(marker2);
			}
			else
				marker2=new ArrayList<>();
		} catch (Exception ex) {
			Log.e(TAG, "显示P2数据有错：" + ex.getMessage(), ex);
			marker2 = new ArrayList<>();
		}
		try {
			if(info.getP3()!=null){
				marker3 = ShowCircle(info.getP3());
				Collections.sort(marker3);
			}
			else
				marker3=new ArrayList<>();
		} catch (Exception ex) {
			Log.e(TAG, "显示P3数据有错：" + ex.getMessage(), ex);
			marker3 = new ArrayList<>();
		}
		try {
			if(info.getP4()!=null){
				marker4 = ShowTriangle(info.getP4());
				Collections.sort(marker4);
			}
			else
				marker4=new ArrayList<>();
		} catch (Exception ex) {
			Log.e(TAG, "显示P4数据有错：" + ex.getMessage(), ex);
			marker4 = new ArrayList<>();
		}
		try {
			if(info.getP5()!=null){
				marker5 = ShowFlash(info.getP5());
				Collections.sort(marker5);
			}
			else
				marker5=new ArrayList<>();
		} catch (Exception ex) {
			Log.e(TAG, "显示P5数据有错：" + ex.getMessage(), ex);
			marker5 = new ArrayList<>();
		}
		
		// 更新计数器
		counters.clear();

		// Each counter's level starts at 0 and becomes the largest marker value of its type; for
		// wind speeds 12.5 and 17.2 the level is 17.2, and GetIcon turns it into the summary icon.
		Counter c = new Counter();
		c.setType("wind");
		c.setLevel(0.0);
		c.setCount(marker2.size());
		for (MarkerInfo marker : marker2) {
			c.setLevel(Math.max(marker.getValue(), c.getLevel()));
		}
		counters.add(c);

		c = new Counter();
		c.setType("rain");
		c.setLevel(0.0);
		c.setCount(marker3.size());
		for (MarkerInfo marker : marker3) {
			c.setLevel(Math.max(marker.getValue(), c.getLevel()));
		}
		counters.add(c);

		c = new Counter();
		c.setType("hail");
		c.setLevel(0.0);
		c.setCount(marker4.size());
		for (MarkerInfo marker : marker4) {
			c.setLevel(Math.max(marker.getValue(), c.getLevel()));
		}
		counters.add(c);
		
		// No level is computed for lightning because ShowDetail gives flash a fixed icon
		// regardless of value.
		c = new Counter();
		c.setType("flash");
		c.setLevel(0.0);
		c.setCount(marker5.size());
		counters.add(c);

		return true;
	}

	// 展示Mark
	public void ShowMarks() {

		// Every call clears and redraws from the lists, so toggling a type only needs another call
		// here, not a removal of single markers.
		mapController.ClearOverlays();

		// A type is drawn only when its key is absent from iconStatus; the summary icon clicks add
		// and remove those keys.
		if (marker5 != null && !iconStatus.containsKey("flash")) {
			mapController.DrawMarker(marker5);
		}
		if (marker2 != null && !iconStatus.containsKey("wind")) {
			mapController.DrawMarker(marker2);
		}
		if (marker3 != null && !iconStatus.containsKey("rain")) {
			mapController.DrawMarker(marker3);
		}
		if (marker4 != null && !iconStatus.containsKey("hail")) {
			mapController.DrawMarker(marker4);
		}

		mapController.Invalidate();

		// The update-time text was set on the worker thread during the download and is shown here.
		selector_times.SetTimes(tips);
	}

	// 风力
	private List<MarkerInfo> ShowWind(DisastrousItem item) {

		// Wind icons are drawn at 60 dp, larger than the 30 or 40 dp of the other types, and each
		// gets its own icon chosen by speed.
		int size = Converter.dip2px(ProductMonitorDisastrousActivity.this, 60);

		List<MarkerInfo> markers=new ArrayList<>();

		// The item time holds a two-digit year, so the "20" prefix makes it parse as yyyyMMddHH
		// before it is reformatted for the subtitle.
		Date date = Converter.String2Date("20" + item.getT(), "yyyyMMddHH");
		String time=Converter.Date2String(date, "yyyy-MM-dd HH:mm");
		
		// Each row is handled in its own try block, so a row that fails to parse is logged and
		// skipped without losing the rest.
		for (int i = 0; i < item.getD().length; i++) {
			try {
				Drawable icon = BitmapUtils.zoomDrawable(
						ProductMonitorDisastrousActivity.this.getResources()
								.getDrawable(
										WindUtils.GetWindIcon(Double
												.parseDouble(item.getD()[i][4]))),
						size, size);
	
				// Columns 2 and 1 are passed as latitude then longitude, matching the GeoPoint
				// constructor order; the lightning title shows them as longitude and latitude.
				GeoPoint pos = new GeoPoint(Double.parseDouble(item.getD()[i][2]),
						Double.parseDouble(item.getD()[i][1]));
	
				MarkerInfo pvo = new MarkerInfo();
				pvo.setPosition(pos);
				pvo.setIcon(icon);
				// Column 3 is the wind direction and rotates the icon; column 4 is the speed, used
				// for the icon, the text and the value.
				pvo.setRotation(Float.parseFloat(item.getD()[i][3]));
				// The station label comes from the last column of the row and the code in
				// parentheses from column 0.
				pvo.setTitle("站号："+item.getD()[i][item.getD()[i].length-1]+"("+item.getD()[i][0]+")");
				pvo.setSubtitle("时间："+time);
				pvo.setContent("风向："+Double.parseDouble(item.getD()[i][3])+"<br />风速："+Double.parseDouble(item.getD()[i][4])+" 米/秒");
				pvo.setValue(Double.parseDouble(item.getD()[i][4])); // 记录原值，备供计数器使用
	
				markers.add(pvo);

			} catch (Exception ex) {
				Log.i(TAG, "ShowWind Error: " + ex.getMessage(), ex);
			}
		}

		return markers;
	}

	// 降水
	private List<MarkerInfo> ShowCircle(DisastrousItem item) {

		int size = Converter.dip2px(ProductMonitorDisastrousActivity.this, 30);

		// The four icons are scaled once per call and shared by every marker that falls into the
		// same bucket.
		Drawable poiIcon1 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.rain_01), size, size);
		Drawable poiIcon2 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.rain_02), size, size);
		Drawable poiIcon3 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.rain_03), size, size);
		Drawable poiIcon4 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.rain_04), size, size);

		List<MarkerInfo> markers=new ArrayList<>();
		
		Date date = Converter.String2Date("20" + item.getT(), "yyyyMMddHH");
		String time=Converter.Date2String(date, "yyyy-MM-dd HH:mm");
		for (int i = 0; i < item.getD().length; i++) {
			try {
				// Column 3 holds the rainfall amount.
				Double value = Double.parseDouble(item.getD()[i][3]);

				if (value==9999) // 此为无效值
					continue;

				Drawable poiIcon = null;
				// Rows below 20 are skipped rather than drawn, so they are not counted either; a
				// value of 45 falls in the second bucket and uses rain_02.
				if (value >= 20 && value < 30)
					poiIcon = poiIcon1;
				else if (value >= 30 && value < 50)
					poiIcon = poiIcon2;
				else if (value >= 50 && value < 80)
					poiIcon = poiIcon3;
				else if (value >= 80)
					poiIcon = poiIcon4;
				else
					continue;			
	
				GeoPoint pos = new GeoPoint(Double.parseDouble(item.getD()[i][2]),
						Double.parseDouble(item.getD()[i][1]));
	
				MarkerInfo pvo = new MarkerInfo();
				pvo.setPosition(pos);
				pvo.setIcon(poiIcon);
				pvo.setTitle("　站号："+item.getD()[i][item.getD()[i].length-1]+"("+item.getD()[i][0]+")");
				pvo.setSubtitle("　时间："+time);
				pvo.setContent("降水量："+value+" mm");
				pvo.setValue(value); // 记录原值，备供计数器使用
				markers.add(pvo);

			} catch (Exception ex) {
				Log.i(TAG, "ShowCircle Error: " + ex.getMessage(), ex);
			}
		}

		return markers;
	}

	// 冰雹
	public List<MarkerInfo> ShowTriangle(DisastrousItem item) {

		int size = Converter.dip2px(ProductMonitorDisastrousActivity.this, 30);

		// Hail uses three sizes of icon, scaled once per call and shared across markers.
		Drawable poiIcon1 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.hail_05_10), size, size);
		Drawable poiIcon2 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.hail_10_20), size, size);
		Drawable poiIcon3 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.hail_20), size, size);

		List<MarkerInfo> markers=new ArrayList<>();
		
		Date date = Converter.String2Date("20" + item.getT(), "yyyyMMddHH");
		String time=Converter.Date2String(date, "yyyy-MM-dd HH:mm");
		for (int i = 0; i < item.getD().length; i++) {
			try {
				Double value = Double.parseDouble(item.getD()[i][3]);

				if (value==9999) // 此为无效值
					continue;

				Drawable poiIcon = null;
				// Diameters below 5 are skipped; 12 picks hail_10_20 and anything from 20 up picks
				// hail_20.
				if (value >= 5 && value < 10)
					poiIcon = poiIcon1;
				else if (value >= 10 && value < 20)
					poiIcon = poiIcon2;
				else if (value >= 20)
					poiIcon = poiIcon3;
				else
					continue;

				GeoPoint pos = new GeoPoint(Double.parseDouble(item.getD()[i][2]),
						Double.parseDouble(item.getD()[i][1]));

				MarkerInfo pvo = new MarkerInfo();
				pvo.setPosition(pos);
				pvo.setIcon(poiIcon);
				pvo.setTitle("　　站号："+item.getD()[i][item.getD()[i].length-1]+"("+item.getD()[i][0]+")");
				pvo.setSubtitle("　　时间："+time);
				pvo.setContent("冰雹直径："+value+" mm");
				pvo.setValue(value); // 记录原值，备供计数器使用
				markers.add(pvo);

			} catch (Exception ex) {
				Log.i(TAG, "ShowTriangle Error: " + ex.getMessage(), ex);
			}
		}

		return markers;
	}
	
	// 雷电
	public List<MarkerInfo> ShowFlash(DisastrousItem item) {

		int size = Converter.dip2px(ProductMonitorDisastrousActivity.this, 40);

		Drawable poiIcon1 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.icon_flash1), size, size);
		Drawable poiIcon2 = BitmapUtils.zoomDrawable(ProductMonitorDisastrousActivity.this
				.getResources().getDrawable(R.drawable.icon_flash2), size, size);

		List<MarkerInfo> markers=new ArrayList<>();
		
		Date date = Converter.String2Date("20" + item.getT(), "yyyyMMddHH");
		String time=Converter.Date2String(date, "yyyy-MM-dd HH:mm");
		for (int i = 0; i < item.getD().length; i++) {
			try {
				// Column 3 is the strength; apart from the 9999 check every strength is drawn,
				// with the icon chosen by sign.
				Double value = Double.parseDouble(item.getD()[i][3]);

				if (value==9999) // 此为无效值
					continue;

				GeoPoint p = new GeoPoint(Double.parseDouble(item.getD()[i][2]),
						Double.parseDouble(item.getD()[i][1]));

				MarkerInfo pvo = new MarkerInfo();
				pvo.setPosition(p);
				pvo.setValue(value);
				// A strength of 0 or more uses icon_flash1 and a negative one icon_flash2, the
				// same split GetIcon applies for the detail rows.
				if(value>=0)
					pvo.setIcon(poiIcon1);
				else
					pvo.setIcon(poiIcon2);
				// Lightning rows have no station, so the title is the coordinates instead.
				pvo.setTitle(String.format(" 经度%s 纬度%s", Double.parseDouble(item.getD()[i][1]),Double.parseDouble(item.getD()[i][2])));
				pvo.setSubtitle("时间："+time);
				pvo.setContent("强度："+value);
				pvo.setConvertGEO2City(true); // 得到城市名称需要设置此项
				
				pvo.setValue(value); // 记录原值，备供计数器使用
				markers.add(pvo);

			} catch (Exception ex) {
				Log.i(TAG, "ShowFlash Error: " + ex.getMessage(), ex);
			}
		}

		return markers;
	}
	
	@Override
	public void onDataRefresh() {
	}

	/**
	 * 统计每种类量的数目并显示
	 */
	public void ShowDetail() {

		// The summary row is rebuilt from the counters on each successful load.
		view_warning_signal_container.removeAllViews();

		for (int i = 0; i < counters.size(); i++) {
			if (counters.get(i).getCount() == 0) // 没有的略过，不显示
				continue;

			RelativeLayout view = (RelativeLayout) LayoutInflater.from(
					ProductMonitorDisastrousActivity.this).inflate(
					R.layout.layout_summary_warning_signal_item_small, null);

			final ImageView img_summary_warning_signal_icon = (ImageView) view
					.findViewById(R.id.img_summary_warning_signal_icon);
			final TextView txt_summary_warning_signal_count = (TextView) view
					.findViewById(R.id.txt_summary_warning_signal_count);
			final RelativeLayout round_summary_warning_signal_count = (RelativeLayout) view
					.findViewById(R.id.round_summary_warning_signal_count);

			final Counter item = counters.get(i);

			// Lightning gets a fixed icon and a gray badge, and its key is put into iconStatus so
			// it starts hidden on the map and in the list.
			if( counters.get(i).getType().equalsIgnoreCase("flash")){
				img_summary_warning_signal_icon.setImageResource(R.drawable.icon_flash3);
				round_summary_warning_signal_count.setBackground(getResources().getDrawable(
						R.drawable.bg_summary_warning_icon_gray));
				iconStatus.put(item.getType(),false);
			}else{
				img_summary_warning_signal_icon
					.setImageResource(GetIcon(counters.get(i).getType(),counters.get(i).getLevel()));
			}
			txt_summary_warning_signal_count
					.setText(String.valueOf(item.getCount()));

			view_warning_signal_container.addView(view);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicking toggles the key for this counter's type and the badge color: gray
					// when hidden, the normal background when shown.
					if (iconStatus.containsKey(item.getType())) {
						iconStatus.remove(item.getType());
						round_summary_warning_signal_count
								.setBackground(getResources().getDrawable(
										R.drawable.bg_summary_warning_icon));
					} else {
						iconStatus.put(item.getType(), false);
						round_summary_warning_signal_count
								.setBackground(getResources().getDrawable(
										R.drawable.bg_summary_warning_icon_gray));
					}

					// ToggleDetail reads the updated iconStatus to hide or show list rows, then
					// ShowMarks redraws the map without the hidden types.
					ToggleDetail(); // 隐藏/显示底部的详细信息
					ShowMarks(); // 删除/显示地图上的Marker
				}

			});
		}

		// The detail list is rebuilt together with the summary, so both always reflect the same
		// load.
		DrawDetail();
	}

	/**
	 * 绘制详细表
	 */
	public void DrawDetail() {
		layout_product_signal_list.removeAllViews();

		// Each list is walked from its end, so rows appear in reverse of the order
		// Collections.sort left the markers in.
		for (int i = marker2.size() - 1; i >= 0; i--) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					ProductMonitorDisastrousActivity.this).inflate(
					R.layout.layout_product_warning_signal_item, null);

			ImageView img_signal_icon = (ImageView) view
					.findViewById(R.id.img_signal_icon);
			TextView txt_signal_title = (TextView) view
					.findViewById(R.id.txt_signal_title);
			TextView txt_signal_date = (TextView) view
					.findViewById(R.id.txt_signal_date);

			img_signal_icon
					.setImageResource(GetIcon("wind",marker2.get(i).getValue()));
			txt_signal_title.setText(marker2.get(i).getTitle());
			// Wind content uses an HTML line break for the map info window, which is replaced by a
			// space for the single-line list row.
			txt_signal_date.setText(marker2.get(i).getContent().replace("<br />", " "));
			// The tag is the type key that ToggleDetail looks up in iconStatus to decide
			// visibility.
			view.setTag("wind");
			layout_product_signal_list.addView(view);
		}
		
		for (int i = marker3.size() - 1; i >= 0; i--) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					ProductMonitorDisastrousActivity.this).inflate(
					R.layout.layout_product_warning_signal_item, null);

			ImageView img_signal_icon = (ImageView) view
					.findViewById(R.id.img_signal_icon);
			TextView txt_signal_title = (TextView) view
					.findViewById(R.id.txt_signal_title);
			TextView txt_signal_date = (TextView) view
					.findViewById(R.id.txt_signal_date);

			img_signal_icon
					.setImageResource(GetIcon("rain",marker3.get(i).getValue()));
			txt_signal_title.setText(marker3.get(i).getTitle());
			txt_signal_date.setText(marker3.get(i).getContent());
			view.setTag("rain");
			layout_product_signal_list.addView(view);
		}
		
		for (int i = marker4.size() - 1; i >= 0; i--) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					ProductMonitorDisastrousActivity.this).inflate(
					R.layout.layout_product_warning_signal_item, null);

			ImageView img_signal_icon = (ImageView) view
					.findViewById(R.id.img_signal_icon);
			TextView txt_signal_title = (TextView) view
					.findViewById(R.id.txt_signal_title);
			TextView txt_signal_date = (TextView) view
					.findViewById(R.id.txt_signal_date);

			img_signal_icon
					.setImageResource(GetIcon("hail",marker4.get(i).getValue()));
			txt_signal_title.setText(marker4.get(i).getTitle());
			txt_signal_date.setText(marker4.get(i).getContent());
			view.setTag("hail");
			layout_product_signal_list.addView(view);
		}
		
		for (int i = marker5.size() - 1; i >= 0; i--) {
			LinearLayout view = (LinearLayout) LayoutInflater.from(
					ProductMonitorDisastrousActivity.this).inflate(
					R.layout.layout_product_warning_signal_item, null);

			ImageView img_signal_icon = (ImageView) view
					.findViewById(R.id.img_signal_icon);
			TextView txt_signal_title = (TextView) view
					.findViewById(R.id.txt_signal_title);
			TextView txt_signal_date = (TextView) view
					.findViewById(R.id.txt_signal_date);

			img_signal_icon
					.setImageResource(GetIcon("flash",marker5.get(i).getValue()));
			txt_signal_title.setText(marker5.get(i).getTitle());
			txt_signal_date.setText(marker5.get(i).getContent());
			view.setTag("flash");
			// Starting hidden matches flash being in iconStatus after ShowDetail, so the list
			// agrees with the gray badge.
			view.setVisibility(View.GONE); //默认隐藏
			layout_product_signal_list.addView(view);
		}
	}

	/**
	 * 隐藏/显示某项
	 */
	public void ToggleDetail() {
		// Every child is cast to LinearLayout and read for its tag, which holds because DrawDetail
		// is the only code adding rows here.
		for (int i = 0; i < layout_product_signal_list.getChildCount(); i++) {
			LinearLayout view = (LinearLayout) layout_product_signal_list
					.getChildAt(i);

			String warning = view.getTag().toString();
			if (iconStatus.containsKey(warning))
				view.setVisibility(View.GONE);
			else
				view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据type计算出相应的数值对应的图标
	 */
	public int GetIcon(String type, double value) {

		// rain_04 is the result for any type string not matched below.
		int icon = R.drawable.rain_04;

		if (type.equalsIgnoreCase("wind"))
			icon = WindUtils.GetWindIcon(value);
		else if (type.equalsIgnoreCase("rain")) {
			// These bounds repeat the ShowCircle buckets so a list row or summary icon matches the
			// map marker; values from 80 up, and anything below 20, get rain_04.
			if (value >= 20 && value < 30)
				icon = R.drawable.rain_01;
			else if (value >= 30 && value < 50)
				icon = R.drawable.rain_02;
			else if (value >= 50 && value < 80)
				icon = R.drawable.rain_03;
			else
				icon = R.drawable.rain_04;
		} else if (type.equalsIgnoreCase("hail")) {
			// Values below 5 also map to hail_20, but ShowTriangle drops such rows, so only the
			// three real buckets occur from its markers.
			if (value >= 5 && value < 10)
				icon = R.drawable.hail_05_10;
			else if (value >= 10 && value < 20)
				icon =R.drawable.hail_10_20;
			else if (value >= 20)
				icon =R.drawable.hail_20;
			else
				icon =R.drawable.hail_20;
		} else if (type.equalsIgnoreCase("flash")) {
			if (value >= 0)
				icon = R.drawable.icon_flash1;
			else
				icon =R.drawable.icon_flash2;
		}

		return icon;
	}

	/**
	 * Holds one summary entry: the type key shared with iconStatus and the row tags, the highest
	 * marker value as level, and the number of markers as count.
	 */
	public class Counter {
		private String type;
		private double level;
		private int count;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public double getLevel() {
			return level;
		}

		public void setLevel(double level) {
			this.level = level;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * True while the full legend is expanded; toggleLegend flips it on each call.
	 */
	public boolean showLegend=false;
	/* 显示/关闭图例 */
	public void toggleLegend() {
		Log.i(TAG, "toggleLegend");

		if (!showLegend) {
			LinearLayout layout = (LinearLayout) LayoutInflater.from(
					getApplicationContext()).inflate(
					R.layout.legend_monitor_disastrous, null);
			// removeAllViews also detaches legend_icon, which must happen before it can be added
			// back when collapsing, since a view can only have one parent.
			legend_container.removeAllViews();
			legend_container.addView(layout);
						
			ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			legend_container.setLayoutParams(lp);
			legend_container.setBackground(getResources().getDrawable(R.drawable.radius_corner_solid));
			
			showLegend = true;
		} else {
			// Collapsing restores a 44 dp square that holds only the legend icon.
			int width=Converter.dip2px(ProductMonitorDisastrousActivity.this, 44);
			ViewGroup.LayoutParams lp = legend_container.getLayoutParams();
			lp.width = width;
			lp.height = width;
			legend_container.setLayoutParams(lp);
			legend_container.removeAllViews();
			legend_container.addView(legend_icon);
			legend_container.setBackground(getResources().getDrawable(R.drawable.product_corner));
			showLegend = false;
		}
		
		// The click listener is set again after each toggle, so the container keeps switching
		// between the two states.
		legend_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleLegend();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result is also forwarded to the Umeng share API so its share flows receive their
		// callbacks.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
	
}
