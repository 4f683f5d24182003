/*
 * Builds paths and does file work for the app: joining path segments, locating cached and private
 * files under the device data directory, an external temp folder, reading and copying bundled
 * assets, clearing the cache folder and preparing a download target file. Most path helpers join
 * their segments through CombinePath. CreateFile records its result in the public static fields
 * updateDir, updateFile and isCreateFileSuccess. Callers must therefore call it before reading
 * them, and a later call overwrites them.
 */
package cn.quasaro.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    private final static String TAG = FileUtils.class.getSimpleName();
    /**
     * Relative folder, under external storage or the app's files directory, where CreateFile
     * places its target file.
     */
    public static final String DownloadFolder = "cn.quasaro.weatherapp.Weather" + "/file";
    /**
     * Set true at the start of CreateFile and false once any createNewFile call there throws an
     * IOException.
     */
    public static boolean isCreateFileSuccess;
    /**
     * Folder and file chosen by the most recent CreateFile call; null until then.
     */
    public static File updateDir = null;
    public static File updateFile = null;

    /**
     * 创建指定文件夹
     */
    public static void MkdirsOnSD(String dir) {
        // The folder is created under the device data directory, not under external storage.
        String filePath = FileUtils.CombinePath(Environment.getDataDirectory().getPath(), dir);
        File f = new File(filePath);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * 拷贝资产文件夹下的文件到指定文件夹
     *
     * @param src 资产目录
     * @param des 拷贝目录
     */
    public static boolean CopyAssetsToSDFolder(Context context, String src, String des) {
        InputStream istream = null;
        OutputStream ostream = null;
        try {
            // The destination is the data directory joined with des. If its parent folder is
            // missing, FileOutputStream throws and false is returned.
            String filePath = FileUtils.CombinePath(Environment.getDataDirectory().getPath(), des);

            AssetManager am = context.getAssets();
            istream = am.open(src);
            ostream = new FileOutputStream(filePath);
            // Copies through a 512000-byte buffer until read reports no more bytes.
            byte[] buffer = new byte[512000];
            int length = istream.read(buffer);
            while (length > 0) {
                ostream.write(buffer, 0, length);
                length = istream.read(buffer);
            }

            istream.close();
            ostream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (istream != null)
                    istream.close();
                if (ostream != null)
                    ostream.close();

            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }

        return false;
    }

    private static boolean _hasDetectSDCard = false;
    private static boolean _existSdCard = false;

    /**
     * Always returns true, so UriCacheManager's check always inspects the file and CreateFile
     * always tries external storage first.
     */
    public static boolean ExistSDCard() {
        return true;
    }

    /**
     * 获得缓存文件的全路径
     */
    public static String GetCachedFileFullPath(String filename) {
        // Example: "abc" gives <data dir>/data/cn.quasaro.weatherapp.Weather/data/cached/abc; an empty
        // name gives the folder itself, since CombinePath drops blank parts.
        return FileUtils.CombinePath(Environment.getDataDirectory().getPath(), "data",
                "cn.quasaro.weatherapp.Weather", "data", "cached", filename);
    }

    /**
     * 获得外部文件的全路径
     */
    public static String GetExternalFileFullPath(String filename) {
        // Creates the app's temp folder on external storage if missing, but only builds the file
        // path; the file itself is not created.
        String path = FileUtils.CombinePath(Environment.getExternalStorageDirectory().getPath(), "temp",
                "cn.quasaro.weatherapp.Weather");
        File folder = new File(path);
        if (!folder.exists())
            folder.mkdirs();

        File file = new File(path, filename);

        return file.getPath();
    }

    /**
     * 清理缓存
     */
    public static void ClearCache(Context context) {
        // Same folder that GetCachedFileFullPath gives for an empty name.
        String folderPath = FileUtils.CombinePath(Environment.getDataDirectory().getPath(), "data",
                "cn.quasaro.weatherapp.Weather", "data", "cached");

        File folder = new File(folderPath);
        try {
            // If the folder is missing, listFiles returns null and the resulting exception is
            // swallowed; the folder is then created below. Only direct entries are deleted, and
            // delete fails on non-empty subfolders.
            for (File file : folder.listFiles()) {
                file.delete();
            }
        } catch (Exception e) {

        }

        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * 获得应用的私有文件的全路径
     */
    public static String GetAppFileFullPath(String filename) {
        return FileUtils.CombinePath(Environment.getDataDirectory().getPath(), "data",
                "cn.quasaro.weatherapp.Weather", filename);
    }

    /**
     * 打开资产文件
     */
    public static String OpenAssetsFile(Context context, String file) {
        return OpenAssetsFile(context, file, "UTF-8");
    }

    /**
     * 打开资产文件
     */
    public static String OpenAssetsFile(Context context, String file, String encoding) {
        InputStream in = null;
        try {
            in = context.getAssets().open(file);
            // The buffer is sized from available() and filled with one read. Any exception is
            // logged and an empty string is returned, never null.
            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            return new String(buffer, encoding);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ex) {
                Log.e(TAG, "无法关闭文件：" + ex.getMessage(), ex);
            }
        }
        return "";
    }

    /**
     * 打开资产文件
     *
     * @param file     资产目录
     * @param encoding 编码
     */
    public static List<String> OpenAssetsFileToLines(Context context, String file, String encoding) {
        InputStream in = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        List<String> lines = new ArrayList<String>();
        try {
            in = context.getAssets().open(file);
            // A null encoding falls back to the platform default charset.
            isr = encoding == null ? new InputStreamReader(in) : new InputStreamReader(in, encoding);
            input = new BufferedReader(isr);
            String line = null;
            while ((line = input.readLine()) != null) {
                // Lines are trimmed and blank ones dropped. On an exception the lines read so far
                // are returned.
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (in != null)
                    in.close();
                if (input != null)
                    input.close();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
        return lines;
    }


    public static void CreateFile(Context context, String app_name, String prefix) {
        isCreateFileSuccess = true;
        if (FileUtils.ExistSDCard()) {
            // For example, app_name "weather" and prefix ".apk" give the external storage root
            // followed by cn.quasaro.weatherapp.Weather/file/weather.apk.
            updateDir = new File(Environment.getExternalStorageDirectory() + "/" + DownloadFolder + "/");
        } else {
            updateDir = new File(context.getFilesDir() + "/" + DownloadFolder + "/");
        }


        updateFile = new File(updateDir + "/" + app_name + prefix);

        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        // An existing file is kept as it is and not recreated.
        if (!updateFile.exists()) {
            try {
                updateFile.createNewFile();
            } catch (IOException e) {
                isCreateFileSuccess = false;
            }
        }

        // Repeats the same steps in the app's private files directory when creating the file on
        // external storage threw.
        if (!isCreateFileSuccess) {
            updateDir = new File(context.getFilesDir() + "/" + DownloadFolder + "/");
            updateFile = new File(updateDir + "/" + app_name + prefix);

            if (!updateDir.exists()) {
                updateDir.mkdirs();
            }
            if (!updateFile.exists()) {
                try {
                    updateFile.createNewFile();
                } catch (IOException e) {
                    isCreateFileSuccess = false;
                }
            }
        }


    }

    /**
     * Joins segments with the platform separator, keeping one separator between neighbours. A
     * doubled separator loses one, a missing one is added, and a blank segment is skipped when
     * neither side has a separator. For example ("/data", "data/", "/cached", "") gives
     * "/data/data/cached".
     */
    public static String CombinePath(String... path) {
        String full = "";
        for (int i = 0; i < path.length; i++) {
            if (full == "") {
                full = path[i];
            } else {
                if (full.endsWith(String.valueOf(File.separatorChar))
                        && path[i].startsWith(String.valueOf(File.separatorChar))) {
                    full = full + path[i].substring(1);
                } else if (!full.endsWith(String.valueOf(File.separatorChar))
                        && !path[i].startsWith(String.valueOf(File.separatorChar))) {
                    if (!path[i].trim().equals("")) {
                        full = full + File.separatorChar + path[i];
                    }
                } else {
                    full = full + path[i];
                }
            }
        }
        return full;
    }

    /**
     * Applies the same joining rule with a forward slash, but blank segments are not skipped:
     * ("a", "") gives "a/".
     */
    public static String CombineUrl(String... url) {
        String full = "";
        for (int i = 0; i < url.length; i++) {
            if (full == "") {
                full = url[i];
            } else {
                if (full.endsWith("/")
                        && url[i].startsWith("/")) {
                    full = full + url[i].substring(1);
                } else if (!full.endsWith("/")
                        && !url[i].startsWith("/")) {
                    full = full + "/" + url[i];
                } else {
                    full = full + url[i];
                }
            }
        }
        return full;
    }
}
