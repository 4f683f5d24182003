/*
 * A city tile that shows the current temperature, a weather icon and the forecast temperature
 * range for one province and city. Only the constructor that takes a city array inflates the
 * layout and starts work; the other three constructors leave every field null. That constructor
 * runs two independent AsyncTasks on the thread pool. Each task builds a query URL, downloads it
 * through the cache, decrypts the reply and parses it on a background thread, then fills its own
 * views on the UI thread. Because the two tasks touch different views, they may finish in either
 * order.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.data.CityDayForecastVO;
import cn.quasaro.data.CityMessageRealVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.CityWeatherActivity;

import com.alibaba.fastjson.JSON;

@Deprecated
public class G20City extends LinearLayout {

	TextView txt_temperature, txt_temperature_range;
	ImageView image_weather;
	Context context;
	/**
	 * Index 0 is read as the province and index 1 as the city, so the array needs at least two
	 * entries.
	 */
	String[] city;

	public G20City(Context context) {
		super(context);
	}

	public G20City(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public G20City(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Context and city are stored before InitLayout runs, because InitLayout and both background
	 * tasks read them.
	 */
	public G20City(Context context, String[] city) {
		super(context);
		this.context = context;
		this.city = city;
		InitLayout();
	}

	protected void InitLayout() {
		LayoutInflater.from(context).inflate(R.layout.layout_g20, this, true);
		image_weather = (ImageView) findViewById(R.id.image_weather);
		txt_temperature = (TextView) findViewById(R.id.txt_temperature);
		txt_temperature_range = (TextView) findViewById(R.id.txt_temperature_range);

		// 获取实况天气
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				// The method returns an empty string rather than null whenever nothing usable came
				// back, so the isEmpty check in onPostExecute covers every failure.
				String s = "";
				// The timestamp is keyed by the CityWeatherActivity class name and sent as the t
				// query parameter.
				String t = TimeUtils.GetTimeStamp(CityWeatherActivity.class
						.getName());
				String province = Converter.URLEncoder(city[0]);
				String ct = Converter.URLEncoder(city[1]);
				// District is always empty, so the query always carries a blank district value.
				String district = "";
				String url=String .format("https://mds.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s", province,ct,district,t);
				// 获取json字符串
				String json = Downloader
						.DownloadUriStringContentWithCache(url,"UTF-8");

				if (json == null) {
					return "";
				} else {
					// 解密
					json = Encoder.DecryptCompressedBase64(context, json);
					if (Converter.isEmpty(json)) {
						s = "";
					} else {
						s = json;
					}
				}
				return s;
			}

			@Override
			protected void onPostExecute(String result) {
				// This runs on the UI thread, where the views may be changed.
				if (!result.isEmpty()) {
					// A parse error, a missing weather object or an img value that is not an
					// integer is swallowed here, and the views keep what they already showed.
					try {
						CityMessageRealVO cityMessageVO = JSON.parseObject(
								result, CityMessageRealVO.class);
						String temperature = String.valueOf(cityMessageVO
								.getWeather().getTemperature());
						int icon = Integer.parseInt(cityMessageVO.getWeather()
								.getImg());

						// 温度为9999表示数据异常，隐藏温度控件
						if (temperature.equals("9999.0")) {
							// INVISIBLE keeps the view's space in the layout, so the icon does not
							// shift.
							txt_temperature.setVisibility(INVISIBLE);
						} else {
							txt_temperature.setVisibility(VISIBLE);
							txt_temperature.setText(temperature + "℃");
						}

						// The icon is set even when the temperature is hidden.
						image_weather.setImageResource(SummaryWeatherInfo
								.WeatherResId(icon));
					} catch (Exception e) {
					}
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// 获取预报
		new AsyncTask<Void, Void, CityDayForecastVO>() {

			@Override
			protected CityDayForecastVO doInBackground(Void... arg0) {
				// The method returns null for a failed download, an empty decrypted text or a
				// parse error; onPostExecute then leaves the range view untouched.
				CityDayForecastVO vo = null;
				String t = TimeUtils.GetTimeStamp(CityWeatherActivity.class
						.getName());
				String province = Converter.URLEncoder(city[0]);
				String ct = Converter.URLEncoder(city[1]);
				String district = "";
				String url=String .format("https://mds.weather.example/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s", province,ct,district,t);
				// 获取json字符串
				String json = Downloader
						.DownloadUriStringContentWithCache(url,"UTF-8");
				if (json != null) {
					// 解密
					json = Encoder.DecryptCompressedBase64(context, json);
					if (Converter.isEmpty(json)) {
					} else {
						// A text that does not parse leaves vo null, as a failed download does.
						try {
							vo = JSON.parseObject(json, CityDayForecastVO.class);
						} catch (Exception e) {
						}
					}
				}

				return vo;
			}

			@Override
			protected void onPostExecute(CityDayForecastVO result) {
				if (result != null) {
					// The first detail entry is taken as today. Its day half gives the maximum and
					// its night half the minimum. No detail entry, no day or night half or no
					// temperature is caught, and the view keeps its inflated state.
					try {
						String maxt = result.getDetail().get(0).getDay()
								.getWeather().getTemperature();
						String mint = result.getDetail().get(0).getNight()
								.getWeather().getTemperature();

						// These are string comparisons on the raw values. For example, 28 and 19
						// give "28~19°C". When both values are 9999 the view is hidden, and when
						// only one is 9999 the other is shown alone.
						if ((!maxt.equalsIgnoreCase("9999"))
								&& (!mint.equalsIgnoreCase("9999"))) {
							txt_temperature_range.setText(maxt + "~" + mint + "°C");
						} else if (maxt.equalsIgnoreCase("9999")
								&& mint.equalsIgnoreCase("9999")) {
							txt_temperature_range.setVisibility(INVISIBLE);
						} else if (maxt.equalsIgnoreCase("9999")) {
							txt_temperature_range.setText(mint + "°C");
						} else {
							txt_temperature_range.setText(maxt + "°C");
						}
					} catch (Exception e) {
					}
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
