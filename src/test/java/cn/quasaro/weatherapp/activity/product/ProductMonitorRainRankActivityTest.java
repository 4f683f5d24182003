/*
 * Tests for the rain rank screen, reached the way a user gets there: from the rain map by
 * openRank. The first test checks the per-time pages, row order, paging by scroll, search by name,
 * province and id, and the chart that a row opens. The second holds background tasks so that an
 * earlier tab's reply lands after the later tab's. The static helpers find a loaded page by its
 * header text and read rows as name/value pairs. They are package-visible so other tests can reuse
 * them.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.activity.widgets.StationRainRankView;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;

import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.hold;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.offline;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorAirActivityTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 降水量排行 from the rain map, and the station chart (降水时间序列) that a row opens. */
@RunWith(RobolectricTestRunner.class)
public class ProductMonitorRainRankActivityTest {

    /**
     * For 72 hours the type tab is at index 4, and the pager holds 24 times with the newest (last)
     * one open. A page first shows min(15, n) rows and, after a swipe up, min(30, n); for n = 40
     * that is 15, then 30.
     */
    @Test
    public void pagesPerTimeRowsLargestFirstSearchAndTheChartARowOpens() throws Exception {
        ProductMonitorRainRankActivity screen = openRank("72小时");
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.viewpager_tab)).getCurrentItem());
        ViewPager pages = screen.viewpager_station;
        int last = screen.list.length - 1;
        assertEquals(24, screen.list.length);
        assertEquals(last, pages.getCurrentItem());
        StationRainRankView page = page(screen, last);
        // The header "共 n 站点出现降水" is reduced to n by the regex replacement; a different header
        // would make parseInt throw.
        int n = Integer.parseInt(Ui.text(page, R.id.txt_rain_rank_count).replaceAll("共 (\\d+) 站点出现降水", "$1"));
        assertEquals(Math.min(15, n), rows(page).size());
        Ui.swipeUp(page.findViewById(R.id.scrollview_rank));
        List<String[]> all = rows(page);
        assertEquals(Math.min(30, n), all.size());
        ordered(all, false, " mm");

        // The third row's station id is kept so a later id search can be checked against the same
        // row.
        row(page, 2).performClick();
        String id = Screens.nextStarted(screen, 1000).getStringExtra("stationId");
        page.findViewById(R.id.linear_rain_search_container).performClick();
        EditText search = (EditText) page.findViewById(R.id.edit_searview_content);
        // Search matches on the part after '-' (the name) and on the province. Searching by id
        // leaves only the third row, even though the id does not appear in the row text.
        searchShows(search, page, all, all.get(1)[0].substring(all.get(1)[0].indexOf('-') + 1));
        searchShows(search, page, all, province(all.get(0)));
        search.setText(id);
        assertEquals(1, rows(page).size());
        assertEquals(all.get(2)[0], rows(page).get(0)[0]);
        row(page, 0).performClick();
        Intent intent = Screens.nextStarted(screen, 1000);
        assertEquals(id, intent.getStringExtra("stationId"));
        page.findViewById(R.id.txt_search_cancle).performClick();
        assertEquals(Math.min(15, n), rows(page).size());

        // Dragging right by 80% of the width settles one page back, on the next-older time, whose
        // page must load its own count.
        pages.beginFakeDrag();
        pages.fakeDragBy(pages.getWidth() * 0.8f);
        pages.endFakeDrag();
        Ui.idleFor(1000);
        assertEquals(last - 1, pages.getCurrentItem());
        assertTrue(Ui.text(page(screen, last - 1), R.id.txt_rain_rank_count).matches("共 \\d+ 站点出现降水"));

        // The chart: the station's 24 hourly columns (ends, 3-hourly ticks and midnight labelled) and 7 daily ones.
        ProductMonitorRainChartActivity chart = Screens.open(intent);
        // The greedy first group splits at the last '-', so "3. 广东-广州" becomes "广东 - 广州".
        assertEquals(all.get(2)[0].replaceAll("\\d+\\. (.*)-(.*)", "$1 - $2"), Ui.text(chart.getWindow().getDecorView(), R.id.txt_rain_rank_time));
        Ui.waitFor(() -> chart.chart_rain_h24.getColumnChartData().getColumns().size() == 24
                && chart.chart_rain_d7.getColumnChartData().getColumns().size() == 7);
        // The hourly axis runs from 0 to 23, and every label is either "H:00" or a day "D日"; daily
        // labels are "M-DD".
        List<AxisValue> hours = chart.chart_rain_h24.getColumnChartData().getAxisXBottom().getValues();
        assertEquals(0, (int) hours.get(0).getValue());
        assertEquals(23, (int) hours.get(hours.size() - 1).getValue());
        for (AxisValue v : hours) assertTrue(new String(v.getLabelAsChars()).matches("\\d{1,2}:00|\\d{1,2}日"));
        List<AxisValue> days = chart.chart_rain_d7.getColumnChartData().getAxisXBottom().getValues();
        assertEquals(7, days.size());
        for (AxisValue v : days) assertTrue(new String(v.getLabelAsChars()).matches("\\d{1,2}-\\d{2}"));
        for (Column c : chart.chart_rain_h24.getColumnChartData().getColumns()) assertTrue(c.getValues().get(0).getValue() >= 0);
    }

    /** 6 hours' list, still loading when 24 hours is chosen, fails last and leaves the 24-hour pages. */
    @Test
    public void aTabOvertakenByTheNextIsDropped() throws Exception {
        ProductMonitorRainRankActivity screen = openRank("72小时");
        // Held tasks let the test choose their order: the task at index 1, from the 24-hour tap,
        // runs first. The one at index 0, from the 6-hour tap, runs after the network is cut, so
        // it fails last and must not replace the 24-hour type or pages.
        List<Runnable> held = hold();
        Ui.click(screen.slidingTabLayout, "6小时");
        Ui.click(screen.slidingTabLayout, "24小时");
        run(held, 1);
        offline(screen);
        run(held, 0);
        assertEquals("ER24", screen.currType);
        assertEquals(screen.list.length, screen.viewpager_station.getAdapter().getCount());
        assertTrue(screen.viewpager_station.getChildCount() > 0);
    }

    /** From the rain map at the given hours, 降水排行, with its newest page loaded. */
    static ProductMonitorRainRankActivity openRank(String hours) throws Exception {
        // The screen is only returned once its time list exists and the newest time's page is
        // among the pager's children.
        ProductMonitorRainMapActivity map = Ui.openMap("ProductMonitorRainMapActivity");
        Ui.choose(map, hours);
        Ui.click(map.getWindow().getDecorView(), "降水排行");
        final ProductMonitorRainRankActivity screen = Screens.open(Screens.nextStarted(map, 1000));
        Ui.waitFor(() -> screen.list != null && page(screen, screen.list.length - 1) != null);
        return screen;
    }

    /** The loaded page of the k-th time: its header spans the type's hours up to that time. */
    static StationRainRankView page(ProductMonitorRainRankActivity screen, int k) throws Exception {
        // The hours come from the type's suffix ("ER72" gives 72). A page is found by its header
        // span, and null is returned while that page is not yet created.
        int hours = Integer.parseInt(screen.currType.substring(2));
        String header = Ui.span(Ui.parse(screen.list[k], "yyyyMMddHH"), hours);
        for (StationRainRankView page : Ui.views(screen.viewpager_station, StationRainRankView.class))
            if (Ui.text(page, R.id.txt_rain_rank_time).equals(header)) return page;
        return null;
    }

    /** Rows numbered from 1, with one decimal and the unit, ascending or descending. */
    static void ordered(List<String[]> rows, boolean ascending, String unit) {
        // Ranks must count 1, 2, 3… with a ". " after each, and values must have exactly one
        // decimal followed by the unit. Comparisons are non-strict, so equal neighbours pass in
        // either order.
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(rows.get(i)[0].startsWith((i + 1) + ". "));
            assertTrue(rows.get(i)[1].matches("-?\\d+\\.\\d" + unit));
            if (i > 0) assertTrue(ascending ? value(rows.get(i - 1)) <= value(rows.get(i)) : value(rows.get(i - 1)) >= value(rows.get(i)));
        }
    }

    /** Typing the query shows the rows of the full list whose province or name holds it, with their ranks. */
    static void searchShows(EditText box, View list, List<String[]> all, String query) {
        // Expected rows keep the full list's order and text, rank numbers included, so search
        // results must keep their original ranks, not renumber.
        box.setText(query);
        List<String> expected = new ArrayList<>(), shown = new ArrayList<>();
        for (String[] row : all) if (row[0].contains(query)) expected.add(row[0]);
        for (String[] row : rows(list)) shown.add(row[0]);
        assertEquals(expected, shown);
    }

    /** The province of a row "n. province-name". */
    static String province(String[] row) {
        // The province is taken from the first space to the first '-': "1. 广东-广州" gives "广东".
        return row[0].substring(row[0].indexOf(' ') + 1, row[0].indexOf('-'));
    }

    /** Each shown row's name and value, in a rank page or in the given list. */
    static List<String[]> rows(View page) {
        // When the view has no rank container it is taken to be the list itself, which lets the
        // same reader work on a bare LinearLayout.
        LinearLayout list = page.findViewById(R.id.layout_rain_rank_container);
        if (list == null) list = (LinearLayout) page;
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(new String[]{Ui.text(list.getChildAt(i), R.id.txt_rain_rank_name), Ui.text(list.getChildAt(i), R.id.txt_rain_rank_value)});
        return rows;
    }

    static View row(View page, int i) {
        // Returns null when i is past the last shown row.
        return ((LinearLayout) page.findViewById(R.id.layout_rain_rank_container)).getChildAt(i);
    }

    static double value(String[] row) {
        // Everything but digits, '.' and '-' is stripped: "12.3 mm" gives 12.3.
        return Double.parseDouble(row[1].replaceAll("[^0-9.-]", ""));
    }
}
