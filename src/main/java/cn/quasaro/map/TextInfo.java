/*
 * Describes one text label on the map, with its own Paint, a zoom threshold, the fields shown in
 * its pop-up window and a click listener for that window. Every other field starts as null or 0
 * until its setter is called.
 */
package cn.quasaro.map;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

/**
 * A text label for IMapProvider.DrawText. The label is drawn with paint (black, anti-aliased, at
 * the given size) and hidden below zoom level thresholdLevel; title, subtitle and description
 * fill its pop-up window.
 */
public class TextInfo {
    private String text;
    private GeoPoint point;
    /**
     * Each instance makes its own Paint, and there is no setter for it. Callers style a label by
     * changing the Paint returned from getPaint, and that change affects only this label.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int thresholdLevel;
    private int size;
    private String title;
    private String subtitle;
    private String description;
    /**
     * A separate string map from the title, subtitle and description fields. Nothing here copies
     * values between them.
     */
    private Map<String, String> data;
    /**
     * Uses the osmdroid pop-up window's own listener type, unlike CircleInfo, which declares its
     * own interface.
     */
    private CardPopWindow.OnClickListener listener;

    /**
     * Only the colour is set here. Every other Paint setting keeps its default until changed
     * through getPaint.
     */
    public TextInfo() {
        paint.setColor(Color.BLACK);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public GeoPoint getPoint() {
        return point;
    }

    public void setPoint(GeoPoint point) {
        this.point = point;
    }

    public Paint getPaint() {
        return paint;
    }

    public int getThresholdLevel() {
        return thresholdLevel;
    }

    public void setThresholdLevel(int thresholdLevel) {
        this.thresholdLevel = thresholdLevel;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public CardPopWindow.OnClickListener getListener() {
        return listener;
    }

    public void setListener(CardPopWindow.OnClickListener listener) {
        this.listener = listener;
    }
}
