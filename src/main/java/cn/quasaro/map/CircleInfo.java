/*
 * Describes one dot to draw on the map: its position, colour, size, the string map handed over on
 * a tap, and the listener that gets the tap. The listener receives the whole CircleInfo, so it can
 * read bundles and point from the argument it is passed. The accessors store and return references
 * as given.
 */
package cn.quasaro.map;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * A dot for IMapProvider.DrawCircles; bundles is the data handed to the listener on a tap.
 */
public class CircleInfo {
    public interface OnClickListener {
        /**
         * @return true when the tap is consumed.
         */
        boolean onCircleClick(CircleInfo info);
    }

    private GeoPoint point;
    private int color;
    private int size;
    private Map<String, String> bundles;
    /**
     * Nothing here requires a listener, so this may stay null.
     */
    private OnClickListener listener;

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Map<String, String> getBundles() {
        return bundles;
    }

    public void setBundles(Map<String, String> bundles) {
        this.bundles = bundles;
    }

    public OnClickListener getListener() {
        return listener;
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }
}
