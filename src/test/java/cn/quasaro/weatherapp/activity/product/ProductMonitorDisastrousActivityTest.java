/*
 * Tests for the severe-weather event screen, checking the map's MultiMarkers overlays against the
 * event list and against the badges that count each type. The static helpers read the count line,
 * gather markers whose window text starts with a prefix, count the visible list rows of one type
 * tag, sum the badge numbers and build an ACTION_UP event at a marker's pixel position. The first
 * test walks every hour window, then turns types on and off through the badges and taps strikes.
 * The second feeds a hand-built JSON reply straight to ExecuteParse. The third plants an
 * unparsable cached reply before the screen opens.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import cn.quasaro.map.MarkerInfo;
import cn.quasaro.network.UriCacheManager;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.utils.data.WindUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.SummaryActivity;
import cn.quasaro.weatherapp.activity.widgets.SummaryWeatherInfoTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductMonitorDisastrousActivityTest {

    /**
     * The summary line carries both the window's hours and the event count, so the tests read both
     * from this one text.
     */
    static String count(ProductMonitorDisastrousActivity d) {
        return ((TextView) d.findViewById(R.id.txt_product_signal_count)).getText().toString();
    }

    /** The markers on the map whose window content starts so ("风向", "降水量", "冰雹直径", "强度"). */
    static List<MarkerInfo> markers(MapView map, String content) {
        List<MarkerInfo> list = new ArrayList<>();
        // Markers are gathered from every MultiMarkers overlay on the map, so the prefix alone
        // decides the type.
        for (MultiMarkers m : Ui.overlays(map, MultiMarkers.class))
            for (MarkerInfo i : m.getMarkerVOList()) if (i.getContent().startsWith(content)) list.add(i);
        return list;
    }

    static int shownRows(ProductMonitorDisastrousActivity d, String type) {
        int n = 0;
        LinearLayout list = d.findViewById(R.id.layout_product_signal_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getTag().equals(type) && list.getChildAt(i).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    static int badges(ProductMonitorDisastrousActivity d) {
        int sum = 0;
        for (TextView t : Ui.views(d.findViewById(R.id.view_warning_signal_counter_container), TextView.class))
            sum += Integer.parseInt(t.getText().toString());
        return sum;
    }

    /** A confirmed tap on the marker, as the map hands it to its overlays. */
    static MotionEvent at(MapView map, MarkerInfo marker) {
        // The projection turns the geo position into screen pixels. hitTest and
        // onSingleTapConfirmed read that point from the ACTION_UP event.
        Point p = map.getProjection().toPixels(marker.getPosition(), null);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0);
    }

    @Test
    public void eventsOfEachWindowByTypeWithBadgesAndTheLightningPlace() throws Exception {
        final ProductMonitorDisastrousActivity d = Ui.openTile("ProductMonitorDisastrousActivity");
        final MapView map = Ui.map(d);
        LinearLayout list = d.findViewById(R.id.layout_product_signal_list);
        // The screen opens on 1 hour, so that label is not clicked; each later window is chosen by
        // its "N小时" label.
        int[] hours = {1, 3, 6, 12, 21, 24};
        for (final int h : hours) {
            if (h > 1) Ui.click(d.getWindow().getDecorView(), h + "小时");
            // Waiting for the new hours in the count line keeps the loop from reading the previous
            // window's data.
            Ui.waitFor(() -> count(d).startsWith("最近 " + h + " 小时内"));
            // The number is cut out of "最近 N 小时内，发生强天气事件 M 起"; for example "…事件 7 起" gives 7,
            // which must equal both the row count and the badge sum.
            int events = Integer.parseInt(count(d).replaceAll("最近 \\d+ 小时内，发生强天气事件 (\\d+) 起", "$1"));
            assertEquals(events, list.getChildCount());
            assertEquals(events, badges(d));
            // Lightning starts hidden, on the map and in the list.
            assertTrue(markers(map, "强度").isEmpty());
            assertEquals(0, shownRows(d, "flash"));
            // Every shown row of a visible type has a marker on the map, so each type's marker
            // count equals its shown-row count.
            assertEquals(markers(map, "风向").size(), shownRows(d, "wind"));
            assertEquals(markers(map, "降水量").size(), shownRows(d, "rain"));
            assertEquals(markers(map, "冰雹直径").size(), shownRows(d, "hail"));
        }

        // Gale is drawn as a wind barb turned to its direction; its row has the barb of its speed.
        assertFalse(markers(map, "风向").isEmpty());
        for (MarkerInfo m : markers(map, "风向"))
            assertEquals(Float.parseFloat(m.getContent().replaceAll("风向：(.*)<br />.*", "$1")), m.getRotation(), 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!list.getChildAt(i).getTag().equals("wind")) continue;
            // The speed is the text after "风速：" in the row's date line. WindUtils.GetWindIcon
            // turns it into the resource that the row's icon drawable must have been created from.
            String speed = ((TextView) list.getChildAt(i).findViewById(R.id.txt_signal_date)).getText().toString().replaceAll(".*风速：(.*) 米/秒", "$1");
            ImageView icon = list.getChildAt(i).findViewById(R.id.img_signal_icon);
            assertEquals(WindUtils.GetWindIcon(Double.parseDouble(speed)), shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        // The badges hide and show their type: lightning (the last badge) on, gale (the first) off and on.
        LinearLayout badges = d.findViewById(R.id.view_warning_signal_counter_container);
        // The gale count is kept so that turning gales off and on again can be checked against it.
        int gales = markers(map, "风向").size();
        // The last badge is lightning: one click puts strikes on the map and as many shown rows in
        // the list.
        badges.getChildAt(badges.getChildCount() - 1).performClick();
        assertFalse(markers(map, "强度").isEmpty());
        assertEquals(markers(map, "强度").size(), shownRows(d, "flash"));
        // Two clicks on the first badge first remove every gale marker and row, then bring back
        // the same number saved in gales.
        badges.getChildAt(0).performClick();
        assertTrue(markers(map, "风向").isEmpty());
        assertEquals(0, shownRows(d, "wind"));
        badges.getChildAt(0).performClick();
        assertEquals(gales, markers(map, "风向").size());

        // A strike's window (the other types hidden) shows its time and intensity, and the place that the reverse lookup names.
        for (int i = 0; i < badges.getChildCount() - 1; i++) badges.getChildAt(i).performClick();
        assertEquals(markers(map, "强度").size(), Ui.overlays(map, MultiMarkers.class).get(0).getMarkerVOList().size());
        MarkerInfo strike = null;
        // The map is drawn first so that isShown reflects the screen; the last shown strike is the
        // one tapped.
        Ui.draw(map);
        for (MarkerInfo m : markers(map, "强度")) if (m.isShown()) strike = m;
        Ui.tap(map, strike.getPosition());
        View window = InfoWindow.getOpenedInfoWindowsOn(map).get(0).getView();
        final TextView title = window.findViewById(R.id.bubble_title);
        assertTrue(((TextView) window.findViewById(R.id.bubble_description)).getText().toString().startsWith("时间："));
        assertTrue(((TextView) window.findViewById(R.id.bubble_subdescription)).getText().toString().startsWith("强度："));
        // The title is filled in only when the reverse lookup answers, so the test waits for a
        // name with 市 or 省 ending in 区.
        Ui.waitFor(() -> title.getText().toString().matches("\\S+(市|省)\\S*区"));

        // Another strike tapped and, before its place is known, a gale: the place stays out of the gale's window.
        badges.getChildAt(0).performClick();
        Ui.draw(map);
        MultiMarkers strikeOverlay = Ui.overlays(map, MultiMarkers.class).get(0), galeOverlay = Ui.overlays(map, MultiMarkers.class).get(1);
        List<MarkerInfo> strikes = strikeOverlay.getMarkerVOList();
        MarkerInfo other = null, gale = null;
        // A strike is chosen only if hitTest at its own pixel returns that same marker, so the tap
        // opens it rather than an overlapping one.
        for (MarkerInfo m : strikes) if (m.isShown() && m != strike && strikes.get(strikeOverlay.hitTest(at(map, m), map)) == m) other = m;
        for (MarkerInfo m : galeOverlay.getMarkerVOList()) if (m.isShown()) gale = m;
        final MarkerInfo looked = other;
        // The title holds coordinates until the lookup replaces it, so a changed title shows that
        // the lookup has ended.
        final String coordinates = looked.getTitle();
        // Both taps are confirmed with nothing run in between, as a quick second tap comes before a lookup ends.
        strikeOverlay.onSingleTapConfirmed(at(map, looked), map);
        galeOverlay.onSingleTapConfirmed(at(map, gale), map);
        TextView galeTitle = galeOverlay.getInfoWindow().getView().findViewById(R.id.bubble_title);
        String shown = galeTitle.getText().toString();
        // A gale's window title starts with "站号：", not with a place name.
        assertTrue(shown, shown.startsWith("站号："));
        // After the strike's lookup lands, the sleep and the idle let any late posting run; the
        // gale's title must still be what it was.
        Ui.waitFor(() -> !looked.getTitle().equals(coordinates));
        Thread.sleep(100);
        Ui.idleFor(0);
        assertEquals(shown, galeTitle.getText().toString());
    }

    /** P1 and P2 count as gale; rain under 20 mm, hail under 5 mm and 9999 are no events; a type's level is its largest value. */
    @Test
    public void eventsCountedByType() {
        // The activity is built directly, without the home tile, so ExecuteParse gets JSON without
        // any network load.
        ProductMonitorDisastrousActivity d = Robolectric.buildActivity(ProductMonitorDisastrousActivity.class).setup().get();
        // Row template: id, longitude, latitude, first value, second value, station number.
        String row = "[\"%s\",\"116.47\",\"39.80\",\"%s\",\"%s\",\"54511\"]";
        // p1 and p2 are gale rows (direction, speed). p3 is rain (19.9, 20, 85, 9999), p4 is hail
        // (4.9, 5, 20) and p5 is lightning (-25.3, 0, 9999).
        String json = "{\"p1\":{\"t\":\"16081208\",\"d\":[" + String.format(row, 1, 270, 18.5) + "]},"
                + "\"p2\":{\"t\":\"16081208\",\"d\":[" + String.format(row, 2, 90, 12.0) + "]},"
                + "\"p3\":{\"t\":\"16081208\",\"d\":[" + String.format(row, 4, 19.9, 0) + "," + String.format(row, 5, 20, 0) + "," + String.format(row, 6, 85, 0) + "," + String.format(row, 7, 9999, 0) + "]},"
                + "\"p4\":{\"t\":\"16081208\",\"d\":[" + String.format(row, 8, 4.9, 0) + "," + String.format(row, 9, 5, 0) + "," + String.format(row, 10, 20, 0) + "]},"
                + "\"p5\":{\"t\":\"16081208\",\"d\":[" + String.format(row, 11, -25.3, 0) + "," + String.format(row, 12, 0, 0) + "," + String.format(row, 13, 9999, 0) + "]}}";
        assertTrue(d.ExecuteParse(json));
        String[] types = {"wind", "rain", "hail", "flash"};
        int[] counts = {2, 2, 2, 2};
        // Levels are the largest counted value: gale speeds 18.5 and 12.0 give 18.5, rain 20 and
        // 85 give 85, hail 5 and 20 give 20, and lightning -25.3 and 0 give 0, with 9999 left out.
        double[] levels = {18.5, 85, 20, 0};
        for (int i = 0; i < 4; i++) {
            assertEquals(types[i], d.counters.get(i).getType());
            assertEquals(types[i], counts[i], d.counters.get(i).getCount());
            assertEquals(types[i], levels[i], d.counters.get(i).getLevel(), 0);
        }
        // The gale window text puts the direction before the speed in 米/秒. The subtitle is the
        // reply's "t" field, read as yyMMddHH and shown as yyyy-MM-dd HH:mm.
        assertEquals("风向：270.0<br />风速：18.5 米/秒", d.marker2.get(1).getContent());
        assertEquals("时间：2016-08-12 08:00", d.marker2.get(1).getSubtitle());

        // A type without its rows has no events, rather than those of the load before.
        assertTrue(d.ExecuteParse("{\"p3\":{\"t\":\"16081208\"}}"));
        // Counter 1 is rain; a p3 block with no "d" array resets its count to 0.
        assertEquals(0, d.counters.get(1).getCount());
    }

    /** A first reply that does not parse leaves the screen empty, and the next period loads. */
    @Test
    public void unparsableReplyIsNoLoad() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        // The cache file path comes from the request URL with the screen's timestamp, so the
        // screen's first load reads this file.
        Path cached = Paths.get(UriCacheManager.getInstance().ConvertUri2Path("https://data.weather.example/api/data/disastrous/1?"
                + TimeUtils.GetTimeStamp(ProductMonitorDisastrousActivity.class.getName())));
        // The content is encoded with the signed-in user's salt, in the form the cache reads, but
        // it is HTML rather than JSON.
        Files.write(cached, SummaryWeatherInfoTest.encode(SharedPreferenceUtils.getSalt(home), "<html>"));
        final ProductMonitorDisastrousActivity d = Screens.open(Screens.tapTile(home, "ProductMonitorDisastrousActivity"));
        // The predicate never holds, so this just idles for 1000 ms while the cached load ends.
        Screens.idleUntil(() -> false, 1000); // the first load, read from the cache, ends
        assertFalse(count(d).startsWith("最近"));
        // Without the cached file, the next period's request is fetched again and must fill the
        // count line.
        Files.delete(cached);
        Ui.click(d.getWindow().getDecorView(), "3小时");
        Ui.waitFor(() -> count(d).startsWith("最近 3 小时内"));
    }
}
