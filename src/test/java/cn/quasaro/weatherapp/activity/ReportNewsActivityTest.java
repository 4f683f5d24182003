/*
 * Follows a report from the list to its detail page. Clicking the row at position 1 must start
 * ReportNewsActivity with an address built from that report's type and url fields. The opened page
 * must show the detail title, and its WebView must load that address plus a numeric t query;
 * fetching that page must return content containing the report's title. The second test builds the
 * activity directly with a file address, a javascript address and null, and each must make it
 * finish at once.
 */
package cn.quasaro.weatherapp.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cn.quasaro.data.product.ReportItem;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;

import static cn.quasaro.weatherapp.activity.CityWeatherActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportNewsActivityTest {

    @Test
    public void aReportRowOpensItsPage() throws Exception {
        ReportListActivity list = ReportListActivityTest.openList();
        ReportItem report = ReportListActivityTest.served().get(1);
        ListView rows = ReportListActivityTest.listOf(list, 0);
        // Served item 1 and list child 1 are compared first, so the clicked row is known to be
        // that report.
        assertEquals(report.getTitle(), text(rows.getChildAt(1), R.id.ItemTitle));
        rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));

        Intent next = Screens.nextStarted(list, 2000);
        String url = next.getStringExtra("url");
        assertEquals("https://mds.weather.example/mdsx/api/data/report/" + report.getType() + "/" + report.getUrl(), url);
        ReportNewsActivity news = Screens.open(next);
        assertFalse(news.isFinishing());
        assertEquals("产品详情", text(news, R.id.txtTitle));
        String loaded = shadowOf((WebView) news.findViewById(R.id.webview)).getLastLoadedUrl();
        // Pattern.quote makes the address match literally in the regex, and the loaded URL must
        // add only a suffix such as ?t=123. The loaded URL is the failure message.
        assertTrue(loaded, loaded.matches(java.util.regex.Pattern.quote(url) + "\\?t=\\d+"));
        // The address the page loads is the service's page of that report.
        try (InputStream in = new URL(loaded).openStream()) {
            // Reads the whole response; try-with-resources closes the stream even if the assertion
            // fails.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(report.getTitle()));
        }
    }

    @Test
    public void anAddressThatIsNotHttpClosesTheScreen() {
        for (String url : new String[]{"file:///data/data/cn.quasaro.weatherapp/shared_prefs/WeatherAppSharedPref.xml", "javascript:alert(1)", null}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportNewsActivity.class).putExtra("url", url);
            // setup() runs the full create-to-resume lifecycle, and the address is the failure
            // message, so a failure names the address that was not refused.
            assertTrue(url, Robolectric.buildActivity(ReportNewsActivity.class, intent).setup().get().isFinishing());
        }
    }
}
