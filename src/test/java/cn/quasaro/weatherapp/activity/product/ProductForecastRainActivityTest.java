/*
 * Tests the seven-day rain forecast screen. Each day tab selects its pager page, and each page
 * shows the same issue time and loads an image. When the data service is set to serve only three
 * days, the fourth page keeps an empty time label. DataService is stopped after each test.
 */
package cn.quasaro.weatherapp.activity.product;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;
import standin.DataService;

import static cn.quasaro.weatherapp.activity.product.Ui.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ProductForecastRainActivityTest {

    @Rule
    public final ExternalResource zone = Ui.deviceZone();

    @After
    public void tearDown() {
        // The next start reads stubs/data again.
        DataService.stop();
    }

    @Test
    public void sevenDayTabsEachWithImageAndIssueTime() throws Exception {
        ProductForecastRainActivity forecast = Ui.openTile("ProductForecastRainActivity");
        View tabs = forecast.findViewById(R.id.slidingTabLayout);
        // The first page's time label with its prefix checked and removed; every later page must
        // show exactly this text.
        String first = Ui.label((TextView) forecast.views.get(0).findViewById(R.id.txt_temper_time), "更新时间：");
        // Issued at 08 and 20 h (GMT+8), out two hours later.
        Ui.assertNewest(Ui.time(first, "更新时间：", "MM月dd日HH时"), 720, 120);
        for (int day = 1; day <= 7; day++) {
            Ui.click(tabs, day + "天");
            // The tab labelled n天 selects page n-1.
            assertEquals(day - 1, forecast.viewpager_temperature.getCurrentItem());
            View page = forecast.views.get(day - 1);
            assertEquals(first, ((TextView) page.findViewById(R.id.txt_temper_time)).getText().toString());
            final ImageView image = (ImageView) page.findViewById(R.id.img_temper);
            // Each page's image loads on its own, so the wait runs inside the loop for every day.
            waitFor(() -> image.getDrawable() != null);
        }
    }

    @Test
    public void daysMissingFromTheForecastLeaveTheirTabsEmpty() throws Exception {
        DataService.start();
        // The setting makes the service serve three days, so pages 0 to 2 get images and page
        // index 3 is left without a time.
        DataService.setting("rainForecast.days", "3");
        ProductForecastRainActivity forecast = Ui.openTile("ProductForecastRainActivity");
        final ImageView third = (ImageView) forecast.views.get(2).findViewById(R.id.img_temper);
        waitFor(() -> third.getDrawable() != null);
        assertEquals("", Ui.text(forecast.views.get(3), R.id.txt_temper_time));
    }
}
