/*
 * Tests the rain observation screen: the five hour tabs, 12 hourly images that open on the newest,
 * a swipe back one hour, the 72-hour tab showing the same newest time, and the 排行 button starting
 * the rank screen with the tab's type and date. The rank screen must then open on its fifth tab.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;

import static cn.quasaro.weatherapp.activity.product.Ui.MIN;
import static cn.quasaro.weatherapp.activity.product.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductMonitorRainActivityTest {

    @Rule
    public final ExternalResource zone = Ui.deviceZone();

    @Test
    public void hourTabsShowObservedImagesAndRankOpensWithTheirType() throws Exception {
        final ProductMonitorRainActivity rain = Ui.openTile("ProductMonitorRainActivity");
        View tabs = rain.findViewById(R.id.slidingTabLayout);
        for (String title : new String[]{"1小时", "6小时", "24小时", "48小时", "72小时"}) assertNotNull(title, Ui.withText(tabs, title));

        // 12 hourly images, opening on the newest.
        String newest = Ui.label(rain.txt_rain_time, "观测时间：");
        // The label is parsed back into milliseconds with the format it was shown in.
        long t = Ui.time(newest, "观测时间：", "MM月dd日HH时");
        // The newest image time must fit what assertNewest accepts for a 60-minute step, with a 10
        // argument.
        Ui.assertNewest(t, 60, 10);
        assertImages(rain, "/rain/h1/");
        // The progress bar follows the page index: page 11 is the last of 12.
        assertEquals(11, rain.progressBar.getProgress());
        // Swiping back lands on page 10, one hour earlier: t minus 60 minutes.
        Ui.swipe(rain.viewpager_monitor, true);
        assertEquals(10, rain.progressBar.getProgress());
        assertEquals(t - 60 * MIN, Ui.time(rain.txt_rain_time.getText().toString(), "观测时间：", "MM月dd日HH时"));

        // The 72 h times come in GMT and show in GMT+8, as the 1 h ones.
        final PagerAdapter before = rain.viewpager_monitor.getAdapter();
        Ui.click(tabs, "72小时");
        waitFor(() -> rain.viewpager_monitor.getAdapter() != before);
        assertImages(rain, "/rain/h72/");
        // Both the 72-hour and the 1-hour times are converted from GMT to GMT+8, so the newest
        // labels match.
        assertEquals(newest, rain.txt_rain_time.getText().toString());

        Ui.click(rain.getWindow().getDecorView(), "排行");
        Intent next = Screens.nextStarted(rain, 2000);
        assertEquals(ProductMonitorRainRankActivity.class.getName(), next.getComponent().getClassName());
        // ER72 is the type that the 72-hour tab passes on.
        assertEquals("ER72", next.getStringExtra("type"));
        // The newest page shows the first element of the data.
        assertEquals(rain.imageDataList.getDataList().get(0).getProductYmdhmi(), next.getStringExtra("date"));
        ProductMonitorRainRankActivity rank = Screens.open(next);
        // Index 4 is the fifth of the five tabs, matching 72小时.
        assertEquals(4, ((ViewPager) rank.findViewById(R.id.viewpager_tab)).getCurrentItem());
    }

    private static void assertImages(ProductMonitorRainActivity rain, String path) {
        List<String> images = ((ProductMonitorRainActivity.MonitorRainViewPageAdapter) rain.viewpager_monitor.getAdapter()).imgList;
        assertEquals(12, images.size());
        assertEquals(11, rain.viewpager_monitor.getCurrentItem());
        for (String url : images) assertTrue(url, url.startsWith("http://image.weather.example" + path));
    }
}
