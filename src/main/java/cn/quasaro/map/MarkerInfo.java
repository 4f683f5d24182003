/*
 * Carries the values for one marker: position, numeric value, texts, icon, rotation, display
 * state, a click listener and extra string data. DrawMarker passes a list of them to one
 * MultiMarkers overlay, and compareTo orders them by value.
 */
package cn.quasaro.map;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

public class MarkerInfo implements Comparable {
    private GeoPoint position;
    /**
     * The only field compareTo reads; it defaults to 0.0.
     */
    private double value;
    private String title;
    private String content;
    private String subtitle;
    private Drawable icon;
    private float rotation;
    /**
     * Unlike AirCardInfo, markers start with shown false; thresholdLevel and rotation start at 0.
     */
    private boolean shown;
    /**
     * Both Points start as separate (0, 0) instances, and their getters return the stored object
     * itself, so changing it changes this marker.
     */
    private Point point=new Point();
    private Point positionPixel=new Point();
    private int thresholdLevel;
    private boolean convertGEO2City;
    private String bundle;
    private CardPopWindow.OnClickListener listener;
    private Map<String,String> data;

    public GeoPoint getPosition() {
        return position;
    }
    public void setPosition(GeoPoint position) {
        this.position = position;
    }
    public double getValue() {
        return value;
    }
    public void setValue(double value) {
        this.value = value;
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
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public Drawable getIcon() {
        return icon;
    }
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
    public float getRotation() {
        return rotation;
    }
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
    public boolean isShown() {
        return shown;
    }
    public void setShown(boolean shown) {
        this.shown = shown;
    }
    public Point getPositionPixel() {
        return positionPixel;
    }
    public void setPositionPixel(Point positionPixel) {
        this.positionPixel = positionPixel;
    }
    public MarkerInfo(){}
    public Point getPoint() {
        return point;
    }
    public void setPoint(Point point) {
        this.point = point;
    }
    public int getThresholdLevel() {
        return thresholdLevel;
    }
    public void setThresholdLevel(int thresholdLevel) {
        this.thresholdLevel = thresholdLevel;
    }
    public boolean isConvertGEO2City() {
        return convertGEO2City;
    }
    public void setConvertGEO2City(boolean convertGEO2City) {
        this.convertGEO2City = convertGEO2City;
    }
    public String getBundle() {
        return bundle;
    }
    public void setBundle(String bundle) {
        this.bundle = bundle;
    }
    public CardPopWindow.OnClickListener getListener() {
        return listener;
    }
    public void setListener(CardPopWindow.OnClickListener listener) {
        this.listener = listener;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Stores the caller's map reference, not a copy.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    /**
     * Sorting a list of MarkerInfo therefore orders it by ascending value.
     */
    @Override
    public int compareTo(Object another) {
        // Only MarkerInfo arguments work; anything else fails the cast with ClassCastException.
        // Values 2.5 and 7.0 give -1, 7.0 and 2.5 give 1, and equal values give 0. If either value
        // is NaN, both tests fail and the result is -1.
        return getValue()==((MarkerInfo)another).getValue()?0:getValue()>
                ((MarkerInfo)another).getValue()?1:-1;
    }
}
