/*
 * Opens the rain warning screen from its tile and waits for three rain areas on the map. It then
 * checks each area's fill and outline colours, the first area's point count and the
 * observation-time label.
 */
package cn.quasaro.weatherapp.activity.product;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductWarningRainActivityTest {

    @Test
    public void micapsRainAreasDrawnInTheirBands() throws Exception {
        ProductWarningRainActivity rain = Ui.openTile("ProductWarningRainActivity");
        final MapView map = Ui.map(rain);
        Ui.waitFor(() -> Ui.overlays(map, Polygon.class).size() == 3);
        List<Polygon> areas = Ui.overlays(map, Polygon.class);
        // The areas of 10, 25 and 50 mm: fills by [4,13) and 13 up, outlines by [10,25), [25,50), [50,100).
        int[][] colours = {{0x8035a803, 0xFF35a805}, {0x8097dbf2, 0xFF61b8ff}, {0x8097dbf2, 0xFF0000fe}};
        // Areas come in order of their 10, 25 and 50 mm bands, matching the order of the colour
        // table.
        for (int i = 0; i < 3; i++) {
            assertEquals(colours[i][0], areas.get(i).getFillColor());
            assertEquals(colours[i][1], areas.get(i).getStrokeColor());
        }
        // The first area's outline has seven points.
        assertEquals(7, areas.get(0).getPoints().size());
        assertEquals("降水观测时间：2016-8-10 14：00", ((TextView) rain.findViewById(R.id.txt_product_publish_time)).getText().toString());
    }
}
