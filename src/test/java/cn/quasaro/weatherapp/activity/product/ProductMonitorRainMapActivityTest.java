/*
 * Robolectric tests drive the rain map screen and check what it shows against values read back
 * from the map's own overlays. Each test opens a fresh screen through Ui.openMap, so no state
 * carries between tests. The first test picks hour tabs and steps back in time, then follows the
 * rank and process links. The second zooms and slides the threshold, and compares the labelled
 * stations with expected(), which reads each label's value and colour. painted() counts the rain
 * image's draws, so the image's presence can be checked at each zoom.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ImageOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TextOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** 降水 (map): hour tabs, time stepper, image and labels thinned by zoom and threshold, a label's window, rank and process. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h760dp")
public class ProductMonitorRainMapActivityTest {

    /**
     * Preview steps back to the second-newest image (index 1). That makes next visible and hides
     * the slider that the threshold row opened. The rank link then carries the 24-hour type and
     * that image's time, not the newest one.
     */
    @Test
    public void hourTabsAndTimeStepperPickTheStationsShownAndTheRankType() throws Exception {
        ProductMonitorRainMapActivity screen = Ui.openMap("ProductMonitorRainMapActivity");
        assertEquals("时间：" + Ui.span(time(screen, 0), 1), timeLabel(screen));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.btn_product_next).getVisibility());

        Ui.choose(screen, "24小时");
        assertEquals("时间：" + Ui.span(time(screen, 0), 24), timeLabel(screen));
        screen.layoutRainThreshold.performClick();
        assertEquals(View.VISIBLE, screen.seekbarRainThreshold.getVisibility());
        screen.findViewById(R.id.btn_product_preview).performClick();
        // Stepping reloads the stations, so labels are read only after they are drawn again;
        // otherwise their snippets could still hold the old span.
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        String span = Ui.span(time(screen, 1), 24);
        assertEquals("时间：" + span, timeLabel(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_product_next).getVisibility());
        assertEquals(View.GONE, screen.seekbarRainThreshold.getVisibility());
        assertFalse(Ui.labels(Ui.map(screen)).isEmpty());
        for (TextOverlay label : Ui.labels(Ui.map(screen))) assertEquals("时间：" + span, label.getSnippet());

        Ui.click(screen.getWindow().getDecorView(), "降水排行");
        Intent rank = Screens.nextStarted(screen, 1000);
        assertEquals(ProductMonitorRainRankActivity.class.getName(), rank.getComponent().getClassName());
        assertEquals("ER24", rank.getStringExtra("type"));
        assertEquals(screen.imageDataList.getDataList().get(1).getProductYmdhmi(), rank.getStringExtra("date"));
        Ui.click(screen.getWindow().getDecorView(), "降水过程");
        assertEquals(ProductMonitorRainDateSearchActivity.class.getName(), Screens.nextStarted(screen, 1000).getComponent().getClassName());
    }

    /**
     * With 72 hours at zoom 4 the cut is 50mm. Two zoom steps to zoom 6 lower it to 25mm and move
     * the slider to match. A slide to a tenth of the track then picks a value strictly between 0
     * and 25.
     */
    @Test
    public void imageAndLabelsAreThinnedByZoomAndTheThresholdSlider() throws Exception {
        ProductMonitorRainMapActivity screen = Ui.openMap("ProductMonitorRainMapActivity");
        Ui.choose(screen, "72小时");
        MapView map = Ui.map(screen);
        Ui.waitFor(() -> painted(map) > 0);
        assertEquals(4, map.getZoomLevel());
        assertEquals("50mm", screen.txtRainThreshold.getText().toString());
        assertEquals(expected(screen, 50), Ui.shown(map));

        zoomIn(screen, 2);
        assertEquals("25mm", screen.txtRainThreshold.getText().toString());
        assertEquals(25, screen.seekbarRainThreshold.getProgress());
        assertEquals(expected(screen, 25), Ui.shown(map));

        // The exact progress depends on the slider's range, so only the open interval is checked,
        // and the label text must follow whatever value was chosen.
        Ui.slide(screen.layoutRainThreshold, screen.seekbarRainThreshold, 0.1f);
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        int chosen = screen.seekbarRainThreshold.getProgress();
        assertTrue(chosen > 0 && chosen < 25);
        assertEquals(chosen + "mm", screen.txtRainThreshold.getText().toString());
        assertEquals(expected(screen, chosen), Ui.shown(map));

        // Above zoom 9 the image goes; from zoom 8 every station is labelled.
        zoomIn(screen, 4);
        // zoomIn checked each step, so the map is now at zoom 10, past both limits: the threshold
        // drops to 0mm and the image overlay draws nothing.
        assertEquals("0mm", screen.txtRainThreshold.getText().toString());
        assertEquals(expected(screen, 0), Ui.shown(map));
        assertEquals(0, painted(map));
    }

    /**
     * Sliding to 0 labels every station. The window's three lines repeat the label's data, and a
     * tap inside the window passes that station's id, name and province to the chart.
     */
    @Test
    public void aLabelsWindowOpensTheStationsChart() throws Exception {
        ProductMonitorRainMapActivity screen = Ui.openMap("ProductMonitorRainMapActivity");
        Ui.choose(screen, "72小时");
        Ui.slide(screen.layoutRainThreshold, screen.seekbarRainThreshold, 0);
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        assertEquals("0mm", screen.txtRainThreshold.getText().toString());

        TextOverlay label = Ui.alone(Ui.map(screen), screen.rainThreshold);
        View window = Ui.tapLabel(Ui.map(screen), label);
        assertEquals("站名：" + label.getData().get("stationname"), Ui.text(window, R.id.bubble_title));
        assertEquals("时间：" + Ui.span(time(screen, 0), 72), Ui.text(window, R.id.bubble_description));
        assertEquals("降水量：" + label.getText() + "mm", Ui.text(window, R.id.bubble_subdescription));
        Ui.tap(window, 5, 5);
        Intent chart = Screens.nextStarted(screen, 1000);
        assertEquals(ProductMonitorRainChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(label.getData().get("stationid"), chart.getStringExtra("stationId"));
        assertEquals(label.getData().get("stationname"), chart.getStringExtra("stationName"));
        assertEquals(label.getData().get("province"), chart.getStringExtra("province"));
    }

    private static String timeLabel(ProductMonitorRainMapActivity screen) {
        // The publish time sits inside the time selector, not on the screen root, so it is looked
        // up there.
        return Ui.text(screen.selector_times, R.id.txt_product_publish_time);
    }

    /** The product time of the k-th newest image. */
    private static Date time(ProductMonitorRainMapActivity screen, int k) throws Exception {
        // k = 0 is the newest entry in the screen's image list, and 1 is the one preview steps to.
        return Ui.parse(screen.imageDataList.getDataList().get(k).getProductYmdhmi(), "yyyyMMdd HH:mm");
    }

    private static void zoomIn(ProductMonitorRainMapActivity screen, int times) {
        // Each click must raise the zoom by exactly one level after a one-second idle for the
        // animation; a click that is capped or ignored fails the assert here rather than later.
        for (int i = 0; i < times; i++) {
            int zoom = Ui.map(screen).getZoomLevel();
            screen.findViewById(R.id.btnZoomIn).performClick();
            Ui.idleFor(1000);
            assertEquals(zoom + 1, Ui.map(screen).getZoomLevel());
        }
    }

    /** Stations with at least min mm, and the VIP stations (in orange) whatever their amount. */
    private static Set<String> expected(ProductMonitorRainMapActivity screen, double min) {
        // Besides building the set, each label's colour is checked against VIP membership. For
        // example, with min 25, a plain "30.5" is kept, a plain "12.0" is dropped and a VIP "0.0"
        // is kept. An empty result fails, so an empty map cannot pass the comparison.
        Set<String> vip = Ui.vips(screen.rainThreshold), ids = new HashSet<>();
        for (TextOverlay label : Ui.labels(Ui.map(screen))) {
            String id = label.getData().get("stationid");
            assertEquals(vip.contains(id), label.getPaint().getColor() == 0xFFFF8000);
            if (vip.contains(id) || Double.parseDouble(label.getText()) >= min) ids.add(id);
        }
        assertFalse(ids.isEmpty());
        return ids;
    }

    /** Bitmaps that the rain image overlay draws on the map at its zoom. */
    private static int painted(MapView map) {
        // A one-element array lets the anonymous Canvas raise the count. Both drawBitmap overloads
        // are overridden so either way of drawing a bitmap counts, and nothing is actually
        // painted.
        final int[] count = {0};
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                count[0]++;
            }

            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                count[0]++;
            }
        };
        // Only image overlays are drawn, as non-shadow passes; with no ImageOverlay the count
        // stays 0.
        for (Overlay o : map.getOverlays()) if (o instanceof ImageOverlay) o.draw(canvas, map, false);
        return count[0];
    }
}
