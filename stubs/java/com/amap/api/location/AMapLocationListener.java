// Stand-in for the AMap location SDK (com.amap.api:location), written from this app's calls.
package com.amap.api.location;

/**
 * Receives each answer of an AMapLocationClient, on the main thread.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
