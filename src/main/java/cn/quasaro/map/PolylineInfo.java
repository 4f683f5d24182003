/*
 * Plain description of one map line: its vertices, colour, width and an optional stroke pattern.
 * The accessors store and return references as given.
 */
package cn.quasaro.map;

import android.graphics.PathEffect;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A line for IMapProvider.DrawPolyline. pathEffect may stay null for a solid line.
 */
public class PolylineInfo {
    /**
     * The same list is stored and returned, so later changes to it also show in this line.
     */
    private List<GeoPoint> points;
    private int color;
    private float width;
    /**
     * An Android PathEffect such as DashPathEffect turns the stroke into a pattern like dashes.
     */
    private PathEffect pathEffect;

    public List<GeoPoint> getPoints() {
        return points;
    }

    public void setPoints(List<GeoPoint> points) {
        this.points = points;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public PathEffect getPathEffect() {
        return pathEffect;
    }

    public void setPathEffect(PathEffect pathEffect) {
        this.pathEffect = pathEffect;
    }
}
