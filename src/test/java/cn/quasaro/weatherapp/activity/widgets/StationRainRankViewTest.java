/*
 * Checks StationRainRankView's time header for the ER1, ER6, ER24 and ER72 rain types, across
 * midnight, month and year boundaries. A signed-out ProductMonitorRainRankActivity hosts every
 * page. For each case the page's own load is first allowed to finish; then publishTime is set and
 * ShowRank is given one station, and the header and station count are read back.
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
import cn.quasaro.weatherapp.activity.product.ProductMonitorRainRankActivity;
import cn.quasaro.weatherapp.activity.product.Ui;
import standin.DataService;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StationRainRankViewTest {

    /** The header spans the type's hours up to the latest time (GMT+8), naming the end's day only across midnight. */
    @Test
    public void headerSpansTheHoursOfTheType() throws Exception {
        SignIn.clearSession();
        DataService.start();
        ProductMonitorRainRankActivity screen = Robolectric.buildActivity(ProductMonitorRainRankActivity.class,
                new Intent().putExtra("type", "ER1")).setup().get();
        // Each row holds type, time as yyyyMMddHH, and the expected header; for example ER6 at
        // 2026031503 starts six hours earlier at 03月14日21时, and because the end falls on the next
        // day it is written as 15日03时.
        String[][] cases = {
                {"ER1", "2026031508", "03月15日07时-08时"},
                {"ER1", "2026031500", "03月14日23时-15日00时"},
                {"ER6", "2026031523", "03月15日17时-23时"},
                {"ER6", "2026031503", "03月14日21时-15日03时"},
                {"ER24", "2026030108", "02月28日08时-01日08时"},
                {"ER72", "2026010108", "12月29日08时-01日08时"}};
        for (String[] c : cases) {
            final StationRainRankView page = new StationRainRankView(screen, c[0], c[1], new IndicatorUtils(screen));
            // Waiting until the header is filled lets the page's own load finish, so it cannot
            // overwrite the header that ShowRank writes afterwards.
            Ui.waitFor(() -> !Ui.text(page, R.id.txt_rain_rank_time).isEmpty());
            page.publishTime = c[1];
            page.ShowRank(new RainRankVO.DataBean[]{station()});
            assertEquals(c[0] + " " + c[1], c[2], Ui.text(page, R.id.txt_rain_rank_time));
            assertEquals("共 1 站点出现降水", Ui.text(page, R.id.txt_rain_rank_count));
        }
    }

    /**
     * A single station is enough to make the count line read one station.
     */
    static RainRankVO.DataBean station() {
        RainRankVO.DataBean bean = new RainRankVO.DataBean();
        bean.setProvince("江苏省");
        bean.setStationName("南京");
        bean.setStationId("58238");
        bean.setValue(1.25);
        return bean;
    }
}
