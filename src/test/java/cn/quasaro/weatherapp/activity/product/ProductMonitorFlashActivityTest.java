/*
 * Opens the lightning screen from its tile and, once the first MultiMarkers overlay exists, checks
 * the update-time header, each marker's "强度：" text against its value, and the window opened by
 * tapping a known strike.
 */
package cn.quasaro.weatherapp.activity.product;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.quasaro.map.MarkerInfo;
import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductMonitorFlashActivityTest {

    @Test
    public void strikesOfTheLastHourWithPlaceTimeAndIntensity() throws Exception {
        final ProductMonitorFlashActivity flash = Ui.openTile("ProductMonitorFlashActivity");
        final MapView map = Ui.map(flash);
        // Markers arrive after an asynchronous load, so the test waits for an overlay before
        // reading anything.
        Ui.waitFor(() -> !Ui.overlays(map, MultiMarkers.class).isEmpty());
        String updated = ((TextView) flash.findViewById(R.id.txt_product_publish_time)).getText().toString();
        // The header must name a whole hour: minutes are always ":00".
        assertTrue(updated, updated.matches("数据更新时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:00"));
        for (MarkerInfo m : Ui.overlays(map, MultiMarkers.class).get(0).getMarkerVOList())
            assertEquals("强度：" + m.getValue(), m.getContent());

        // The strike recorded over Wuhan (negative, drawn last, so on top).
        Ui.tap(map, new GeoPoint(30.55, 114.32));
        View window = InfoWindow.getOpenedInfoWindowsOn(map).get(0).getView();
        final TextView title = window.findViewById(R.id.bubble_title);
        // substring(7) drops the seven characters of "数据更新时间：", so the window's time must equal
        // the header's time.
        assertEquals("时间：" + updated.substring(7), ((TextView) window.findViewById(R.id.bubble_description)).getText().toString());
        assertEquals("强度：-25.3", ((TextView) window.findViewById(R.id.bubble_subdescription)).getText().toString());
        // The place name arrives later from the reverse lookup, so the test waits for it rather
        // than reading it at once.
        Ui.waitFor(() -> title.getText().toString().equals("湖北省武汉市武昌区"));
    }
}
