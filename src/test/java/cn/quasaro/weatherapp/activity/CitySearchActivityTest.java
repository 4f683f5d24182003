/*
 * Tests the city search screen, reached through sign-in, the weather screen and the city list, or
 * built directly. search() types into the box and drives the looper until the result rows differ
 * from a given list, which tells one search from the next. shown() reads the row titles, and
 * choice() decodes the StationInfo that a finished screen returns with code 2. Other tests count
 * searches by swapping AsyncTask's executor, check the download-cache file of a request, and feed
 * a non-JSON answer to see that the rows are kept.
 */
package cn.quasaro.weatherapp.activity;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.quasaro.data.StationInfo;
import cn.quasaro.network.UriCacheManager;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static cn.quasaro.weatherapp.activity.CityMgmtActivityTest.openForResult;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.cache;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.cityIntent;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CitySearchActivityTest {

    /** Types into the search box and returns the rows shown once they are not the given ones. */
    static List<String> search(CitySearchActivity screen, String text, final List<String> before) throws Exception {
        ((TextView) screen.findViewById(R.id.searchview_city_search)).setText(text);
        final ViewGroup results = screen.findViewById(R.id.search_result_container);
        // Waiting for a change, not just for any rows, tells a second search from the first. A
        // query that yields the same rows as the one before would time out after 8 s.
        assertTrue(Screens.idleUntil(() -> !shown(results).equals(before), 8000));
        return shown(results);
    }

    static List<String> shown(ViewGroup results) {
        List<String> rows = new ArrayList<>();
        // Rows are read by their title view, so a no-result row counts too, with its message as
        // its title.
        for (int i = 0; i < results.getChildCount(); i++) rows.add(text(results.getChildAt(i), R.id.txt_city_search_title));
        return rows;
    }

    static StationInfo choice(CitySearchActivity screen) {
        // A choice finishes the screen and sets result code 2, with the station as JSON in
        // SearchResult.
        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
        return JSON.parseObject(shadowOf(screen).getResultIntent().getStringExtra("SearchResult"), StationInfo.class);
    }

    @Test
    public void listsMatchesAndReturnsARowOrAHotCity() throws Exception {
        SummaryActivity home = SignIn.home("13900000000");
        CityWeatherActivity weather = Screens.open(cityIntent(home, "上海市", "上海市", "浦东新区", ""));
        CityMgmtActivity mgmt = openForResult(weather, R.id.btnMore, 1);
        CitySearchActivity screen = openForResult(mgmt, R.id.btnAddCity, 2);
        // The title confirms that the search screen is the one that opened.
        assertEquals("搜索城市", text(screen, R.id.txtTitle));

        List<String> none = new ArrayList<>();
        // Each search passes the previous rows, so the wait ends only when this query's rows are
        // shown. A query with no match shows a single message row.
        List<String> beijing = search(screen, "北京", none);
        assertEquals(Arrays.asList("北京市, 海淀区", "北京市, 朝阳区"), beijing);
        List<String> nothing = search(screen, "火星", beijing);
        assertEquals(Arrays.asList("对不起，无查询结果"), nothing);
        List<String> shanghai = search(screen, "上海", nothing);
        assertEquals(Arrays.asList("上海市, 浦东新区", "上海市, 徐汇区"), shanghai);

        ((ViewGroup) screen.findViewById(R.id.search_result_container)).getChildAt(1).performClick();
        // Tapping the second row returns that station, with the district name as stationName.
        StationInfo row = choice(screen);
        assertEquals("上海市", row.getProvinceName());
        assertEquals("徐汇区", row.getStationName());

        // A hot city of the grid returns its province and full name.
        screen = openForResult(mgmt, R.id.btnAddCity, 2);
        // The hot-city grid is a TableLayout of 8 rows, and the loop scans every cell for the one
        // that reads 杭州.
        TableLayout hot = screen.findViewById(R.id.hot_city_container);
        assertEquals(8, hot.getChildCount());
        TextView hangzhou = null;
        for (int r = 0; r < hot.getChildCount(); r++)
            for (int c = 0; c < ((TableRow) hot.getChildAt(r)).getChildCount(); c++) {
                View cell = ((TableRow) hot.getChildAt(r)).getChildAt(c);
                if (cell instanceof TextView && ((TextView) cell).getText().toString().equals("杭州")) hangzhou = (TextView) cell;
            }
        // A hot city returns a StationInfo whose station name is the full city name, not the
        // grid's short label.
        hangzhou.performClick();
        StationInfo hotCity = choice(screen);
        assertEquals("浙江省", hotCity.getProvinceName());
        assertEquals("杭州市", hotCity.getStationName());
    }

    @Test
    public void searchesFromTwoCharactersOfTrimmedText() throws Exception {
        // Signing in prepares the session and the service; the search screen is then built
        // directly.
        SignIn.home("13900000000");
        final AtomicInteger searches = new AtomicInteger();
        CitySearchActivity screen = Robolectric.setupActivity(CitySearchActivity.class);
        // Each AsyncTask started from here on is counted and then handed to the real thread pool,
        // so the count is the number of searches started.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            searches.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
        });
        TextView box = screen.findViewById(R.id.searchview_city_search);
        View clear = screen.findViewById(R.id.image_delete);

        // Fewer than two characters, blanks not counted, start no search; the clear button shows for any text.
        for (String text : new String[]{"北", "  北 ", " "}) {
            // Setting the text triggers the screen's reaction to typing. One character, even
            // padded with blanks, starts no task, and neither do blanks alone.
            box.setText(text);
            assertEquals(text, 0, searches.get());
        }
        assertEquals(View.INVISIBLE, clear.getVisibility());
        box.setText("北 ");
        // The clear button stayed hidden for the blank-only text left by the loop and shows for 北
        // with a trailing blank, which still starts no search.
        assertEquals(View.VISIBLE, clear.getVisibility());
        assertEquals(0, searches.get());

        // Two characters search, with the blanks around them left out; each search replaces the rows.
        List<String> beijing = search(screen, " 北京 ", new ArrayList<String>());
        // Exactly one task ran, for the two trimmed characters.
        assertEquals(1, searches.get());
        assertEquals(Arrays.asList("北京市, 海淀区", "北京市, 朝阳区"), beijing);
        // The request URL is rebuilt from the trimmed name, URL-encoded, and the screen's
        // timestamp key. A file at its cache path shows that the search asked for 北京 without the
        // blanks.
        String asked = "https://api.weather.example/mdsx/api/data/city/search?name=" + Converter.URLEncoder("北京")
                + "&t=" + TimeUtils.GetTimeStamp(CitySearchActivity.class.getName());
        assertTrue(new File(UriCacheManager.getInstance().ConvertUri2Path(asked)).isFile());
        // 朝阳 narrows the rows to one and counts as the second search.
        assertEquals(Arrays.asList("北京市, 朝阳区"), search(screen, "朝阳", beijing));
        assertEquals(2, searches.get());

        // The clear button empties the box and hides itself without a search.
        clear.performClick();
        // Clearing empties the text, hides the button and starts no third search.
        assertEquals("", box.getText().toString());
        assertEquals(View.INVISIBLE, clear.getVisibility());
        assertEquals(2, searches.get());
    }

    @Test
    public void anAnswerThatIsNotAListKeepsTheRows() throws Exception {
        // Signing in provides the salt that cache() encodes the planted answer with.
        SummaryActivity home = SignIn.home("13900000000");
        CitySearchActivity screen = Robolectric.setupActivity(CitySearchActivity.class);
        List<String> shanghai = search(screen, "上海", new ArrayList<String>());
        // Plants a non-JSON body in the cache for the 天津 query, so that the search gets this body
        // as its answer.
        cache("https://api.weather.example/mdsx/api/data/city/search?name=" + Converter.URLEncoder("天津")
                + "&t=" + TimeUtils.GetTimeStamp(CitySearchActivity.class.getName()), "<html>", home);
        // The task runs as it starts, so an error that escapes it fails the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((TextView) screen.findViewById(R.id.searchview_city_search)).setText("天津");
        // With the task run inline, idling the looper delivers whatever the task posted, and the
        // rows from 上海 must stay in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shanghai, shown((ViewGroup) screen.findViewById(R.id.search_result_container)));
    }
}
