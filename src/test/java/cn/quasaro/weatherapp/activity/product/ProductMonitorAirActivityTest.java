/*
 * Tests the air-quality map screen. The first test covers card colours by band, labels by zoom,
 * the info window and the station chart, stepping back an hour, switching between AQI, PM 2.5 and
 * PM 10, the rank screen and the legend. A race test controls the order of background tasks so
 * that a stale hour finishes after a product switch. A direct test feeds made-up stations to
 * ParseData. colour computes the expected colour, cards reads the marker's card list by
 * reflection, and hold and run let a test run held tasks in the order it picks.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.AirCardMarker;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.quasaro.data.product.AirVO;
import cn.quasaro.map.AirCardInfo;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductMonitorAirActivityTest {

    /**
     * One colour per level from best to worst; the level index chosen by colour is the index into
     * this array.
     */
    static final int[] COLOURS = {0xff6ec129, 0xffe0cf22, 0xfffd5b30, 0xffe10724, 0xff8f0c50, 0xff410468};

    /** The colour of a value by the bands' upper bounds. */
    static int colour(int value, int... bounds) {
        // Counts the bounds the value strictly exceeds, so a value equal to a bound stays in the
        // lower band. With AQI bounds 50, 100, 150, 200, 300, the value 100 gives level 1 and 101
        // gives level 2, and anything above 300 gives the last colour.
        int level = 0;
        while (level < bounds.length && value > bounds[level]) level++;
        return COLOURS[level];
    }

    @SuppressWarnings("unchecked")
    static List<AirCardInfo> cards(MapView map) throws Exception {
        // Only the first AirCardMarker's list is read, and there are no cards while no marker
        // exists. Each load gives a new list object, which the waits detect with reference
        // comparisons.
        List<AirCardMarker> markers = Ui.overlays(map, AirCardMarker.class);
        if (markers.isEmpty()) return new ArrayList<>();
        Field f = AirCardMarker.class.getDeclaredField("cardInfoVOs");
        f.setAccessible(true);
        return (List<AirCardInfo>) f.get(markers.get(0));
    }

    static String time(ProductMonitorAirActivity air) {
        return ((TextView) air.findViewById(R.id.txt_product_publish_time)).getText().toString();
    }

    /** Whether the card was drawn with its value label (its bounds reach above its dot). */
    static boolean labelled(AirCardInfo card) {
        return card.getBounds().width() > card.getBounds().height();
    }

    @Test
    public void aqiAndPmCardsByHourWithTheirWindowsRankAndLegend() throws Exception {
        final ProductMonitorAirActivity air = Ui.openTile("ProductMonitorAirActivity");
        final MapView map = Ui.map(air);
        Ui.waitFor(() -> cards(map).size() > 20);
        String newest = time(air);
        assertTrue(newest, newest.matches("时间：\\d\\d月\\d\\d日\\d\\d时"));
        for (AirCardInfo card : cards(map))
            assertEquals(card.getDescription(), colour(Integer.parseInt(card.getDescription()), 50, 100, 150, 200, 300), card.getColor());

        // Zoom 4 labels only the cards past 良; two steps in, every card.
        Ui.draw(map);
        // At the starting zoom a card has its label only if its value is above 100.
        for (AirCardInfo card : cards(map))
            assertEquals(card.getDescription(), Integer.parseInt(card.getDescription()) > 100, labelled(card));
        Ui.zoom(air, R.id.btnZoomIn);
        assertEquals(5, map.getZoomLevel());
        Ui.draw(map);
        for (AirCardInfo card : cards(map))
            assertTrue(!card.isShown() || labelled(card) == Integer.parseInt(card.getDescription()) > 50);
        Ui.zoom(air, R.id.btnZoomIn);
        Ui.draw(map);
        // One more step in, every shown card has its label.
        for (AirCardInfo card : cards(map)) assertTrue(!card.isShown() || labelled(card));

        // A card's tap opens its window; touching the window opens the station's chart.
        AirCardInfo top = null;
        // Picks the last shown card in list order, so the tap lands on a card that is drawn.
        for (AirCardInfo card : cards(map)) if (card.isShown()) top = card;
        Ui.tap(map, top.getPosition());
        InfoWindow window = InfoWindow.getOpenedInfoWindowsOn(map).get(0);
        String title = ((TextView) window.getView().findViewById(R.id.txt_title)).getText().toString();
        // The window title starts with 站名：, contains the card's title and ends with a newline and
        // the same time text as the screen.
        assertTrue(title, title.startsWith("站名：") && title.contains(top.getTitle()) && title.endsWith("\n" + newest));
        assertEquals("AQI：" + top.getDescription(), ((TextView) window.getView().findViewById(R.id.txt_description)).getText().toString());
        // Touching the window at (1, 1) starts the chart, with the card's stationid data in the
        // stationId extra.
        Ui.tap(window.getView(), 1, 1);
        Intent chart = Screens.nextStarted(air, 1000);
        assertEquals(ProductMonitorAirChartActivity.class.getName(), chart.getComponent().getClassName());
        assertEquals(top.getData().get("stationid"), chart.getStringExtra("stationId"));
        assertTrue(chart.getStringExtra("stationName").contains(top.getTitle()));

        // The hour stepper loads the hour before.
        final List<AirCardInfo> before = cards(map);
        air.findViewById(R.id.btn_product_preview).performClick();
        // Waits for a new list object that is not empty, and the time label must then differ from
        // the newest hour.
        Ui.waitFor(() -> cards(map) != before && !cards(map).isEmpty());
        assertNotEquals(newest, time(air));

        Ui.click(air.getWindow().getDecorView(), "PM 2.5");
        // Switching product goes back to the newest hour, and the pop value prefix shows that PM
        // 2.5 data has replaced the stepped-back AQI hour.
        Ui.waitFor(() -> cards(map) != before && time(air).equals(newest) && cards(map).get(0).getPopValue().startsWith("PM2.5"));
        for (AirCardInfo card : cards(map))
            assertEquals(colour(Integer.parseInt(card.getDescription()), 35, 75, 115, 150, 250), card.getColor());
        final List<AirCardInfo> pm25 = cards(map);
        Ui.click(air.getWindow().getDecorView(), "PM 10");
        Ui.waitFor(() -> cards(map) != pm25 && cards(map).get(0).getPopValue().startsWith("PM10"));
        for (AirCardInfo card : cards(map))
            assertEquals(colour(Integer.parseInt(card.getDescription()), 50, 150, 250, 350, 420), card.getColor());

        air.findViewById(R.id.btnAirRank).performClick();
        Intent rank = Screens.nextStarted(air, 1000);
        assertEquals(ProductMonitorAirRankActivity.class.getName(), rank.getComponent().getClassName());
        // The rank screen opens on the selected product, pm10 here.
        assertEquals("pm10", rank.getStringExtra("type"));

        air.findViewById(R.id.legend_container).performClick();
        // The first tap expands the legend, and the second collapses it, removing the level text
        // and showing the icon again.
        assertTrue(Ui.withText(air.getWindow().getDecorView(), "严重污染").isShown());
        air.findViewById(R.id.legend_container).performClick();
        assertFalse(Ui.withText(air.getWindow().getDecorView(), "严重污染") != null);
        assertTrue(air.findViewById(R.id.legend_icon).isShown());
    }

    /** Holds the background tasks started from now on, for the test to run in the order it picks. */
    static List<Runnable> hold() {
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask executed after this is added to the list instead of being run, for the
        // rest of the test.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /** Runs the i-th held task: its background work, then its result on the main looper. */
    static void run(List<Runnable> held, int i) {
        // Removing shifts later tasks down one index; idling the main looper delivers the task's
        // result to the UI.
        held.remove(i).run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void offline(Context context) {
        // A null active network makes later requests behave as if the device were offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** The hour before, still loading when PM 10 is chosen, comes last and is not drawn over PM 10's newest hour. */
    @Test
    public void anHourOvertakenByAProductSwitchIsDropped() throws Exception {
        ProductMonitorAirActivity air = Ui.openTile("ProductMonitorAirActivity");
        final MapView map = Ui.map(air);
        Ui.waitFor(() -> cards(map).size() > 20);
        // From here the hour-before load is held at index 0, and the PM 10 switch adds tasks after
        // it.
        List<Runnable> held = hold();
        air.findViewById(R.id.btn_product_preview).performClick();
        Ui.click(air.getWindow().getDecorView(), "PM 10");
        // Both runs at index 1 take tasks queued after the hour-before load, which stays at index
        // 0 until it is run last.
        run(held, 1);
        run(held, 1);
        List<AirCardInfo> pm10 = cards(map);
        assertTrue(pm10.get(0).getPopValue().startsWith("PM10"));
        run(held, 0);
        // The same list object means the hour-before result, finishing last, did not replace the
        // PM 10 cards.
        assertSame(pm10, cards(map));
    }

    /**
     * Gives AQI, PM 2.5 and PM 10 the same value, so one station works for every product. The code
     * joins aq and value so that each station is distinct.
     */
    static AirVO.StationsBean station(String aq, String value) {
        AirVO.StationsBean s = new AirVO.StationsBean();
        s.setCode("X" + aq + value);
        s.setName("站" + value);
        s.setCname("城");
        s.setPname("省");
        s.setAq(aq);
        s.setAqi(value);
        s.setPm25(value);
        s.setPm10(value);
        return s;
    }

    static List<AirCardInfo> parse(ProductMonitorAirActivity air, AirVO.StationsBean... stations) {
        AirVO vo = new AirVO();
        List<AirVO.StationsBean> list = new ArrayList<>();
        for (AirVO.StationsBean s : stations) list.add(s);
        vo.setStations(list);
        // ParseData builds cards for whichever product the activity currently has selected.
        return air.ParseData(vo);
    }

    /** AQI levels 1..6 (others dropped) and the PM bands give the colours; the two best get zoom thresholds 6 and 5. */
    @Test
    public void levelsBandsColoursAndZoomThresholds() {
        ProductMonitorAirActivity air = Robolectric.buildActivity(ProductMonitorAirActivity.class).setup().get();
        // Eight stations go in and six cards come out: aq 7 and the station with an empty value
        // are dropped, and levels 1 to 6 keep their order.
        List<AirCardInfo> aqi = parse(air, station("1", "50"), station("2", "51"), station("3", "101"), station("4", "151"),
                station("5", "201"), station("6", "301"), station("7", "501"), station("1", ""));
        assertEquals(6, aqi.size());
        int[] thresholds = {6, 5, 0, 0, 0, 0};
        for (int i = 0; i < 6; i++) {
            assertEquals(COLOURS[i], aqi.get(i).getColor());
            assertEquals(thresholds[i], aqi.get(i).getThreshold());
            // The pop title is 站名： followed by city name, station name and the province in
            // brackets; for example, 站名：城站50(省).
            assertEquals("站名：城站" + aqi.get(i).getDescription() + "(省)", aqi.get(i).getPopTitle());
        }

        Ui.click(air.getWindow().getDecorView(), "PM 2.5");
        // Values sit on both sides of each bound, so (i + 1) / 2 is the expected level: 35 gives
        // 0, 36 and 75 give 1, and 251 gives 5.
        int[] pm25 = {35, 36, 75, 76, 115, 116, 150, 151, 250, 251};
        List<AirCardInfo> cards = parse(air, stations(pm25));
        for (int i = 0; i < pm25.length; i++) {
            assertEquals(String.valueOf(pm25[i]), cards.get(i).getDescription());
            assertEquals(COLOURS[(i + 1) / 2], cards.get(i).getColor());
            // Only the first band gets threshold 6, the second band (indices 1 and 2) gets 5, and
            // every worse band gets 0.
            assertEquals(i == 0 ? 6 : i < 3 ? 5 : 0, cards.get(i).getThreshold());
        }
        assertEquals("PM2.5：35", cards.get(0).getPopValue());

        Ui.click(air.getWindow().getDecorView(), "PM 10");
        int[] pm10 = {50, 51, 150, 151, 250, 251, 350, 351, 420, 421};
        cards = parse(air, stations(pm10));
        for (int i = 0; i < pm10.length; i++) assertEquals(COLOURS[(i + 1) / 2], cards.get(i).getColor());
        // The first colour in COLOURS equals the parsed colour #6ec129.
        assertEquals(Color.parseColor("#6ec129"), cards.get(0).getColor());
    }

    static AirVO.StationsBean[] stations(int[] values) {
        AirVO.StationsBean[] s = new AirVO.StationsBean[values.length];
        for (int i = 0; i < values.length; i++) s[i] = station("1", String.valueOf(values[i]));
        return s;
    }
}
