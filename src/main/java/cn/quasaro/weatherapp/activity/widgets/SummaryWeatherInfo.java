/*
 * Shows a compact current-weather panel for the device's position, and starts a repeating location
 * request as soon as it is built. Each location callback replaces the static currPosition, which
 * every instance shares, updates the region label and calls RetrieveCityWeather. That method
 * copies the position and runs two background downloads side by side, one for current conditions
 * and one for the day forecast. Each download decodes its response and applies it on the UI
 * thread. If locating fails, a fixed default position in 北京市 is used so the panel still loads
 * weather, and a tap opens CityWeatherActivity with the position as JSON.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quasaro.data.AddressDetailInfo;
import cn.quasaro.data.CityDayForecastVO;
import cn.quasaro.data.CityMessageRealVO;
import cn.quasaro.data.Constants;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.CityWeatherActivity;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.Timer;
import java.util.TimerTask;

public class SummaryWeatherInfo  extends FrameLayout {

    private static final String TAG = SummaryWeatherInfo.class.getSimpleName();
    /**
     * Kept for the tap handler, the Encoder calls and the location client; the tap handler casts
     * it to Activity, so the view must be created with an Activity context.
     */
    Context context;
    /**
     * Bound once in initLayout; the task callbacks and the location listener write to these views
     * afterwards.
     */
    TextView txt_weather_forcast_region;
    ImageView img_weather_forecast_icon;
    TextView txt_weather_forecast_desc;
    TextView txt_weather_forcast_tempure;
    TextView txt_weather_forcast_tempure_range;
    TextView txt_weather_AQI;

    /**
     * One timer per panel; each successful current-weather parse adds one task to it.
     */
    Timer timer = new Timer();

    /**
     * Static, so all panels share the last known position. It is null until the first location
     * callback or the first tap, and RetrieveCityWeather does nothing while it is null.
     */
    private static AddressDetailInfo currPosition ;

    /**
     * Set by refresh and cleared when there is no position or when the current-weather task
     * finishes. The forecast task never touches it, so it can turn false before the forecast range
     * is shown.
     */
    public boolean isLoading = false;
    /**
     * Each of the three constructors calls initLayout, so a panel made from code or from XML
     * inflates its layout and starts locating.
     */
    public SummaryWeatherInfo(Context context) {
        super(context);
        initLayout(context);
    }

    public SummaryWeatherInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    public SummaryWeatherInfo(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout(context);
    }

    /**
     * Inflates with attachToRoot true, so the layout becomes a child of this frame. It then binds
     * the views, blanks the description and temperature until data arrives, and installs the tap
     * handler. Locating starts last, after the views it writes to exist.
     */
    public void initLayout(Context context) {


        this.context = context;
        LayoutInflater.from(context)
                .inflate(R.layout.layout_summary_weather_info, this, true);
        txt_weather_forcast_region = findViewById(R.id.txt_weather_forcast_region);
        img_weather_forecast_icon = findViewById(R.id.img_weather_forecast_icon);
        txt_weather_forecast_desc = findViewById(R.id.txt_weather_forecast_desc);
        txt_weather_forcast_tempure = findViewById(R.id.txt_weather_forcast_tempure);
        txt_weather_forcast_tempure_range = findViewById(R.id.txt_weather_forcast_tempure_range);
        txt_weather_AQI = findViewById(R.id.txt_weather_AQI);
        txt_weather_forecast_desc.setText("");
        txt_weather_forcast_tempure.setText("");
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen opens only once a position exists; the position goes across as
                // a fastjson string under the "city" extra.
                if (currPosition != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, CityWeatherActivity.class);
                    intent.putExtra("city", JSON.toJSONString(currPosition));
                    ActivityUtils.activitySwitch((Activity) context, intent, true);
                } else {
                    // Before any position is known, a tap only installs the default position and
                    // loads nothing; a second tap then opens the detail screen with it.
                    currPosition = new AddressDetailInfo();
                    currPosition.setResult(new AddressDetailInfo.ResultBean());
                    currPosition.getResult().setAddressComponent(new AddressDetailInfo.ResultBean.AddressComponentBean());
                    currPosition.getResult().getAddressComponent().setProvince("北京市");
                    currPosition.getResult().getAddressComponent().setCity("北京市");
                    currPosition.getResult().getAddressComponent().setDistrict("海淀区");
                    currPosition.getResult().getAddressComponent().setStreet("中关村南大街");
                }
            }
        });

        startLocation();
    }


    public void refresh() {

        // Callers can poll isLoading; it stays true until the current-weather task posts or no
        // position is found.
        isLoading = true;
        // Resets the TimeUtils entry keyed by CityWeatherActivity's class name, the same key both
        // requests read their t value from.
        TimeUtils.reset(CityWeatherActivity.class.getName());
        RetrieveCityWeather();
    }

    /**
     * Both AsyncTasks run on the thread pool executor, so the two downloads run in parallel and
     * may finish in either order; each one updates only its own views.
     */
    public void RetrieveCityWeather() {
        if (currPosition == null) {
            isLoading = false;
            return;
        }
        // Both tasks use the position of this call. The listener replaces currPosition on the UI
        // thread, and calls this again for the new one.
        final AddressDetailInfo position = currPosition;

        // The current-conditions task turns every failure, a null download or an empty decoded
        // text, into "", so onPostExecute can return early and leave the display unchanged.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {

                String t = TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName());

                // Each component is URL-encoded before it is formatted into the query, since names
                // such as 北京市 are not plain ASCII.
                String province = Converter.URLEncoder(position.getResult().getAddressComponent().getProvince());
                String city = Converter.URLEncoder(position.getResult().getAddressComponent().getCity());
                String district = Converter.URLEncoder(position.getResult().getAddressComponent().getDistrict());
                String url = String.format("https://api.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s", province, city, district, t);
                String json = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                if (json == null) {
                    json = "";
                } else {
                    // Only a non-null body is decoded; a decode that gives empty text counts as a
                    // failure as well.
                    json = Encoder.DecryptCompressedBase64(context, json);
                    if (Converter.isEmpty(json)) {
                        json = "";
                    }
                }
                return json;
            }

            @Override
            protected void onPostExecute(String json) {

                // Cleared before the empty check, so a failed load also ends the loading state.
                isLoading = false;

                if (json.isEmpty()) {
                    return;
                }

                Log.i(TAG, "weather: " + json);
                try {
                    CityMessageRealVO cityMessageVO = JSON.parseObject(json, CityMessageRealVO.class);

                    // Temperature, description and icon code are all read before any view changes.
                    // A missing weather part or a non-numeric img therefore lands in the catch
                    // with the display untouched.
                    String temperature = String.valueOf(cityMessageVO.getWeather().getTemperature());
                    String info = cityMessageVO.getWeather().getInfo();
                    int icon = Integer.parseInt(cityMessageVO.getWeather().getImg());

                    // Only the exact text "9999.0" hides the temperature; any other value, e.g.
                    // 25.5, shows as "25.5℃".
                    if (!temperature.equals("9999.0")) {
                        txt_weather_forcast_tempure.setVisibility(View.VISIBLE);
                        txt_weather_forcast_tempure.setText(temperature + "℃");
                    } else {
                        txt_weather_forcast_tempure.setVisibility(View.INVISIBLE);
                    }

                    txt_weather_forecast_desc.setText(info);
                    // WeatherResId maps codes 0 to 31; any other code gives resource id 0.
                    img_weather_forecast_icon.setImageResource( WeatherResId(icon));

                    // Without an AQI part, the label keeps its earlier text, colours and
                    // visibility. Each known category sets its own background and text colour and
                    // shows the label; an unknown category hides it.
                    if (cityMessageVO.getAQI() != null) {
                        txt_weather_AQI.setText("AQI " + cityMessageVO.getAQI().getAqi());
                        if (cityMessageVO.getAQI().getText().equalsIgnoreCase("优")) {
                            txt_weather_AQI.setBackgroundColor(Color.parseColor("#00e400"));
                            txt_weather_AQI.setTextColor(Color.parseColor("#FFFF00"));//黄色
                            txt_weather_AQI.setVisibility(View.VISIBLE);
                        } else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("良")) {
                            txt_weather_AQI.setBackgroundColor(Color.parseColor("#ffff00"));
                            txt_weather_AQI.setTextColor(Color.parseColor("#0000FF"));//蓝色
                            txt_weather_AQI.setVisibility(View.VISIBLE);
                        } else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("轻度污染")
                                || cityMessageVO.getAQI().getText().equalsIgnoreCase("中度污染")) {
                            txt_weather_AQI.setBackgroundColor(Color.parseColor("#ff7e00"));
                            txt_weather_AQI.setTextColor(Color.parseColor("#0000FF"));//蓝色
                            txt_weather_AQI.setVisibility(View.VISIBLE);
                        } else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("重度污染")) {
                            txt_weather_AQI.setBackgroundColor(Color.parseColor("#ff0000"));
                            txt_weather_AQI.setTextColor(Color.parseColor("#FFFF00"));
                            txt_weather_AQI.setVisibility(View.VISIBLE);
                        } else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("严重污染")) {
                            txt_weather_AQI.setBackgroundColor(Color.parseColor("#99004c"));
                            txt_weather_AQI.setTextColor(Color.parseColor("#FFFF00"));
                            txt_weather_AQI.setVisibility(View.VISIBLE);
                        } else {
                            txt_weather_AQI.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Fires once, one hour after each successful parse.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Log.i(TAG, "=========获取新的天气信息");
                        }

                    }, Constants.TICK_HOUR);

                } catch (Exception x) {
                    Log.e(TAG, "解析天气预报错误：" + x.getMessage(), x);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Parses in the background and hands the parsed object, or null, to the UI thread. Unlike
        // the other task, it leaves isLoading alone.
        new AsyncTask<Void, Void, CityDayForecastVO>() {

            @Override
            protected CityDayForecastVO doInBackground(Void... voids) {
                // Same timestamp key and same encoded position fields as the current-conditions
                // request; only the path differs.
                String t = TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName());

                String province = Converter.URLEncoder(position.getResult().getAddressComponent().getProvince());
                String city = Converter.URLEncoder(position.getResult().getAddressComponent().getCity());
                String district = Converter.URLEncoder(position.getResult().getAddressComponent().getDistrict());
                String url = String.format("https://api.weather.example/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s", province, city, district, t);
                String json = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                // The forecast task returns null on failure, a text that does not parse included,
                // instead of "". onPostExecute checks for that and skips the update.
                if (json == null) {
                    return null;
                }

                json = Encoder.DecryptCompressedBase64(context, json);
                if (Converter.isEmpty(json)) {
                    return null;
                }

                Log.i(TAG, "weather: " + json);
                try {
                    return JSON.parseObject(json, CityDayForecastVO.class);
                } catch (Exception x) {
                    Log.e(TAG, "解析天气预报错误：" + x.getMessage(), x);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(CityDayForecastVO cityDayForecastVO) {
                if (cityDayForecastVO != null) {
                    // Only the first detail entry is used: day temperature first, night
                    // temperature second. No detail entry, no day or night part or no temperature
                    // lands in the catch and leaves the previous display in place.
                    try {
                        String dayTemp = cityDayForecastVO.getDetail().get(0).getDay().getWeather().getTemperature();
                        String nightTemp = cityDayForecastVO.getDetail().get(0).getNight().getWeather().getTemperature();
                        // Both present: "30" and "20" give "今日\n30~20°C". When only one is present,
                        // just that one is shown. When both are 9999, the range view is hidden until
                        // a later forecast has one.
                        txt_weather_forcast_tempure_range.setVisibility(View.VISIBLE);
                        if (!dayTemp.equalsIgnoreCase("9999") && !nightTemp.equalsIgnoreCase("9999")) {
                            txt_weather_forcast_tempure_range.setText("今日\n" + dayTemp + "~" + nightTemp + "°C");
                        } else if (dayTemp.equalsIgnoreCase("9999") && nightTemp.equalsIgnoreCase("9999")) {
                            txt_weather_forcast_tempure_range.setVisibility(View.INVISIBLE);
                        } else if (dayTemp.equalsIgnoreCase("9999")) {
                            txt_weather_forcast_tempure_range.setText("今日\n" + nightTemp + "°C");
                        } else {
                            txt_weather_forcast_tempure_range.setText("今日\n" + dayTemp + "°C");
                        }
                    } catch (Exception x) {
                        Log.e(TAG, "解析天气预报错误：" + x.getMessage(), x);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 根据天气代码获取对应的图标
     */
    public static int WeatherResId(int id) {
        // The icon code picks the mipmap with the same two-digit number, e.g. 7 gives d07. Any
        // code outside 0 to 31 matches no case and returns 0, which is no valid resource id.
        int images = 0;
        switch (id) {
            case 0:
                images = R.mipmap.d00;
                break;
            case 1:
                images = R.mipmap.d01;
                break;
            case 2:
                images = R.mipmap.d02;
                break;
            case 3:
                images = R.mipmap.d03;
                break;
            case 4:
                images = R.mipmap.d04;
                break;
            case 5:
                images = R.mipmap.d05;
                break;
            case 6:
                images = R.mipmap.d06;
                break;
            case 7:
                images = R.mipmap.d07;
                break;
            case 8:
                images = R.mipmap.d08;
                break;
            case 9:
                images = R.mipmap.d09;
                break;
            case 10:
                images = R.mipmap.d10;
                break;
            case 11:
                images = R.mipmap.d11;
                break;
            case 12:
                images = R.mipmap.d12;
                break;
            case 13:
                images = R.mipmap.d13;
                break;
            case 14:
                images = R.mipmap.d14;
                break;
            case 15:
                images = R.mipmap.d15;
                break;
            case 16:
                images = R.mipmap.d16;
                break;
            case 17:
                images = R.mipmap.d17;
                break;
            case 18:
                images = R.mipmap.d18;
                break;
            case 19:
                images = R.mipmap.d19;
                break;
            case 20:
                images = R.mipmap.d20;
                break;
            case 21:
                images = R.mipmap.d21;
                break;
            case 22:
                images = R.mipmap.d22;
                break;
            case 23:
                images = R.mipmap.d23;
                break;
            case 24:
                images = R.mipmap.d24;
                break;
            case 25:
                images = R.mipmap.d25;
                break;
            case 26:
                images = R.mipmap.d26;
                break;
            case 27:
                images = R.mipmap.d27;
                break;
            case 28:
                images = R.mipmap.d28;
                break;
            case 29:
                images = R.mipmap.d29;
                break;
            case 30:
                images = R.mipmap.d30;
                break;
            case 31:
                images = R.mipmap.d31;
                break;
        }
        return images;
    }


    /**
     * Created by startLocation; after that it is started, stopped and destroyed only through
     * onStart, onPause and onStop, all under objLock.
     */
    public AMapLocationClient mLocationClient = null;
    public AMapLocationClientOption mLocationOption = null;

    /**
     * Called once from initLayout, so each panel builds its own client on the application context
     * and starts it at once.
     */
    public void startLocation() {
        Log.i(TAG, "initLayout 开始获取位置信息");

        mLocationClient = new AMapLocationClient(context.getApplicationContext());
        mLocationClient.setLocationListener(mLocationListener);
        //初始化定位参数
        mLocationOption = new AMapLocationClientOption();
        //设置定位模式为Hight_Accuracy高精度模式，Battery_Saving为低功耗模式，Device_Sensors是仅设备模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否单次定位
        mLocationOption.setOnceLocation(false);
        mLocationOption.setOnceLocationLatest(true);//获取最近3s内精度最高的一次定位结果
        mLocationOption.setOnceLocationLatest(true);
        //设置定位间隔,单位毫秒,间隔时间30分钟
        mLocationOption.setInterval(30 * Constants.TICK_MINUTES);
        // The success branch reads province, city, district, street and ad code from each fix,
        // which needs address data in the result.
        mLocationOption.setNeedAddress(true);
        //给定位客户端对象设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * Makes each isStarted test and the start or stop call that follows it one step for any thread
     * calling these methods.
     */
    private Object objLock = new Object();
    /**
     * Starts the client only if it is not already running; together with onPause, the listener
     * uses it to force a fresh attempt.
     */
    public void onStart() {
        synchronized (objLock) {
            if (null != mLocationClient) {
                if (!mLocationClient.isStarted())
                    mLocationClient.startLocation();
            }
        }
    }
    public void onPause() {
        synchronized (objLock) {
            if (null != mLocationClient) {
                if (mLocationClient.isStarted())
                    mLocationClient.stopLocation();
            }
        }
    }
    /**
     * Stops the client if it is running and then destroys it within one locked block, so no start
     * can come in between.
     */
    public void onStop() {
        synchronized (objLock) {
            if (null != mLocationClient) {
                if (mLocationClient.isStarted())
                    mLocationClient.stopLocation();
            }

            if (null != mLocationClient) {
                mLocationClient.onDestroy();
            }
        }
    }

    /**
     * Set when a failure has restarted the client, so a failure again waits for the client's
     * interval. A fix clears it.
     */
    private boolean restartedAfterError = false;
    //定位监听
    public AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            // There are three outcomes. A null location restarts the client without loading
            // anything. An error code installs the default position and loads weather for it. A
            // fix builds a new position from the address fields and loads weather.
            Log.i(TAG, "get location: " + JSON.toJSONString(amapLocation));
            if (null != amapLocation) {
                if (amapLocation.getErrorCode() != 0) {
                    //定位失败，使用默认位置
                    Log.e("AmapError","location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());


                    // The fallback carries province, city, district and street only, with no
                    // coordinates or ad code; the label shows the city here instead of a district.
                    currPosition =  new AddressDetailInfo();
                    currPosition.setResult( new AddressDetailInfo.ResultBean());
                    currPosition.getResult().setAddressComponent(new AddressDetailInfo.ResultBean.AddressComponentBean());
                    currPosition.getResult().getAddressComponent().setProvince("北京市");
                    currPosition.getResult().getAddressComponent().setCity("北京市");
                    currPosition.getResult().getAddressComponent().setDistrict("海淀区");
                    currPosition.getResult().getAddressComponent().setStreet("中关村南大街");

                    txt_weather_forcast_region.setText("北京市");
                    txt_weather_forcast_region.setTextColor(Color.BLACK);
                    txt_weather_forcast_region.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
                    // Stopping and starting again makes the client try to locate once more after a
                    // failure. Only once: the SDK locates at once on a start, so restarting on each
                    // failure would locate and load the weather in a loop.
                    if (!restartedAfterError) {
                        restartedAfterError = true;
                        onPause();
                        onStart();
                    }
                    // Runs on every failure, so each failed fix reloads weather for the default
                    // position.
                    RetrieveCityWeather();
                } else {
                    //定位成功回调信息，设置相关消息
                    AddressDetailInfo.ResultBean resultBean = new AddressDetailInfo.ResultBean();
                    AddressDetailInfo.ResultBean.AddressComponentBean addressComponentBean = new AddressDetailInfo.ResultBean.AddressComponentBean();
                    addressComponentBean.setProvince(amapLocation.getProvince());//省
                    addressComponentBean.setCity(amapLocation.getCity());//市
                    addressComponentBean.setCountry(amapLocation.getCountry());//国家
                    // Integer.parseInt needs the ad code as digits; an empty or non-numeric code
                    // throws here, before currPosition is replaced.
                    addressComponentBean.setCountry_code(Integer.parseInt(amapLocation.getAdCode()));//区域码
                    addressComponentBean.setDistrict(amapLocation.getDistrict());//区、县
                    // Street, house number and AOI name are joined with no separator; the house
                    // number is also stored on its own.
                    addressComponentBean.setStreet(amapLocation.getStreet()+amapLocation.getStreetNum()+amapLocation.getAoiName());
                    addressComponentBean.setStreet_number(amapLocation.getStreetNum());//门牌号
                    resultBean.setAddressComponent(addressComponentBean);

                    //经纬度
                    AddressDetailInfo.ResultBean.LocationBean locationBD = new AddressDetailInfo.ResultBean.LocationBean();
                    locationBD.setLat(amapLocation.getLatitude());
                    locationBD.setLng(amapLocation.getLongitude());
                    resultBean.setLocation(locationBD);

                    // A new object replaces the shared position. Tasks already queued keep the one
                    // they were given.
                    currPosition = new AddressDetailInfo();
                    currPosition.setResult(resultBean);

                    // The label shows the district of the fix.
                    txt_weather_forcast_region.setText(currPosition.getResult().getAddressComponent().getDistrict());
                    txt_weather_forcast_region.setTextColor(Color.BLACK);
                    txt_weather_forcast_region.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,18f);

                    // Cleared on a fix, so the next failure may force one restart again.
                    restartedAfterError = false;
                    RetrieveCityWeather();
                }
            } else {
                // A null location shows the text "null" and restarts the client every time,
                // without the once-only guard and without loading weather.
                txt_weather_forcast_region.setText("null");
                onPause();
                onStart();
            }
        }
    };
}
