/*
 * Plain description of one filled map area: its vertex list, fill and stroke colours, and stroke
 * width. The accessors store and return values with no checks.
 */
package cn.quasaro.map;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A filled area for IMapProvider.DrawPolygon. The fill stays transparent unless set.
 */
public class PolygonInfo {
    private List<GeoPoint> points;
    /**
     * An unset int is 0. As an ARGB colour, 0 has alpha 0, so an unset fill draws nothing.
     */
    private int fillColor;
    private int strokeColor;
    /**
     * Defaults to 0.0f when never set.
     */
    private float strokeWidth;

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
