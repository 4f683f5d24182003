package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A product screen reached as a user reaches it, and the touches a user makes on it.
 */
final class Product {

    /** Signs in, taps the screen's tile on the home grid and opens the screen that it starts. */
    static <T extends Activity> T open(String screen) throws Exception {
        return Screens.open(Screens.tapTile(SignIn.home("13800000000"), screen));
    }

    /** Waits (running the main looper) until the condition holds; fails if it never does. */
    static void until(Callable<Boolean> condition) throws Exception {
        assertTrue(Screens.idleUntil(condition, 10000));
    }

    static MapView map(Activity activity) {
        return views(activity.getWindow().getDecorView(), MapView.class).get(0);
    }

    static <T extends Overlay> List<T> overlays(MapView map, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) list.add(type.cast(o));
        return list;
    }

    /** The views of a type under the root, in layout order (a map's own views left out). */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup && !(root instanceof MapView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) list.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return list;
    }

    /** The shown text view whose text is the given one, or null. */
    static TextView text(Activity activity, String text) {
        for (TextView v : views(activity.getWindow().getDecorView(), TextView.class))
            if (v.isShown() && v.getText().toString().equals(text)) return v;
        return null;
    }

    /** Clicks the selector button (or other view) that shows the text. */
    static void click(Activity activity, String text) {
        View v = text(activity, text);
        while (!v.isClickable()) v = (View) v.getParent();
        assertTrue(v.performClick());
    }

    /** Draws the view (a map draws its overlays, which then know where they are on screen). */
    static void draw(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps the map at the point, as a finger does, and lets the tap be confirmed. */
    static void tap(MapView map, GeoPoint point) {
        draw(map);
        Point p = map.getProjection().toPixels(point, null);
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Presses a zoom button of the map and lets the zoom animation run its course. */
    static void zoom(Activity activity, int button) {
        activity.findViewById(button).performClick();
        frames(activity);
    }

    /** Lets a second pass frame by frame, the screen drawn at each, so animations and slides end. */
    static void frames(Activity activity) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            draw(activity.getWindow().getDecorView());
        }
    }

    /** Touches a view (an info window) and lifts the finger. */
    static void touch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }
}
