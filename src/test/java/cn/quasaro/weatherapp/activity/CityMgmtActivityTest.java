/*
 * Tests the city list screen, CityMgmtActivity, reached both from the weather screen's menu and
 * built directly. The helpers open a screen started for a result, hand a finished screen's result
 * back through Robolectric's shadows, read the row names once the ListView has laid them out, and
 * read the city list from the service and from the CityListKey preference. The first test follows
 * an added city from the search screen into the list, the weather pager, the preference, the
 * service and a later sign-in, then removes it. The second seeds CityListKey and checks row order,
 * removal, search results and the chosen index.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.quasaro.data.CityCode;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.chartLabels;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.cityIntent;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.hourLabels;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CityMgmtActivityTest {

    /** Taps a screen's view that starts another for a result; checks the request code, opens it. */
    static <T extends Activity> T openForResult(Activity from, int viewId, int requestCode) throws Exception {
        // The click must start the screen for a result. The same intent must also be the next
        // plainly started activity, which takes it off that queue so a later Screens.nextStarted
        // does not return it. It is then built as a live activity.
        from.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(started.intent, shadowOf(from).getNextStartedActivity());
        return Screens.open(started.intent);
    }

    /** Hands a finished screen's result back to the screen that started it. */
    static void returnResult(Activity finished, Activity to) {
        // Only a screen that has called finish has a result to give. receiveResult matches the
        // finished screen's own intent to its request and delivers the result code and intent to
        // the starter, as the system does when that screen closes.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The city names of the list's rows, once laid out. */
    static List<String> rows(final Activity mgmt, final int count) throws Exception {
        final ListView list = mgmt.findViewById(R.id.listView);
        // Rows exist only after the adapter is filled and the list is laid out, so the looper is
        // driven until exactly count rows are present. Any other count fails after 2 s.
        assertTrue(Screens.idleUntil(() -> list.getChildCount() == count, 2000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count; i++) names.add(text(list.getChildAt(i), R.id.txtCityName));
        return names;
    }

    static View row(Activity mgmt, int i) {
        return ((ViewGroup) mgmt.findViewById(R.id.listView)).getChildAt(i);
    }

    static void choose(Activity mgmt, int i) {
        ListView list = mgmt.findViewById(R.id.listView);
        // performItemClick runs the list's item-click listener as a tap would, passing the row
        // view, its position and the adapter's id for it.
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
    }

    static String serviceCities(String phone) {
        // The city list that the service holds for the phone, as the raw response content of the
        // same call the app uses.
        return ApiCaller.SyncPreference(phone).getContent();
    }

    static String savedCities() {
        // The raw JSON that the app keeps under CityListKey in its shared preferences.
        return new SharedPreferenceUtils(RuntimeEnvironment.getApplication()).getString("CityListKey");
    }

    @Test
    public void addsThroughSearchChoosesAndKeepsTheCityForTheNextSignIn() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        final CityWeatherActivity weather = Screens.open(cityIntent(home, "北京市", "北京市", "海淀区", "中关村南大街"));
        final ViewPager pager = weather.findViewById(R.id.viewpager_cityweatherdetail);
        // This user starts with no saved cities, so the pager holds only the place from the
        // intent.
        assertEquals(1, pager.getAdapter().getCount());

        // The menu opens the city list for a result: the place of the weather screen, not removable.
        CityMgmtActivity mgmt = openForResult(weather, R.id.btnMore, 1);
        // The place row is labelled with province and district plus the 当前位置 mark, and its remove
        // button is hidden.
        assertEquals(Arrays.asList("北京市海淀区（当前位置）"), rows(mgmt, 1));
        assertEquals(View.GONE, row(mgmt, 0).findViewById(R.id.btnRemoveCity).getVisibility());

        // Adding goes through the search screen, which answers 2 with the chosen station.
        final CitySearchActivity search = openForResult(mgmt, R.id.btnAddCity, 2);
        ((TextView) search.findViewById(R.id.searchview_city_search)).setText("杭州");
        final ViewGroup results = search.findViewById(R.id.search_result_container);
        // Results come from a background search, so the looper is driven until at least one row
        // exists.
        assertTrue(Screens.idleUntil(() -> results.getChildCount() > 0, 8000));
        assertEquals("浙江省, 西湖区", text(results.getChildAt(0), R.id.txt_city_search_title));
        results.getChildAt(0).performClick();
        // Tapping a result finishes the search screen with result code 2, the code the list screen
        // takes as a new city.
        assertEquals(2, shadowOf(search).getResultCode());
        returnResult(search, mgmt);
        assertEquals(Arrays.asList("北京市海淀区（当前位置）", "浙江省西湖区"), rows(mgmt, 2));
        // The saved list leaves out the place row, so it holds one city, the added one, with its
        // province and district stored apart.
        final String saved = savedCities();
        List<CityCode> cities = JSON.parseArray(saved, CityCode.class);
        assertEquals(1, cities.size());
        assertEquals("浙江省", cities.get(0).getProvince());
        assertEquals("西湖区", cities.get(0).getDistrict());
        // The list is also sent to the service in the background. Polling the service until its
        // list contains the district shows that the upload took place.
        assertTrue(Screens.idleUntil(() -> serviceCities("13700000000").contains("西湖区"), 4000));

        // Choosing the added city returns 1 with its row; the weather screen shows it.
        choose(mgmt, 1);
        // Choosing a row returns code 1 with the row's position in SelectedCityIndex. Position 1
        // is the first saved city, because the place row is 0.
        assertEquals(1, shadowOf(mgmt).getResultCode());
        assertEquals(1, shadowOf(mgmt).getResultIntent().getIntExtra("SelectedCityIndex", -1));
        returnResult(mgmt, weather);
        // The weather screen rebuilds its pager from the returned result: two pages, with the
        // chosen one showing.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("浙江省西湖区", text(weather, R.id.txtTitle));
        // The chart must match the service's hourly forecast for the added city, queried with an
        // empty city name, taking as many trailing labels as the chart shows.
        assertTrue(Screens.idleUntil(() -> !chartLabels(weather).isEmpty()
                && chartLabels(weather).equals(hourLabels("浙江省", "", "西湖区", chartLabels(weather).size())), 8000));

        // The next sign-in brings the list back from the service.
        new SharedPreferenceUtils(home).putString("CityListKey", "");
        // The local list was cleared first, so a list that comes back can only have come from the
        // service at sign-in. It must equal the earlier saved JSON exactly.
        home = SignIn.home("13700000000");
        assertEquals(saved, savedCities());
        CityWeatherActivity again = Screens.open(cityIntent(home, "北京市", "北京市", "海淀区", "中关村南大街"));
        ViewPager pages = again.findViewById(R.id.viewpager_cityweatherdetail);
        // Two pages again: the place and the restored city.
        assertEquals(2, pages.getAdapter().getCount());

        // Removing the row saves the shorter list here and at the service; Back reloads the pages.
        mgmt = openForResult(again, R.id.btnMore, 1);
        // Waits for both rows before tapping the second row's remove button.
        rows(mgmt, 2);
        row(mgmt, 1).findViewById(R.id.btnRemoveCity).performClick();
        assertEquals(Arrays.asList("北京市海淀区（当前位置）"), rows(mgmt, 1));
        // What remains saved is an empty JSON array, because the place row is never saved.
        assertEquals("[]", savedCities());
        assertTrue(Screens.idleUntil(() -> !serviceCities("13700000000").contains("西湖区"), 4000));
        // Back after a change finishes the screen with a result, so the weather screen reloads and
        // drops the removed page.
        mgmt.onBackPressed();
        returnResult(mgmt, again);
        assertEquals(1, pages.getAdapter().getCount());
    }

    @Test
    public void citiesAreAddedAndRemovedInCityListKeyWithTheGpsCityFirst() throws Exception {
        // Clears the in-memory session so that no signed-in user carries over. The screen is then
        // built directly with a GPS place, without signing in.
        SignIn.clearSession();
        SharedPreferenceUtils pref = new SharedPreferenceUtils(RuntimeEnvironment.getApplication());
        // Seeds two saved cities. The screen is expected to list the GPS place first and the saved
        // cities after it, in stored order.
        pref.putString("CityListKey", "[{\"province\":\"江苏省\",\"city\":\"南京市\",\"district\":\"玄武区\",\"street\":\"\",\"fromGPS\":false},"
                + "{\"province\":\"浙江省\",\"city\":\"杭州市\",\"district\":\"西湖区\",\"street\":\"\",\"fromGPS\":false}]");
        CityCode gps = new CityCode();
        gps.setProvince("北京市");
        gps.setCity("北京市");
        gps.setDistrict("海淀区");
        gps.setStreet("中关村南大街");
        gps.setFromGPS(true);
        // The GPS place reaches the screen as JSON in the gpsCityCode extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityMgmtActivity.class).putExtra("gpsCityCode", JSON.toJSONString(gps));
        CityMgmtActivity mgmt = Robolectric.buildActivity(CityMgmtActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("北京市海淀区（当前位置）", "江苏省玄武区", "浙江省西湖区"), rows(mgmt, 3));
        // Only the GPS row hides its remove button.
        assertEquals(View.GONE, row(mgmt, 0).findViewById(R.id.btnRemoveCity).getVisibility());
        assertEquals(View.VISIBLE, row(mgmt, 2).findViewById(R.id.btnRemoveCity).getVisibility());

        // Removing a row drops that city only; a change alone makes Back return 1 with the GPS city.
        row(mgmt, 1).findViewById(R.id.btnRemoveCity).performClick();
        assertEquals(Arrays.asList("北京市海淀区（当前位置）", "浙江省西湖区"), rows(mgmt, 2));
        // The result is already set by the removal, before any Back: code 1, with index 0 pointing
        // at the GPS row.
        assertEquals(1, shadowOf(mgmt).getResultCode());
        assertEquals(0, shadowOf(mgmt).getResultIntent().getIntExtra("SelectedCityIndex", -1));

        // A search result is added last; leaving the search without a choice adds nothing.
        mgmt.findViewById(R.id.btnAddCity).performClick();
        Intent search = shadowOf(mgmt).getNextStartedActivityForResult().intent;
        // A cancelled search with no data must add nothing. A result with code 2 and SearchResult
        // JSON then adds the station last. Its province and station are both 上海市, yet the row
        // reads 上海市 only once.
        shadowOf(mgmt).receiveResult(search, Activity.RESULT_CANCELED, null);
        shadowOf(mgmt).receiveResult(search, 2, new Intent().putExtra("SearchResult", "{\"provinceName\":\"上海市\",\"stationName\":\"上海市\"}"));
        assertEquals(Arrays.asList("北京市海淀区（当前位置）", "浙江省西湖区", "上海市"), rows(mgmt, 3));

        // CityListKey holds the saved cities in row order, without the GPS city.
        List<CityCode> saved = JSON.parseArray(savedCities(), CityCode.class);
        // The GPS place never enters CityListKey, and no saved entry is marked fromGPS.
        assertEquals(2, saved.size());
        assertEquals("西湖区", saved.get(0).getDistrict());
        assertEquals("上海市", saved.get(1).getDistrict());
        for (CityCode c : saved) assertFalse(c.isFromGPS());

        // Choosing a row returns its position, counting the GPS city as 0.
        choose(mgmt, 2);
        // Choosing row 2 returns 2 and finishes the screen at once.
        assertEquals(2, shadowOf(mgmt).getResultIntent().getIntExtra("SelectedCityIndex", -1));
        assertTrue(mgmt.isFinishing());
    }
}
