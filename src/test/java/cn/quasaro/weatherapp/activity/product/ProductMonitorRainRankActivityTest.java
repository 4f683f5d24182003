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
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.view.ColumnChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 降水量排行 from the rain map, and the station chart (降水时间序列) that a row opens. */
@RunWith(RobolectricTestRunner.class)
public class ProductMonitorRainRankActivityTest {

    @Test
    public void pagesPerTimeRankLargestFirstPageOnScrollAndSearch() throws Exception {
        final ProductMonitorRainRankActivity screen = openRank("72小时");
        assertEquals(4, ((ViewPager) screen.findViewById(R.id.viewpager_tab)).getCurrentItem());
        final ViewPager pages = screen.viewpager_station;
        int last = screen.list.length - 1;
        assertEquals(24, screen.list.length);
        assertEquals(last, pages.getCurrentItem());
        StationRainRankView page = page(screen, last);
        String count = Ui.text(page, R.id.txt_rain_rank_count);
        int n = Integer.parseInt(count.replaceAll("共 (\\d+) 站点出现降水", "$1"));
        List<String[]> rows = rows(page);
        assertEquals(Math.min(15, n), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(rows.get(i)[0].startsWith((i + 1) + ". "));
            assertTrue(rows.get(i)[1].matches("\\d+\\.\\d mm"));
            if (i > 0) assertTrue(value(rows.get(i - 1)) >= value(rows.get(i)));
        }
        Ui.swipeUp(page.findViewById(R.id.scrollview_rank));
        assertEquals(Math.min(30, n), rows(page).size());
        assertTrue(n <= 30);

        List<String[]> all = rows(page);
        row(page, 2).performClick();
        String id = Screens.nextStarted(screen, 1000).getStringExtra("stationId");

        page.findViewById(R.id.linear_rain_search_container).performClick();
        EditText search = (EditText) page.findViewById(R.id.edit_searview_content);
        search.setText(id);
        assertEquals(1, rows(page).size());
        assertEquals(all.get(2)[0], rows(page).get(0)[0]);
        row(page, 0).performClick();
        Intent chart = Screens.nextStarted(screen, 1000);
        assertEquals(ProductMonitorRainChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(id, chart.getStringExtra("stationId"));
        String name = all.get(1)[0].substring(all.get(1)[0].indexOf('-') + 1);
        String province = all.get(0)[0].substring(all.get(0)[0].indexOf(' ') + 1, all.get(0)[0].indexOf('-'));
        for (String query : new String[]{name, province}) {
            search.setText(query);
            List<String> expected = new ArrayList<>();
            for (String[] row : all) if (row[0].contains(query)) expected.add(row[0]);
            List<String> shown = new ArrayList<>();
            for (String[] row : rows(page)) shown.add(row[0]);
            assertEquals(expected, shown);
        }

        page.findViewById(R.id.txt_search_cancle).performClick();
        assertEquals(Math.min(15, n), rows(page).size());
        assertEquals(View.GONE, page.findViewById(R.id.linear_search_product_rain_rank_contaner).getVisibility());

        pages.beginFakeDrag();
        pages.fakeDragBy(pages.getWidth() * 0.8f);
        pages.endFakeDrag();
        Ui.idleFor(1000);
        assertEquals(last - 1, pages.getCurrentItem());
        assertTrue(Ui.text(page(screen, last - 1), R.id.txt_rain_rank_count).matches("共 \\d+ 站点出现降水"));
    }

    @Test
    public void aRowOpensTheStationsHourlyAndDailyColumns() throws Exception {
        ProductMonitorRainRankActivity screen = openRank("24小时");
        StationRainRankView page = page(screen, screen.list.length - 1);
        String[] first = rows(page).get(0);
        row(page, 0).performClick();
        final ProductMonitorRainChartActivity chart = Screens.open(Screens.nextStarted(screen, 1000));
        assertEquals(first[0].replaceAll("1\\. (.*)-(.*)", "$1 - $2"), Ui.text(chart.getWindow().getDecorView(), R.id.txt_rain_rank_time));
        Ui.waitFor(() -> columns(chart.chart_rain_h24).getColumns().size() == 24 && columns(chart.chart_rain_d7).getColumns().size() == 7);

        for (Column c : columns(chart.chart_rain_h24).getColumns()) assertTrue(c.getValues().get(0).getValue() >= 0);
        List<AxisValue> hours = columns(chart.chart_rain_h24).getAxisXBottom().getValues();
        assertEquals(0, (int) hours.get(0).getValue());
        assertEquals(23, (int) hours.get(hours.size() - 1).getValue());
        for (AxisValue v : hours) assertTrue(new String(v.getLabelAsChars()).matches("\\d{1,2}:00|\\d{1,2}日"));
        List<AxisValue> days = columns(chart.chart_rain_d7).getAxisXBottom().getValues();
        assertEquals(7, days.size());
        for (AxisValue v : days) assertTrue(new String(v.getLabelAsChars()).matches("\\d{1,2}-\\d{2}"));
        assertEquals("降水量(mm)", columns(chart.chart_rain_d7).getAxisYLeft().getName());
    }

    /** From the rain map at the given hours, 降水排行, with its newest page loaded. */
    static ProductMonitorRainRankActivity openRank(String hours) throws Exception {
        ProductMonitorRainMapActivity map = Ui.openTile("ProductMonitorRainMapActivity");
        Ui.waitFor(() -> Ui.stationsDrawn(map.getWindow().getDecorView()));
        Ui.choose(map.getWindow().getDecorView(), hours);
        Ui.labelled(map.getWindow().getDecorView(), "降水排行").performClick();
        final ProductMonitorRainRankActivity screen = Screens.open(Screens.nextStarted(map, 1000));
        Ui.waitFor(() -> screen.list != null && page(screen, screen.list.length - 1) != null);
        return screen;
    }

    /** The loaded page of the k-th time: its header spans the type's hours up to that time. */
    static StationRainRankView page(ProductMonitorRainRankActivity screen, int k) throws Exception {
        int hours = Integer.parseInt(screen.currType.substring(2));
        String header = Ui.span(Ui.parse(screen.list[k], "yyyyMMddHH"), hours);
        for (StationRainRankView page : Ui.all(screen.viewpager_station, StationRainRankView.class))
            if (Ui.text(page, R.id.txt_rain_rank_time).equals(header)) return page;
        return null;
    }

    /** Each shown row's name and value. */
    static List<String[]> rows(View page) {
        return rowsIn((LinearLayout) page.findViewById(R.id.layout_rain_rank_container));
    }

    static List<String[]> rowsIn(LinearLayout list) {
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(new String[]{Ui.text(list.getChildAt(i), R.id.txt_rain_rank_name), Ui.text(list.getChildAt(i), R.id.txt_rain_rank_value)});
        return rows;
    }

    static View row(View page, int i) {
        return ((LinearLayout) page.findViewById(R.id.layout_rain_rank_container)).getChildAt(i);
    }

    static double value(String[] row) {
        return Double.parseDouble(row[1].replaceAll("[^0-9.-]", ""));
    }

    static ColumnChartData columns(ColumnChartView chart) {
        return chart.getColumnChartData();
    }
}
