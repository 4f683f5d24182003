/*
 * Checks Downloader.DownloadUriStringContentWithCache after DataService is started. A failing URL
 * or unknown host gives null, and a cache file found at the URL's path is returned in place of a
 * new download.
 */
package cn.quasaro.network;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    static final String LIST = "https://mds.weather.example/mdsx/api/data/air/list?t=";

    @Before
    public void setUp() throws Exception {
        DataService.start();
    }

    @Test
    public void failedRequestGivesNull() {
        assertNull(Downloader.DownloadUriStringContentWithCache("https://mds.quasaro.cn/mdsx/api/data/no/such/thing", "UTF-8"));
        assertNull(Downloader.DownloadUriStringContentWithCache("https://unknown.host.example/mdsx/api/data/air/list", "UTF-8"));
    }

    @Test
    public void cachedCopyIsReusedWhileTheUrlIsTheSame() throws Exception {
        // The nanoTime value in t makes the URL new, so no earlier cache entry exists for it.
        String url = LIST + System.nanoTime();
        assertNotNull(Downloader.DownloadUriStringContentWithCache(url, "UTF-8"));
        // Overwriting the file at the URL's cache path with a marker shows whether the next call
        // reads the cache or the network.
        FileUtils.writeStringToFile(new File(UriCacheManager.getInstance().ConvertUri2Path(url)), "cached", "UTF-8");

        assertEquals("cached", Downloader.DownloadUriStringContentWithCache(url, "UTF-8"));
        // A different t maps to a different cache path, so the marker is not returned.
        assertNotEquals("cached", Downloader.DownloadUriStringContentWithCache(LIST + System.nanoTime(), "UTF-8"));
    }
}
