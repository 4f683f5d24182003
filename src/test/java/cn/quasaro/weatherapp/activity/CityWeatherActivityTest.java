/*
 * Tests the city weather screen and the G20 weather screen against the forecasts that the service
 * sends. The helpers build the home card's intent for a place and drag a finger across a view.
 * They also read back the exact answer a screen received: they rebuild its URL with the same
 * timestamp key, read the body from the download cache, decrypt it and parse it. chartLabels and
 * hourLabels compare the hourly chart with that answer. cache() plants an encoded answer for a
 * URL, and swapping AsyncTask's executor lets a test run tasks inline or hold them and run them in
 * a chosen order.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import cn.quasaro.data.AddressDetailInfo;
import cn.quasaro.data.CityDayForecastVO;
import cn.quasaro.data.CityHourForecastVO;
import cn.quasaro.data.CityMessageRealVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.network.UriCacheManager;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.widgets.CityItemView;
import cn.quasaro.weatherapp.activity.widgets.SummaryWeatherInfoTest;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CityWeatherActivityTest {

    /** The intent that the home screen's weather card starts for a place (SummaryWeatherInfo). */
    public static Intent cityIntent(Activity from, String province, String city, String district, String street) {
        // Builds the nested address object that the screen expects as JSON in the city extra. Only
        // province, city, district and street are set.
        AddressDetailInfo place = new AddressDetailInfo();
        place.setResult(new AddressDetailInfo.ResultBean());
        place.getResult().setAddressComponent(new AddressDetailInfo.ResultBean.AddressComponentBean());
        place.getResult().getAddressComponent().setProvince(province);
        place.getResult().getAddressComponent().setCity(city);
        place.getResult().getAddressComponent().setDistrict(district);
        place.getResult().getAddressComponent().setStreet(street);
        Intent intent = new Intent();
        intent.setClass(from, CityWeatherActivity.class);
        intent.putExtra("city", JSON.toJSONString(place));
        return intent;
    }

    /** Drags a finger across a view, in its own coordinates, as a user's swipe or pull. */
    static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share one down time t. Ten moves 10 ms apart interpolate linearly: with x0 =
        // 900 and x1 = 100 they go 820, 740 … 100, followed by UP at t + 110.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** The service's answer that the screen got for the place (the same URL, from the download cache). */
    static <T> T served(String url, String key, String province, String city, String district, Class<T> type) {
        // The template takes the URL-encoded province, city and district and the key class's
        // timestamp. These must equal what the screen used, so that the cached answer to the
        // screen's own request is the one read back.
        String body = Downloader.DownloadUriStringContentWithCache(String.format(url, Converter.URLEncoder(province),
                Converter.URLEncoder(city), Converter.URLEncoder(district), TimeUtils.GetTimeStamp(key)), "UTF-8");
        // The cached body is compressed, encrypted Base64. It is decrypted with the app context
        // before being parsed into the given type.
        return JSON.parseObject(Encoder.DecryptCompressedBase64(org.robolectric.RuntimeEnvironment.getApplication(), body), type);
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Throws unless the id is found under root and is a TextView.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The templates have four slots: province, city, district and timestamp. The day template for
     * G20 is made by replacing hour with day in G20_HOUR.
     */
    private static final String HOUR = "https://mds.quasaro.cn/mdsx/api/data/weather/v2/forecast/hour?province=%s&city=%s&district=%s&t=%s";
    private static final String DAY = "https://mds.quasaro.cn/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s";
    private static final String G20_HOUR = "https://api.forecast.example/mdsx/api/data/weather/v2/forecast/hour?province=%s&city=%s&district=%s&t=%s";

    /** The temperature labels of the hourly chart, or an empty list while it is not drawn. */
    static List<String> chartLabels(CityWeatherActivity screen) {
        List<String> labels = new ArrayList<>();
        ViewGroup strip = screen.findViewById(R.id.view_forcast_container);
        // While the forecast is not drawn, the strip is empty or its first child is not a group,
        // and the empty list signals that.
        if (strip.getChildCount() == 0 || !(strip.getChildAt(0) instanceof ViewGroup)) return labels;
        // The chart is expected as the second child of the strip's first group.
        View chart = ((ViewGroup) strip.getChildAt(0)).getChildAt(1);
        if (!(chart instanceof ComboLineColumnChartView)) return labels;
        // The labels come from the points of the first line, one per hour shown.
        for (PointValue p : ((ComboLineColumnChartView) chart).getComboLineColumnChartData().getLineChartData().getLines().get(0).getValues())
            labels.add(new String(p.getLabelAsChars()));
        return labels;
    }

    /** The hourly temperatures that the service forecasts for the place, from the slot of now on. */
    static List<String> hourLabels(String province, String city, String district, int count) {
        List<String> all = new ArrayList<>();
        // Reads the same cached hourly answer that the screen got and appends ° to each
        // temperature.
        for (CityHourForecastVO.DetailBean d : served(HOUR, CityWeatherActivity.class.getName(), province, city, district, CityHourForecastVO.class).getDetail())
            all.add(d.getTemperature() + "°");
        // The chart shows only the slots from now on, so the last count labels of the answer are
        // taken. A count larger than the answer throws.
        return all.subList(all.size() - count, all.size());
    }

    @Test
    public void showsThePlaceThenTheStoredCitiesWithHourlyAndDailyForecasts() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        final CityWeatherActivity screen = Screens.open(cityIntent(home, "北京市", "北京市", "海淀区", "中关村南大街"));
        final ViewPager pager = screen.findViewById(R.id.viewpager_cityweatherdetail);
        // Three pages: the place from the intent, then this user's two stored cities.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("北京市海淀区", text(screen, R.id.txtTitle));

        // Page 0: the place of the extra, with its street and the GPS mark, and the service's live values.
        final View page0 = pager.getChildAt(0);
        // Waits for page 0's publish time and for the chart, both filled by background downloads.
        assertTrue(Screens.idleUntil(() -> !text(page0, R.id.txt_citymessage_item_starttime).isEmpty() && !chartLabels(screen).isEmpty(), 8000));
        assertEquals(0, ((CityItemView) page0).getPosition());
        assertEquals("中关村南大街", text(page0, R.id.txt_citymessage_item_street));
        assertEquals(View.VISIBLE, page0.findViewById(R.id.image_fromGPS).getVisibility());
        CityMessageRealVO real = served("https://data.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s",
                CityItemView.class.getName(), "北京市", "北京市", "海淀区", CityMessageRealVO.class);
        // The time label shows the publish time from its twelfth character on.
        assertEquals(real.getPublish_time().substring(11), text(page0, R.id.txt_citymessage_item_starttime));
        assertEquals(String.valueOf(real.getWeather().getTemperature()), text(page0, R.id.txt_citymessage_item_temperature));
        // Humidity and air pressure are rounded to whole numbers, so 45.6 shows as 46%.
        assertEquals(String.format("%.0f%%", real.getWeather().getHumidity()), text(page0, R.id.txt_citymessage_item_humidity));
        assertEquals(String.format("%.0fhPa", real.getWeather().getAirpressure()), text(page0, R.id.txt_citymessageitem_airpressure));
        assertEquals(real.getWeather().getInfo(), text(page0, R.id.txt_citymessage_item_weather));
        assertEquals(real.getAQI().getAqi() + " " + real.getAQI().getText(), text(page0, R.id.txt_citymessage_item_pm25));
        String power = real.getWind().getPower();
        // The wind reads the power alone when it is 微风, and otherwise the direction followed by
        // the power.
        assertEquals(power.equals("微风") ? power : real.getWind().getDirect() + power, text(page0, R.id.txt_citymessage_item_wind));

        // 逐小时 is the opening tab: the chart plots the service's hourly temperatures of the place.
        List<String> beijing = chartLabels(screen);
        assertEquals(hourLabels("北京市", "北京市", "海淀区", beijing.size()), beijing);

        // A swipe to the left brings the first stored city, its title and its forecast.
        drag(pager, pager.getWidth() * 0.9f, pager.getHeight() / 2f, pager.getWidth() * 0.1f, pager.getHeight() / 2f);
        // Also waits until the chart differs from Beijing's, so that the labels read belong to the
        // new city.
        assertTrue(Screens.idleUntil(() -> pager.getCurrentItem() == 1 && !chartLabels(screen).isEmpty()
                && !chartLabels(screen).equals(beijing), 8000));
        assertEquals("南京市玄武区", text(screen, R.id.txtTitle));
        List<String> nanjing = chartLabels(screen);
        assertEquals(hourLabels("江苏省", "南京市", "玄武区", nanjing.size()), nanjing);

        // 逐日 lists the city's days: 今天, 明天, then weekdays, with the day and night temperatures.
        screen.findViewById(R.id.txt_citymessageweather_forecast_day).performClick();
        final ViewGroup strip = screen.findViewById(R.id.view_forcast_container);
        // The daily list counts as drawn once its first child has a weekday label.
        assertTrue(Screens.idleUntil(() -> strip.getChildAt(0) != null && strip.getChildAt(0).findViewById(R.id.txt_city_forecast_day_item_week) != null, 8000));
        List<CityDayForecastVO.DetailBean> days = served(DAY, CityWeatherActivity.class.getName(), "江苏省", "南京市", "玄武区", CityDayForecastVO.class).getDetail();
        // Days alternate with one separator child each, so n days give 2n − 1 children (7 days
        // give 13) and day i is child 2i.
        assertEquals(days.size() * 2 - 1, strip.getChildCount());
        // Dates are compared in the Asia/Shanghai zone, so the service's first day must be today
        // in that zone.
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));
        String[] weekdays = {"一", "二", "三", "四", "五", "六", "天"};
        for (int i = 0; i < days.size(); i++) {
            View day = strip.getChildAt(2 * i);
            LocalDate date = LocalDate.parse(days.get(i).getDate());
            assertEquals(today.plusDays(i), date);
            // Index 0 reads 今天 and index 1 reads 明天. Later days read 星期 plus the weekday, with
            // Sunday written 天, because getValue runs from 1 for Monday to 7 for Sunday.
            assertEquals(i == 0 ? "今天" : i == 1 ? "明天" : "星期" + weekdays[date.getDayOfWeek().getValue() - 1],
                    text(day, R.id.txt_city_forecast_day_item_week));
            // The date label drops the year and turns MM-DD into MM/DD.
            assertEquals(days.get(i).getDate().substring(5).replace('-', '/'), text(day, R.id.txt_city_forecast_day_item_date));
            // Day and night temperatures are joined by ~ and followed by ℃.
            assertEquals(days.get(i).getDay().getWeather().getTemperature() + "~" + days.get(i).getNight().getWeather().getTemperature() + "℃",
                    text(day, R.id.txt_city_forecast_day_item_weather_temperature));
        }

        // Back on 逐小时 the chart is drawn again.
        screen.findViewById(R.id.txt_citymessageweather_forecast_hour).performClick();
        // Switching back redraws the hourly chart with the same labels.
        assertTrue(Screens.idleUntil(() -> nanjing.equals(chartLabels(screen)), 8000));
    }

    @Test
    public void aTabTappedBeforeTheFirstForecastIsShownGetsItsOwnAndTheG20ChartKeepsFrost() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        // Two hourly points below zero, -8 and -3, to be planted as the G20 screen's hourly answer
        // for Nanjing.
        String frost = "{\"detail\":[{\"time\":\"2016-12-01 02:00\",\"temperature\":-8.0,\"total_rain\":0.0,\"weather_icon\":\"0\"},"
                + "{\"time\":\"2016-12-01 05:00\",\"temperature\":-3.0,\"total_rain\":0.0,\"weather_icon\":\"0\"}]}";
        // The G20 URL takes an empty city and puts the city name in the district slot.
        cache(String.format(G20_HOUR, Converter.URLEncoder("江苏省"), "", Converter.URLEncoder("南京市"),
                TimeUtils.GetTimeStamp(G20WeatherActivity.class.getName())), frost, home);
        List<Runnable> tasks = new ArrayList<>();
        // Started tasks are collected instead of run, so the test decides when each download
        // finishes.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // The city screen opens on 逐小时 and the G20 one on 逐日; the other tab is tapped once the first
        // forecast is downloaded but not yet shown.
        View first = null;
        for (Intent intent : new Intent[]{cityIntent(home, "北京市", "北京市", "海淀区", ""),
                new Intent(home, G20WeatherActivity.class).putExtra("city", "南京")}) {
            tasks.clear();
            Activity screen = Screens.open(intent);
            boolean days = screen instanceof CityWeatherActivity;
            // Runs only the first forecast download, whose result is posted but not yet handled.
            tasks.get(0).run();
            // Taps the tab the screen did not open on, while the first forecast is still waiting
            // to be shown.
            screen.findViewById(days ? R.id.txt_citymessageweather_forecast_day : R.id.txt_citymessageweather_forecast_hour).performClick();
            // Idling shows the first forecast and lets the tapped tab start its own download,
            // which is taken as the last task.
            shadowOf(Looper.getMainLooper()).idle();
            tasks.get(tasks.size() - 1).run();
            shadowOf(Looper.getMainLooper()).idle();
            first = ((ViewGroup) screen.findViewById(R.id.view_forcast_container)).getChildAt(0);
            // The strip must show the tapped tab's kind: daily rows on the city screen, the hourly
            // chart on G20.
            assertEquals(days, first.findViewById(R.id.txt_city_forecast_day_item_week) != null);
        }
        // G20's hours below zero stay inside the chart.
        Viewport frame = ((ComboLineColumnChartView) ((ViewGroup) first).getChildAt(1)).getMaximumViewport();
        // The chart's full viewport must reach down to at least −8 and have a positive height, so
        // the frost points are not clipped.
        assertTrue(frame.toString(), frame.bottom <= -8 && frame.top > frame.bottom);
    }

    @Test
    public void forecastsAndReportsThatAreNoJsonLeaveTheirViewsEmpty() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        // Plants non-JSON bodies for the city's hourly forecast, the G20 daily forecast and the
        // report list.
        cache(String.format(HOUR, Converter.URLEncoder("北京市"), Converter.URLEncoder("北京市"), Converter.URLEncoder("海淀区"),
                TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName())), "<html>", home);
        cache(String.format(G20_HOUR.replace("hour", "day"), Converter.URLEncoder("江苏省"), "", Converter.URLEncoder("南京市"),
                TimeUtils.GetTimeStamp(G20WeatherActivity.class.getName())), "<html>", home);
        cache("https://mds.weather.example/mdsx/api/data/report/merge/list?" + TimeUtils.GetTimeStamp(ReportListActivity.class.getName()), "<html>", home);
        // Each task runs as it starts, so an error that escapes it fails the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each screen must open with an empty forecast strip and not throw.
        for (Intent intent : new Intent[]{cityIntent(home, "北京市", "北京市", "海淀区", ""),
                new Intent(home, G20WeatherActivity.class).putExtra("city", "南京")})
            assertEquals(0, ((ViewGroup) Screens.open(intent).findViewById(R.id.view_forcast_container)).getChildCount());
        // The report list is left without an adapter.
        assertEquals(null, ReportListActivityTest.listOf(Robolectric.setupActivity(ReportListActivity.class), 0).getAdapter());
    }

    /** Puts the text, encoded as the service encodes it, in the download cache as the answer to the URL. */
    static void cache(String url, String text, Activity signedIn) throws Exception {
        // Writes the text, encoded with the signed-in user's salt, to the file that the cache
        // manager maps the URL to, so the app's download returns it.
        Files.write(Paths.get(UriCacheManager.getInstance().ConvertUri2Path(url)),
                SummaryWeatherInfoTest.encode(SharedPreferenceUtils.getSalt(signedIn), text));
    }

    @Test
    public void aPlaceTheServiceDoesNotKnowIsToldToTheUser() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        CityWeatherActivity screen = Screens.open(cityIntent(home, "火星省", "", "奥林匹斯山", ""));
        // The unknown place must bring up the 无法获取天气数据 toast, while the title still names the
        // place.
        assertTrue(Screens.idleUntil(() -> "对不起，无法获取天气数据".equals(ShadowToast.getTextOfLatestToast()), 8000));
        assertEquals("火星省奥林匹斯山", text(screen, R.id.txtTitle));
    }
}
