/*
 * Tests the rain accumulation search reached from the rain map's 降水过程 button: the default one-hour
 * range, the day and hour pickers, the two range refusals, the ranked list with its paging and
 * search box, and the chart opened from a row. pick drives the picker dialog that openPicker
 * brings up, and search presses the button and compares the latest toast, with null meaning no
 * toast.
 */
package cn.quasaro.weatherapp.activity.product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.view.ColumnChartView;

import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.ordered;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.province;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.rows;
import static cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivityTest.searchShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** 降水量累加 from the rain map's 降水过程: the hour pickers, the range checks, the list and the range chart. */
@RunWith(RobolectricTestRunner.class)
public class ProductMonitorRainDateSearchActivityTest {

    /**
     * One hour in milliseconds.
     */
    static final long HOUR = 3600000L;

    @Test
    public void pickersRangeChecksListSearchAndRangeChart() throws Exception {
        ProductMonitorRainMapActivity map = Ui.openMap("ProductMonitorRainMapActivity");
        Ui.click(map.getWindow().getDecorView(), "降水过程");
        final ProductMonitorRainDateSearchActivity screen = Screens.open(Screens.nextStarted(map, 1000));
        final View root = screen.getWindow().getDecorView();

        // Opens on the last whole hour at least 20 minutes old, one hour long, and lists it.
        long now = TimeUtils.GetNow().getTime();
        Date to = (Date) screen.edit_search_end_time.getTag();
        // The end lies on a whole hour and is 20 to 80 minutes old. With the clock at 10:35 it is
        // 10:00 (35 minutes); at 10:15 it is 09:00 (75 minutes).
        assertEquals(0, to.getTime() % HOUR);
        assertTrue(now - to.getTime() >= 20 * 60000 && now - to.getTime() < 80 * 60000);
        assertEquals(Ui.format(new Date(to.getTime() - HOUR), "MM月dd日HH时"), screen.edit_search_start_time.getText().toString());
        assertEquals(Ui.format(to, "MM月dd日HH时"), screen.edit_search_end_time.getText().toString());
        Ui.waitFor(() -> Ui.text(root, R.id.txt_rain_rank_count).matches("共\\d+站发生降水"));
        String oneHour = Ui.text(root, R.id.txt_rain_rank_count);

        // The start picker offers the days of the last week and the 24 hours, at the current start.
        NumberPicker[] wheels = openPicker(screen.edit_search_start_time);
        String[] days = wheels[0].getDisplayedValues();
        // The day wheel runs from the day 7 days and 20 minutes back to the day 20 minutes back.
        assertEquals(Ui.format(new Date(now - 7 * 24 * HOUR - 20 * 60000), "MM月dd日"), days[0]);
        assertEquals(Ui.format(new Date(now - 20 * 60000), "MM月dd日"), days[days.length - 1]);
        assertEquals(24, wheels[1].getDisplayedValues().length);
        // The hour wheel opens at the current start's hour, one hour before the end.
        assertEquals(Integer.parseInt(Ui.format(new Date(to.getTime() - HOUR), "HH")), wheels[1].getValue());
        ShadowDialog.getLatestDialog().dismiss();

        // A start more than 7 days back (the hour before the limit) is refused, as is a start at the end.
        Date beyond = new Date((TimeUtils.GetNow().getTime() - 7 * 24 * HOUR) / HOUR * HOUR);
        pick(screen.edit_search_start_time, beyond);
        search(screen, "对不起，系统只能查询7天之内的累计降水");

        // A start equal to the end is refused too.
        pick(screen.edit_search_start_time, to);
        assertEquals(Ui.format(to, "MM月dd日HH时"), screen.edit_search_start_time.getText().toString());
        search(screen, "开始时间不能晚于结束时间。请重新选择。");

        Date from = new Date(to.getTime() - 72 * HOUR);
        pick(screen.edit_search_start_time, from);
        assertEquals(Ui.format(from, "MM月dd日HH时"), screen.edit_search_start_time.getText().toString());
        search(screen, null);
        Ui.waitFor(() -> !Ui.text(root, R.id.txt_rain_rank_count).equals(oneHour));
        int n = Integer.parseInt(Ui.text(root, R.id.txt_rain_rank_count).replaceAll("\\D", ""));
        // The first page holds up to 15 rows; a swipe up loads up to 30 in all.
        assertEquals(Math.min(15, n), screen.layout_rain_search_container.getChildCount());
        Ui.swipeUp(screen.scrollview_search);
        List<String[]> all = rows(screen.layout_rain_search_container);
        assertEquals(Math.min(30, n), all.size());
        // ordered checks the order of the rows by their values, which end in " mm".
        ordered(all, false, " mm");
        // A start picked but not searched leaves the list's range, which the chart gets.
        pick(screen.edit_search_start_time, new Date(to.getTime() - 24 * HOUR));

        screen.btn_search_view_visible.performClick();
        assertEquals(View.VISIBLE, screen.linear_search_view_contaner.getVisibility());
        String first = all.get(0)[0];
        // Opens the search box and checks that searching the first row's province shows the
        // matching rows.
        searchShows(screen.search_rain_date_view.edit_searview_content, screen.layout_rain_search_container, all, province(all.get(0)));

        screen.layout_rain_search_container.getChildAt(0).performClick();
        Intent intent = Screens.nextStarted(screen, 1000);
        // The chart gets the searched range (from to to), not the start picked afterwards.
        assertEquals(Ui.format(from, "yyyyMMddHH"), intent.getStringExtra("from"));
        assertEquals(Ui.format(to, "yyyyMMddHH"), intent.getStringExtra("to"));
        // The first row reads "1. province-station"; without the rank prefix it must join the
        // intent's province and station name.
        assertEquals(first.replaceAll("1\\. ", ""), intent.getStringExtra("province") + "-" + intent.getStringExtra("stationName"));
        final ProductMonitorRainDateChartActivity chart = Screens.open(intent);
        View chartRoot = chart.getWindow().getDecorView();
        assertEquals(intent.getStringExtra("province") + " - " + intent.getStringExtra("stationName"), Ui.text(chartRoot, R.id.txt_rain_rank_time));
        assertEquals("时间段：" + Ui.format(from, "MM月dd日HH时") + " - " + Ui.format(to, "MM月dd日HH时"), Ui.text(chartRoot, R.id.txt_rain_time_range));
        final ColumnChartView columns = chart.chart_rain_h24;
        // One column for each of the 72 hours.
        Ui.waitFor(() -> columns.getColumnChartData().getColumns().size() == 72);
        // 72 hours put a tick every 12 hours, a date at midnight, and the two ends.
        List<String> ticks = new ArrayList<>();
        for (AxisValue v : columns.getColumnChartData().getAxisXBottom().getValues()) ticks.add(new String(v.getLabelAsChars()));
        List<String> want = new ArrayList<>();
        // Label i is for the hour i+1 after from. Starting from 00:00: i=0 gives 1:00 (an end),
        // i=11 gives 12:00 and i=23 gives midnight, shown as "d日". Midnight is checked first, so
        // it is labelled even at i=1 or i=70; i=1 and i=70 otherwise get no label.
        for (int i = 0; i < 72; i++) {
            Date hour = new Date(from.getTime() + (i + 1) * HOUR);
            int h = Integer.parseInt(Ui.format(hour, "H"));
            if (h == 0) want.add(Ui.format(hour, "d日"));
            else if ((h % 12 == 0 || i == 0 || i == 71) && i != 1 && i != 70) want.add(h + ":00");
        }
        assertEquals(want, ticks);

        // The first whole hour within 7 days is accepted.
        pick(screen.edit_search_start_time, new Date((TimeUtils.GetNow().getTime() - 7 * 24 * HOUR) / HOUR * HOUR + HOUR));
        search(screen, null);
    }

    private static NumberPicker[] openPicker(EditText field) {
        // A tap inside the field opens the dialog, and the idle lets it show.
        Ui.tap(field, 5, 5);
        Ui.idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The wheels come in layout order: day first, then hour.
        return Ui.views(dialog.getWindow().getDecorView(), NumberPicker.class).toArray(new NumberPicker[0]);
    }

    /** Picks the day (as the wheel shows it) and the hour of the time (GMT+8), and confirms. */
    private static void pick(EditText field, Date time) {
        NumberPicker[] wheels = openPicker(field);
        // The day is found by its shown text; the hour wheel's value is the hour of day, 0 to 23.
        wheels[0].setValue(Arrays.asList(wheels[0].getDisplayedValues()).indexOf(Ui.format(time, "MM月dd日")));
        wheels[1].setValue(Integer.parseInt(Ui.format(time, "H")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.idleFor(100);
    }

    private static void search(ProductMonitorRainDateSearchActivity screen, String toast) {
        // Resetting first keeps an old toast from being read; the expected null means no toast was
        // shown.
        ShadowToast.reset();
        screen.btn_search.performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
