/*
 * Tests the radar loop screen: playing and pausing the national loop, an empty frame list, and
 * choosing a region or a station that must come back on the next visit. open taps the home tile
 * and waits for the time label. popup clicks a button and waits for a newer PopupWindow that is
 * showing. assertLoads waits for a replaced pager adapter and checks that all 9 frame URLs share
 * one mosaic's path. texts collects one label from each child of a list. tearDown stops
 * DataService after each test, so the next test starts from the default data.
 */
package cn.quasaro.weatherapp.activity.product;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.SummaryActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.DataService;

import static cn.quasaro.weatherapp.activity.product.Ui.waitFor;
import static cn.quasaro.weatherapp.activity.product.Ui.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductMonitorRadarActivityTest {

    // The stand-in names each mosaic's frames by its row in stubs/data/radars.tsv.
    static final String NATIONAL = "/radar/0/", SOUTH = "/radar/4/", SHENZHEN = "/radar/18/";

    @Rule
    public final ExternalResource zone = Ui.deviceZone();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The next start serves stubs/data again.
        DataService.stop();
    }

    @Test
    public void nationalLoopPlaysPausesSeeksAndSwipes() throws Exception {
        final ProductMonitorRadarActivity radar = Ui.openTile("ProductMonitorRadarActivity");
        // The stand-in lists 10 frames, newest first; the 9 newest are kept, oldest first.
        Ui.checkLoop(radar, R.id.txt_radar_time, "更新时间：", 9, 6, 6, true);
        // Index 8 is the last kept frame; it must come from the national mosaic's path.
        assertTrue(radar.imgList.get(8).startsWith("http://image.radarapp.example" + NATIONAL));

        radar.btnPlay.performClick();
        // Progress is recorded before play, so exactly one step can be detected.
        final int from = radar.seekbar.getProgress();
        waitFor(() -> radar.seekbar.getProgress() == from + 1);
        radar.btnPlay.performClick();
        assertFalse(Ui.playing(radar.btnPlay));
        // idleUntil returns false when the predicate never held within 1500 ms, meaning progress
        // stayed put after the pause.
        assertFalse(Screens.idleUntil(() -> radar.seekbar.getProgress() != from + 1, 1500));
        Ui.leavePlaying(radar);
    }

    @Test
    public void noFramesLeaveNothingToPlay() throws Exception {
        // A radar time list with zero entries is served from the temporary folder.
        Ui.serveTimes(folder, "radar", 0);
        ProductMonitorRadarActivity radar = Ui.openTile("ProductMonitorRadarActivity");
        // A max of 0 means there are no frames, so pressing play must show the toast instead of
        // starting.
        waitFor(() -> radar.seekbar.getMax() == 0);
        radar.btnPlay.performClick();
        assertEquals("对不起，当前无数据，无法播放。请稍后再试。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void regionIsListedLoadedAndReopenedNextVisit() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        ProductMonitorRadarActivity radar = open(home);
        PopupWindow popup = popup(radar.btnToggleRegion);
        ViewGroup list = (ViewGroup) popup.getContentView();
        // The region popup lists its seven regions in this fixed order.
        assertEquals(Arrays.asList("华北", "东北", "华东", "华南", "华中", "西北", "西南"), texts(list, R.id.txt_selector_region_item));

        // The old adapter is kept so assertLoads can tell a new load from the current one.
        PagerAdapter before = radar.viewpager_monitor.getAdapter();
        Ui.click(list, "华南");
        assertFalse(popup.isShowing());
        assertEquals("华南", radar.txtToggleRegion.getText().toString());
        // Choosing 华南 closes the popup, renames the toggle and reloads with the south mosaic.
        assertLoads(radar, before, SOUTH);

        // A fresh activity from the same home screen must restore the saved region. before is
        // null, so any loaded adapter passes.
        ProductMonitorRadarActivity again = open(home);
        assertEquals("华南", again.txtToggleRegion.getText().toString());
        assertLoads(again, null, SOUTH);
        before = again.viewpager_monitor.getAdapter();
        again.btnToggleNational.performClick();
        // The national button resets the region label to "区域" and loads the national mosaic.
        assertEquals("区域", again.txtToggleRegion.getText().toString());
        assertLoads(again, before, NATIONAL);
    }

    @Test
    public void stationPickedByProvinceStarredAndReopenedNextVisit() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        ProductMonitorRadarActivity radar = open(home);
        PopupWindow popup = popup(radar.btnToggleProvince);
        View content = popup.getContentView();
        StickyListHeadersListView provinces = (StickyListHeadersListView) content.findViewById(R.id.slistview_region_province_radar);
        ViewGroup stations = (ViewGroup) content.findViewById(R.id.layout_radar_city_container);
        List<String> lines = Files.readAllLines(Paths.get("src/main/assets/radar.txt"), StandardCharsets.UTF_8);
        // The province list has one entry per line of the radar.txt asset.
        assertEquals(lines.size(), provinces.getAdapter().getCount());
        assertEquals("北京", ((TextView) provinces.getWrappedList().getChildAt(0).findViewById(R.id.text)).getText().toString());
        // The popup opens on 北京, whose single station is 大兴.
        assertEquals(Arrays.asList("大兴"), texts(stations, R.id.txt_selector_region_item));

        // The asset line's index is the province's list position, and it is passed as both the
        // position and the id of the click.
        int guangdong = lines.indexOf("华南,广东,401");
        provinces.getWrappedList().performItemClick(null, guangdong, guangdong);
        assertEquals(Arrays.asList("广州", "深圳"), texts(stations, R.id.txt_selector_region_item));

        ((View) withText(stations, "深圳").getParent()).findViewById(R.id.img_selector_region_item).performClick();
        assertNotNull(withText(content.findViewById(R.id.collection_province_container), "深圳"));
        PagerAdapter before = radar.viewpager_monitor.getAdapter();
        Ui.click(stations, "深圳");
        assertFalse(popup.isShowing());
        assertEquals("深圳", radar.txtToggleProvince.getText().toString());
        assertLoads(radar, before, SHENZHEN);

        // The next visit opens on the station, and the star keeps it in the favourites grid.
        ProductMonitorRadarActivity again = open(home);
        assertEquals("深圳", again.txtToggleProvince.getText().toString());
        assertLoads(again, null, SHENZHEN);
        before = again.viewpager_monitor.getAdapter();
        again.btnToggleNational.performClick();
        assertLoads(again, before, NATIONAL);
        // A new popup is opened on the later visit, so the favourite must have been saved, not
        // just kept in the first popup.
        ViewGroup favourites = (ViewGroup) popup(again.btnToggleProvince).getContentView().findViewById(R.id.collection_province_container);
        before = again.viewpager_monitor.getAdapter();
        Ui.click(favourites, "深圳");
        assertEquals("深圳", again.txtToggleProvince.getText().toString());
        assertLoads(again, before, SHENZHEN);

        favourites = (ViewGroup) popup(again.btnToggleProvince).getContentView().findViewById(R.id.collection_province_container);
        // Clicking the favourite's star removes it, and the saved list under CollectionCityListKey
        // becomes the empty JSON array.
        favourites.findViewById(R.id.img_selector_province_item).performClick();
        assertNull(withText(favourites, "深圳"));
        assertEquals("[]", new SharedPreferenceUtils(again).getString(ProductMonitorRadarActivity.CollectionCityListKey));
    }

    /** Taps the radar tile on the home screen and waits for the first frames. */
    private static ProductMonitorRadarActivity open(SummaryActivity home) throws Exception {
        ProductMonitorRadarActivity radar = Screens.open(Screens.tapTile(home, "ProductMonitorRadarActivity"));
        Ui.label((TextView) radar.findViewById(R.id.txt_radar_time), "更新时间：");
        return radar;
    }

    /** Taps the button and returns the popup that it shows. */
    private static PopupWindow popup(View button) throws Exception {
        // The latest popup before the click is kept, so the wait accepts only a different one that
        // is showing.
        final PopupWindow last = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        button.performClick();
        // A one-element array lets the lambda hand the popup it found back out.
        final PopupWindow[] shown = new PopupWindow[1];
        waitFor(() -> {
            shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return shown[0] != last && shown[0].isShowing();
        });
        return shown[0];
    }

    /** Waits for a new set of frames and checks that they are the named mosaic's. */
    private static void assertLoads(final ProductMonitorRadarActivity radar, final PagerAdapter before, String mosaic) throws Exception {
        // The null check skips the moment before any adapter is set, and != before insists on a
        // new load.
        waitFor(() -> radar.viewpager_monitor.getAdapter() != null && radar.viewpager_monitor.getAdapter() != before);
        assertEquals(9, radar.imgList.size());
        // The message of a failed assert is the offending URL.
        for (String url : radar.imgList) assertTrue(url, url.startsWith("http://image.radarapp.example" + mosaic));
    }

    private static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }
}
