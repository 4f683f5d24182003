/*
 * Small lookups about the device and the installed app: screen size in pixels, the app's version
 * code and version name, and whether a network is connected. The version lookups return 0 or ""
 * instead of throwing.
 */
package cn.quasaro.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

public class ConfigUtils {

    public static int getDeviceWidth(Activity activity) {
        return GetMetrics(activity).widthPixels;
    }

    public static int getDeviceHeight(Activity activity) {
        return GetMetrics(activity).heightPixels;
    }

    private static DisplayMetrics GetMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics gives the area available to the app. On many devices this leaves out system
        // bars such as the navigation bar, so the height can be less than the physical screen.
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    public static int GetVersionCode(Context context) {
        try {
            // Flags 0 asks for no extra package details. The lookup is for this app's own package
            // name.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String GetVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否有可用网络
     */
    public static boolean haveInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null info means there is no active network. isConnected is false while a network is
        // still connecting, so that case also counts as no network.
        return info != null && info.isConnected();
    }
}
