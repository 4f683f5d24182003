/*
 * One Robolectric test plays, seeks and swipes the satellite image loop, with Ui.checkLoop
 * confirming that nine images are kept, and then leaves the screen while playing.
 */
package cn.quasaro.weatherapp.activity.product;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProductMonitorSatelliteActivityTest {

    @Rule
    public final ExternalResource zone = Ui.deviceZone();

    @Test
    public void loopOfTheNineNewestImagesPlaysSeeksAndSwipes() throws Exception {
        ProductMonitorSatelliteActivity satellite = Ui.openTile("ProductMonitorSatelliteActivity");
        // The stand-in lists 10 images half an hour apart, newest first.
        Ui.checkLoop(satellite, R.id.txt_image_time, "时间：", 9, 30, 15, true);
        // Index 8 is the last of the nine kept images; its URL prefix shows the list came from the
        // satellite source.
        assertTrue(satellite.imgList.get(8).startsWith("http://image.quasaro.cn/satellite/"));
        Ui.leavePlaying(satellite);
    }
}
