/*
 * Shows a forecast screen for one city whose name arrives in the intent extra "city", along with
 * any cities later returned by the city management screen. The cities fill a ViewPager with one
 * CityItemView page each. Starting the screen, changing page, tapping a tab or returning from city
 * management all call getCityHourForecastData. That method downloads the day or hour forecast for
 * the current page's city in the background, then decrypts and parses it. On the UI thread it
 * stores the result and has ShowForecastInfo rebuild the scrolling strip below, as a temperature
 * and rain chart for hours or a row of day cards. The shared field currentForecast holds the id of
 * the selected tab and decides both which forecast is fetched and which is drawn.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.data.CityCode;
import cn.quasaro.data.CityDayForecastVO;
import cn.quasaro.data.CityHourForecastVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.CityMessageUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.CityItemView;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import lecho.lib.hellocharts.formatter.LineChartValueFormatter;
import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.ComboLineColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

@Deprecated
public class G20WeatherActivity extends Activity implements View.OnClickListener {
    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = G20WeatherActivity.class.getSimpleName();
    ImageView btnBack;
    /**
     * Written only in onPostExecute, and read by the day branch of ShowForecastInfo.
     */
    CityDayForecastVO cityDayForecastVO;
    /**
     * Written only in onPostExecute, and read by the hour branch of ShowForecastInfo.
     */
    CityHourForecastVO cityHourForecastVO;
    /**
     * Each new ViewPagerAdapter reallocates this array to the size of selectedCityList, and
     * instantiateItem fills it one page at a time. Entries for pages that have not been created
     * yet stay null, so every reader checks for null first.
     */
    CityItemView[] cityItemViews;
    /**
     * Holds the view id of the selected tab, either the hour id or the day id. It starts as the
     * day id in InitCityData and changes only in onClick.
     */
    int currentForecast;
    /**
     * Built in onCreate from the intent extra. It is always put at index 0 of selectedCityList,
     * both initially and after returning from city management.
     */
    CityCode gpsCityCode;
    /**
     * Shown in onPreExecute and dismissed in every path of onPostExecute.
     */
    IndicatorUtils indicator;
    ImageView moreImageView;
    HorizontalScrollView scrollViewForecast;
    List<CityCode> selectedCityList;
    TextView txtTitle;
    /**
     * 顶部菜单 温度 降水
     */
    TextView txt_citymessageweather_forecast_day;
    TextView txt_citymessageweather_forecast_hour;
    /**
     * 天气图标显示容器
     */
    LinearLayout view_forcast_container;
    /**
     * 左右滑动
     */
    ViewPager viewpager_cityweatherdetail;

    /**
     * Keeps the background image and the forecast in step with the page the user lands on.
     */
    public ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            Log.i(TAG, "onPageSelected: " + position);
            // The page's view may not exist yet, because cityItemViews is filled lazily by
            // instantiateItem.
            if (cityItemViews[position] != null) {
                Setbackground(cityItemViews[position].getBackgroundResId(), position);
            }
            // By the time this runs, the pager's current item is already the new position, so the
            // fetch targets the newly shown city.
            getCityHourForecastData();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * 初始化界面
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before InitToolbar and the findViewById calls below, which look up views in
        // this layout.
        setContentView(R.layout.activity_city_wheater);

        InitToolbar();
        indicator = new IndicatorUtils(this);

        viewpager_cityweatherdetail = (ViewPager) findViewById(R.id.viewpager_cityweatherdetail);
        view_forcast_container = (LinearLayout) findViewById(R.id.view_forcast_container);
        scrollViewForecast = (HorizontalScrollView) findViewById(R.id.scrollViewForecast);
        txt_citymessageweather_forecast_day = (TextView) findViewById(R.id.txt_citymessageweather_forecast_day);
        txt_citymessageweather_forecast_hour = (TextView) findViewById(R.id.txt_citymessageweather_forecast_hour);

        // Both tabs are handled by this activity's onClick, which switches currentForecast and
        // fetches again.
        txt_citymessageweather_forecast_day.setOnClickListener(this);
        txt_citymessageweather_forecast_hour.setOnClickListener(this);

        //读取传入的城市
        String jsonCity = this.getIntent().getStringExtra("city");
        Log.i(TAG, "jsonCity: " + jsonCity);

        // If the name matches none of the three cities below, only street and fromGPS are set
        // here, and province, city and district keep whatever the CityCode constructor gives them.
        gpsCityCode = new CityCode();
        if (jsonCity.equalsIgnoreCase("南京")) {
            gpsCityCode.setProvince("江苏省");
            // City is left empty and the district holds the city name. All three are sent as
            // separate query parameters.
            gpsCityCode.setCity("");
            gpsCityCode.setDistrict("南京市");
        } else if (jsonCity.equalsIgnoreCase("杭州")) {
            gpsCityCode.setProvince("浙江省");
            gpsCityCode.setCity("");
            gpsCityCode.setDistrict("杭州市");
        } else if (jsonCity.equalsIgnoreCase("上海")) {
            gpsCityCode.setProvince("上海市");
            gpsCityCode.setCity("");
            gpsCityCode.setDistrict("上海");
        }
        gpsCityCode.setStreet("");
        // Every city built here gets the fromGPS flag set to true.
        gpsCityCode.setFromGPS(true);
        // Relies on gpsCityCode being fully set up, because it becomes the first and only page.
        InitCityData();
    }

    /**
     * 设置标题图标
     */
    private void InitToolbar() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("城市天气预报");

        moreImageView = (ImageView) findViewById(R.id.btnMore);
        // The more button is hidden, and no click listener is attached to it in this method.
        moreImageView.setVisibility(View.INVISIBLE);

        btnBack = (ImageView) findViewById(R.id.btnLogo);
        btnBack.setImageResource(R.mipmap.arrow_back);
        // The logo view acts as a back button.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

