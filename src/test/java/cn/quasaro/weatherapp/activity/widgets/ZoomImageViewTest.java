package cn.quasaro.weatherapp.activity.widgets;

import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import cn.quasaro.weatherapp.activity.product.Ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    ZoomImageView zoom;
    /** The last word of the image to its parent (a pager): true keeps the touch for the image. */
    Boolean keepsTouch;
    final List<String> calls = new ArrayList<>();
    long t;

    @Before
    public void setUp() {
        FrameLayout pager = new FrameLayout(RuntimeEnvironment.getApplication()) {
            @Override
            public void requestDisallowInterceptTouchEvent(boolean disallow) {
                keepsTouch = disallow;
            }
        };
        zoom = new ZoomImageView(RuntimeEnvironment.getApplication());
        pager.addView(zoom);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(100);
        image.setIntrinsicHeight(100);
        zoom.setImageDrawable(image);
        zoom.setZoomedListener(new ZoomImageView.OnImageZoomedListener() {
            public void onZoomBegin() { calls.add("begin"); }
            public void onZooming(RectF bounds) { calls.add("zooming"); }
            public void onZoomEnd() { calls.add("end"); }
            public void onMoved(RectF bounds) { calls.add("moved"); }
        });
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 200);
        t = SystemClock.uptimeMillis();
    }

    @Test
    public void fitsThenDoubleTapZoomsAndPanStaysOnTheImage() {
        // A 100 px square in a 400x200 view: scaled to the height and centred. This is zoom 1.
        assertRect(100, 0, 300, 200);
        touch(MotionEvent.ACTION_DOWN, 20, 300, 100);
        assertFalse(keepsTouch);
        touch(MotionEvent.ACTION_UP, 50, 300, 100);

        // Double tap at the right edge: twice as large, the sides closed up to the view, the top kept.
        doubleTap(300, 100);
        assertRect(0, -100, 400, 300);
        assertEquals("[begin, zooming, end]", calls.toString());

        // Zoomed, a drag pans, but never past an edge of the image.
        touch(MotionEvent.ACTION_DOWN, 200, 200, 100);
        assertTrue(keepsTouch);
        touch(MotionEvent.ACTION_MOVE, 210, 200, 250);
        assertRect(0, 0, 400, 400);
        touch(MotionEvent.ACTION_MOVE, 220, 200, -250);
        assertRect(0, -200, 400, 200);
        assertTrue(calls.contains("moved"));
        // A sideways drag against the image's edge goes to the pager, which turns the page.
        touch(MotionEvent.ACTION_MOVE, 230, 300, -250);
        assertFalse(keepsTouch);
        assertRect(0, -200, 400, 200);
        touch(MotionEvent.ACTION_UP, 240, 300, -250);

        doubleTap(200, 100);
        assertRect(100, 0, 300, 200);
    }

    @Test
    public void pinchZoomsFromOneUpToFourTimes() {
        pinch(300, 1500);
        assertEquals("begin", calls.get(0));
        assertEquals("end", calls.get(calls.size() - 1));
        // Capped at four times the fitted size, about the middle of the fingers.
        assertRect(-200, -300, 600, 500);

        t += 1000;
        pinch(1000, 180);
        assertRect(100, 0, 300, 200);
    }

    /** Two fingers across the middle, from one span to the other. */
    private void pinch(float from, float to) {
        touch(MotionEvent.ACTION_DOWN, 0, 200 - from / 2, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200 - from / 2, 100, 200 + from / 2, 100);
        for (int k = 0; k <= 5; k++) {
            float span = k == 0 ? from + Math.signum(to - from) * 40 : from + (to - from) * k / 5;
            touch(MotionEvent.ACTION_MOVE, 20 + 10 * k, 200 - span / 2, 100, 200 + span / 2, 100);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 90, 200 - to / 2, 100, 200 + to / 2, 100);
        touch(MotionEvent.ACTION_UP, 100, 200 - to / 2, 100);
    }

    private void doubleTap(float x, float y) {
        t += 1000;
        touch(MotionEvent.ACTION_DOWN, 0, x, y);
        touch(MotionEvent.ACTION_UP, 50, x, y);
        touch(MotionEvent.ACTION_DOWN, 150, x, y);
        touch(MotionEvent.ACTION_UP, 200, x, y);
    }

    /** A touch event at t + ms; the gesture's down time is t. */
    private void touch(int action, long ms, float... xy) {
        Ui.touch(zoom, action, t, t + ms, xy);
    }

    private void assertRect(float left, float top, float right, float bottom) {
        RectF r = zoom.getMatrixRectF();
        String was = r.toString();
        assertEquals(was, left, r.left, 0.5);
        assertEquals(was, top, r.top, 0.5);
        assertEquals(was, right, r.right, 0.5);
        assertEquals(was, bottom, r.bottom, 0.5);
    }
}
