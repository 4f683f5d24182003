/*
 * Drives the temperature ranking screen in a Robolectric run. It opens the screen from the
 * temperature map with a product chosen, then checks which tab and time page it lands on, flips
 * the sort order and scrolls to load every row. It then searches for one station and follows a row
 * into the station chart. openRank hands back the screen with its newest page loaded, and page
 * finds the page of a given time by the header text that the current type gives that time. rows,
 * row, ordered, province and searchShows are borrowed from the rain ranking test.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.activity.widgets.StationTemperatureRankView;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.ordered;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.province;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.row;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.rows;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.searchShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 气温排行 from the temperature map's 排行, and the station chart (气温时间序列) that a row opens. */
@RunWith(RobolectricTestRunner.class)
public class ProductMonitorTemperatureRankActivityTest {

    @Test
    public void tabsPagesSortToggleSearchAndTheChartARowOpens() throws Exception {
        // Choosing 最低气温 lands on the third tab, index 2. The screen then holds seven times, with
        // the pager on the last and newest one.
        ProductMonitorTemperatureRankActivity screen = openRank("最低气温");
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpager_tab)).getCurrentItem());
        assertEquals(7, screen.list.length);
        assertEquals(6, screen.viewpager_station.getCurrentItem());
        StationTemperatureRankView page = page(screen, 6);
        assertEquals("升序", Ui.text(page, R.id.txt_temperature_order));
        assertEquals("共 24 站点", Ui.text(page, R.id.txt_rain_rank_count));
        // Before scrolling, only 15 of the 24 stations are listed. After the swipe up, all 24 rows
        // are present, which is how the scroll is checked.
        assertEquals(15, rows(page).size());
        ordered(rows(page), true, "°C");

        page.findViewById(R.id.linear_temperature_order_container).performClick();
        assertEquals("降序", Ui.text(page, R.id.txt_temperature_order));
        Ui.swipeUp(page.findViewById(R.id.scrollview_rank));
        List<String[]> descending = rows(page);
        assertEquals(24, descending.size());
        ordered(descending, false, "°C");

        // The fourth descending row starts the chart. Its stationId is read here only so that it
        // can be typed into the search below.
        row(page, 3).performClick();
        String id = Screens.nextStarted(screen, 1000).getStringExtra("stationId");
        page.findViewById(R.id.linear_temperature_search_container).performClick();
        EditText search = (EditText) page.findViewById(R.id.edit_searview_content);
        search.setText(id);
        assertEquals(1, rows(page).size());
        // The single search hit must be the same row as the fourth descending one, so the id
        // matches exactly one station.
        assertEquals(descending.get(3)[0], rows(page).get(0)[0]);
        row(page, 0).performClick();
        Intent intent = Screens.nextStarted(screen, 1000);
        assertEquals(id, intent.getStringExtra("stationId"));
        // The search is checked again against the whole descending list, using the province of its
        // top row.
        searchShows(search, page, descending, province(descending.get(0)));

        Ui.click(screen.slidingTabLayout, "24小时变温");
        // The tab switch reloads the data asynchronously. page returns null until a page with the
        // right header and at least one row exists, so the wait polls for the last of the 24 Delta
        // pages.
        Ui.waitFor(() -> "Delta".equals(screen.currType) && screen.list.length == 24 && page(screen, 23) != null);
        StationTemperatureRankView delta = page(screen, 23);
        // For the change product, the order labels read 降温 and 升温. 降温 lists values ascending, 升温
        // descending.
        assertEquals("降温", Ui.text(delta, R.id.txt_temperature_order));
        ordered(rows(delta), true, "°C");
        delta.findViewById(R.id.linear_temperature_order_container).performClick();
        assertEquals("升温", Ui.text(delta, R.id.txt_temperature_order));
        ordered(rows(delta), false, "°C");

        // The chart: the station's 24 hourly temperatures, and 7 days of maxima (red) over minima (blue).
        ProductMonitorTemperatureChartActivity chart = Screens.open(intent);
        // The row text is rewritten into the chart's header form, so "4. A-B" becomes "A - B".
        assertEquals(descending.get(3)[0].replaceAll("\\d+\\. (.*)-(.*)", "$1 - $2"), Ui.text(chart.getWindow().getDecorView(), R.id.txt_temp_rank_time));
        // Both charts fill asynchronously, so the wait needs 24 hourly points and two daily lines.
        // In the daily chart, the maxima come first.
        Ui.waitFor(() -> lines(chart.chart_temp_h24).get(0).getValues().size() == 24 && lines(chart.chart_temp_d7).size() == 2);
        assertEquals(1, lines(chart.chart_temp_h24).size());
        Line max = lines(chart.chart_temp_d7).get(0), min = lines(chart.chart_temp_d7).get(1);
        assertEquals(0xFFFF0000, max.getColor());
        assertEquals(0xFF0000FF, min.getColor());
        assertEquals(7, max.getValues().size());
        assertEquals(7, min.getValues().size());
        // Each day's maximum must lie at or above that day's minimum.
        for (int i = 0; i < 7; i++) assertTrue(max.getValues().get(i).getY() >= min.getValues().get(i).getY());
        // The daily chart carries one bottom-axis label per day.
        assertEquals(7, chart.chart_temp_d7.getLineChartData().getAxisXBottom().getValues().size());
    }

    /** From the temperature map showing the product, 排行, with its newest page loaded. */
    static ProductMonitorTemperatureRankActivity openRank(String product) throws Exception {
        // openMap returns only once the station balls of the newest time are drawn. That lets
        // choose tell a redraw from the first drawing.
        ProductMonitorTemperatureMapActivity map = Ui.openMap("ProductMonitorTemperatureMapActivity");
        Ui.choose(map, product);
        Ui.click(map.getWindow().getDecorView(), "排行");
        // Takes the intent that the map launched within a second and opens it as the rank screen.
        final ProductMonitorTemperatureRankActivity screen = Screens.open(Screens.nextStarted(map, 1000));
        // list stays null until the times arrive. Its last index is the newest page, which is the
        // one shown first.
        Ui.waitFor(() -> screen.list != null && page(screen, screen.list.length - 1) != null);
        return screen;
    }

    /** The loaded page of the k-th time, found by the header that its type gives that time. */
    static StationTemperatureRankView page(ProductMonitorTemperatureRankActivity screen, int k) throws Exception {
        // Each list entry is a time written as yyyyMMddHH and read in GMT+8.
        Date end = Ui.parse(screen.list[k], "yyyyMMddHH");
        // ET1 shows the hour ending at the time, so 2016-08-10 14时 gives "08月10日13时-14时". Delta
        // shows the end first, then the start 24 h earlier: "08月10日14时-09日14时". Any other type
        // shows the day alone: "08月10日".
        String header = screen.currType.equals("ET1") ? Ui.span(end, 1)
                : screen.currType.equals("Delta") ? Ui.format(end, "MM月dd日HH时") + "-" + Ui.format(new Date(end.getTime() - 24 * 3600000L), "dd日HH时")
                : Ui.format(end, "MM月dd日");
        // Pages of other times, and pages not yet filled, are passed over. No match yields null,
        // which the callers' waits poll on.
        for (StationTemperatureRankView page : Ui.views(screen.viewpager_station, StationTemperatureRankView.class))
            if (Ui.text(page, R.id.txt_rain_rank_time).equals(header) && rows(page).size() > 0) return page;
        return null;
    }

    static List<Line> lines(LineChartView chart) {
        // Copies the chart's lines into a new list that can be read by index.
        return new ArrayList<>(chart.getLineChartData().getLines());
    }
}