/**
 * 初始化城市
 */
    private void InitCityData() {
        // The list starts with the intent city alone, so the pager has one page until
        // onActivityResult replaces the list.
        selectedCityList = new ArrayList<>();
        selectedCityList.add(0, gpsCityCode);

        Log.i(TAG, "Total Count: " + selectedCityList.size());
        // The adapter's constructor sizes cityItemViews from selectedCityList, so the list must be
        // filled before this line.
        ViewPagerAdapter cityAdapter = new ViewPagerAdapter();
        viewpager_cityweatherdetail.setAdapter(cityAdapter);
        viewpager_cityweatherdetail.addOnPageChangeListener(onPageChangeListener);
        //默认选中未来一周天气
        currentForecast = R.id.txt_citymessageweather_forecast_day;
        Log.i(TAG, "start retrieve forecast data");
        getCityHourForecastData();
    }

    /**
     * 获取当前城市的逐小时或逐日预报数据
     */
    public void getCityHourForecastData() {
        Log.i(TAG, "getCityHourForecastData : " + currentForecast);
        // Runs on the thread pool, so several fetches can overlap when the user switches tabs or
        // pages quickly. onPostExecute drops any result that no longer matches the screen.
        new AsyncTask<Integer, Void, String>() {

            // This initializer runs when the anonymous task is created on the UI thread, so it
            // captures the city that is current at the moment of the call.
            CityCode currCity = selectedCityList.get(viewpager_cityweatherdetail.getCurrentItem());
            // The tab is fixed the same way. The forecast is parsed into these and handed to the
            // screen's fields only in onPostExecute.
            int forecast = currentForecast;
            CityHourForecastVO hourForecast;
            CityDayForecastVO dayForecast;

            protected void onPreExecute() {
                // Runs on the UI thread before doInBackground starts.
                indicator.ShowIndicator();
            }

            protected String doInBackground(Integer[] params) {
                // Computed once and reused by the day branch. The hour branch recomputes it just
                // before building its query.
                String t = TimeUtils.GetTimeStamp(G20WeatherActivity.class.getName());
                String content;
                switch (forecast) {
                    case R.id.txt_citymessageweather_forecast_hour:
                        Log.i(TAG, "getCityHourForecastData : txt_citymessageweather_forecast_hour");
                        t = TimeUtils.GetTimeStamp(G20WeatherActivity.class.getName());
                        // The query carries the URL-encoded province, city and district, plus the
                        // timestamp t. The response is read as UTF-8 text.
                        content = Downloader.DownloadUriStringContentWithCache(
                                String.format("https://api.forecast.example/mdsx/api/data/weather/v2/forecast/hour?province=%s&city=%s&district=%s&t=%s",
                                        Converter.URLEncoder(currCity.getProvince()),
                                        Converter.URLEncoder(currCity.getCity()),
                                        Converter.URLEncoder(currCity.getDistrict()),
                                        t),
                                "UTF-8");
                        // A failed download returns an empty string, so onPostExecute shows
                        // nothing and only dismisses the indicator.
                        if (content == null) {
                            return "";
                        } else {
                            Log.i(TAG, "content: " + content);
                            //解密数据
                            content = Encoder.DecryptCompressedBase64(G20WeatherActivity.this, content);
                            if (Converter.isEmpty(content)) {
                                return "";
                            }
                            try {
                                // Any parse exception becomes an empty string, which means "do not
                                // display".
                                hourForecast = JSON.parseObject(content, CityHourForecastVO.class);
                            } catch (Exception ex) {
                                return "";
                            }

                            Log.i(TAG, "content: " + content);
                            Log.i(TAG, "cityHourForecastVO: " + hourForecast);
                            // Leaves the switch. The day case below is not reached for the hour
                            // tab.
                            break;
                        }
                    case R.id.txt_citymessageweather_forecast_day:
                        Log.i(TAG, "getCityHourForecastData : txt_citymessageweather_forecast_day");
                        // The same query shape as the hour request, sent to the day endpoint with
                        // the same timestamp t.
                        content = Downloader.DownloadUriStringContentWithCache(
                                String.format("https://api.forecast.example/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s",
                                        Converter.URLEncoder(currCity.getProvince()),
                                        Converter.URLEncoder(currCity.getCity()),
                                        Converter.URLEncoder(currCity.getDistrict()), t),
                                "UTF-8");
                        if (content == null) {
                            return "";
                        } else {
                            //解密数据
                            content = Encoder.DecryptCompressedBase64(G20WeatherActivity.this, content);
                            if (Converter.isEmpty(content)) {
                                return "";
                            }
                            Log.i(TAG, "weather: " + content);
                            try {
                                // Parsed into the task's own field, not the activity's, so an
                                // earlier result stays on screen until this one is accepted.
                                dayForecast = JSON.parseObject(content, CityDayForecastVO.class);
                            } catch (Exception ex) {
                                return "";
                            }
                            break;
                        }
                    default:
                        Log.i(TAG, "getCityHourForecastData : nothing");
                        break;
                }
                // Only a fully parsed forecast, or the default branch, reaches "OK".
                return "OK";
            }

            protected void onPostExecute(String s) {
                // s is never null, because doInBackground returns only "" or "OK". A forecast for
                // a tab or city that is no longer shown is dropped.
                if (!s.equals("OK") || forecast != currentForecast
                        || currCity != selectedCityList.get(viewpager_cityweatherdetail.getCurrentItem())) {
                    // The indicator is dismissed on the discard path too, so a stale or failed
                    // fetch never leaves it showing.
                    indicator.dismiss();
                    return;
                } else {
                    // Both fields are assigned, so the forecast that was not fetched becomes null.
                    // ShowForecastInfo reads only the one that matches currentForecast, and here
                    // that equals the task's forecast.
                    cityHourForecastVO = hourForecast;
                    cityDayForecastVO = dayForecast;
                    ShowForecastInfo();
                    indicator.dismiss();
                    return;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 根据选择显示天气 温度 降水
     */
    private void ShowForecastInfo() {
        // Clears the previous chart or day cards before building the new ones.
        view_forcast_container.removeAllViews();
        // Used only by the day branch, to inflate the day card layout.
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        // 显示逐小时
        if (currentForecast == R.id.txt_citymessageweather_forecast_hour) {
            //折线图
            int width = ConfigUtils.getDeviceWidth(this);
            LinearLayout rootContainer = new LinearLayout(this);
            rootContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lpRoot = new LinearLayout.LayoutParams(width * 7, ViewGroup.LayoutParams.MATCH_PARENT);
            rootContainer.setLayoutParams(lpRoot);
            view_forcast_container.addView(rootContainer);

            //上排天气图标
            LinearLayout weatherContainer = new LinearLayout(this);
            weatherContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams lpWeather = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            weatherContainer.setLayoutParams(lpWeather);
            weatherContainer.setPadding(Converter.dip2px(this, 8), 0, Converter.dip2px(this, 5), 0);
            rootContainer.addView(weatherContainer);


            ArrayList<AxisValue> axisValuesX = new ArrayList<>();
            List<PointValue> valueTemp = new ArrayList<>();
            List<Column> columns = new ArrayList<>();

            // Min and max start from the first hourly entry, so the detail list needs at least one
            // element.
            double tempMin = cityHourForecastVO.getDetail().get(0).getTemperature();
            double tempMax = cityHourForecastVO.getDetail().get(0).getTemperature();
            // The index i serves as the x coordinate of the temperature point, the rain column,
            // the axis label and the icon alike. That keeps all four lined up.
            for (Integer i = 0; i < cityHourForecastVO.getDetail().size(); ++i) {
                valueTemp.add(new PointValue(i, (float) cityHourForecastVO.getDetail().get(i).getTemperature())
                        .setLabel(String.format("%s°", cityHourForecastVO.getDetail().get(i).getTemperature())));
                tempMin = Math.min(tempMin, cityHourForecastVO.getDetail().get(i).getTemperature());
                tempMax = Math.max(tempMax, cityHourForecastVO.getDetail().get(i).getTemperature());

                List<SubcolumnValue> valueRain = new ArrayList<>();
                // Every hour gets a column, even with no rain, so there is one column per point.
                SubcolumnValue subV = new SubcolumnValue((float) cityHourForecastVO.getDetail().get(i).getTotal_rain()).setColor(Color.parseColor("#88FF88"));
                valueRain.add(subV);
                // Hours with zero rain get an empty label, so only hours with rain show text such
                // as "1.5mm".
                if (cityHourForecastVO.getDetail().get(i).getTotal_rain() > 0) {
                    subV.setLabel(String.format("%smm", cityHourForecastVO.getDetail().get(i).getTotal_rain()));
                } else {
                    subV.setLabel("");
                }
                Column columnRain = new Column(valueRain);
                columns.add(columnRain);
                columnRain.setHasLabels(true);

                // The time string is parsed in GMT+8, and the calendar is switched to the same
                // zone. HOUR_OF_DAY is therefore the hour as written in the data, whatever the
                // device zone.
                Date time = Converter.String2Date(cityHourForecastVO.getDetail().get(i).getTime(), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                Calendar c = Calendar.getInstance();
                c.setTime(time);
                c.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // The 02:00 entry is labelled with the month and day instead of a time, which
                // marks each day once along the axis.
                if (hour == 2) {
                    axisValuesX.add(new AxisValue(i).setLabel(Converter.Date2String(time, "MM月dd日")));
                } else {
                    axisValuesX.add(new AxisValue(i).setLabel(Converter.Date2String(time, "HH:mm")));
                }

                ImageView imgWeather = new ImageView(this);
                String dayNight = "n";
                // Hours 6 through 19 use day icons. For example, hour 5 gives "n" and hour 20
                // gives "n", while hour 12 gives "d".
                if (hour > 5 && hour < 20) {
                    dayNight = "d";
                } else {
                    dayNight = "n";
                }
                // The lookup key is the prefix plus the icon number, such as "d3" or "n17",
                // matching the keys in FillWeatherIcon.
                FillWeatherIcon(imgWeather, dayNight + cityHourForecastVO.getDetail().get(i).getWeather_icon());
                // Each icon is 36dp tall with a bottom margin of a quarter of that, 9dp, before
                // the chart.
                int height = Converter.dip2px(this, 36);
                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(0, height, 1.0f);
                lpIcon.setMargins(0, 0, 0, height / 4);
                imgWeather.setLayoutParams(lpIcon);
                weatherContainer.addView(imgWeather);
            }

            Axis axisY = new Axis();
            axisY.setHasLines(false);
            axisY.setHasTiltedLabels(false);
            // Adds 20% of the range as headroom at both ends. For example, 10° to 20° gives delta
            // 10, so the range becomes 8 to 22.
            double delta = tempMax - tempMin;
            tempMax = tempMax + delta * 0.2;
            tempMin = tempMin - delta * 0.2;
            Axis axisX = new Axis().setHasLines(true);
            axisX.setValues(axisValuesX);

            // Formats values with one decimal digit.
            LineChartValueFormatter chartValueFormatter = new SimpleLineChartValueFormatter(1);
            Line line = new Line(valueTemp).setColor(Color.parseColor("#CCCCCC"))
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setHasLabels(true)
                    .setPointRadius(3)
                    .setFilled(false)
                    .setFormatter(chartValueFormatter);
            List<Line> lines = new ArrayList<>();
            lines.add(line);
            LineChartData lineData = new LineChartData(lines);
            ColumnChartData columnData = new ColumnChartData(columns);

            ComboLineColumnChartData data = new ComboLineColumnChartData();
            data.setColumnChartData(columnData);
            data.setLineChartData(lineData);
            // Only the bottom x axis is attached to the chart data.
            data.setAxisXBottom(axisX);
            // Labels are drawn without a background box.
            data.setValueLabelBackgroundEnabled(false);

            ComboLineColumnChartView chart = new ComboLineColumnChartView(this);
            chart.setComboLineColumnChartData(data);
            // Height 0 with weight 1 makes the chart fill the height left below the icon row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            chart.setLayoutParams(lp);
            Viewport v = new Viewport(chart.getMaximumViewport());
            // The bottom is 0 so that rain columns start from zero, or the lowest temperature
            // (with its headroom) when that is below zero. Using the same viewport as both
            // maximum and current keeps the chart from zooming out past it.
            v.bottom = (float) Math.min(0, tempMin);
            // With the example above, the viewport runs from 0 to 22. For a range of -5° to 5°, it
            // runs from -7 to 7.
            v.top = (float) tempMax;
            chart.setMaximumViewport(v);
            chart.setCurrentViewport(v);
            rootContainer.addView(chart);
        }
        // 显示逐日
        else {
            // Each day card is 90dp wide. Separators are 2px wide, with 30dp of margin above and
            // below.
            int width = Converter.dip2px(this, 90);
            int margin = Converter.dip2px(this, 30);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT);
            // Builds yesterday, today and tomorrow as yyyy-MM-dd strings by moving one date back
            // and then forward by 24 hours twice.
            Date date = TimeUtils.GetNow();
            date.setTime(date.getTime() - 86400000L);
            String yesterday = Converter.Date2String(date, "yyyy-MM-dd");
            date.setTime(date.getTime() + 86400000L);
            String today = Converter.Date2String(date, "yyyy-MM-dd");
            date.setTime(date.getTime() + 86400000L);
            String tomorrow = Converter.Date2String(date, "yyyy-MM-dd");
            for (Integer i = 0; i < cityDayForecastVO.getDetail().size(); ++i) {
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_city_forecast_day_item, null);
                view.setLayoutParams(lp);
                TextView txt_city_forecast_day_item_date = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_date);
                TextView txt_city_forecast_day_item_week = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_week);
                ImageView txt_city_forecast_day_item_weather_from = (ImageView) view.findViewById(R.id.txt_city_forecast_day_item_weather_from);
                ImageView txt_city_forecast_day_item_weather_to = (ImageView) view.findViewById(R.id.txt_city_forecast_day_item_weather_to);
                TextView txt_city_forecast_day_item_weather_temperature = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_weather_temperature);

                CityDayForecastVO.DetailBean detail = cityDayForecastVO.getDetail().get(i);
                // The displayed date swaps the month character for a slash and drops the day
                // character.
                txt_city_forecast_day_item_date.setText(detail.getDate().replace("月", "/").replace("日", ""));
                // A detail date equal to one of the three computed strings gets a relative word.
                // Any other date gets a weekday name from CityMessageUtils.getWeek.
                if (detail.getDate().equalsIgnoreCase(yesterday)) {
                    txt_city_forecast_day_item_week.setText("昨天");
                } else if (detail.getDate().equalsIgnoreCase(today)) {
                    txt_city_forecast_day_item_week.setText("今天");
                } else if (detail.getDate().equalsIgnoreCase(tomorrow)) {
                    txt_city_forecast_day_item_week.setText("明天");
                } else {
                    txt_city_forecast_day_item_week.setText("星期" + CityMessageUtils.getWeek(detail.getDate()));
                }
                // The day part's icon uses the "d" set and the night part's icon uses the "n" set.
                FillWeatherIcon(txt_city_forecast_day_item_weather_from, "d" + detail.getDay().getWeather().getImg());
                FillWeatherIcon(txt_city_forecast_day_item_weather_to, "n" + detail.getNight().getWeather().getImg());
                // When the day temperature is the string "9999", only the night temperature is
                // shown. Otherwise the text is "day~night℃".
                if (detail.getDay().getWeather().getTemperature().equalsIgnoreCase("9999")) {
                    txt_city_forecast_day_item_weather_temperature.setText(detail.getNight().getWeather().getTemperature() + "℃");
                } else {
                    txt_city_forecast_day_item_weather_temperature.setText(detail.getDay().getWeather().getTemperature() + "~" +
                            detail.getNight().getWeather().getTemperature() + "℃");
                }

                view_forcast_container.addView(view);

                // Separators go only between cards, so n days give n-1 separators. All separators
                // share the one lp2 instance.
                if (i < cityDayForecastVO.getDetail().size() - 1) {
                    LinearLayout sep = new LinearLayout(this);
                    sep.setBackgroundColor(Color.parseColor("#888888"));
                    sep.setLayoutParams(lp2);
                    lp2.setMargins(0, margin, 0, margin);
                    view_forcast_container.addView(sep);
                }
            }
        }

        // Returns the strip to its start after each rebuild.
        scrollViewForecast.scrollTo(0, 0);
    }

    @Override
    public void onClick(View view) {
        // Handles the two forecast tabs and the city management button.
        int id = view.getId();
        switch (id) {
            case R.id.txt_citymessageweather_forecast_hour:
                // Sets the tab first, because getCityHourForecastData captures currentForecast
                // when it creates its task.
                currentForecast = R.id.txt_citymessageweather_forecast_hour;
                txt_citymessageweather_forecast_hour.setBackgroundResource(R.drawable.btn_hour_rain_select_bg);
                // Resource id 0 clears the other tab's highlight.
                txt_citymessageweather_forecast_day.setBackgroundResource(0);
                getCityHourForecastData();
                break;
            case R.id.txt_citymessageweather_forecast_day:
                currentForecast = R.id.txt_citymessageweather_forecast_day;
                txt_citymessageweather_forecast_day.setBackgroundResource(R.drawable.btn_hour_rain_select_bg);
                txt_citymessageweather_forecast_hour.setBackgroundResource(0);
                getCityHourForecastData();
                break;
            //城市管理
            case R.id.btnMore:
                Intent intent = new Intent();
                intent.setClass(this, CityMgmtActivity.class);
                // Passes the fixed first city as JSON and uses request code 1. onActivityResult
                // checks the result code, not the request code.
                intent.putExtra("gpsCityCode", JSON.toJSONString(gpsCityCode));
                startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.in_righttoleft, R.anim.inout_0);
                break;
            default:
                break;
        }
    }

    /**
     * 弹出结果
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored city list is read from shared preferences under "CityListKey", and the intent
        // city is put in front. Each stored city's pager index is therefore its stored index plus
        // one.
        if (resultCode == 1) {
            String list = new SharedPreferenceUtils(this).getString("CityListKey");
            Log.i(TAG, "return result: " + list);
            selectedCityList = JSON.parseArray(list, CityCode.class);
            Log.i(TAG, "return result: " + selectedCityList.size());
            selectedCityList.add(0, this.gpsCityCode);
            Log.i(TAG, "total result: " + selectedCityList.size());

            // The new adapter reallocates cityItemViews for the new list size, discarding
            // references to the old pages.
            ViewPagerAdapter cityAdapter = new ViewPagerAdapter();
            viewpager_cityweatherdetail.setAdapter(cityAdapter);

            // The returned index addresses the combined list, where 0 is the intent city. A
            // non-zero value moves the pager.
            Object idx = data.getExtras().get("SelectedCityIndex");
            if (idx != null) {
                int selected = Integer.parseInt(idx.toString());
                if (selected != 0) {
                    viewpager_cityweatherdetail.setCurrentItem(selected);
                    // Only updates the background if the page at that index has already been
                    // created.
                    if (cityItemViews[selected] != null) {
                        Setbackground(cityItemViews[selected].getBackgroundResId(), selected);
                    }
                }
            }
            // Fetches for whichever page is current after the list was replaced.
            getCityHourForecastData();
        }
    }

    /**
     * 显示背景图片
     *
     * @param resId
     * @param position
     */
    public void Setbackground(int resId, int position) {
        // Only the current page may change the shared background, so a page created off-screen
        // does not replace it.
        if (position == viewpager_cityweatherdetail.getCurrentItem()) {
            ImageView img = (ImageView) findViewById(R.id.image_background);
            img.setImageResource(resId);
        }
    }

    /**
     * 天气图标缓存
     */
    HashMap<String, Integer> _icons = null;

    /**
     * 天气图标显示
     *
     * @param view
     * @param icon
     */
    public void FillWeatherIcon(ImageView view, String icon) {
        // Builds the map once, with keys "d0" to "d31" and "n0" to "n31". The map is published to
        // _icons only when complete.
        if (_icons == null) {
            HashMap<String, Integer> _iconsTmp = new HashMap<>();
            _iconsTmp.put("d0", R.drawable.d00);
            _iconsTmp.put("d1", R.drawable.d01);
            _iconsTmp.put("d2", R.drawable.d02);
            _iconsTmp.put("d3", R.drawable.d03);
            _iconsTmp.put("d4", R.drawable.d04);
            _iconsTmp.put("d5", R.drawable.d05);
            _iconsTmp.put("d6", R.drawable.d06);
            _iconsTmp.put("d7", R.drawable.d07);
            _iconsTmp.put("d8", R.drawable.d08);
            _iconsTmp.put("d9", R.drawable.d09);
            _iconsTmp.put("d10", R.drawable.d10);
            _iconsTmp.put("d11", R.drawable.d11);
            _iconsTmp.put("d12", R.drawable.d12);
            _iconsTmp.put("d13", R.drawable.d13);
            _iconsTmp.put("d14", R.drawable.d14);
            _iconsTmp.put("d15", R.drawable.d15);
            _iconsTmp.put("d16", R.drawable.d16);
            _iconsTmp.put("d17", R.drawable.d17);
            _iconsTmp.put("d18", R.drawable.d18);
            _iconsTmp.put("d19", R.drawable.d19);
            _iconsTmp.put("d20", R.drawable.d20);
            _iconsTmp.put("d21", R.drawable.d21);
            _iconsTmp.put("d22", R.drawable.d22);
            _iconsTmp.put("d23", R.drawable.d23);
            _iconsTmp.put("d24", R.drawable.d24);
            _iconsTmp.put("d25", R.drawable.d25);
            _iconsTmp.put("d26", R.drawable.d26);
            _iconsTmp.put("d27", R.drawable.d27);
            _iconsTmp.put("d28", R.drawable.d28);
            _iconsTmp.put("d29", R.drawable.d29);
            _iconsTmp.put("d30", R.drawable.d30);
            _iconsTmp.put("d31", R.drawable.d31);

            _iconsTmp.put("n0", R.drawable.n00);
            _iconsTmp.put("n1", R.drawable.n01);
            _iconsTmp.put("n2", R.drawable.n02);
            _iconsTmp.put("n3", R.drawable.n03);
            _iconsTmp.put("n4", R.drawable.n04);
            _iconsTmp.put("n5", R.drawable.n05);
            _iconsTmp.put("n6", R.drawable.n06);
            _iconsTmp.put("n7", R.drawable.n07);
            _iconsTmp.put("n8", R.drawable.n08);
            _iconsTmp.put("n9", R.drawable.n09);
            _iconsTmp.put("n10", R.drawable.n10);
            _iconsTmp.put("n11", R.drawable.n11);
            _iconsTmp.put("n12", R.drawable.n12);
            _iconsTmp.put("n13", R.drawable.n13);
            _iconsTmp.put("n14", R.drawable.n14);
            _iconsTmp.put("n15", R.drawable.n15);
            _iconsTmp.put("n16", R.drawable.n16);
            _iconsTmp.put("n17", R.drawable.n17);
            _iconsTmp.put("n18", R.drawable.n18);
            _iconsTmp.put("n19", R.drawable.n19);
            _iconsTmp.put("n20", R.drawable.n20);
            _iconsTmp.put("n21", R.drawable.n21);
            _iconsTmp.put("n22", R.drawable.n22);
            _iconsTmp.put("n23", R.drawable.n23);
            _iconsTmp.put("n24", R.drawable.n24);
            _iconsTmp.put("n25", R.drawable.n25);
            _iconsTmp.put("n26", R.drawable.n26);
            _iconsTmp.put("n27", R.drawable.n27);
            _iconsTmp.put("n28", R.drawable.n28);
            _iconsTmp.put("n29", R.drawable.n29);
            _iconsTmp.put("n30", R.drawable.n30);
            _iconsTmp.put("n31", R.drawable.n31);
            _icons = _iconsTmp;
        }
        int resId;
        // A key not in the map gives 0, the same as having no drawable.
        if (_icons.containsKey(icon)) {
            resId = _icons.get(icon);
        } else {
            resId = 0;
        }
        if (resId == 0) {
            // An unknown icon hides the view instead of showing a wrong image.
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setImageResource(resId);
        }
    }

    /**
     * 适配器
     */
    public class ViewPagerAdapter extends PagerAdapter {

        /**
         * Called before the pager asks for pages, so the array matches getCount for this adapter.
         */
        public ViewPagerAdapter() {
            cityItemViews = new CityItemView[selectedCityList.size()];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG, "create view pager: " + position + " " + selectedCityList.get(position).getDistrict());
            // Each page is built from the city at its position in selectedCityList, and is
            // recorded so that page changes can read its background resource.
            CityItemView cityMessageItemView = new CityItemView(G20WeatherActivity.this, selectedCityList.get(position), position);
            container.addView(cityMessageItemView);
            cityItemViews[position] = cityMessageItemView;
            return cityMessageItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view, but the entry in cityItemViews keeps its reference.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return selectedCityList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the CityItemView objects themselves, so identity comparison is enough.
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as gone, so the pager drops and recreates all pages when the
            // adapter's data changes.
            return POSITION_NONE;
        }
    }
}
