/*
 * Shows one city's current weather as a card. The CityCode constructor inflates the layout, binds
 * the child views, shows the GPS marker and street for located cities, then starts a background
 * fetch. The fetch queries by province, city and district, decrypts the reply and parses it into
 * cityMessageVO, which onPostExecute turns into time, wind, temperature, humidity, pressure, rain,
 * AQI and warning displays. It then picks a background from the weather text and the hour through
 * setBack and passes it, with this card's position, to the hosting activity. The XML constructors
 * set up none of this.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.CityCode;
import cn.quasaro.data.CityMessageRealVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.CityWeatherActivity;
import cn.quasaro.weatherapp.activity.G20WeatherActivity;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.TimeZone;

public class CityItemView extends RelativeLayout {

    /**
     * The index given by the caller, passed back to the host activity with the background; it
     * stays -1 for views built from XML.
     */
    int position = -1;

    /**
     * Starts as the sunny background and is replaced by setBack once weather data arrives.
     */
    int resBackground = R.mipmap.index_bg_sun;

    public int getPosition() {
        return position;
    }

    /**
     * Written by the background fetch and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    CityMessageRealVO cityMessageVO;
    Context context;

    TextView txt_citymessage_item_cityname;//城市名
    ImageView image_fromGPS;
    TextView txt_citymessage_item_weather;//天气现象
    LinearLayout layout_citymessage_item_rain;
    TextView txt_citymessage_item_wind;//风力风向
    TextView txt_citymessage_item_starttime;//更新时间
    //气温
    TextView txt_citymessage_item_temperature;
    //湿度
    TextView txt_citymessage_item_humidity;
    //气压
    TextView txt_citymessageitem_airpressure;

    TextView txt_citymessage_item_24rain;
    //pm2,5
    TextView txt_citymessage_item_pm25;
    ImageView img_citymessage_item_PM25;

    ImageView img_citymessage_item_warning;//预警图标

    TextView txt_citymessage_item_street;

    /**
     * Must be set before InitLayout runs, since InitLayout reads it for the GPS and street
     * display.
     */
    CityCode city;

    LinearLayout layout_pm25;

    private void InitLayout(Context context) {

        this.context = context;

        // Inflates into this view itself with attachToRoot true, so the findViewById calls below
        // search the new children.
        LayoutInflater.from(context).inflate(R.layout.layout_citymessage_item, this, true);

        txt_citymessage_item_cityname = (TextView) findViewById(R.id.txt_citymessage_item_cityname);
        txt_citymessage_item_weather = (TextView) findViewById(R.id.txt_citymessage_item_weather);
        layout_citymessage_item_rain = (LinearLayout) findViewById(R.id.layout_citymessage_item_rain);
        txt_citymessage_item_wind = (TextView) findViewById(R.id.txt_citymessage_item_wind);
        txt_citymessage_item_starttime = (TextView) findViewById(R.id.txt_citymessage_item_starttime);

        //湿度
        txt_citymessage_item_humidity = (TextView) findViewById(R.id.txt_citymessage_item_humidity);
        //气温
        txt_citymessage_item_temperature = (TextView) findViewById(R.id.txt_citymessage_item_temperature);
        //气压
        txt_citymessageitem_airpressure = (TextView) findViewById(R.id.txt_citymessageitem_airpressure);
        txt_citymessage_item_24rain = (TextView) findViewById(R.id.txt_citymessage_item_24rain);
        txt_citymessage_item_pm25 = (TextView) findViewById(R.id.txt_citymessage_item_pm25);
        img_citymessage_item_PM25 = (ImageView) findViewById(R.id.img_citymessage_item_PM25);

        txt_citymessage_item_street = (TextView) findViewById(R.id.txt_citymessage_item_street);
        img_citymessage_item_warning = (ImageView) findViewById(R.id.img_citymessage_item_warning);
        image_fromGPS = (ImageView) findViewById(R.id.image_fromGPS);
        layout_pm25 = (LinearLayout) findViewById(R.id.layout_pm25);

        // The street line appears only for a GPS-located city with a non-empty street; INVISIBLE
        // keeps its space in the layout.
        if (city.isFromGPS() && !Converter.isNullOrEmpty(city.getStreet())) {
            txt_citymessage_item_street.setText(city.getStreet());

            txt_citymessage_item_street.setVisibility(VISIBLE);
        } else {
            txt_citymessage_item_street.setVisibility(INVISIBLE);
        }

        if (city.isFromGPS()) {
            image_fromGPS.setVisibility(VISIBLE);
        } else
            image_fromGPS.setVisibility(GONE);

        // The fetch starts as soon as the views are bound, so each view made with a CityCode
        // requests data on creation.
        RetrieveData();
    }


    public CityItemView(Context context, CityCode city, int position) {

        super(context);

        // city and position are assigned before InitLayout, because it reads city and the fetch
        // later reports position.
        this.city = city;
        this.position = position;

        InitLayout(context);
    }

    /**
     * The XML constructors neither inflate the layout nor fetch data, and they leave city null.
     */
    public CityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CityItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void RetrieveData() {

        // Each call starts a new request on the thread pool and overwrites cityMessageVO when the
        // reply parses.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String result;
                // The timestamp from TimeUtils, keyed on this class name, is sent as the t
                // parameter.
                String t = TimeUtils.GetTimeStamp(CityItemView.class.getName());
                // The response is decrypted before parsing. A null download, an empty decrypted
                // text or one that does not parse yields "", which shows the failure toast.
                String content = Downloader.DownloadUriStringContentWithCache(String.format("https://data.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s",
                        Converter.URLEncoder(city.getProvince()),
                        Converter.URLEncoder(city.getCity()),
                        Converter.URLEncoder(city.getDistrict()),
                        t),
                        "UTF-8");
                if (content == null) {
                    result = "";
                } else {
                    content = Encoder.DecryptCompressedBase64(context, content);
                    if (Converter.isEmpty(content)) {
                        result = "";
                    } else {
                        try {
                            // Only a successful parse sets result to OK; the parsed object is kept
                            // in the field for onPostExecute.
                            cityMessageVO = JSON.parseObject(content, CityMessageRealVO.class);

                            result = "OK";
                        } catch (Exception ex) {
                            result = "";
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {

                // Any result other than OK shows the failure toast and leaves the views as they
                // were.
                if (!result.equals("OK")) {
                    Toast.makeText(context, "对不起，无法获取天气数据", Toast.LENGTH_SHORT).show();
                } else {
                    try {

                        Log.i("CityWeather", "更新时间：" + cityMessageVO.getPublish_time());
                        // publish_time is parsed with the pattern yyyy-MM-dd HH:mm and shown as
                        // HH:mm only, so a time ending in 14:30 shows 14:30.
                        String time =
                                Converter.Date2String(
                                        Converter.String2Date(cityMessageVO.getPublish_time(), "yyyy-MM-dd HH:mm"), "HH:mm");
                        txt_citymessage_item_starttime.setText(time);
                        String windDir = cityMessageVO.getWind().getDirect();
                        String windPow = cityMessageVO.getWind().getPower();
                        // Power 9999 hides the wind text, 微风 is shown alone, and any other power
                        // is appended to the direction: direction N with power 3 shows N3.
                        if (windPow.equalsIgnoreCase("9999")) {
                            txt_citymessage_item_wind.setVisibility(GONE);
                        } else if (windPow.equalsIgnoreCase("微风")) {
                            txt_citymessage_item_wind.setText(windPow);
                        } else {
                            txt_citymessage_item_wind.setText(windDir + windPow);
                        }
                        // A value of 9999 is shown as - for temperature, humidity and pressure
                        // alike.
                        if (cityMessageVO.getWeather().getTemperature() == 9999) {
                            txt_citymessage_item_temperature.setText("-");
                        } else {
                            txt_citymessage_item_temperature.setText(String.valueOf(cityMessageVO.getWeather().getTemperature()));
                        }

                        if (cityMessageVO.getWeather().getHumidity() == 9999) {
                            txt_citymessage_item_humidity.setText("-");
                        } else {
                            // Humidity is rounded to a whole number, so 65.5 shows as 66%.
                            txt_citymessage_item_humidity.setText(String.format("%.0f", cityMessageVO.getWeather().getHumidity())+ "%");
                        }

                        if(cityMessageVO.getWeather().getAirpressure() == 9999) {
                            txt_citymessageitem_airpressure.setText("-");

                        }else{
                            // Pressure is rounded the same way, so 1013.2 shows as 1013hPa.
                            txt_citymessageitem_airpressure.setText(String.format("%.0f", cityMessageVO.getWeather().getAirpressure())+"hPa");

                        }

                        // Rain is shown only when it is neither 0 nor 9999; otherwise the whole
                        // rain layout is hidden, so a value of 0 hides it.
                        if(cityMessageVO.getWeather() != null && cityMessageVO.getWeather().getRain() != 0 && cityMessageVO.getWeather().getRain() != 9999){
                            txt_citymessage_item_24rain.setVisibility(VISIBLE);
                            txt_citymessage_item_24rain.setText(cityMessageVO.getWeather().getRain()+"mm");

                        }else{

                            layout_citymessage_item_rain.setVisibility(GONE);

                        }

                        // The AQI block shows when its text is non-empty and not -, as the number,
                        // a space and the text; the text alone picks the leaf colour, and an
                        // unmatched text hides only the leaf icon.
                        if (!cityMessageVO.getAQI().getText().isEmpty() && !cityMessageVO.getAQI().getText().equalsIgnoreCase("-")) {
                            layout_pm25.setVisibility(VISIBLE);
                            txt_citymessage_item_pm25.setText(cityMessageVO.getAQI().getAqi() + " " + cityMessageVO.getAQI().getText());

                            if (cityMessageVO.getAQI().getText().equalsIgnoreCase("优"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_green);
                            else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("良"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_yellow);
                            else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("轻度污染"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_orange);
                            else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("中度污染"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_orange);
                            else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("重度污染"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_red);
                            else if (cityMessageVO.getAQI().getText().equalsIgnoreCase("严重污染"))
                                img_citymessage_item_PM25.setImageResource(R.mipmap.leaf_red);
                            else
                                img_citymessage_item_PM25.setVisibility(INVISIBLE);
                        } else {
                            layout_pm25.setVisibility(INVISIBLE);
                        }

                        Log.i("Weather" , "设置背景: "+cityMessageVO.getWeather().getInfo());

                        // setBack must run before the host is told, since getBackgroundResId
                        // returns the value it sets.
                        setBack(cityMessageVO.getWeather().getInfo(), "");

                        txt_citymessage_item_weather.setText(cityMessageVO.getWeather().getInfo());

                        // Only CityWeatherActivity and G20WeatherActivity are given the new
                        // background and this view's position; other hosts are not told.
                        if (context instanceof CityWeatherActivity) {
                            ((CityWeatherActivity) context).Setbackground(getBackgroundResId(), position);
                        } else if (context instanceof G20WeatherActivity) {
                            ((G20WeatherActivity) context).Setbackground(getBackgroundResId(), position);
                        }


                        Log.i("CityItemView", String.valueOf(cityMessageVO.getWarn().getPic()));

                        //设置预警图标
                        if (cityMessageVO.getWarn().getPic() != null && !cityMessageVO.getWarn().getPic().equals("9999")) {
                            img_citymessage_item_warning.setVisibility(VISIBLE);
                            ImageUtils.LoadImg(cityMessageVO.getWarn().getPic(), img_citymessage_item_warning);
                        } else
                            img_citymessage_item_warning.setVisibility(GONE);

                    } catch (Exception ex) {
                        // Any exception while filling the views is logged, leaving the views set
                        // so far as they are and the rest unchanged.
                        Log.e("CityMessageItemView", ex.getMessage(), ex);
                    }

                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    //天气现象背景
    public int getBackgroundResId() {
        // Returns the sunny default until setBack has run.
        return resBackground;
    }

    //根据天气设置背景
    public void setBack(String weather, String moon) {

        Date now = TimeUtils.GetNow();
        // The hour is read in GMT+8 whatever the device's time zone.
        int h = Integer.parseInt(Converter.Date2String(now, "HH", TimeZone.getTimeZone("GMT+8:00")));

        // The checks run in order, so a text with both 雨 and 云 gets the rain background; only the
        // 云 and clear cases depend on the hour.
        if (weather.indexOf("雨") >= 0) {
            resBackground = R.mipmap.index_bg_rain;
        } else if (weather.indexOf("云") >= 0) {
            // Hours 6 through 18 count as day, so 18:59 is day and 19:00 is night.
            if (h >= 6 && h <= 18) {
                resBackground = R.mipmap.index_bg_cloudy;
            } else {
                resBackground = R.mipmap.index_bg_cloudy_night;
            }
        } else if (weather.indexOf("阴") >= 0) {
            resBackground = R.mipmap.index_bg_overcast;
        } else {
            if (h >= 6 && h <= 18) {
                resBackground = R.mipmap.index_bg_sun;
            } else {
                // At night, with no rain, cloud or overcast text, moon picks a quarter-moon
                // background or falls back to the plain moon.
                if (moon.contains("月初")) {
                    resBackground = R.mipmap.index_bg_first_quarter;
                } else if (moon.contains("月二十")) {
                    resBackground = R.mipmap.index_bg_last_quarter;
                } else {
                    resBackground = R.mipmap.index_bg_moon;
                }
            }
        }


    }

    public boolean isMissing(String value) {
        // True for any value that starts with 9999, so 99991 counts as well as 9999.
        return value.startsWith("9999");
    }
}
