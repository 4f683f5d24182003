package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import cn.quasaro.map.CircleInfo;

import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

/**
 * Circle overlay - to display a circle round a point.
 * You can customize it using a {@link Paint} via {@link #getPaint()}.
 */
public class CircleOverlay extends OverlayWithIW {
    private final String TAG = CircleOverlay.class.getSimpleName();
    protected Paint mPaint = new Paint();

    private GeoPoint point = null;
    private Point mPoint = new Point();
    private String text = null;
    Rect txtBounds = null;
    private Map<String, String> bundles = new HashMap<String, String>();

    private CircleInfo.OnClickListener mOnClickListener = null;

    private int mPointsPrecomputed;
    private int mSize;
    /**
     * Init CircleOverlay with an anti-aliased fill paint and a default size of 12.
     */
    public CircleOverlay(Context ctx) {
        super(ctx);
        InitParam();
    }

    /**
     * @return the {@link Map<String,String>} of the associate data
     */
    public Map<String, String> getBundles() {
        return bundles;
    }
    /**
     * @param bundles Set the data to associate to the CircleOverlay
     */
    public void setBundles(Map<String, String> bundles) {
        this.bundles = bundles;
    }
    private void InitParam(){
        mPaint.setAntiAlias(true);

        mPaint.setStyle(Paint.Style.FILL);
        mSize = 12;

    }

    /**
     * @return the {@link Paint} used to draw the circle and its text. It can be directly modified
     * to customize it.
     */
    public Paint getPaint() { return mPaint; }

    /**
     * @param paint a {@link Paint} to use to draw the circle and its text.
     */
    public void setPaint(Paint paint) { mPaint = paint; }

    public void setPoint(GeoPoint point) {
        this.point = point;
        // The point must be non-null. x carries latitude and y longitude in E6 units, the order
        // precomputePoints passes them to toProjectedPixels.
        mPoint=new Point(this.point.getLatitudeE6(), this.point.getLongitudeE6());
        // Resetting the counter makes the next draw project the new point; without it the raw E6
        // values would be used as projected pixels.
        mPointsPrecomputed = 0;
    }

    public GeoPoint getPoint() { return point; }

    public int getSize(){
        return mSize;
    }
    public void setSize(int size){
        mSize=size;
    }

    /**
     * Projects the point once, before the first "draw" operation.
     */
    protected void precomputePoints(Projection pj) {
        Point pt;
        // toProjectedPixels overwrites mPoint in place, so it must run only once per point; a
        // second pass would project already projected values.
        if (mPointsPrecomputed < 1) {
            pt = mPoint;
            pj.toProjectedPixels(pt.x, pt.y, pt);
            mPointsPrecomputed++;
        }
    }

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;

        final Projection pj = mapView.getProjection();
        precomputePoints(pj);

        Point scPoint = pj.toPixelsFromProjected(mPoint, null);

        canvas.drawCircle(scPoint.x, scPoint.y, mSize,mPaint);

        if (text!=null && !text.trim().isEmpty()){
            // Bounds are measured on every draw, so a later setText or text-size change is
            // centred anew.
            if (txtBounds==null){
                txtBounds = new Rect();
            }
            mPaint.getTextBounds(text, 0, text.length(), txtBounds);
            canvas.drawText(text, scPoint.x - txtBounds.width()/2, scPoint.y - txtBounds.height()/2, mPaint);
        }

    }

    public void setOnClickListener(CircleInfo.OnClickListener listener){
        mOnClickListener=listener;
    }


    public boolean hitTest(final MotionEvent event, final MapView mapView)
    {
        final int x = (int) event.getX();
        final int y = (int) event.getY();

        boolean hit = false;
        Point positionPixels=new Point(0,0);
        final Projection pj = mapView.getProjection();
        pj.toPixels(this.getPoint(), positionPixels);
        Rect screenRect = pj.getIntrinsicScreenRect();
        // Moves the tap by the screen rect origin into the pixel space of toPixels, then takes its
        // offset from the circle centre.
        int posX = - positionPixels.x + screenRect.left + x;
        int posY = - positionPixels.y + screenRect.top + y;
        // The hit area is a square of half-side 2 * mSize around the point; with the default size
        // 12, a tap up to 23 pixels away on each axis counts.
        if (Math.abs(posX)<mSize*2 && Math.abs(posY)<mSize*2){
            hit=true;
        }
        return hit;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {

        boolean touched =  hitTest(event,mapView);
        if (touched){
            // Without a listener the tap is not consumed, so other overlays can still handle it;
            // with one, the listener's return value decides.
            if (mOnClickListener==null){
                touched=false;
            }else{
                CircleInfo info=new CircleInfo();
                info.setBundles(bundles);
                touched=mOnClickListener.onCircleClick(info);
            }
        }
        return touched;
    }

}
