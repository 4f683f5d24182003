// Stand-in for the AMap location SDK (com.amap.api:location), written from this app's calls.
package com.amap.api.location;

/**
 * How a client locates: once, or again every interval. The mode and the wish for an address are
 * accepted and not used: the stand-in always locates the same way and always looks the address up.
 */
public class AMapLocationClientOption {

    public enum AMapLocationMode {Hight_Accuracy}

    private boolean onceLocation;
    private long interval = 2000;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        onceLocation = once;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setOnceLocationLatest(boolean latest) {
        return this;
    }

    public AMapLocationClientOption setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setNeedAddress(boolean need) {
        return this;
    }
}
