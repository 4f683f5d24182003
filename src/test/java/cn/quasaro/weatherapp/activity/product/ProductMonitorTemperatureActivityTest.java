/*
 * Robolectric tests for the temperature image loop, under the zone rule from Ui.deviceZone. One
 * test checks that all twelve hourly images are kept with observation-time labels. The other
 * checks that playback does not go on after the screen is destroyed.
 */
package cn.quasaro.weatherapp.activity.product;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductMonitorTemperatureActivityTest {

    @Rule
    public final ExternalResource zone = Ui.deviceZone();

    @Test
    public void allHourlyImagesWithTheirObservationTimes() throws Exception {
        ProductMonitorTemperatureActivity temperature = Ui.openTile("ProductMonitorTemperatureActivity");
        // The stand-in lists 12 hourly images, newest first; all are kept, oldest first.
        Ui.checkLoop(temperature, R.id.txt_image_time, "观测时间：", 12, 60, 10, false);
        assertTrue(temperature.imgList.get(11).startsWith("http://images.weather.example/temperature/"));
    }

    @Test
    public void playbackEndsWithTheScreen() throws Exception {
        // The screen is built from the intent that tapping the tile on a signed-in home screen
        // produces, and is then taken through its full lifecycle.
        ActivityController<ProductMonitorTemperatureActivity> screen = Robolectric.buildActivity(ProductMonitorTemperatureActivity.class,
                Screens.tapTile(SignIn.home("13800000000"), "ProductMonitorTemperatureActivity")).setup();
        ProductMonitorTemperatureActivity temperature = screen.get();
        Ui.waitFor(() -> temperature.viewpager_monitor.getAdapter() != null);
        temperature.btnPlay.performClick();
        // Playback is started and the screen is destroyed at once. After 2.5 s of real time and an
        // idle main looper, the seekbar must not have moved; a frame timer that outlived the
        // screen would advance it.
        screen.pause().stop().destroy();
        Ui.idleFor(0);
        int frame = temperature.seekbar.getProgress();
        Thread.sleep(2500);
        Ui.idleFor(0);
        assertEquals(frame, temperature.seekbar.getProgress());
    }
}
