package cn.quasaro.weatherapp.activity.product;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TextOverlay;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import cn.quasaro.data.RainThreshold;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the rain and temperature tests do on the screens: find views, touch them, wait for them. */
public final class Ui {

    public static <T> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(v)) found.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The clickable view showing the text (the TextView or its clickable parent). */
    public static View labelled(View root, String label) {
        for (TextView t : all(root, TextView.class))
            if (label.equals(t.getText().toString())) return ((View) t.getParent()).isClickable() ? (View) t.getParent() : t;
        throw new AssertionError("no view labelled " + label);
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down and lifted at x, y of the view. */
    public static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Drags a finger up the view (a list scrolled to its end). */
    public static void swipeUp(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() - 5);
        for (int k = 1; k <= 8; k++) {
            SystemClock.sleep(20);
            touch(v, MotionEvent.ACTION_MOVE, v.getWidth() / 2f, v.getHeight() - 5 - k * v.getHeight());
        }
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, 5);
        idleFor(0);
    }

    /** Opens a map's threshold panel and touches its slider at the fraction of its length. */
    public static void slide(View panel, View slider, float fraction) {
        panel.performClick();
        idleFor(100);
        SeekBar bar = all(slider, SeekBar.class).get(0);
        tap(bar, Math.min(bar.getWidth() - 1, bar.getWidth() * fraction), bar.getHeight() / 2f);
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(Screens.idleUntil(condition, 10000));
    }

    /** Lets the main looper's clock run on (animations, gesture timeouts). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Signs in, taps the home tile of the screen and opens the screen that it starts. */
    public static <T extends android.app.Activity> T openTile(String screen) throws Exception {
        return Screens.open(Screens.tapTile(SignIn.home("13800000000"), screen));
    }

    /** Taps a product button of a map screen and waits until its stations are drawn anew. */
    public static void choose(View screen, String product) throws Exception {
        final Overlay before = balls(map(screen));
        labelled(screen.findViewById(R.id.selector_product), product).performClick();
        waitFor(() -> balls(map(screen)) != null && balls(map(screen)) != before);
    }

    /** The station request of the shown time has been drawn (the VIP balls come with the labels). */
    public static boolean stationsDrawn(View screen) {
        return balls(map(screen)) != null;
    }

    private static Overlay balls(MapView map) {
        for (Overlay o : map.getOverlays()) if (o instanceof MultiMarkers) return o;
        return null;
    }

    public static MapView map(View root) {
        return all(root, MapView.class).get(0);
    }

    public static List<TextOverlay> labels(MapView map) {
        List<TextOverlay> labels = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof TextOverlay) labels.add((TextOverlay) o);
        return labels;
    }

    /** Stations whose labels the map draws at its zoom. */
    public static Set<String> shown(MapView map) {
        Set<String> ids = new HashSet<>();
        for (TextOverlay label : labels(map)) if (label.getThreshHoldLevel() <= map.getZoomLevel()) ids.add(label.getData().get("stationid"));
        return ids;
    }

    public static Set<String> vips(RainThreshold threshold) {
        Set<String> ids = new HashSet<>();
        for (RainThreshold.VipBean v : threshold.getVip()) ids.add(v.getStation());
        return ids;
    }

    /**
     * A shown label, not of a VIP station, well inside the map, with no other shown label within
     * 40 px and no VIP ball within 50 px, so that a finger on it hits only it.
     */
    public static TextOverlay alone(MapView map, RainThreshold threshold) {
        for (TextOverlay label : labels(map)) {
            Point p = map.getProjection().toPixels(label.getPoint(), null);
            boolean alone = shown(map).contains(label.getData().get("stationid")) && !vips(threshold).contains(label.getData().get("stationid"))
                    && p.x > 60 && p.y > 60 && p.x < map.getWidth() - 60 && p.y < map.getHeight() - 60;
            for (TextOverlay other : labels(map)) {
                Point q = map.getProjection().toPixels(other.getPoint(), null);
                alone &= other == label || other.getThreshHoldLevel() > map.getZoomLevel() || Math.abs(p.x - q.x) >= 40 || Math.abs(p.y - q.y) >= 40;
            }
            for (RainThreshold.VipBean v : threshold.getVip()) {
                Point q = map.getProjection().toPixels(new GeoPoint(v.getLat(), v.getLng()), null);
                alone &= Math.abs(p.x - q.x) >= 50 || Math.abs(p.y - q.y) >= 50;
            }
            if (alone) return label;
        }
        throw new AssertionError("no label stands alone");
    }

    /** Draws the map, taps the label's text (above its dot) and returns the info window that opens. */
    public static View tapLabel(MapView map, TextOverlay label) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Point p = map.getProjection().toPixels(label.getPoint(), null);
        tap(map, p.x, p.y - 16);
        idleFor(400);
        for (int i = 0; i < map.getChildCount(); i++) if (map.getChildAt(i).findViewById(R.id.bubble_title) != null) return map.getChildAt(i);
        throw new AssertionError("no window opened");
    }

    /** "MM月dd日HH时-HH时" for the hours before end, or "MM月dd日HH时-dd日HH时" across midnight (GMT+8). */
    public static String span(Date end, int hours) {
        Date start = new Date(end.getTime() - hours * 3600000L);
        return format(start, "MM月dd日HH时") + "-" + format(end, format(start, "dd").equals(format(end, "dd")) ? "HH时" : "dd日HH时");
    }

    public static String format(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return f.format(d);
    }

    public static Date parse(String s, String pattern) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        return f.parse(s);
    }
}
