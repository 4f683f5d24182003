/*
 * Keeps a local file cache for remote URIs. Each URI is turned into a file name inside the app's
 * cached folder. A request returns that file when it already holds data, and otherwise downloads
 * it there first. One instance is created when the class loads, and its constructor makes sure the
 * folder exists.
 */
package cn.quasaro.network;

import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;

import java.io.File;

public class UriCacheManager {
    @SuppressWarnings("unused")
	private static final String TAG = UriCacheManager.class.getSimpleName();
    /**
     * Created eagerly, so the cache folder is made on first use of the class.
     */
    private static UriCacheManager instance = new UriCacheManager();
    private String _base = null;

    private UriCacheManager() {
        this._base = FileUtils.GetCachedFileFullPath("");

        File cached = new File(_base);
        if (!cached.exists() || !cached.isDirectory()) {
            cached.mkdirs();
        }
    }

    public static UriCacheManager getInstance() {
        return instance;
    }

    public File GetCachedUri(String uri) {

        String cachedFile = ConvertUri2Path(uri);

        File file = new File(cachedFile);
        if (!CheckCachedFile(cachedFile)) {// 不存在缓存
            try {
                boolean success = Downloader.DownloadUriToFile(uri, cachedFile);
                if (success) {
                    file = new File(cachedFile);
                } else {
                    // Callers get null when the download reports failure or throws.
                    file = null;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                file = null;
            }
        }
        return file;
    }

    private boolean CheckCachedFile(String file) {
        boolean exists = false;
        if (FileUtils.ExistSDCard()) {
            File f = new File(file);
            // A zero-length file counts as absent, so an empty file left by a failed download is
            // fetched again.
            if (f.exists() && f.isFile() && f.length() > 0) {
                exists = true;
            }
        }
        return exists;
    }

    public String ConvertUri2Path(String uri) {
        String file = Encoder.generate(uri);
        return FileUtils.GetCachedFileFullPath(file);
    }
}
