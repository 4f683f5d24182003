/*
 * Fetches remote content in two ways. Text is read from the file that UriCacheManager returns for
 * the URL, or a direct GET is saved to a path. Both use TIMEOUT, which ApiCaller also uses for its
 * connections.
 */
package cn.quasaro.network;

import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Milliseconds, used for both the connect and read timeouts. It is package-private so
     * ApiCaller can share it.
     */
    static final int TIMEOUT = 5000;

    /**
     * 下载文本内容（经由缓存）：null on any failure.
     */
    public static String DownloadUriStringContentWithCache(String url, String encoding) {
        try {
            File file = UriCacheManager.getInstance().GetCachedUri(url);
            // A null file from the cache manager also returns null, the same result as a failure.
            return file == null ? null : FileUtils.readFileToString(file, encoding);
        } catch (Exception ex) {
            Log.e(TAG, "下载失败：" + url, ex);
            return null;
        }
    }

    /**
     * GETs the uri into filePath. Only status 200 writes the file and returns true.
     */
    public static boolean DownloadUriToFile(String uri, String filePath) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setRequestMethod(RequestMethod.GET.name());
        try {
            // Any other status, such as 204, 304 or a redirect that was not followed, returns
            // false and writes no file.
            if (conn.getResponseCode() != 200) return false;
            FileUtils.copyInputStreamToFile(conn.getInputStream(), new File(filePath));
            return true;
        } finally {
            // Runs on every path, including when the copy throws, which passes the IOException on
            // to the caller.
            conn.disconnect();
        }
    }
}
