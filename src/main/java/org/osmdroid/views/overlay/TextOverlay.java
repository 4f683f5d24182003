/*
 * Draws a text label with a small dot at one geographic point once the map zoom reaches a
 * threshold, and opens an info window when the label is tapped. draw projects the point and stores
 * the screen position, the measured text bounds and whether the label was visible. hitTest and
 * showInfoWindow read those stored values, so they answer correctly only after a draw. A tap that
 * hits calls onMarkerClickDefault, which opens the info window above the label and animates the
 * map to the point.
 */
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;

import cn.quasaro.weatherapp.R;

import java.util.Map;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.infowindow.CardPopWindow;
import org.osmdroid.views.overlay.infowindow.TextInfoWindow;

public class TextOverlay extends OverlayWithIW {
    /**
     * Shared by every TextOverlay built for the same MapView; constructing one for another map
     * view replaces it for all later instances.
     */
    protected static TextInfoWindow mDefaultInfoWindow = null;
    /**
     * Screen position from the last visible draw, read by hitTest.
     */
    Point scPoint;
    private Paint mPaint = new Paint();

    private GeoPoint mPoint;
    private String text;
    /**
     * draw returns without drawing while the map zoom is below this level.
     */
    protected int thresholdLevel=0;

    //TEXT THRESHOILD
    protected int textThresholdLevel=0;
    Rect bounds=null;
    /**
     * True only when the last draw put the label inside the visible area; hitTest refuses taps
     * otherwise.
     */
    boolean isShown=false;

    private Map<String, String> data;
    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }



    public Paint getPaint() { return mPaint; }

    public void setPaint(Paint paint) { mPaint = paint; }

    public void setSize(int size) {
        mPaint.setTextSize(size);
    }
    public void setColor(int color) { mPaint.setColor(color); }



    public GeoPoint getPoint() { return mPoint; }

    public void setPoint(GeoPoint point) {
        this.mPoint = point;
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public TextOverlay(final MapView aMapView) {
        this(aMapView, aMapView.getContext());
    }

    private void InitParam(){
        mPaint.setColor(Color.BLACK);
        mPaint.setStrokeWidth(0);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // draw centres the text itself, by half its measured width
        mPaint.setTextAlign(Paint.Align.LEFT);

    }

    public int getThresholdLevel() { return thresholdLevel; }
    public void setThresholdLevel(int thresholdLevel) { this.thresholdLevel = thresholdLevel; }

    public int getTextThresholdLevel() { return textThresholdLevel; }

    public void setTextThresholdLevel(int textThresholdLevel) { this.textThresholdLevel = textThresholdLevel; }

    public TextOverlay(MapView mapView, Context context) {
        super(context);
        InitParam();
        // use default InfoWindow
        if (mDefaultInfoWindow == null || mDefaultInfoWindow.getMapView() != mapView)
            mDefaultInfoWindow = new TextInfoWindow(R.layout.layout_pop_info, mapView);
        setInfoWindow(mDefaultInfoWindow);
    }
    public void setOnClickListener(CardPopWindow.OnClickListener listener){
        // Sets the listener on this overlay's window, which every TextOverlay on its map shares.
        ((TextInfoWindow) mInfoWindow).setOnClickListener(listener);

    }
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Reset first so a shadow pass or a zoom below the threshold leaves the label untappable.
        isShown = false;
        if (shadow) return;
        if (mapView.getZoomLevel()<thresholdLevel) {

            return;
        }


        final Projection pj = mapView.getProjection();
        final BoundingBox boundingBox = pj.getBoundingBox();
        // bottom-right corner of the visible area
        final GeoPoint gBottomRight = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
        final Point pBottomRight = new Point();
        // The visibility test uses this corner as the upper limit and 0 as the lower limit on both
        // axes.
        pj.toPixels(gBottomRight, pBottomRight);


        // The point is re-projected on every draw, so a later setPoint takes effect at once.
        Point pjPoint= new Point(mPoint.getLatitudeE6(), mPoint.getLongitudeE6());

        pj.toProjectedPixels(pjPoint.x, pjPoint.y, pjPoint);

        scPoint = pj.toPixelsFromProjected(pjPoint, null);

        if (scPoint.x >= 0 && scPoint.y >= 0 && scPoint.x <= pBottomRight.x && scPoint.y <= pBottomRight.y) {
            isShown = true;
            // Measured on every visible draw, so later text or size changes are centred anew; text
            // must be non-null by then.
            if (bounds==null){
                bounds = new Rect();
            }
            mPaint.getTextBounds(text, 0, text.length(), bounds);
            canvas.drawCircle(scPoint.x, scPoint.y, 6, mPaint);
            // The text is drawn left-aligned from half its width left of the dot, so it is
            // centred, with its baseline 10 pixels above the dot; for a width of 40 and a dot at
            // x=100 it starts at x=80.
            canvas.drawText(text, scPoint.x - bounds.width() / 2, scPoint.y - 10, mPaint);
        }

    }

    /**
     * hit test in screen coordinates against the drawn text, with a 10 pixel margin.
     */
    public boolean hitTest(MotionEvent event, MapView mapView) {
        final Projection pj = mapView.getProjection();
        Rect screenRect = pj.getIntrinsicScreenRect();

        if (!isShown) {
            return false;
        }
        // Moves the touch into the frame of bounds, whose origin is the text start on its
        // baseline: adding width/2 and 10 undoes draw's shifts, so a touch 5 pixels right of a
        // 40-pixel-wide label's dot gives x=25, inside 0..40.
        int x = - scPoint.x + screenRect.left + (int) event.getX()+ bounds.width()/ 2 ;
        int y = - scPoint.y + screenRect.top + (int) event.getY()+10;

        Rect rect = new Rect();
        // Widens the text box by 10 pixels on each side so near misses still count.
        rect.set(bounds.left-10, bounds.top-10, bounds.right+10, bounds.bottom+10);

        return rect.contains(x,y);
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        boolean touched = hitTest(event, mapView);
        // A miss returns false, leaving the tap for other overlays.
        return (touched ? onMarkerClickDefault(mapView) : false);
    }
        public boolean onMarkerClickDefault(MapView mapView) {
            showInfoWindow(mapView);

            mapView.getController().animateTo(getPoint());
            return true;
        }

        public void showInfoWindow(MapView mapView) {
            if (mInfoWindow != null){
                Log.i("TextOverlay", "Click text: " + text);

                setTitle(getTitle());
                setSnippet(getSnippet());
                setSubDescription(getSubDescription());

                int offsetInfoX =0;
                // Lifts the window above the label by the text height plus the 10-pixel baseline
                // lift, using bounds from the last draw, then adds half of the size_16 dimension.
                int offsetInfoY =mapView.getContext().getResources().getDimensionPixelSize(R.dimen.size_16)/2-bounds.height()-10;


                ((TextInfoWindow) mInfoWindow).setData(data);
                mInfoWindow.open(this, mPoint,  offsetInfoX , offsetInfoY);

            }
        }
    }
