/*
 * Robolectric tests for the temperature map. They switch products and check each product's time
 * label and sort word, then follow the rank link. They also check that only the latest requested
 * image stays on the map. The percentile slider and sort toggle are compared with expected(),
 * which ranks every label's value and takes a cut at the chosen percent. Each test opens its own
 * screen; the offline test cuts the network before the screen is created.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ImageOverlay;
import org.osmdroid.views.overlay.TextOverlay;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 气温 (map): the four products with their times, the percentile slider and sort toggle, 排行, a label's window, and zoom and slider offline. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h760dp")
public class ProductMonitorTemperatureMapActivityTest {

    @Test
    public void productsShowTheirTimesAndSortAndOpenTheRank() throws Exception {
        // The default hourly product starts sorted descending; changing the product sets its own
        // sort word, and daily products show a date only.
        ProductMonitorTemperatureMapActivity screen = Ui.openMap("ProductMonitorTemperatureMapActivity");
        assertEquals("时间：" + Ui.span(time(screen, "yyyyMMdd HH:mm"), 1), timeLabel(screen));
        assertEquals("降序", screen.txtSorter.getText().toString());

        Ui.choose(screen, "最高气温");
        assertEquals("降序", screen.txtSorter.getText().toString());
        assertEquals("时间：" + Ui.format(time(screen, "yyyyMMdd"), "MM月dd日"), timeLabel(screen));
        Ui.choose(screen, "24小时变温");
        assertEquals("降温", screen.txtSorter.getText().toString());
        Date end = time(screen, "yyyyMMdd HH:mm");
        // The change span runs from the end back 24 hours: an end of 03-12 08:00 gives
        // "时间：03月12日08时-11日08时".
        assertEquals("时间：" + Ui.format(end, "MM月dd日HH时-") + Ui.format(new Date(end.getTime() - 24 * 3600000L), "dd日HH时"), timeLabel(screen));
        Ui.choose(screen, "最低气温");
        assertEquals("升序", screen.txtSorter.getText().toString());
        assertEquals("时间：" + Ui.format(time(screen, "yyyyMMdd"), "MM月dd日"), timeLabel(screen));

        screen.findViewById(R.id.btn_product_preview).performClick();
        Ui.click(screen.getWindow().getDecorView(), "排行");
        Intent rank = Screens.nextStarted(screen, 1000);
        assertEquals(ProductMonitorTemperatureRankActivity.class.getName(), rank.getComponent().getClassName());
        // After choosing the lowest temperature and stepping back once, the rank link carries that
        // product's type and the second-newest time.
        assertEquals("EMN", rank.getStringExtra("type"));
        assertEquals(screen.imageDataList.getDataList().get(1).getProductYmdhmi(), rank.getStringExtra("date"));

        // Two steps taken before the first step's image comes: only the time shown keeps its image.
        screen.findViewById(R.id.btn_product_next).performClick();
        screen.findViewById(R.id.btn_product_next).performClick();
        // Once an image has arrived, half a second of real time and an idle let any later reply
        // land; exactly one image overlay must remain.
        Ui.waitFor(() -> !Ui.overlays(Ui.map(screen), ImageOverlay.class).isEmpty());
        Thread.sleep(500);
        Ui.idleFor(0);
        assertEquals(1, Ui.overlays(Ui.map(screen), ImageOverlay.class).size());
    }

    @Test
    public void percentileSliderAndSortKeepTheTopOrBottomStations() throws Exception {
        ProductMonitorTemperatureMapActivity screen = Ui.openMap("ProductMonitorTemperatureMapActivity");
        MapView map = Ui.map(screen);
        assertEquals("10%", screen.txtTempThreshold.getText().toString());
        assertEquals(expected(screen, 10, true), Ui.shown(map));

        screen.order_container.performClick();
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        assertEquals("升序", screen.txtSorter.getText().toString());
        assertEquals(expected(screen, 10, false), Ui.shown(map));

        Ui.slide(screen.layoutTempThreshold, screen.seekbarTempThreshold, 0.3f);
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        int chosen = screen.seekbarTempThreshold.getProgress();
        assertTrue(chosen > 20 && chosen < 40);
        assertEquals(chosen + "%", screen.txtTempThreshold.getText().toString());
        assertEquals(expected(screen, chosen, false), Ui.shown(map));

        screen.order_container.performClick();
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        assertEquals(expected(screen, chosen, true), Ui.shown(map));

        // Four zoom steps from 4 reach zoom 8. There the threshold reads 全部, and every station is
        // expected, matching percent 100.
        for (int i = 0; i < 4; i++) {
            screen.findViewById(R.id.btnZoomIn).performClick();
            Ui.idleFor(1000);
        }
        assertEquals(8, map.getZoomLevel());
        assertEquals("全部", screen.txtTempThreshold.getText().toString());
        assertEquals(expected(screen, 100, true), Ui.shown(map));
    }

    @Test
    public void aLabelsWindowOpensTheStationsChart() throws Exception {
        ProductMonitorTemperatureMapActivity screen = Ui.openMap("ProductMonitorTemperatureMapActivity");
        MapView map = Ui.map(screen);
        // A slide to the track's end selects 100%, so every station is labelled before one label
        // is picked and tapped.
        Ui.slide(screen.layoutTempThreshold, screen.seekbarTempThreshold, 1);
        Ui.waitFor(() -> Ui.stationsDrawn(screen));
        assertEquals("100%", screen.txtTempThreshold.getText().toString());
        TextOverlay label = Ui.alone(map, screen.tempThreshold);
        View window = Ui.tapLabel(map, label);
        assertEquals("站名：" + label.getData().get("stationname"), Ui.text(window, R.id.bubble_title));
        assertEquals("时间：" + Ui.span(time(screen, "yyyyMMdd HH:mm"), 1), Ui.text(window, R.id.bubble_description));
        assertEquals("气温：" + label.getText() + "°C", Ui.text(window, R.id.bubble_subdescription));
        Ui.tap(window, 5, 5);
        Intent chart = Screens.nextStarted(screen, 1000);
        assertEquals(ProductMonitorTemperatureChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(label.getData().get("stationid"), chart.getStringExtra("stationId"));
        assertEquals(label.getData().get("stationname"), chart.getStringExtra("stationName"));
    }

    @Test
    public void offlineTheZoomAndSliderWorkWithoutThresholds() throws Exception {
        Intent intent = Screens.tapTile(SignIn.home("13800000000"), "ProductMonitorTemperatureMapActivity");
        // Network info is cleared before the screen opens, so it starts with no thresholds. Zoom
        // still steps from 4 to 5, and the slider stays at 0 after a slide.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ProductMonitorTemperatureMapActivity screen = Screens.open(intent);
        Ui.zoom(screen, R.id.btnZoomIn);
        assertEquals(5, Ui.map(screen).getZoomLevel());
        Ui.slide(screen.layoutTempThreshold, screen.seekbarTempThreshold, 0.3f);
        assertEquals(0, screen.seekbarTempThreshold.getProgress());
    }

    private static String timeLabel(ProductMonitorTemperatureMapActivity screen) {
        return Ui.text(screen.selector_times, R.id.txt_product_publish_time);
    }

    /** The newest product time. */
    private static Date time(ProductMonitorTemperatureMapActivity screen, String pattern) throws Exception {
        // Index 0 is the newest image, and the pattern lets callers parse either a date with a
        // time or the date alone.
        return Ui.parse(screen.imageDataList.getDataList().get(0).getProductYmdhmi(), pattern);
    }

    /**
     * The warmest (top) or coldest stations down to the one at percent of the way through the ranking,
     * ties included, and the VIP stations whatever their value.
     */
    private static Set<String> expected(ProductMonitorTemperatureMapActivity screen, int percent, boolean top) {
        List<Double> values = new ArrayList<>();
        for (TextOverlay label : Ui.labels(Ui.map(screen))) values.add(Double.parseDouble(label.getText()));
        Collections.sort(values, Collections.reverseOrder());
        // Integer division floors the index: with 21 values and 10%, index = 20 * 10 / 100 = 2.
        // The top cut is then the third-largest value and the bottom cut is values.get(18), the
        // third-smallest; every station equal to the cut is kept.
        int index = (values.size() - 1) * percent / 100;
        double cut = top ? values.get(index) : values.get(values.size() - 1 - index);
        Set<String> ids = new HashSet<>();
        for (TextOverlay label : Ui.labels(Ui.map(screen))) {
            double v = Double.parseDouble(label.getText());
            String id = label.getData().get("stationid");
            if (Ui.vips(screen.tempThreshold).contains(id) || (top ? v >= cut : v <= cut)) ids.add(id);
        }
        // The set must hold more than the VIP stations alone, so at least one station passed on
        // its value.
        assertTrue(ids.size() > Ui.vips(screen.tempThreshold).size());
        return ids;
    }
}
