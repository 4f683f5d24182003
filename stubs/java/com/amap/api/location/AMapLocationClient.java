// Stand-in for the AMap location SDK (com.amap.api:location), written from this app's calls. It
// locates through Android's LocationManager (the newest last known location of the enabled
// providers) and Geocoder (the address), and answers on the main thread; with no fix or no address
// it answers with the SDK's error codes.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.Locale;

/**
 * Answers once on start, then every interval unless the option asks for one answer only. A start
 * within the interval of the last answer waits for the interval, so a client that is stopped and
 * started again after an error answer (as SummaryWeatherInfo does, once) does not locate at once.
 */
public class AMapLocationClient {

    /** The SDK's error codes: the address lookup failed, no location permission, no fix. */
    private static final int ERROR_ADDRESS = 4, ERROR_PERMISSION = 12, ERROR_NO_FIX = 13;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;
    private long nextAnswer;

    private final Runnable answer = new Runnable() {
        @Override
        public void run() {
            nextAnswer = SystemClock.uptimeMillis() + option.getInterval();
            if (option.isOnceLocation()) started = false;
            else main.postAtTime(this, nextAnswer);
            AMapLocation location = locate();
            if (listener != null) listener.onLocationChanged(location);
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        if (started) return;
        started = true;
        main.postAtTime(answer, Math.max(SystemClock.uptimeMillis(), nextAnswer));
    }

    public void stopLocation() {
        started = false;
        main.removeCallbacks(answer);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private AMapLocation locate() {
        AMapLocation a = new AMapLocation();
        Location fix = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location l = manager.getLastKnownLocation(provider);
                if (l != null && (fix == null || l.getTime() > fix.getTime())) fix = l;
            }
        } catch (SecurityException e) {
            return error(a, ERROR_PERMISSION, "缺少定位权限");
        }
        if (fix == null) return error(a, ERROR_NO_FIX, "定位失败，没有可用的位置");
        a.latitude = fix.getLatitude();
        a.longitude = fix.getLongitude();
        List<Address> found = null;
        try {
            found = new Geocoder(context, Locale.CHINA).getFromLocation(a.latitude, a.longitude, 1);
        } catch (Exception e) {
            // as no address
        }
        if (found == null || found.isEmpty()) return error(a, ERROR_ADDRESS, "逆地理编码失败");
        Address address = found.get(0);
        a.country = text(address.getCountryName());
        a.province = text(address.getAdminArea());
        a.city = text(address.getLocality());
        a.district = text(address.getSubLocality());
        a.adCode = text(address.getPostalCode());
        a.street = text(address.getThoroughfare());
        a.streetNum = text(address.getSubThoroughfare());
        a.aoiName = text(address.getFeatureName());
        return a;
    }

    private static AMapLocation error(AMapLocation a, int code, String info) {
        a.errorCode = code;
        a.errorInfo = info;
        return a;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }
}
