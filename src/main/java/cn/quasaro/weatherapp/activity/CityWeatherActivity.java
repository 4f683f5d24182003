/*
 * Shows weather for the device's located place and for the user's saved places, one place per page
 * of a horizontal pager, with an hourly or daily forecast strip under it. The located place
 * arrives as JSON in the launching intent, and the saved places are read from shared preferences.
 * Both are combined into selectedCityList with the located place always at index 0, so page index
 * and list index match. Each page change, tab click or return from city management starts a
 * background task that downloads, decrypts and parses the forecast for the current page and tab.
 * ShowForecastInfo then rebuilds the strip from the parsed result. Page backgrounds cross-fade
 * when pages change, and weather icons come from a lazily built lookup table.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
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

import cn.quasaro.data.AddressDetailInfo;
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
import cn.quasaro.utils.Sns;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.CityItemView;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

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

/**
 * Handles clicks for the two forecast tabs, the menu button and the share button through onClick.
 * The back button has its own listener.
 */
public class CityWeatherActivity extends Activity implements View.OnClickListener{
    private static final String TAG = CityWeatherActivity.class.getSimpleName();

    ImageView btnBack;                   //返回
    TextView txtTitle;                   //文本标题
    ImageView moreImageView;             //右上角菜单按钮

    /**
     * The day and hour tab labels; the selected one gets a solid background and the other none.
     */
    TextView txt_citymessageweather_forecast_day;
    TextView txt_citymessageweather_forecast_hour;
    /**
     * Holds the view id of the selected tab, either the hour or the day button. Each forecast task
     * keeps the value it was built with, and ShowForecastInfo branches on it.
     */
    int currentForecast;  //当前选择-- 按天  按小时
    /**
     * The latest parsed forecasts, set only when a task finishes for the tab and page still shown.
     * ShowForecastInfo reads the one that matches currentForecast.
     */
    CityHourForecastVO cityHourForecastVO;
    CityDayForecastVO cityDayForecastVO;
    /**
     * Receives the hourly chart or the row of day items; it is emptied on each redraw, and the
     * scroll view around it is reset to the left edge.
     */
    LinearLayout view_forcast_container;
    HorizontalScrollView scrollViewForecast;

    /**
     * Progress indicator shown while a forecast task runs and dismissed on every outcome in
     * onPostExecute.
     */
    IndicatorUtils indicator;

    /**
     * Parsed from the launching intent's "city" extra; only its address component is used, to
     * build gpsCityCode.
     */
    AddressDetailInfo addressDetail = null;

    ViewPager viewpager_cityweatherdetail;
    /**
     * Filled by ViewPagerAdapter as pages are created; each new adapter replaces the array with
     * one sized to the current list, so slots for pages not yet created are null.
     */
    CityItemView[] cityItemViews;

    /**
     * Drawable of the last background set, used as the starting layer of the next cross-fade.
     */
    private  Drawable oldBackground = null;

    /**
     * Page-ordered places: index 0 is gpsCityCode and the rest come from the "CityListKey"
     * preference in saved order.
     */
    List<CityCode> selectedCityList;
    CityCode gpsCityCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be inflated before any findViewById, and gpsCityCode must
        // exist before InitCityData, which puts it at the front of the list.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_wheater);

        InitToolbar();

        //indicator
        indicator=new IndicatorUtils(this);

        viewpager_cityweatherdetail = (ViewPager) findViewById(R.id.viewpager_cityweatherdetail);

        view_forcast_container = (LinearLayout) findViewById(R.id.view_forcast_container);
        scrollViewForecast = (HorizontalScrollView) findViewById(R.id.scrollViewForecast);

        txt_citymessageweather_forecast_day = (TextView) findViewById(R.id.txt_citymessageweather_forecast_day);
        txt_citymessageweather_forecast_hour = (TextView) findViewById(R.id.txt_citymessageweather_forecast_hour);
        txt_citymessageweather_forecast_day.setOnClickListener(this);
        txt_citymessageweather_forecast_hour.setOnClickListener(this);

