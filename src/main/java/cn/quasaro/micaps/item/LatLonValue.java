/*
 * Immutable latitude and longitude pair. Both fields are final and set only by the constructor,
 * which takes latitude first.
 */
package cn.quasaro.micaps.item;

/**
 * One point of a MICAPS contour.
 */
public class LatLonValue {
    private final double lat;
    private final double lon;

    public LatLonValue(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
