/*
 * Holds the values for one card marker: a map position, display text, pop-up strings, a click
 * listener and per-card drawing state. MapOsmDroidProvider.DrawAirCardMarker hands a list of these
 * to a single AirCardMarker overlay. Each accessor just reads or replaces one field, with no
 * checks or copies.
 */
package cn.quasaro.map;

import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;

public class AirCardInfo {
    /**
     * Stays null until setPosition is called; nothing here supplies a default location.
     */
    protected GeoPoint position;
    private Map<String,String> data;
    private CardPopWindow.OnClickListener listener;

    protected int color;
    protected String title;
    protected String description;
    /**
     * point and positionPixel start as separate (0, 0) Points, so their getters never return null
     * unless a setter is given null.
     */
    protected Point point=new Point();
    protected Point positionPixel=new Point();

    protected String popTime;
    protected String popTitle;
    protected String popValue;

    /**
     * Cards start shown and not clicked; bounds stays null until it is set.
     */
    protected boolean shown=true;
    protected boolean clickedToShown=false;
    protected Rect bounds=null;

    protected CardPopWindow infoWindow;
    /**
     * Each card gets its own Paint by default, so changing one card's paint does not affect
     * another unless setPaintCircle shares one instance.
     */
    protected Paint paintCircle=new Paint();

    /**
     * Starts at 0 when never set.
     */
    protected int threshold=0;

    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public GeoPoint getPosition() {
        return position;
    }

    public void setPosition(GeoPoint position) {
        this.position = position;
    }

    /**
     * Returns the stored instance itself, so changing its x or y changes this card's point too;
     * the same holds for getPositionPixel and getBounds.
     */
    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public Point getPositionPixel() {
        return positionPixel;
    }

    public void setPositionPixel(Point positionPixel) {
        this.positionPixel = positionPixel;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * Keeps the given map reference, so later changes made by the caller show up through getData.
     */
    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public CardPopWindow.OnClickListener getListener() {
        return listener;
    }

    public void setListener(CardPopWindow.OnClickListener listener) {
        this.listener = listener;
    }

    public boolean isClickedToShown() {
        return clickedToShown;
    }

    public void setClickedToShown(boolean clickedToShown) {
        this.clickedToShown = clickedToShown;
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(Rect bounds) {
        this.bounds = bounds;
    }

    public CardPopWindow getInfoWindow() {
        return infoWindow;
    }

    public void setInfoWindow(CardPopWindow infoWindow) {
        this.infoWindow = infoWindow;
    }

    public Paint getPaintCircle() {
        return paintCircle;
    }

    public void setPaintCircle(Paint paintCircle) {
        this.paintCircle = paintCircle;
    }

    public String getPopTime() {
        return popTime;
    }

    public void setPopTime(String popTime) {
        this.popTime = popTime;
    }

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public String getPopTitle() {
        return popTitle;
    }

    public void setPopTitle(String popTitle) {
        this.popTitle = popTitle;
    }

    public String getPopValue() {
        return popValue;
    }

    public void setPopValue(String popValue) {
        this.popValue = popValue;
    }
}
