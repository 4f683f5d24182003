/*
 * Shows one drawable through a shared image matrix. fitCenter sets the base scale fitScale so the
 * picture fits and is centred, and zoom is read back as the matrix's x scale divided by fitScale.
 * Pinch and double tap both go through zoomTo, which scales around a focus point and then calls
 * keepInBounds to centre the image or close gaps at its edges. onTouchEvent first feeds both
 * detectors, then pans by the centroid of the pointers while zoomed and decides on each event
 * whether the parent may intercept. The listener receives the image's on-screen rect as it zooms
 * and moves.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image page that fits its picture to the view, zooms by pinch or double tap and pans while
 * zoomed. Unzoomed, or dragged against an edge, it lets the parent (a ViewPager) take the touch.
 */
public class ZoomImageView extends ImageView {

    /**
     * Upper bound for zoom relative to the fitted size. onScale clamps the target to between 1 and
     * 4, so a pinch never shrinks the image below the fit.
     */
    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * Scale at which the drawable fits the view. getZoom divides by it so that the fitted state
     * reads as zoom 1; it stays 1 until fitCenter runs on a measured view.
     */
    private float fitScale = 1f;
    /**
     * Centroid of the previous event, used to get the pan delta. Both values are reset whenever
     * the pointer count changes.
     */
    private float lastX, lastY;
    private int lastPointerCount;
    private OnImageZoomedListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public interface OnImageZoomedListener {
        void onZoomBegin();

        void onZooming(RectF bounds);

        void onZoomEnd();

        void onMoved(RectF bounds);
    }

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Returning false keeps the detector from starting a gesture, so with no drawable
                // the listener gets no begin and no end.
                if (getDrawable() == null)
                    return false;
                if (listener != null)
                    listener.onZoomBegin();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = getZoom();
                // Example: at zoom 3 with a scale factor of 1.5 the target is 4.5, clamped to 4.
                // zoomTo then gets 4/3, which multiplies the current scale so the zoom lands
                // exactly on 4.
                float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                zoomTo(target / zoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (listener != null)
                    listener.onZoomEnd();
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getDrawable() == null)
                    return false;
                if (listener != null)
                    listener.onZoomBegin();
                // 双击：已放大则还原，否则放大两倍
                float zoom = getZoom();
                // Example: at zoom 1.5 the factor is 1/1.5, returning to the fit; at zoom 1 the
                // factor is 2. The 1.01 margin absorbs float error left after returning to 1.
                zoomTo((zoom > 1.01f ? 1f : 2f) / zoom, e.getX(), e.getY());
                if (listener != null)
                    listener.onZoomEnd();
                return true;
            }
        });
    }

    public void setZoomedListener(OnImageZoomedListener listener) {
        this.listener = listener;
    }

    /**
     * The drawable's bounds mapped by the current image matrix, in view coordinates. Empty while
     * there is no drawable.
     */
    public RectF getMatrixRectF() {
        // Returns a new RectF. mapRect maps the drawable's intrinsic bounds through the matrix
        // into view coordinates.
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (d != null) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable discards any zoom and pan and starts again at the fit.
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize also recomputes the fit and drops the current zoom.
        fitCenter();
    }

    /** Scales the image to fit the view and centres it; this is zoom 1. */
    private void fitCenter() {
        Drawable d = getDrawable();
        // The matrix is still null when ImageView's constructor sets a drawable.
        if (matrix == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
            return;
        int dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // Example: a 1080x1920 view and a 2000x1000 drawable give min(0.54, 1.92) = 0.54. The
        // image is then 1080x540 and is shifted down by (1920 − 540) / 2 = 690.
        fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
        setImageMatrix(matrix);
    }

    private float getZoom() {
        float[] values = new float[9];
        matrix.getValues(values);
        // Reading only MSCALE_X works because every scale applied here is uniform (setScale and
        // postScale get the same factor on both axes).
        return values[Matrix.MSCALE_X] / fitScale;
    }

    private void zoomTo(float factor, float px, float py) {
        // Scaling around the focus keeps the point under the fingers fixed, but keepInBounds may
        // then shift it.
        matrix.postScale(factor, factor, px, py);
        keepInBounds();
        if (listener != null)
            listener.onZooming(getMatrixRectF());
    }

    /** Centres the image along an axis where it is smaller than the view, else closes any gap at the edges. */
    private void keepInBounds() {
        RectF r = getMatrixRectF();
        float dx = 0, dy = 0;
        // Example: in a 1080-wide view, an 800-wide image at left 50 gets dx = 140 − 50 = 90 and
        // is centred. A wider image at left 20 gets dx = −20, which closes the left gap.
        if (r.width() <= getWidth())
            dx = (getWidth() - r.width()) / 2 - r.left;
        else if (r.left > 0)
            dx = -r.left;
        else if (r.right < getWidth())
            dx = getWidth() - r.right;
        if (r.height() <= getHeight())
            dy = (getHeight() - r.height()) / 2 - r.top;
        else if (r.top > 0)
            dy = -r.top;
        else if (r.bottom < getHeight())
            dy = getHeight() - r.bottom;
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan logic runs. The move case then checks
        // scaleDetector.isInProgress so that a pinch does not also pan.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        // Pan by the centre of all pointers; restart when the pointer count changes.
        int count = event.getPointerCount();
        int action = event.getActionMasked();
        float x = 0, y = 0;
        for (int i = 0; i < count; i++) {
            // On ACTION_POINTER_UP the lifting pointer is still in the event. It is skipped, and
            // count is reduced to match, so the centroid is that of the remaining fingers.
            if (action == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex())
                continue;
            x += event.getX(i);
            y += event.getY(i);
        }
        if (action == MotionEvent.ACTION_POINTER_UP)
            count--;
        x /= count;
        y /= count;
        // When a finger is added or lifted the centroid jumps. Restarting from it keeps that jump
        // from being applied as a pan.
        if (count != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = count;
        }

        // Zoom state is taken before this event moves anything.
        boolean zoomed = getZoom() > 1.01f;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // On the first finger the pager may intercept only while the image is unzoomed, so
                // an unzoomed page can be swiped away.
                getParent().requestDisallowInterceptTouchEvent(zoomed);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to the image, not to the pager.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                lastX = x;
                lastY = y;
                if (!zoomed || scaleDetector.isInProgress())
                    break;
                RectF r = getMatrixRectF();
                // The image is at an edge when the drag is to the right with its left edge already
                // at or inside the view, or to the left with its right edge at or inside the view.
                // If the drag is also mostly horizontal and uses one finger, the touch goes back
                // to the parent and this event does not pan.
                boolean atEdge = (dx > 0 && r.left >= 0) || (dx < 0 && r.right <= getWidth());
                if (atEdge && count == 1 && Math.abs(dx) > Math.abs(dy)) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                matrix.postTranslate(dx, dy);
                keepInBounds();
                if (listener != null)
                    listener.onMoved(getMatrixRectF());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clears the count so the next gesture's first event resets the centroid.
                lastPointerCount = 0;
                break;
        }
        // The view always consumes the event so that it keeps receiving the rest of the gesture.
        return true;
    }
}
