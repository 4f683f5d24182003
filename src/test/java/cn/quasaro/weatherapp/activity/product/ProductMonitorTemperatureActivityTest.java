package cn.quasaro.weatherapp.activity.product;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;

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
}
