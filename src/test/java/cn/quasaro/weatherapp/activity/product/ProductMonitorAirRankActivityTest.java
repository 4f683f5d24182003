/*
 * Tests the air-quality ranking screen opened from the air map. The screen has 24 hourly pages
 * with the newest selected. Each page holds a 15-row list, sorted descending, with an order toggle
 * and a search by name, province or station id, and a row tap opens the station chart. Other tests
 * cover a failed load while signed out, a tab switch that overtakes a slower load, and the chart's
 * column colours by band. The tests reuse the air map test's colour, hold, run and offline
 * helpers.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import cn.quasaro.network.UriCacheManager;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.widgets.SearchEditView;
import cn.quasaro.weatherapp.activity.widgets.StationAirRankView;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.DataService;

import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.colour;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.hold;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.offline;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductMonitorAirRankActivityTest {

    /** The rank screen as the air map's 排行 opens it. */
    static ProductMonitorAirRankActivity rank() throws Exception {
        // Waits for the map's cards before tapping 排行, then returns the started rank activity.
        ProductMonitorAirActivity air = Ui.openTile("ProductMonitorAirActivity");
        Ui.waitFor(() -> !ProductMonitorAirActivityTest.cards(Ui.map(air)).isEmpty());
        air.findViewById(R.id.btnAirRank).performClick();
        return Screens.open(Screens.nextStarted(air, 1000));
    }

    /** The page in view. */
    static StationAirRankView page(ProductMonitorAirRankActivity rank) {
        ViewPager pager = rank.findViewById(R.id.viewpager_station);
        // The page in view is the one whose left edge equals the pager's scroll offset, and the
        // method returns null while no page is laid out there.
        for (StationAirRankView p : Ui.views(pager, StationAirRankView.class))
            if (p.getLeft() == pager.getScrollX()) return p;
        return null;
    }

    static List<String> rows(StationAirRankView page) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = page.findViewById(R.id.layout_rain_rank_container);
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_rain_rank_name)).getText() + "="
                    + ((TextView) list.getChildAt(i).findViewById(R.id.txt_rain_rank_value)).getText());
        return rows;
    }

    static void search(StationAirRankView page, String text) {
        ((SearchEditView) page.findViewById(R.id.search_product_monitor_rain_rand)).edit_searview_content.setText(text);
    }

    static List<Float> values(List<String> rows) {
        List<Float> values = new ArrayList<>();
        for (String row : rows) values.add(Float.parseFloat(row.substring(row.indexOf('=') + 1)));
        return values;
    }

    @Test
    public void hourlyPagesSortedBothWaysSearchedAndOpeningTheChart() throws Exception {
        final ProductMonitorAirRankActivity rank = rank();
        final ViewPager pager = rank.findViewById(R.id.viewpager_station);
        Ui.waitFor(() -> page(rank) != null && Ui.text(page(rank), R.id.txt_rain_rank_count).equals("共 24 站"));
        assertEquals(24, pager.getAdapter().getCount());
        // The newest hour is the last of the 24 pages, at index 23.
        assertEquals(23, pager.getCurrentItem());
        // The list is asked with the current stamp, not served from an old copy.
        assertTrue(new File(UriCacheManager.getInstance().ConvertUri2Path("https://mds.quasaro.cn/mdsx/api/data/air/list?t="
                + TimeUtils.GetTimeStamp(ProductMonitorRainRankActivity.class.getName(), false, 2L))).isFile());
        StationAirRankView page = page(rank);
        String hour = Ui.text(page, R.id.txt_rain_rank_time);
        assertTrue(hour, hour.matches("\\d\\d月\\d\\d日\\d\\d时"));

        List<String> rows = rows(page);
        assertEquals(15, rows.size());
        // Row names begin with their rank, so the first row starts with "1. ".
        assertTrue(rows.get(0), rows.get(0).startsWith("1. "));
        List<Float> desc = values(rows);
        // Descending order means each value is no greater than the one before it.
        for (int i = 1; i < desc.size(); i++) assertTrue(desc.get(i - 1) >= desc.get(i));

        page.findViewById(R.id.linear_air_order_container).performClick();
        assertEquals("升序", Ui.text(page, R.id.txt_air_order));
        List<Float> asc = values(rows(page));
        for (int i = 1; i < asc.size(); i++) assertTrue(asc.get(i - 1) <= asc.get(i));
        // The smallest ascending value is at most the last descending one, consistent with the
        // same stations in reverse order.
        assertTrue(asc.get(0) <= desc.get(desc.size() - 1));
        page.findViewById(R.id.linear_air_order_container).performClick();
        assertEquals("降序", Ui.text(page, R.id.txt_air_order));
        // Toggling twice returns to exactly the original rows.
        assertEquals(rows, rows(page));

        page.findViewById(R.id.linear_rain_search_container).performClick();
        // The search matches a district name, a city, part or all of a province name, and a
        // station id such as 59431.
        search(page, "海淀");
        assertEquals(1, rows(page).size());
        assertTrue(rows(page).get(0).contains(". 北京海淀(北京)="));
        search(page, "重庆");
        assertTrue(rows(page).get(0).contains(". 重庆沙坪坝(重庆)="));
        search(page, "广东");
        assertEquals(2, rows(page).size());
        search(page, "广西壮族自治区");
        assertEquals(1, rows(page).size());
        search(page, "59431");
        assertEquals(1, rows(page).size());
        assertTrue(rows(page).get(0).contains(". 南宁南宁(广西壮族自治区)="));

        LinearLayout list = page.findViewById(R.id.layout_rain_rank_container);
        list.getChildAt(0).performClick();
        Intent chart = Screens.nextStarted(rank, 1000);
        assertEquals(ProductMonitorAirChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart gets the row's station id and its full display name as extras.
        assertEquals("59431", chart.getStringExtra("stationId"));
        assertEquals("南宁南宁(广西壮族自治区)", chart.getStringExtra("stationName"));

        // The page before is the hour before.
        pager.setCurrentItem(22, false);
        Ui.waitFor(() -> page(rank) != null && !Ui.text(page(rank), R.id.txt_rain_rank_time).equals(hour)
                && Ui.text(page(rank), R.id.txt_rain_rank_count).equals("共 24 站"));
    }

    /** Signed out, a page's load fails; the order button then has no list to sort and changes nothing. */
    @Test
    public void orderTapWithoutAListChangesNothing() throws Exception {
        // With the session cleared the page's load fails, so it has no list to sort.
        SignIn.clearSession();
        DataService.start();
        ProductMonitorAirRankActivity rank = Robolectric.buildActivity(ProductMonitorAirRankActivity.class,
                new Intent().putExtra("type", "aqi")).setup().get();
        // The page is built directly with the aqi type, a data file name and its own
        // IndicatorUtils, outside the pager.
        final StationAirRankView page = new StationAirRankView(rank, "aqi", "2026031508.json", new IndicatorUtils(rank));
        // The failure arrives in the background, so the wait is for the time label to get its
        // error text.
        Ui.waitFor(() -> !Ui.text(page, R.id.txt_rain_rank_time).isEmpty());
        page.findViewById(R.id.linear_air_order_container).performClick();
        assertEquals("对不起，无当前时次统计数据", Ui.text(page, R.id.txt_rain_rank_time));
        assertEquals("降序", Ui.text(page, R.id.txt_air_order));
    }

    /** PM 2.5's list, still loading when PM 10 is chosen, fails last and leaves PM 10's pages. */
    @Test
    public void aTabOvertakenByTheNextIsDropped() throws Exception {
        final ProductMonitorAirRankActivity rank = rank();
        Ui.waitFor(() -> page(rank) != null);
        List<Runnable> held = hold();
        // The PM 2.5 load is held at index 0 and the PM 10 load at index 1.
        Ui.click(rank.slidingTabLayout, "PM 2.5");
        Ui.click(rank.slidingTabLayout, "PM 10");
        // PM 10 runs first; the device then goes offline, so the PM 2.5 load runs last and fails.
        run(held, 1);
        offline(rank);
        run(held, 0);
        // The failed PM 2.5 load leaves the type at pm10 and its 24 pages in place.
        assertEquals("pm10", rank.currType);
        assertEquals(24, rank.viewpager_station.getAdapter().getCount());
        assertTrue(rank.viewpager_station.getChildCount() > 0);
    }

    static List<Column> columns(ProductMonitorAirChartActivity chart, int id) {
        return ((ColumnChartView) chart.findViewById(id)).getColumnChartData().getColumns();
    }

    @Test
    public void chartColumnsColouredByLevel() throws Exception {
        final ProductMonitorAirRankActivity rank = rank();
        Ui.waitFor(() -> page(rank) != null && Ui.text(page(rank), R.id.txt_rain_rank_count).equals("共 24 站"));
        ((LinearLayout) page(rank).findViewById(R.id.layout_rain_rank_container)).getChildAt(0).performClick();
        Intent intent = Screens.nextStarted(rank, 1000);
        final ProductMonitorAirChartActivity chart = Screens.open(intent);
        // Only the PM 10 chart is waited on for its 24 columns before all three charts are
        // checked.
        Ui.waitFor(() -> columns(chart, R.id.chart_air_pm10).size() == 24);
        assertEquals(intent.getStringExtra("stationName"), Ui.text(chart.getWindow().getDecorView(), R.id.txt_station_name));
        for (Column c : columns(chart, R.id.chart_air_aqi)) {
            SubcolumnValue v = c.getValues().get(0);
            // Each column's first subcolumn value is cut to an int and coloured by the same bands
            // as the map; for example, an AQI of 120 is level 2.
            assertEquals(colour((int) v.getValue(), 50, 100, 150, 200, 300), v.getColor());
        }
        for (Column c : columns(chart, R.id.chart_air_pm25)) {
            SubcolumnValue v = c.getValues().get(0);
            assertEquals(colour((int) v.getValue(), 35, 75, 115, 150, 250), v.getColor());
        }
        for (Column c : columns(chart, R.id.chart_air_pm10)) {
            SubcolumnValue v = c.getValues().get(0);
            assertEquals(colour((int) v.getValue(), 50, 150, 250, 350, 420), v.getColor());
        }
    }
}
