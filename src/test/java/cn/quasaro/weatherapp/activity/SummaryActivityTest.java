/*
 * Exercises the home summary screen under Robolectric: the weather card for the default or
 * geocoded place, the new badges on product tiles, the top-news pager and its report links,
 * pull-to-refresh and the double-back exit. Each test signs in with SignIn.home and then polls
 * with Screens.idleUntil until background loads reach the views. The card's expected values are
 * not written into the tests. assertCardShows reads back, through answer, the same real-time and
 * day-forecast responses the card asked for, rebuilding each request with the stamp stored under
 * WEATHER. PlaceGeocoder replaces Geocoder so that the location listener resolves to an address
 * the test chooses.
 */
package cn.quasaro.weatherapp.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import cn.quasaro.data.AddressDetailInfo;
import cn.quasaro.data.CityDayForecastVO;
import cn.quasaro.data.CityMessageRealVO;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.product.ProductMonitorDisastrousActivity;
import cn.quasaro.weatherapp.activity.widgets.SummaryTopNews;
import cn.quasaro.weatherapp.activity.widgets.SummaryWeatherInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SummaryActivityTest {

    /**
     * Keys for TimeUtils.GetTimeStamp: answer and the refresh test use them to read the stamps
     * that the card and the news widget last requested with.
     */
    static final String WEATHER = CityWeatherActivity.class.getName(), NEWS = SummaryTopNews.class.getName();

    @Test
    public void cardShowsTheDefaultPlaceWhenThereIsNoFix() throws Exception {
        // No location is simulated, so the card uses its default place, and its region label shows
        // the city rather than a district.
        SummaryActivity home = SignIn.home("13700000000");
        assertCardShows(home, "北京市", "北京市", "北京市", "海淀区");
    }

    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void cardLoadsThePlaceTheListenerSetsAndATapOpensItsCityWeather() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS location is enabled and simulated before sign-in, so the activity's location
        // listener gets it as soon as it starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.05);
        fix.setLongitude(118.80);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(fix);
        Address address = new Address(Locale.CHINA);
        address.setAdminArea("江苏省");
        address.setLocality("南京市");
        address.setSubLocality("玄武区");
        address.setPostalCode("210000");
        // PlaceGeocoder returns this list for any coordinates, so the card's place is this address
        // whatever latitude and longitude were simulated.
        PlaceGeocoder.place = Collections.singletonList(address);

        SummaryActivity home = SignIn.home("13800000000");
        // With a geocoded place the region label is the district, unlike the default place above,
        // where it is the city.
        assertCardShows(home, "玄武区", "江苏省", "南京市", "玄武区");

        home.findViewById(R.id.summaryWeatherInfo).performClick();
        // Waits up to 2000 ms for the next activity the home screen starts.
        Intent next = Screens.nextStarted(home, 2000);
        assertEquals(CityWeatherActivity.class.getName(), next.getComponent().getClassName());
        // The city extra is an AddressDetailInfo encoded as JSON; decoding it checks that
        // province, city and district all reach the city weather screen.
        AddressDetailInfo.ResultBean.AddressComponentBean city = JSON.parseObject(next.getStringExtra("city"),
                AddressDetailInfo.class).getResult().getAddressComponent();
        assertEquals(Arrays.asList("江苏省", "南京市", "玄武区"), Arrays.asList(city.getProvince(), city.getCity(), city.getDistrict()));
    }

    @Test
    public void newBadgeShowsUntilTheProductIsOpened() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        String screen = ProductMonitorDisastrousActivity.class.getName();
        // Only the disaster-monitoring tile starts with its new badge visible; the radar tile's
        // badge is GONE.
        assertEquals(View.VISIBLE, badge(home, "ProductMonitorDisastrousActivity"));
        assertEquals(View.GONE, badge(home, "ProductMonitorRadarActivity"));

        Intent next = Screens.tapTile(home, "ProductMonitorDisastrousActivity");
        assertEquals(screen, next.getComponent().getClassName());
        assertEquals(View.GONE, badge(home, "ProductMonitorDisastrousActivity"));
        // Opening the product stores 1 under "UpdateProductCode_" plus the activity's class name,
        // and that stored code is what keeps the badge hidden.
        assertEquals(1, new SharedPreferenceUtils(home).getInt("UpdateProductCode_" + screen));
        // A newly set-up SummaryActivity reads the same preference, so the badge stays hidden in a
        // new instance too.
        assertEquals(View.GONE, badge(Robolectric.setupActivity(SummaryActivity.class), "ProductMonitorDisastrousActivity"));
    }

    @Test
    public void topNewsListsHeadlinesAndOpensReports() throws Exception {
        final SummaryActivity home = SignIn.home("13800000000");
        List<TextView> titles = headlines(home);
        // The four titles come from the news response, in order, on the pager's first page.
        assertEquals(Arrays.asList("华南地区强降雨过程气象服务专报", "中央气象台发布暴雨橙色预警", "全国主要城市空气质量趋势分析", "今夏气候趋势预测与防汛建议"),
                Arrays.asList(text(titles.get(0)), text(titles.get(1)), text(titles.get(2)), text(titles.get(3))));

        ((View) titles.get(0).getParent()).performClick();
        // A tap on a title's parent row starts ReportNewsActivity, with that report's page address
        // in the url extra.
        Intent report = Screens.nextStarted(home, 2000);
        assertEquals(ReportNewsActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("https://mds.quasaro.cn/mdsx/api/data/report/decision/d101.html", report.getStringExtra("url"));

        // The section header opens the full report list rather than a single report.
        home.findViewById(R.id.layout_summary_report_section).performClick();
        assertEquals(ReportListActivity.class.getName(), Screens.nextStarted(home, 2000).getComponent().getClassName());
    }

    @Test
    public void pullDownReloadsCardAndNews() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        assertCardShows(home, "北京市", "北京市", "北京市", "海淀区");
        // Called only to wait for the news to load, so that both stamps below have been set.
        headlines(home);
        // The reload asks with new stamps, so it needs the clock past the first load's second.
        final String last = TimeUtils.GetTimeStamp(WEATHER).compareTo(TimeUtils.GetTimeStamp(NEWS)) > 0
                ? TimeUtils.GetTimeStamp(WEATHER) : TimeUtils.GetTimeStamp(NEWS);
        // Stamps are yyyyMMddHHmmss strings, so string order is time order; the poll waits until
        // the current time formats later than the later of the two stamps.
        Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Converter.Date2String(TimeUtils.GetNow(), "yyyyMMddHHmmss").compareTo(last) > 0;
            }
        }, 2000);
        // Listing the cache directory before the refresh lets each new file be counted as one new
        // download.
        final File cache = new File(FileUtils.GetCachedFileFullPath(""));
        final List<String> before = Arrays.asList(cache.list());

        View layout = home.findViewById(R.id.refresh_layout);
        // The drag uses one event time for every event: down at y 100, moves from y 150 to 1100 in
        // 50-pixel steps, then up, which pulls the layout far enough to start a refresh.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 100, 0));
        for (int y = 150; y <= 1100; y += 50)
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 1100, 0));
        // The header switches to its refreshing text as soon as the finger is released, before any
        // data arrives.
        assertEquals("正在刷新数据...", text((TextView) home.findViewById(R.id.refresh_header_title)));

        // Current weather, today's forecast and the news list are each fetched anew.
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Set difference against the earlier listing; exactly three new cache files must
                // appear within 8000 ms.
                List<String> added = new ArrayList<>(Arrays.asList(cache.list()));
                added.removeAll(before);
                return added.size() == 3;
            }
        }, 8000));
        // After the reload the card shows the same default place, with values read back at the new
        // stamp.
        assertCardShows(home, "北京市", "北京市", "北京市", "海淀区");
        assertEquals(4, headlines(home).size());
    }

    @Test
    public void backTwiceWithinTwoSecondsQuits() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        // The first back press only shows a toast and leaves the activity running; the second one
        // finishes it.
        home.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Waits for the card's weather, then checks it against the stand-in's answers for the place. */
    static void assertCardShows(SummaryActivity home, String region, String province, String city, String district) throws Exception {
        // The poll waits until the card is no longer loading, the range label has its 今日 form and
        // the temperature is non-empty, for at most 8000 ms.
        final SummaryWeatherInfo card = home.findViewById(R.id.summaryWeatherInfo);
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !card.isLoading && text(card, R.id.txt_weather_forcast_tempure_range).startsWith("今日")
                        && !text(card, R.id.txt_weather_forcast_tempure).isEmpty();
            }
        }, 8000));
        // Both responses are read back through answer, at the WEATHER stamp the card last
        // requested with, and then parsed into the same value types the card uses.
        CityMessageRealVO real = JSON.parseObject(answer(home, "real", province, city, district), CityMessageRealVO.class);
        CityDayForecastVO.DetailBean today = JSON.parseObject(answer(home, "forecast/day", province, city, district),
                CityDayForecastVO.class).getDetail().get(0);
        assertEquals(region, text(card, R.id.txt_weather_forcast_region));
        // The current temperature gets a ℃ suffix, and the AQI label must be visible and prefixed
        // with "AQI ".
        assertEquals(real.getWeather().getTemperature() + "℃", text(card, R.id.txt_weather_forcast_tempure));
        assertEquals(real.getWeather().getInfo(), text(card, R.id.txt_weather_forecast_desc));
        assertEquals("AQI " + real.getAQI().getAqi(), text(card, R.id.txt_weather_AQI));
        assertEquals(View.VISIBLE, card.findViewById(R.id.txt_weather_AQI).getVisibility());
        // The range is the day and night temperatures of the first forecast detail; for example,
        // day 30 and night 22 give "今日\n30~22°C".
        assertEquals("今日\n" + today.getDay().getWeather().getTemperature() + "~" + today.getNight().getWeather().getTemperature() + "°C",
                text(card, R.id.txt_weather_forcast_tempure_range));
    }

    /** The stand-in's answer for the place, at the stamp the card asked with. */
    static String answer(Context context, String resource, String province, String city, String district) {
        // Each place part is URL-encoded and the WEATHER stamp is the t parameter, so the URL
        // names the same resource the card asked for.
        String url = String.format("https://api.weather.example/mdsx/api/data/weather/v2/%s?province=%s&city=%s&district=%s&t=%s", resource,
                Converter.URLEncoder(province), Converter.URLEncoder(city), Converter.URLEncoder(district), TimeUtils.GetTimeStamp(WEATHER));
        // The body is decoded with Encoder.DecryptCompressedBase64 before it can be parsed as
        // JSON.
        return Encoder.DecryptCompressedBase64(context, Downloader.DownloadUriStringContentWithCache(url, "UTF-8"));
    }

    /** The headline titles of the news pager's first page, once loaded. */
    static List<TextView> headlines(SummaryActivity home) throws Exception {
        // Titles are collected into a list outside the poll, so the caller gets the last
        // successful collection.
        final ViewPager pager = home.findViewById(R.id.viewpager_summary_top);
        final List<TextView> titles = new ArrayList<>();
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll clears the list first, so repeated attempts don't add duplicate
                // titles.
                titles.clear();
                // The instanceof check in the loop also covers a null page, which is the case
                // while the pager has no children yet.
                View page = pager.getChildCount() > 0 ? pager.getChildAt(0) : null;
                for (int i = 0; page instanceof ViewGroup && i < ((ViewGroup) page).getChildCount(); i++)
                    titles.add((TextView) ((ViewGroup) page).getChildAt(i).findViewById(R.id.txt_summary_news_item_title));
                return !titles.isEmpty();
            }
        }, 8000));
        return titles;
    }

    /** Robolectric's Geocoder answers per instance; this one answers each with the test's place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        /**
         * Static and shared by every Geocoder instance; the test sets it before the activity
         * starts, and it stays null until then.
         */
        static List<Address> place;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, and returns the list the test set.
            return place;
        }
    }

    /**
     * Finds the tile for the screen name in the decor view and returns the visibility of its
     * image_product_new view.
     */
    static int badge(SummaryActivity home, String screen) {
        return Screens.tile(home.getWindow().getDecorView(), screen).findViewById(R.id.image_product_new).getVisibility();
    }

    static String text(View parent, int id) {
        return text((TextView) parent.findViewById(id));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }
}
