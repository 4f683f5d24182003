package cn.quasaro.weatherapp.activity.product;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import cn.quasaro.weatherapp.R;
import standin.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ProductWarningWindActivityTest {

    @Rule
    public final ExternalResource zone = Ui.deviceZone();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The next start serves stubs/data again.
        DataService.stop();
    }

    @Test
    public void fourForecastsWithPlayControls() throws Exception {
        ProductWarningWindActivity wind = Ui.openTile("ProductWarningWindActivity");
        // Issued at 08 and 20 h (GMT+8), out an hour later; the stand-in keeps the last four.
        Ui.checkLoop(wind, R.id.txt_image_time, "更新时间：", 4, 720, 60, false);
        assertEquals(View.VISIBLE, wind.layout_play_controller.getVisibility());
        Ui.leavePlaying(wind);
    }

    @Test
    public void oneForecastHidesPlayControlsAndNoneShowsThePlaceholder() throws Exception {
        ProductWarningWindActivity wind = openWith(1);
        Ui.label(wind.txt_image_time, "更新时间：");
        assertEquals(1, wind.viewpager_monitor.getAdapter().getCount());
        assertEquals(View.GONE, wind.layout_play_controller.getVisibility());

        wind = openWith(0);
        assertEquals("当前无预报产品", Ui.label(wind.txt_image_time, "当前无预报产品"));
        assertEquals(Arrays.asList("assets://large_nodata.jpg"), wind.imgList);
        assertNotNull(Ui.page(wind.viewpager_monitor).getDrawable());
        assertEquals(View.GONE, wind.layout_play_controller.getVisibility());
    }

    /** Restarts the stand-in on a copy of its data that keeps the given number of gale forecasts, and opens the screen. */
    private ProductWarningWindActivity openWith(int forecasts) throws Exception {
        Ui.serveTimes(folder, "wind", forecasts);
        return Ui.openTile("ProductWarningWindActivity");
    }
}
