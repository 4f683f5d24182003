package cn.quasaro.map;

import java.util.Map;

import org.osmdroid.util.GeoPoint;

/**
 * A dot for IMapProvider.DrawCircles; boudles is the data handed to the listener on a tap.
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
    private Map<String, String> boudles;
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

    public Map<String, String> getBoudles() {
        return boudles;
    }

    public void setBoudles(Map<String, String> boudles) {
        this.boudles = boudles;
    }

    public OnClickListener getListener() {
        return listener;
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }
}
