/*
 * Exercises the report list screen with native graphics, so views get real sizes and positions.
 * openList reaches the list as a user would and waits for rows. served reads back the same report
 * list the screen fetched and decodes it, giving an expected set to compare against. The test
 * checks tab titles against the saved Layout's report tags, pull-to-refresh replacing the first
 * tab's adapter, each tab's rows and list height, and that dragging up on the all tab brings the
 * last row fully on screen. ReportNewsActivityTest reuses openList, listOf and served.
 */
package cn.quasaro.weatherapp.activity;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.quasaro.data.SummaryLayout;
import cn.quasaro.data.product.ReportItem;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.drag;
import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportListActivityTest {

    /** Signs in and taps the home screen's report header, as a user reaches the list; waits for its rows. */
    static ReportListActivity openList() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        home.findViewById(R.id.layout_summary_report_section).performClick();
        final ReportListActivity list = Screens.open(Screens.nextStarted(home, 2000));
        // Rows arrive after loading in the background, so the first tab's ListView is polled until
        // it has at least one child.
        assertTrue(Screens.idleUntil(() -> listOf(list, 0).getChildCount() > 0, 8000));
        return list;
    }

    static ListView listOf(ReportListActivity list, int tab) {
        // views holds one page per tab, index 0 being the all tab, and each page has its own
        // reportListView.
        return list.views.get(tab).findViewById(R.id.reportListView);
    }

    /** The reports that the service gave the list (the same URL, from the download cache). */
    static List<ReportItem> served() {
        // The timestamp is the one kept under ReportListActivity's class name, so the URL string
        // matches the one the screen requested.
        String body = Downloader.DownloadUriStringContentWithCache("https://mds.weather.example/mdsx/api/data/report/merge/list?"
                + TimeUtils.GetTimeStamp(ReportListActivity.class.getName()), "UTF-8");
        // The cached body goes through Encoder.DecryptCompressedBase64 with the application
        // context before fastjson maps it to ReportItem objects.
        return JSON.parseArray(Encoder.DecryptCompressedBase64(RuntimeEnvironment.getApplication(), body), ReportItem.class);
    }

    @Test
    public void tabsListEveryRowAndPullingDownReloads() throws Exception {
        final ReportListActivity list = openList();
        final ViewPager pager = list.findViewById(R.id.viewpager__report_list);
        List<ReportItem> reports = served();

        // The tabs: 全部, then the Layout's report tags.
        String[] tags = JSON.parseObject(new SharedPreferenceUtils(list).getString("Layout"), SummaryLayout.class).getReport().getTags();
        // The tab layout's first child is the strip holding one TextView per tab, in display
        // order.
        final ViewGroup strip = (ViewGroup) ((ViewGroup) list.findViewById(R.id.slidingTabLayout_report_list)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++) titles.add(((TextView) strip.getChildAt(i)).getText().toString());
        List<String> expectedTitles = new ArrayList<>(Arrays.asList(tags));
        // With tags {A, B} the expected strip is [全部, A, B].
        expectedTitles.add(0, "全部");
        assertEquals(expectedTitles, titles);

        // Pulling the first tab down shows the refresh header and loads the list again.
        View pull = list.views.get(0).findViewById(R.id.refresh_root);
        final View header = ((ViewGroup) pull).getChildAt(0);
        // Kept to detect the reload: a completed refresh must install a different adapter
        // instance.
        final ListAdapter before = listOf(list, 0).getAdapter();
        // Drags straight down from y=20 by four header heights plus 200 px; with a 60 px header
        // the drag ends at y=460.
        drag(pull, pull.getWidth() / 2f, 20, pull.getWidth() / 2f, 20 + 4 * header.getHeight() + 200);
        assertEquals("正在刷新数据...", text(header, R.id.refresh_header_title));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // Done when the first tab has a new adapter and the header title is back to its pull
        // prompt.
        assertTrue(Screens.idleUntil(() -> listOf(list, 0).getAdapter() != before
                && text(header, R.id.refresh_header_title).equals("下拉刷新数据"), 8000));
        assertNotSame(before, listOf(list, 0).getAdapter());

        // Each tab, tapped, lays out every row of its category (全部: all), and the list is as high
        // as its rows: none is cut off and no gap is left below them.
        for (int k = 0; k <= tags.length; k++) {
            List<String> expected = new ArrayList<>();
            for (ReportItem r : reports)
                if (k == 0 || r.getCategory().equals(tags[k - 1])) expected.add(r.getTitle());
            final int tab = k;
            strip.getChildAt(k).performClick();
            assertTrue(Screens.idleUntil(() -> pager.getCurrentItem() == tab && listOf(list, tab).getChildCount() > 0, 4000));
            ListView rows = listOf(list, k);
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < rows.getChildCount(); i++) shown.add(text(rows.getChildAt(i), R.id.ItemTitle));
            assertEquals(expected, shown);
            // The last row's bottom equals the list height only when the ListView is sized to all
            // its rows; for example, five 120 px rows give a 600 px list.
            assertEquals(rows.getHeight(), rows.getChildAt(rows.getChildCount() - 1).getBottom());
        }

        // On 全部, dragging up scrolls until the last row is wholly on screen.
        strip.getChildAt(0).performClick();
        Screens.idleUntil(() -> pager.getCurrentItem() == 0, 4000);
        View scroll = list.views.get(0).findViewById(R.id.scrollViewReport);
        // At most ten upward drags on the pull layout, from 20 px above its bottom to y=20,
        // stopping once the scroll view cannot scroll further down.
        for (int i = 0; i < 10 && scroll.canScrollVertically(1); i++)
            drag(pull, pull.getWidth() / 2f, pull.getHeight() - 20, pull.getWidth() / 2f, 20);
        assertTrue(scroll.getScrollY() > 0);
        ListView rows = listOf(list, 0);
        View last = rows.getChildAt(rows.getChildCount() - 1);
        Rect visible = new Rect();
        // getGlobalVisibleRect is false when no part of the row is on screen. A visible height
        // equal to the row height means the row is not clipped.
        assertTrue(last.getGlobalVisibleRect(visible));
        assertEquals(last.getHeight(), visible.height());
    }
}