        // The extra is JSON; a parse failure is only logged, so the lines below read addressDetail
        // as it stands.
        String jsonCity = this.getIntent().getStringExtra("city");
        Log.i(TAG, "GPS city: " + jsonCity);
        try {
            addressDetail = JSON.parseObject(jsonCity, AddressDetailInfo.class);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        Log.i(TAG, "detail city: " + addressDetail.getResult().getAddressComponent().getDistrict());


        // Copies province, city, district and street from the located address into a CityCode
        // flagged as GPS-sourced, the same type as the saved entries, so both kinds go through the
        // pager and the download URL alike.
        gpsCityCode = new CityCode();
        gpsCityCode.setProvince(addressDetail.getResult().getAddressComponent().getProvince());
        gpsCityCode.setCity(addressDetail.getResult().getAddressComponent().getCity());
        gpsCityCode.setDistrict(addressDetail.getResult().getAddressComponent().getDistrict());
        gpsCityCode.setStreet(addressDetail.getResult().getAddressComponent().getStreet());
        gpsCityCode.setFromGPS(true);

        InitCityData();
    }

    /**
     * Finds and wires the toolbar views. The menu and share buttons are made visible here and
     * routed to onClick.
     */
    private void InitToolbar() {
        txtTitle = (TextView) findViewById(R.id.txtTitle);
        txtTitle.setText("城市天气预报");

        moreImageView = (ImageView) findViewById(R.id.btnMore);
        moreImageView.setVisibility(View.VISIBLE);
        moreImageView.setImageResource(R.mipmap.signal_menu);
        moreImageView.setOnClickListener(this);

        // The logo view is reused as a back arrow that performs the normal back action.
        btnBack = (ImageView) findViewById(R.id.btnLogo);
        btnBack.setImageResource(R.mipmap.arrow_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        ImageView btnShare=(ImageView) findViewById(R.id.btnShare);
        btnShare.setVisibility(View.VISIBLE);
        btnShare.setOnClickListener(this);
    }

    /**
     * Builds the page list and starts the first load. An absent or empty preference, or a parse
     * that yields null, leaves an empty list, so the pager always holds at least the located
     * place.
     */
    private void InitCityData() {
        String jsonString = new SharedPreferenceUtils(this).getString("CityListKey");
        Log.i(TAG, "City List: " + jsonString);
        if (jsonString != null && !jsonString.isEmpty()) {
            selectedCityList = JSON.parseArray(jsonString, CityCode.class);
        }
        Log.i(TAG, "selectedCityList: " + selectedCityList);
        if (selectedCityList == null)
            selectedCityList = new ArrayList<CityCode>();
        // Inserting at 0 shifts any saved places up by one; GetCityName, the pager and the
        // forecast task all index this list by page position.
        selectedCityList.add(0, gpsCityCode);
        Log.i(TAG, "Total Count: " + selectedCityList.size());

        // The adapter constructor sizes cityItemViews from selectedCityList, so the list must be
        // complete before this line.
        ViewPagerAdapter cityAdapter = new ViewPagerAdapter();
        viewpager_cityweatherdetail.setAdapter(cityAdapter);
        viewpager_cityweatherdetail.addOnPageChangeListener(onPageChangeListener);

        // The hour tab is the starting state, set before the first task so that task captures it.
        currentForecast = R.id.txt_citymessageweather_forecast_hour;
        Log.i(TAG, "start retrieve forecast data");
        txtTitle.setText(GetCityName(0));
        getCityHourForecastData();
    }

    /**
     * Loads whichever forecast currentForecast selects, day or hour, despite the method name. It
     * works for the page current when it is called. Results reach the screen only through
     * onPostExecute on the main thread.
     */
    public void getCityHourForecastData() {
        Log.i(TAG, "getCityHourForecastData : " + currentForecast);
        AsyncTask<Integer, Void, String> task = new AsyncTask<Integer, Void, String>() {
            // Timestamp string added to the request URL as the t parameter; it is taken once
            // before the switch and again in the hour branch.
            String t;
            // Field initializers run when the task object is built, on the calling main thread, so
            // the place is fixed at the moment of the call and later page changes do not alter
            // what is requested.
            CityCode currCity = selectedCityList.get(viewpager_cityweatherdetail.getCurrentItem());
            // The tab is fixed the same way. The forecast is parsed into these and handed to the
            // screen's fields only in onPostExecute.
            int forecast = currentForecast;
            CityHourForecastVO hourForecast;
            CityDayForecastVO dayForecast;
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String  doInBackground(Integer... datas) {
                String content;
                t = TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName());
                switch (forecast) {
                    case R.id.txt_citymessageweather_forecast_hour://按小时
                        Log.i(TAG, "getCityHourForecastData : txt_citymessageweather_forecast_hour");
                        t = TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName());
                        // Province, city and district are URL-encoded separately into the query
                        // string; the day branch builds the same query against its own path.
                        content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/weather/v2/forecast/hour?province=%s&city=%s&district=%s&t=%s", Converter.URLEncoder(currCity.getProvince()), Converter.URLEncoder(currCity.getCity()), Converter.URLEncoder(currCity.getDistrict()), t), "UTF-8");
                        if (content == null)
                            return "";
                        Log.i(TAG, "content: " + content);
                        content = Encoder.DecryptCompressedBase64(CityWeatherActivity.this, content);
                        if (Converter.isEmpty(content)) {
                            return "";
                        }
                        // Parse failures are swallowed and reported only as the empty result.
                        try {
                            hourForecast = JSON.parseObject(content, CityHourForecastVO.class);
                        } catch (Exception ex) {
                            return "";
                        }
                        Log.i(TAG, "content: " + content);
                        Log.i(TAG, "cityHourForecastVO: " + hourForecast);
                        break;
                    case R.id.txt_citymessageweather_forecast_day: //按天
                        Log.i(TAG, "getCityHourForecastData : txt_citymessageweather_forecast_day");
                        content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s", Converter.URLEncoder(currCity.getProvince()), Converter.URLEncoder(currCity.getCity()), Converter.URLEncoder(currCity.getDistrict()), t), "UTF-8");
                        if (content == null)
                            return "";
                        content = Encoder.DecryptCompressedBase64(CityWeatherActivity.this, content);
                        if (Converter.isEmpty(content)) {
                            return "";
                        }
                        Log.i(TAG, "weather: " + content);
                        try {
                            dayForecast = JSON.parseObject(content, CityDayForecastVO.class);
                        } catch (Exception ex) {
                            return "";
                        }
                        break;
                    // A currentForecast that matches neither tab id leaves both forecast fields
                    // null.
                    default:
                        Log.i(TAG, "getCityHourForecastData : nothing");
                        break;
                }
                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                // Any result other than "OK", or a forecast for a tab or city that is no longer
                // shown, only closes the indicator, so the forecast views from the previous load
                // stay on screen. The default branch of the switch still returns "OK".
                if (!result.equals("OK") || forecast != currentForecast
                        || currCity != selectedCityList.get(viewpager_cityweatherdetail.getCurrentItem())) {
                    indicator.dismiss(); //关闭进度条
                    return;
                } else {
                    // Both fields are overwritten, so the forecast for the other tab becomes null;
                    // this is harmless because ShowForecastInfo reads only the one for
                    // currentForecast.
                    cityHourForecastVO = hourForecast;
                    cityDayForecastVO = dayForecast;
                    ShowForecastInfo();
                    indicator.dismiss();//关闭进度条
                    return;
                }
            }
        };
        // Tasks go to the shared pool, so fast page or tab switches can overlap. Only a task for
        // the tab and city still shown draws its forecast.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears the strip and rebuilds it from the forecast for currentForecast. The hour branch
     * draws an icon row above a combined temperature-line and rain-column chart. The day branch
     * lays out one inflated item per day with thin separators.
     */
    private void ShowForecastInfo() {
        view_forcast_container.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        if (currentForecast == R.id.txt_citymessageweather_forecast_hour) {
            // The chart root is seven device widths wide inside the horizontal scroll view; it
            // fills the container's height.
            int width = ConfigUtils.getDeviceWidth(this);
            LinearLayout rootContainer = new LinearLayout(this);
            rootContainer.setOrientation(LinearLayout.VERTICAL);
            {
                LinearLayout.LayoutParams lpRoot = new LinearLayout.LayoutParams(width * 7, LinearLayout.LayoutParams.MATCH_PARENT);
                rootContainer.setLayoutParams(lpRoot);
            }
            view_forcast_container.addView(rootContainer);

            LinearLayout weatherContainer = new LinearLayout(this);
            weatherContainer.setOrientation(LinearLayout.HORIZONTAL);
            {
                LinearLayout.LayoutParams lpWeather = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                weatherContainer.setLayoutParams(lpWeather);
                // Icons sit in a horizontal row above the chart, each with weight 1, so they
                // spread evenly across the same width as the chart's columns.
                weatherContainer.setPadding(Converter.dip2px(this, 8), 0, Converter.dip2px(this, 5), 0);
            }

            rootContainer.addView(weatherContainer);

            ArrayList<AxisValue> axisValuesX = new ArrayList<AxisValue>();
            List<PointValue> valueTemp = new ArrayList<PointValue>();
            List<Column> columns = new ArrayList<Column>();
            boolean hasRain = false;
            // Minimum and maximum temperature and maximum rain are taken over the whole list,
            // including hours before startIndex, and seeded from entry 0. The list must therefore
            // be non-empty.
            double tempMin = cityHourForecastVO.getDetail().get(0).getTemperature();
            double tempMax = cityHourForecastVO.getDetail().get(0).getTemperature();
            double rainMax = cityHourForecastVO.getDetail().get(0).getTotal_rain();
            for (Integer i = 0; i < cityHourForecastVO.getDetail().size(); i++) {
                rainMax = Math.max(rainMax, cityHourForecastVO.getDetail().get(i).getTotal_rain());
                tempMin = Math.min(tempMin, cityHourForecastVO.getDetail().get(i).getTemperature());
                tempMax = Math.max(tempMax, cityHourForecastVO.getDetail().get(i).getTemperature());
            }
            // hasRain means some entry has non-zero rain; after that test rainMax is raised to at
            // least 5 so the temperature line sits well above the rain columns.
            hasRain = (rainMax != 0);
            if (rainMax < 5) rainMax = 5;
            int startIndex = 0;
            Date now = TimeUtils.GetNow();
            // Finds the first entry strictly later than now and starts one entry before it, so the
            // current hour is the first point. Example: entries at 10:00, 11:00, 12:00 with now
            // 11:30 stop at index 2, so startIndex is 1 and the chart starts at 11:00. If no entry
            // is later, startIndex stays 0.
            for (int i = 0; i < cityHourForecastVO.getDetail().size(); i++) {
                Date d = Converter.String2Date(cityHourForecastVO.getDetail().get(i).getTime(), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                if (d.getTime() > now.getTime()) {
                    startIndex = i - 1;
                    break;
                }
            }
            // When the first entry is already in the future, i - 1 gives -1, which is clamped to
            // 0.
            if (startIndex < 0) startIndex = 0;
            for (Integer i = startIndex; i < cityHourForecastVO.getDetail().size(); i++) {
                // Point x is the offset from startIndex. The y value is shifted so the lowest
                // temperature plots at rainMax + 1. Example: temperatures 18 to 25 with rainMax 5
                // put 18 at 6 and 25 at 13, above any rain column, while the label still shows the
                // real value.
                valueTemp.add(new PointValue(i - startIndex, (float) (cityHourForecastVO.getDetail().get(i).getTemperature() - tempMin + rainMax + 1)).setLabel(String.format("%s°", cityHourForecastVO.getDetail().get(i).getTemperature())));

                List<SubcolumnValue> valueRain = new ArrayList<SubcolumnValue>();
                SubcolumnValue subV = new SubcolumnValue((float) cityHourForecastVO.getDetail().get(i).getTotal_rain()).setColor(Color.parseColor("#88FF88"));
                // With no rain anywhere, the first column becomes a transparent 0.1 bar, so the
                // column series has a non-zero value instead of all zeros.
                if (!hasRain && i - startIndex == 0) {
                    subV = new SubcolumnValue(0.1f).setColor(Color.parseColor("#00000000"));
                }
                valueRain.add(subV);
                // Only hours with rain get a millimetre label; others get an empty label, and the
                // dry first column's label is therefore empty too.
                if (cityHourForecastVO.getDetail().get(i).getTotal_rain() > 0) { //显示降雨量
                    subV.setLabel(String.format("%smm", cityHourForecastVO.getDetail().get(i).getTotal_rain()));
                } else {
                    subV.setLabel("");
                }
                Column columnRain = new Column(valueRain);
                columns.add(columnRain);
                columnRain.setHasLabels(true);

                // Entry times are parsed and read in GMT+8, independent of the device zone, so the
                // hour used for labels and icons is the source's local hour.
                Date time = Converter.String2Date(cityHourForecastVO.getDetail().get(i).getTime(), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
                c.setTime(time);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                // The 02:00 tick is labelled with the day of month and the others with the time,
                // which marks where a new day begins along the axis.
                if (hour == 2) {
                    axisValuesX.add(new AxisValue(i - startIndex).setLabel(Converter.Date2String(time, "dd日")));
                } else {
                    axisValuesX.add(new AxisValue(i - startIndex).setLabel(Converter.Date2String(time, "HH:mm")));
                }
                //填充值部分
                ImageView imgWeather = new ImageView(this);
                String dayNight = "n";
                // Hours 6 to 19 use the day icon set and all others the night set. The prefix plus
                // the entry's icon code forms the key for FillWeatherIcon.
                if (hour > 5 && hour < 20) dayNight = "d";
                FillWeatherIcon(imgWeather, dayNight + cityHourForecastVO.getDetail().get(i).getWeather_icon());
                int height = Converter.dip2px(this, 36);
                LinearLayout.LayoutParams lpIcon = new LinearLayout.LayoutParams(0, height);
                lpIcon.weight = 1;
                // Each icon is 36dp tall with a bottom margin of a quarter of that, which is 9dp.
                lpIcon.setMargins(0, 0, 0, height / 4);
                imgWeather.setLayoutParams(lpIcon);
                weatherContainer.addView(imgWeather);
            }

            Axis axisY = new Axis();
            axisY.setHasLines(false);
            axisY.setHasTiltedLabels(false);

            Axis axisX = new Axis().setHasLines(true);
            axisX.setValues(axisValuesX);
            // Formats line value labels with one decimal digit; the labels set on each point carry
            // the real temperature.
            LineChartValueFormatter chartValueFormatter = new SimpleLineChartValueFormatter(1);

            Line line = new Line(valueTemp);
            line.setColor(Color.parseColor("#CCCCCC"))
                    .setCubic(true)
                    .setStrokeWidth(2)
                    .setHasLabels(true)
                    .setPointRadius(3)
                    .setFilled(false).setFormatter(chartValueFormatter);
            List<Line> lines = new ArrayList<Line>();
            lines.add(line);
            LineChartData lineData = new LineChartData(lines);

            ColumnChartData columnData = new ColumnChartData(columns);

            ComboLineColumnChartData data = new ComboLineColumnChartData();
            data.setColumnChartData(columnData);
            data.setLineChartData(lineData);
            data.setAxisXBottom(axisX);
            data.setValueLabelBackgroundEnabled(false);
            data.setValueLabelTextSize(10);

            ComboLineColumnChartView chart = new ComboLineColumnChartView(this);
            chart.setComboLineColumnChartData(data);
            // Touch interaction is off, so the chart's horizontal movement comes only from the
            // surrounding scroll view.
            chart.setInteractive(false);
            // Zero height with weight 1 lets the chart take all vertical space left under the icon
            // row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            lp.weight = 1;
            chart.setLayoutParams(lp);

            // Raises the viewport's top edge by one unit above the range the chart computed from
            // its data.
            Viewport v = chart.getCurrentViewport();
            v.set(v.left, v.top + 1, v.right, v.bottom);
            rootContainer.addView(chart);

        } else {
            // Day items are a fixed 90dp wide. Separators are 2px wide and inset 30dp from top and
            // bottom, and all separators share one LayoutParams object.
            int width = Converter.dip2px(this, 90);
            int margin = Converter.dip2px(this, 30);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
            // Builds yesterday, today and tomorrow as yyyy-MM-dd strings by stepping the current
            // time one day at a time. Each day's date string is compared with them so those items
            // say so instead of a weekday.
            Date date = TimeUtils.GetNow();
            date.setTime(date.getTime() - 1000 * 60 * 60 * 24);
            String yesterday = Converter.Date2String(date,"yyyy-MM-dd");
            date.setTime(date.getTime() + 1000 * 60 * 60 * 24);
            String today = Converter.Date2String(date,"yyyy-MM-dd");
            date.setTime(date.getTime() + 1000 * 60 * 60 * 24);
            String tomorrow = Converter.Date2String(date,"yyyy-MM-dd");

            for (Integer i = 0; i < cityDayForecastVO.getDetail().size(); i++) {
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.layout_city_forecast_day_item, null);
                view.setLayoutParams(lp);
                TextView txt_city_forecast_day_item_date = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_date);
                TextView txt_city_forecast_day_item_week = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_week);
                ImageView txt_city_forecast_day_item_weather_from = (ImageView) view.findViewById(R.id.txt_city_forecast_day_item_weather_from);
                ImageView txt_city_forecast_day_item_weather_to = (ImageView) view.findViewById(R.id.txt_city_forecast_day_item_weather_to);
                TextView txt_city_forecast_day_item_weather_temperature = (TextView) view.findViewById(R.id.txt_city_forecast_day_item_weather_temperature);

                CityDayForecastVO.DetailBean detail = cityDayForecastVO.getDetail().get(i);

                // The date is reformatted from yyyy-MM-dd to MM/dd in GMT+8, so 2-digit month and
                // day are shown.
                String strDate = Converter.Date2String(Converter.String2Date(detail.getDate(), "yyyy-MM-dd", TimeZone.getTimeZone("GMT+8:00")), "MM/dd", TimeZone.getTimeZone("GMT+8:00"));
                txt_city_forecast_day_item_date.setText(strDate);

                if (detail.getDate().equalsIgnoreCase(yesterday)){
                    txt_city_forecast_day_item_week.setText("昨天");
                } else if (detail.getDate().equalsIgnoreCase(today)){
                    txt_city_forecast_day_item_week.setText("今天");
                } else if (detail.getDate().equalsIgnoreCase(tomorrow)){
                    txt_city_forecast_day_item_week.setText("明天");
                } else {
                    txt_city_forecast_day_item_week.setText("星期" + CityMessageUtils.getWeek(detail.getDate()));
                }

                // The left icon shows the day weather with the "d" prefix and the right shows the
                // night weather with the "n" prefix.
                FillWeatherIcon(txt_city_forecast_day_item_weather_from, "d" + detail.getDay().getWeather().getImg());
                FillWeatherIcon(txt_city_forecast_day_item_weather_to, "n" + detail.getNight().getWeather().getImg());

                // A day temperature equal to the string "9999" shows only the night temperature;
                // otherwise the text reads day, a tilde, then night.
                if (detail.getDay().getWeather().getTemperature().equalsIgnoreCase("9999")) {
                    txt_city_forecast_day_item_weather_temperature.setText(detail.getNight().getWeather().getTemperature()+"℃");
                } else {
                    txt_city_forecast_day_item_weather_temperature.setText(detail.getDay().getWeather().getTemperature()+"~"+detail.getNight().getWeather().getTemperature()+"℃");
                }
                view_forcast_container.addView(view);
                // Separators go only between items, so n days give n - 1 separators.
                if (i < cityDayForecastVO.getDetail().size() - 1) {
                    LinearLayout sep = new LinearLayout(this);
                    sep.setBackgroundColor(Color.parseColor("#888888"));
                    sep.setLayoutParams(lp2);
                    lp2.setMargins(0, margin, 0, margin);
                    view_forcast_container.addView(sep);
                }
            }
        }
        // Each redraw starts the strip from its left edge, whether the view is the hourly chart or
        // the day list.
        scrollViewForecast.scrollTo(0, 0);
    }

    /**
     * Driven by the pager; only page selection matters here.
     */
    public ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int i) {
            Log.i(TAG, "onPageSelected: " + i);
            // The background and title change only when the selected page's view already exists;
            // the forecast reload below runs either way.
            if (cityItemViews[i] != null) {
                Setbackground(cityItemViews[i].getBackgroundResId(), i);
                txtTitle.setText(GetCityName(i));
            }

            // The task reads the current item itself, so the new page's forecast is requested for
            // whichever tab is active.
            getCityHourForecastData();
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    @Override
    public void onClick(View view) {
        // Tab clicks set currentForecast before loading, because the task captures that field when
        // it is built. The menu button opens city management, and the share button hands off to
        // Sns.
        switch (view.getId()){
            case R.id.txt_citymessageweather_forecast_hour: //按小时
                currentForecast = R.id.txt_citymessageweather_forecast_hour;
                txt_citymessageweather_forecast_hour.setBackgroundResource(R.drawable.city_item_solid);
                txt_citymessageweather_forecast_day.setBackgroundResource(0);
                getCityHourForecastData();
                break;
            case R.id.txt_citymessageweather_forecast_day: //按天
                currentForecast = R.id.txt_citymessageweather_forecast_day;
                txt_citymessageweather_forecast_day.setBackgroundResource(R.drawable.city_item_solid);
                txt_citymessageweather_forecast_hour.setBackgroundResource(0);
                getCityHourForecastData();
                break;

            //点击+ 跳转到 城市管理页面
            case R.id.btnMore:
                Intent intent = new Intent();
                intent.setClass(this, CityMgmtActivity.class);
                // City management receives the located place as JSON and is started with request
                // code 1. The page list is rebuilt in onActivityResult when it returns result code
                // 1.
                intent.putExtra("gpsCityCode", JSON.toJSONString(gpsCityCode));
                this.startActivityForResult(intent, 1);
                overridePendingTransition(R.anim.in_righttoleft, R.anim.inout_0);
                break;
            //点击分享按钮 执行分享业务
            case R.id.btnShare:
                Log.i(TAG, "btnShare 城市预报");
                Sns sns=new Sns(this);
                sns.ShareContent("");
                break;
            default:break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code, not the request code. Result 1 reloads the places from
        // preferences, while anything else goes to the default handling and then to the share
        // library, which needs these callbacks to finish a share.
        switch (resultCode) {
            case 1:
                String list = new SharedPreferenceUtils(this).getString("CityListKey");
                Log.i(TAG, "return result: " + list);
                // An empty or unparsable list becomes an empty list, and the located place is
                // prepended again, so indexes match the pager as in InitCityData.
                if (list != null && !list.isEmpty()) {
                    selectedCityList = JSON.parseArray(list, CityCode.class);
                    if (selectedCityList == null)
                        selectedCityList = new ArrayList<CityCode>();
                    Log.i(TAG, "return result: " + selectedCityList.size());
                } else {
                    selectedCityList = new ArrayList<CityCode>();
                }
                selectedCityList.add(0, gpsCityCode);
                Log.i(TAG, "total result: " + selectedCityList.size());

                // A fresh adapter recreates every page and replaces cityItemViews, so pages from
                // the old list are dropped.
                ViewPagerAdapter cityAdapter = new ViewPagerAdapter();
                viewpager_cityweatherdetail.setAdapter(cityAdapter);
                // SelectedCityIndex is a page index into the rebuilt list and is parsed from its
                // string form. For 0 the pager is not moved and only the title is set.
                Object idx = data.getExtras().get("SelectedCityIndex");
                if (idx != null) {
                    int selected = Integer.parseInt(idx.toString());
                    txtTitle.setText(GetCityName(selected));
                    if (selected != 0) { //如果当前不是GPS 城市
                        viewpager_cityweatherdetail.setCurrentItem(selected);
                        if (cityItemViews[selected] != null) {
                            Setbackground(cityItemViews[selected].getBackgroundResId(), selected);
                        }
                    }
                }
                // Loads the forecast for whatever page is current after the adapter swap.
                getCityHourForecastData();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * One CityItemView per entry of selectedCityList, built on demand and recorded in
     * cityItemViews by position.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        public ViewPagerAdapter() {
            // Allocated once per adapter from the list size at that moment; the list must not grow
            // while this adapter is in use, or positions past the array would fail.
            cityItemViews = new CityItemView[selectedCityList.size()];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.i(TAG, "create view pager: " + position + " " + selectedCityList.get(position).getDistrict());
            CityItemView cityMessageItemView = new CityItemView(CityWeatherActivity.this, selectedCityList.get(position), position);
            container.addView(cityMessageItemView);
            // Stores the view so page selection can read its background resource.
            cityItemViews[position] = cityMessageItemView;
            return cityMessageItemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return selectedCityList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing page keeps its position, so every
            // page is rebuilt when the data changes.
            return POSITION_NONE;
        }
    }

    /**
     * Acts only for the page currently shown, so a page built off-screen does not replace the
     * visible background.
     */
    public void Setbackground(int resId, int position) {
        if (position == viewpager_cityweatherdetail.getCurrentItem()) {
            ImageView img = (ImageView) findViewById(R.id.image_background);
            // The first call sets the image directly. Later calls cross-fade for 500 ms from the
            // previous drawable to the new one.
            if (oldBackground == null) {
                img.setBackground(getResources().getDrawable(resId));
            } else {
                TransitionDrawable td = new TransitionDrawable(new Drawable[]{oldBackground, getResources().getDrawable(resId)});
                img.setBackground(td);
                td.startTransition(500);
            }
            oldBackground = getResources().getDrawable(resId);
        }
    }

    /**
     * Lazily built map from a "d" or "n" prefix plus an icon code to a drawable; it is filled once
     * and reused for all later calls.
     */
    HashMap<String, Integer> _icons = null;

    /**
     * Looks up the icon key in the map and sets the drawable. An unknown key hides the view
     * instead, but keeps its space in the layout.
     */
    public void FillWeatherIcon(ImageView view, String icon) {
        if (_icons == null) {
            HashMap<String, Integer> _iconsTmp = new HashMap<String, Integer>();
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
            _iconsTmp.put("d32", R.drawable.d32);
            _iconsTmp.put("d33", R.drawable.d33);

            _iconsTmp.put("d49", R.drawable.d49);
            _iconsTmp.put("d53", R.drawable.d53);
            _iconsTmp.put("d54", R.drawable.d54);
            _iconsTmp.put("d55", R.drawable.d55);
            _iconsTmp.put("d56", R.drawable.d56);
            _iconsTmp.put("d57", R.drawable.d57);
            _iconsTmp.put("d58", R.drawable.d58);

            _iconsTmp.put("d301", R.drawable.d301);
            _iconsTmp.put("d302", R.drawable.d302);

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

            // The key n53 is put twice; the later put replaces the earlier one, so n53 ends up on
            // d53.
            _iconsTmp.put("n53", R.drawable.n31);

            // From 32 up, and for 301 and 302, night keys reuse the day drawables.
            _iconsTmp.put("n32", R.drawable.d32);
            _iconsTmp.put("n33", R.drawable.d33);
            _iconsTmp.put("n49", R.drawable.d49);
            _iconsTmp.put("n53", R.drawable.d53);
            _iconsTmp.put("n54", R.drawable.d54);
            _iconsTmp.put("n55", R.drawable.d55);
            _iconsTmp.put("n56", R.drawable.d56);
            _iconsTmp.put("n57", R.drawable.d57);
            _iconsTmp.put("n58", R.drawable.d58);

            _iconsTmp.put("n301", R.drawable.d301);
            _iconsTmp.put("n302", R.drawable.d302);
            // The table is filled in a local map and published only when complete, so a non-null
            // _icons is always the full table.
            _icons = _iconsTmp;
        }
        // Unknown keys resolve to 0 here and take the hiding path.
        int resId = _icons.containsKey(icon) ? _icons.get(icon) : 0;
        if (resId == 0)
            view.setVisibility(View.INVISIBLE);
        else
            view.setImageResource(resId);
    }

    /**
     * Builds the title for a page index. A district ending in 区 with a non-empty city gives city
     * plus district, for example "Y市" with "X区" giving "Y市X区". A district contained in the
     * province name gives the district alone. Otherwise it gives province plus district.
     */
    public String GetCityName(int index) {
        String cityName;
        CityCode city = selectedCityList.get(index);
        // The city check applies only in the first case, and the later cases read province and
        // district, so all three names are expected to be present for the case reached.
        if (city.getDistrict().endsWith("区") && city.getCity() != null && !city.getCity().isEmpty()) {
            cityName = city.getCity() + city.getDistrict();//当前被选中项目名称
        } else if (city.getProvince().contains(city.getDistrict())) {
            cityName = city.getDistrict();
        } else {
            cityName = city.getProvince() + city.getDistrict();//当前被选中项目名称
        }
        return cityName;
    }
}
