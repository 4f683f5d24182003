/*
 * Checks the warning signal screen. Across the four time windows, the counter text, polygons,
 * markers and list rows must all agree. Cancels and repeated alerts must resolve to the newest.
 * Type badges must filter the map and list. District borders must be shaded by level and saved to
 * disk. Tapping an icon must open its window, and back must collapse the panel before leaving.
 * Helpers read the counter, the visible rows, icon resource ids and the marker count, and row
 * builds one JSON row for feeding ExecuteParseTask directly.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.data.WarningSignalUtils;
import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductWarningSignalActivityTest {

    static String count(ProductWarningSignalActivity s) {
        return ((TextView) s.findViewById(R.id.txt_product_signal_count)).getText().toString();
    }

    /** The list's shown rows: "title|date". */
    static List<String> rows(ProductWarningSignalActivity s) {
        List<String> rows = new ArrayList<>();
        LinearLayout list = s.findViewById(R.id.layout_product_signal_list);
        // Only visible rows are collected, so rows hidden by a badge filter do not count.
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i).getVisibility() == View.VISIBLE)
                rows.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_signal_title)).getText() + "|"
                        + ((TextView) list.getChildAt(i).findViewById(R.id.txt_signal_date)).getText());
        return rows;
    }

    static List<Integer> icons(View root, int id) {
        List<Integer> icons = new ArrayList<>();
        for (ImageView v : Ui.views(root, ImageView.class))
            if (v.getId() == id) icons.add(shadowOf(v.getDrawable()).getCreatedFromResId());
        return icons;
    }

    static int markers(MapView map) {
        // Reads the first MultiMarkers overlay, so the map must already have one.
        return Ui.overlays(map, MultiMarkers.class).get(0).getMarkerVOList().size();
    }

    @Test
    public void warningsOfEachWindowWithCountersListBordersAndWindows() throws Exception {
        final ProductWarningSignalActivity s = Ui.openTile("ProductWarningSignalActivity");
        final MapView map = Ui.map(s);
        String[] windows = {"1小时", "3小时", "6小时", "12小时"};
        // These are the expected alert counts for each window. Each step waits until the counter
        // text and polygon count reach n, then checks markers and rows.
        final int[] alerts = {1, 3, 5, 6};
        for (int w = 0; w < 4; w++) {
            // The first window is the one shown at opening, so no click is needed.
            if (w > 0) Ui.click(s.getWindow().getDecorView(), windows[w]);
            final int n = alerts[w];
            Ui.waitFor(() -> count(s).equals("当前发生预警 " + n + " 个") && Ui.overlays(map, Polygon.class).size() == n);
            assertEquals(n, markers(map));
            assertEquals(n, rows(s).size());
        }
        // Lets animations run out, after which the 12-hour window still shows six areas.
        Ui.frames(s);
        assertEquals(6, Ui.overlays(map, Polygon.class).size());

        // The cancel of 长沙's 雷电 removes the earlier alert; of 广州's two 暴雨 the newer (橙色) stands.
        List<String> rows = rows(s);
        assertFalse(rows.toString().contains("长沙"));
        String first = rows.get(0);
        assertTrue(first, first.startsWith("广东省广州市天河区发布暴雨橙色预警|"));
        boolean in = false;
        // The first row's date must be 29 to 31 minutes before now in GMT+8. The range allows a
        // minute boundary to pass during the run.
        for (int m = 29; m <= 31; m++)
            in |= first.endsWith(Converter.Date2String(new Date(System.currentTimeMillis() - m * 60000L), "dd日HH:mm", TimeZone.getTimeZone("GMT+8")));
        assertTrue(first, in);
        // The first row shows the icon of 暴雨 at 橙色.
        assertEquals(WarningSignalUtils.GetWarningIcon("暴雨", "橙色"), (int) icons(s.findViewById(R.id.layout_product_signal_list), R.id.img_signal_icon).get(0));

        // Counters: one badge per type with its count and the icon of its highest level.
        LinearLayout badges = s.findViewById(R.id.view_warning_signal_counter_container);
        // The screen shows five badges, one per warning type.
        assertEquals(5, badges.getChildCount());
        View rain = null;
        for (int i = 0; i < badges.getChildCount(); i++)
            if (icons(badges.getChildAt(i), R.id.img_summary_warning_signal_icon).get(0) == WarningSignalUtils.GetWarningIcon("暴雨", "橙色"))
                rain = badges.getChildAt(i);
        assertEquals("2", ((TextView) rain.findViewById(R.id.txt_summary_warning_signal_count)).getText().toString());
        // The first click narrows the markers and rows to 4, and a second click brings all 6
        // markers back. The polygons stay at 6 throughout.
        rain.performClick();
        assertEquals(4, markers(map));
        assertEquals(4, rows(s).size());
        Ui.waitFor(() -> Ui.overlays(map, Polygon.class).size() == 6);
        rain.performClick();
        assertEquals(6, markers(map));

        // District borders are shaded by level, drawn once, and kept on disk.
        Ui.waitFor(() -> Ui.overlays(map, Polygon.class).size() == 6);
        int orange = 0;
        // Exactly one border is filled with the half-transparent orange of argb(128, 255, 140, 0).
        for (Polygon p : Ui.overlays(map, Polygon.class)) if (p.getFillColor() == Color.argb(128, 255, 140, 0)) orange++;
        assertEquals(1, orange);
        // The border is stored under the border folder, in a file named by Encoder.generate of the
        // place plus "__V40".
        assertTrue(new File(FileUtils.GetAppFileFullPath("border"), Encoder.generate("广东省广州市天河区__V40")).isFile());

        // An icon's tap opens its window.
        Ui.tap(map, new GeoPoint(23.12, 113.36));
        View window = InfoWindow.getOpenedInfoWindowsOn(map).get(0).getView();
        assertEquals("广东省广州市天河区", ((TextView) window.findViewById(R.id.bubble_title)).getText().toString());
        assertEquals("广州市天河区气象台发布暴雨橙色预警信号", ((TextView) window.findViewById(R.id.bubble_description)).getText().toString());

        // Back collapses the open list first, then leaves.
        SlidingUpPanelLayout panel = s.findViewById(R.id.sliderRoot);
        // The panel is expanded, then frames run so its slide finishes before back is pressed.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        Ui.frames(s);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        s.onBackPressed();
        Ui.frames(s);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        assertFalse(s.isFinishing());
        // With the panel already collapsed, the second back finishes the screen.
        s.onBackPressed();
        assertTrue(s.isFinishing());
    }

    static String row(String place, String type, String level, String status) {
        String[] p = place.split("/");
        // The place "province/city/district" is split into the first three fields. Latitude and
        // longitude are fixed at 23.1 and 113.3, and the status goes in the eleventh field, where
        // "1" marks a cancel in these rows.
        return String.format("[\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"2016年08月12日08时00分\",\"\",\"23.1\",\"113.3\",\"\",\"%s\",\"\"]", p[0], p[1], p[2], type, level, status);
    }

    /** Rows come newest first: the newest issue of a place and type stands, and a cancel removes only the issues before it. */
    @Test
    public void cancelsAndRepeatsKeepTheNewest() {
        ProductWarningSignalActivity s = Robolectric.buildActivity(ProductWarningSignalActivity.class).setup().get();
        String a = "广东省/广州市/天河区", b = "湖南省/长沙市/岳麓区";
        // Read newest first. For 岳麓区 雷电: the newest 黄色 issue stands, and the cancel after it
        // removes the older 橙色 issue. For 天河区 暴雨: 红色 is newer than 黄色, so only 红色 stands. The 大风
        // cancel has no issue before it, so it adds nothing.
        s.ExecuteParseTask("[" + row(b, "雷电", "黄色", "0") + "," + row(a, "暴雨", "红色", "0") + "," + row(b, "雷电", "黄色", "1") + ","
                + row(a, "暴雨", "黄色", "0") + "," + row(b, "雷电", "橙色", "0") + "," + row(a, "大风", "蓝色", "1") + "]");
        assertEquals(2, s.alerts.size());
        assertEquals("暴雨红色", s.alerts.get(0).getWarning() + s.alerts.get(0).getLevel());
        assertEquals("雷电黄色", s.alerts.get(1).getWarning() + s.alerts.get(1).getLevel());
        // One counter per warning type that remains: 暴雨 and 雷电.
        assertEquals(2, s.counters.size());
    }
}
