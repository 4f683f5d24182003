/*
 * Checks StationTemperatureRankView's header and starting order label for each temperature type,
 * and shows that the order control does nothing before any list has loaded. Both tests sign out
 * and start DataService, so each page's own load ends on the no-data header. The first test then
 * passes one station through ShowRank and reads back the header, the order label and the value.
 * The second test taps the order control while the failed load has left no list.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.data.product.RainRankVO;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.product.ProductMonitorTemperatureRankActivity;
import cn.quasaro.weatherapp.activity.product.Ui;
import standin.DataService;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StationTemperatureRankViewTest {

    /**
     * The header of a page by type: the hour before the time (ET1), its day (EMX, EMN), or the 24 hours
     * before it, end first (Delta); with the order each type starts in.
     */
    @Test
    public void headerAndStartingOrderByType() throws Exception {
        SignIn.clearSession();
        DataService.start();
        ProductMonitorTemperatureRankActivity screen = Robolectric.buildActivity(ProductMonitorTemperatureRankActivity.class,
                new Intent().putExtra("type", "ET1")).setup().get();
        // Each row holds type, time, expected header and expected order label. ET1 at 2026031500
        // spans 03月14日23时 to 15日00时. Delta at 2026030108 is written end first, so 03月01日08时 is
        // followed by the start 24 hours earlier, 28日08时. EMN is the only type that starts
        // ascending.
        String[][] cases = {
                {"ET1", "2026031508", "03月15日07时-08时", "降序"},
                {"ET1", "2026031500", "03月14日23时-15日00时", "降序"},
                {"EMX", "2026031500", "03月15日", "降序"},
                {"EMN", "2026031500", "03月15日", "升序"},
                {"Delta", "2026030108", "03月01日08时-28日08时", "降温"}};
        for (String[] c : cases) {
            final StationTemperatureRankView page = new StationTemperatureRankView(screen, c[0], c[1], new IndicatorUtils(screen));
            // Waiting for the failed load to fill the header keeps it from overwriting the header
            // written by ShowRank.
            Ui.waitFor(() -> !Ui.text(page, R.id.txt_rain_rank_time).isEmpty());
            page.ShowRank(new RainRankVO.DataBean[]{StationRainRankViewTest.station()});
            assertEquals(c[0] + " " + c[1], c[2], Ui.text(page, R.id.txt_rain_rank_time));
            assertEquals(c[3], Ui.text(page, R.id.txt_temperature_order));
            // For every type, the station's value of 1.25 is shown to one decimal place, as 1.3°C.
            assertEquals("1.3°C", Ui.text(page, R.id.txt_rain_rank_value));
        }
    }

    /** Signed out, a page's load fails; the order button then has no list to sort and changes nothing. */
    @Test
    public void orderTapWithoutAListChangesNothing() throws Exception {
        SignIn.clearSession();
        DataService.start();
        ProductMonitorTemperatureRankActivity screen = Robolectric.buildActivity(ProductMonitorTemperatureRankActivity.class,
                new Intent().putExtra("type", "ET1")).setup().get();
        final StationTemperatureRankView page = new StationTemperatureRankView(screen, "ET1", "2026031508", new IndicatorUtils(screen));
        Ui.waitFor(() -> !Ui.text(page, R.id.txt_rain_rank_time).isEmpty());
        // With no list to reorder, the tap leaves both the no-data header and the starting
        // descending label unchanged.
        page.findViewById(R.id.linear_temperature_order_container).performClick();
        assertEquals("对不起，无当前时次气温统计数据", Ui.text(page, R.id.txt_rain_rank_time));
        assertEquals("降序", Ui.text(page, R.id.txt_temperature_order));
    }
}
