package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TextOverlay;
import org.robolectric.shadows.ShadowInstrumentation;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import cn.quasaro.data.RainThreshold;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import standin.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the product tests do on the screens: open a screen as a user reaches it, find its views,
 * touch them as a finger does, wait for them, and read its times (GMT+8 whatever the device zone).
 */
public final class Ui {

    static final long MIN = 60000L;
    static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8");

    /** Signs in, taps the screen's tile on the home grid and opens the screen that it starts. */
    static <T extends Activity> T openTile(String screen) throws Exception {
        return Screens.open(Screens.tapTile(SignIn.home("13800000000"), screen));
    }

    /** Opens a station map screen from its tile, once the stations of its newest time are drawn. */
    static <T extends Activity> T openMap(String screen) throws Exception {
        T map = openTile(screen);
        waitFor(() -> stationsDrawn(map));
        return map;
    }

    /** Waits (running the main looper) until the condition holds; fails if it never does. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(Screens.idleUntil(condition, 10000));
    }

    /** Lets the main looper's clock run on (animations, gesture timeouts). */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The views of a type under the root, in layout order (a map's own views left out). */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup && !(root instanceof MapView))
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) list.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return list;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first text view at or under the root whose text is the given one, or null. */
    static TextView withText(View root, String text) {
        for (TextView v : views(root, TextView.class)) if (v.getText().toString().equals(text)) return v;
        return null;
    }

    /** Clicks the shown view with the text, or its nearest parent that takes clicks (a selector button, a tab, a row). */
    static void click(View root, String text) {
        View v = withText(root, text);
        assertTrue("no shown view shows " + text, v != null && v.isShown());
        while (!v.isClickable()) v = (View) v.getParent();
        assertTrue(v.performClick());
    }

    /** A touch event of one finger, or of two (x, y pairs), at the time at of a gesture begun at down. */
    public static void touch(View view, int action, long down, long at, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent e = MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger put down at x, y of the view and lifted 50 ms later. */
    static void tap(View v, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(v, MotionEvent.ACTION_UP, down, down + 50, x, y);
    }

    /** Drags a finger up the view (a list scrolled to its end). */
    static void swipeUp(View v) {
        float x = v.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, down, down, x, v.getHeight() - 5);
        for (int k = 1; k <= 8; k++) {
            SystemClock.sleep(20);
            touch(v, MotionEvent.ACTION_MOVE, down, SystemClock.uptimeMillis(), x, v.getHeight() - 5 - k * v.getHeight());
        }
        touch(v, MotionEvent.ACTION_UP, down, SystemClock.uptimeMillis(), x, 5);
        idleFor(0);
    }

    /** Draws the view (a map draws its overlays, which then know where they are on screen). */
    static void draw(View view) {
        shadowOf(Looper.getMainLooper()).idle();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Lets a second pass frame by frame, the screen drawn at each, so animations and slides end. */
    static void frames(Activity activity) {
        for (int i = 0; i < 60; i++) {
            idleFor(17);
            draw(activity.getWindow().getDecorView());
        }
    }

    /** Runs each test with the device in a zone far from GMT+8, so that a label formatted in the device zone is caught. */
    static ExternalResource deviceZone() {
        return new ExternalResource() {
            @Override
            protected void before() {
                TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(null);
            }
        };
    }

    /** Restarts the stand-in on a copy of its data in which the time line keeps the given number of times (stop it after the test). */
    static void serveTimes(TemporaryFolder folder, String line, int count) throws Exception {
        Path data = folder.newFolder().toPath().resolve("data"), from = Paths.get("stubs", "data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, data.resolve(from.relativize(f).toString()));
        }
        Files.copy(Paths.get("stubs", "service.p12"), data.resolveSibling("service.p12"));
        List<String> lines = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve("timelines.tsv")))
            lines.add(l.startsWith(line + "\t") ? l.replaceFirst("^(" + line + "\t\\d+\t)\\d+", "$1" + count) : l);
        Files.write(data.resolve("timelines.tsv"), lines);
        DataService.stop();
        DataService.start(data);
    }

    /** Waits for the label to start with the prefix, and returns it. */
    static String label(final TextView view, final String prefix) throws Exception {
        waitFor(() -> view.getText().toString().startsWith(prefix));
        return view.getText().toString();
    }

    /** The time a label shows after its prefix (a pattern without year takes the latest year that is not ahead). */
    static long time(String label, String prefix, String pattern) throws Exception {
        assertTrue(label, label.startsWith(prefix));
        boolean noYear = !pattern.contains("yyyy");
        SimpleDateFormat f = new SimpleDateFormat(noYear ? "yyyy" + pattern : pattern, Locale.ROOT);
        f.setTimeZone(GMT8);
        Calendar now = Calendar.getInstance(GMT8);
        String text = label.substring(prefix.length());
        long t = f.parse((noYear ? now.get(Calendar.YEAR) : "") + text).getTime();
        if (noYear && t > now.getTimeInMillis() + 24 * 60 * MIN)
            t = f.parse((now.get(Calendar.YEAR) - 1) + text).getTime();
        return t;
    }

    /** The time is the newest of a product line: at least lag minutes old, less than one step more. */
    static void assertNewest(long t, long stepMinutes, long lagMinutes) {
        long now = System.currentTimeMillis();
        assertTrue("too new: " + t, t <= now - lagMinutes * MIN);
        assertTrue("too old: " + t, t > now - (lagMinutes + stepMinutes + 1) * MIN);
    }

    /** A finger put down on the seek bar where the progress lies. */
    static void seek(SeekBar bar, int progress) {
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        tap(bar, bar.getPaddingLeft() + track * progress / (float) bar.getMax(), bar.getHeight() / 2f);
    }

    /** A finger swipe across the view, left to right when toRight, at the view's own pace. */
    static void swipe(View view, boolean toRight) {
        float w = view.getWidth(), y = view.getHeight() / 2f, from = toRight ? w * 0.2f : w * 0.8f, by = (toRight ? 0.6f : -0.6f) * w;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, from, y);
        for (int k = 1; k <= 10; k++) touch(view, MotionEvent.ACTION_MOVE, down, down + 10 * k, from + by * k / 10, y);
        touch(view, MotionEvent.ACTION_UP, down, down + 110, from + by, y);
        idleFor(500);
    }

    /** Two fingers spread apart across the middle of the view. */
    static void pinch(View view) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, d = 100;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, cx - d, cy);
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 10, cx - d, cy, cx + d, cy);
        for (int k = 1; k <= 5; k++)
            touch(view, MotionEvent.ACTION_MOVE, down, down + 10 + 10 * k, cx - d - 10 * k, cy, cx + d + 10 * k, cy);
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 70, cx - d - 50, cy, cx + d + 50, cy);
        touch(view, MotionEvent.ACTION_UP, down, down + 80, cx - d - 50, cy);
    }

    /** The page the pager shows, once its image is in. */
    static ImageView page(final ViewPager pager) throws Exception {
        final ImageView[] page = new ImageView[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View c = pager.getChildAt(i);
                if (c.getLeft() == pager.getScrollX()) page[0] = (ImageView) c;
            }
            return page[0] != null && page[0].getDrawable() != null;
        });
        return page[0];
    }

    static boolean playing(ImageView btnPlay) {
        return shadowOf(btnPlay.getDrawable()).getCreatedFromResId() == R.mipmap.green_pause;
    }

    /** Starts a loop screen's playback and destroys the screen, as when the user leaves it: no frame follows. */
    static void leavePlaying(Activity a) throws Exception {
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        ImageView btnPlay = (ImageView) a.findViewById(R.id.btnPlay);
        int at = bar.getProgress();
        btnPlay.performClick();
        assertTrue(playing(btnPlay));
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(a);
        assertFalse(Screens.idleUntil(() -> bar.getProgress() != at, 1500));
    }

    /**
     * Checks a loop screen: n frames one step apart, oldest first, opening on the newest; the seek
     * bar and the label follow a drag and a swipe back; with play, play steps on from the last
     * frame to the first and a pinch stops it. Returns the newest time.
     */
    static long checkLoop(Activity a, int labelId, String prefix, int n, long step, long lag, boolean play) throws Exception {
        TextView label = (TextView) a.findViewById(labelId);
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager_monitor);
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        ImageView btnPlay = (ImageView) a.findViewById(R.id.btnPlay);
        String pattern = "yyyy-MM-dd HH:mm";
        long newest = time(label(label, prefix), prefix, pattern);
        assertNewest(newest, step, lag);
        assertEquals(n, pager.getAdapter().getCount());
        assertEquals(n - 1, pager.getCurrentItem());
        assertEquals(n - 1, bar.getMax());
        assertEquals(n - 1, bar.getProgress());

        seek(bar, 2);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(newest - (n - 3) * step * MIN, time(label.getText().toString(), prefix, pattern));

        if (play) {
            seek(bar, n - 1);
            assertEquals(newest, time(label.getText().toString(), prefix, pattern));
            btnPlay.performClick();
            assertTrue(playing(btnPlay));
            waitFor(() -> bar.getProgress() == 0);
            assertEquals(0, pager.getCurrentItem());
            assertEquals(newest - (n - 1) * step * MIN, time(label.getText().toString(), prefix, pattern));

            pinch(page(pager));
            assertTrue(!playing(btnPlay));
        }

        seek(bar, 3);
        swipe(pager, true);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, bar.getProgress());
        assertEquals(newest - (n - 3) * step * MIN, time(label.getText().toString(), prefix, pattern));
        return newest;
    }

    static MapView map(Activity activity) {
        return views(activity.getWindow().getDecorView(), MapView.class).get(0);
    }

    static <T extends Overlay> List<T> overlays(MapView map, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (type.isInstance(o)) list.add(type.cast(o));
        return list;
    }

    /** Taps the map at the point, as a finger does, and lets the tap be confirmed. */
    static void tap(MapView map, GeoPoint point) {
        draw(map);
        Point p = map.getProjection().toPixels(point, null);
        tap(map, p.x, p.y);
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 50);
    }

    /** Presses a zoom button of the map and lets the zoom animation run its course. */
    static void zoom(Activity activity, int button) {
        activity.findViewById(button).performClick();
        frames(activity);
    }

    /** Taps a product button of a map screen and waits until its stations are drawn anew. */
    static void choose(Activity screen, String product) throws Exception {
        final Overlay before = balls(map(screen));
        click(screen.findViewById(R.id.selector_product), product);
        waitFor(() -> balls(map(screen)) != null && balls(map(screen)) != before);
    }

    /** The station request of the shown time has been drawn (the VIP balls come with the labels). */
    static boolean stationsDrawn(Activity screen) {
        return balls(map(screen)) != null;
    }

    private static Overlay balls(MapView map) {
        for (Overlay o : map.getOverlays()) if (o instanceof MultiMarkers) return o;
        return null;
    }

    static List<TextOverlay> labels(MapView map) {
        return overlays(map, TextOverlay.class);
    }

    /** Stations whose labels the map draws at its zoom. */
    static Set<String> shown(MapView map) {
        Set<String> ids = new HashSet<>();
        for (TextOverlay label : labels(map)) if (label.getThresholdLevel() <= map.getZoomLevel()) ids.add(label.getData().get("stationid"));
        return ids;
    }

    static Set<String> vips(RainThreshold threshold) {
        Set<String> ids = new HashSet<>();
        for (RainThreshold.VipBean v : threshold.getVip()) ids.add(v.getStation());
        return ids;
    }

    /**
     * A shown label, not of a VIP station, well inside the map, with no other shown label within
     * 40 px and no VIP ball within 50 px, so that a finger on it hits only it.
     */
    static TextOverlay alone(MapView map, RainThreshold threshold) {
        for (TextOverlay label : labels(map)) {
            Point p = map.getProjection().toPixels(label.getPoint(), null);
            boolean alone = shown(map).contains(label.getData().get("stationid")) && !vips(threshold).contains(label.getData().get("stationid"))
                    && p.x > 60 && p.y > 60 && p.x < map.getWidth() - 60 && p.y < map.getHeight() - 60;
            for (TextOverlay other : labels(map)) {
                Point q = map.getProjection().toPixels(other.getPoint(), null);
                alone &= other == label || other.getThresholdLevel() > map.getZoomLevel() || Math.abs(p.x - q.x) >= 40 || Math.abs(p.y - q.y) >= 40;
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
    static View tapLabel(MapView map, TextOverlay label) {
        draw(map);
        Point p = map.getProjection().toPixels(label.getPoint(), null);
        tap(map, p.x, p.y - 16);
        idleFor(400);
        for (int i = 0; i < map.getChildCount(); i++) if (map.getChildAt(i).findViewById(R.id.bubble_title) != null) return map.getChildAt(i);
        throw new AssertionError("no window opened");
    }

    /** Opens a map's threshold panel and touches its slider at the fraction of its length. */
    static void slide(View panel, View slider, float fraction) {
        panel.performClick();
        idleFor(100);
        SeekBar bar = views(slider, SeekBar.class).get(0);
        tap(bar, Math.min(bar.getWidth() - 1, bar.getWidth() * fraction), bar.getHeight() / 2f);
    }

    /** "MM月dd日HH时-HH时" for the hours before end, or "MM月dd日HH时-dd日HH时" across midnight (GMT+8). */
    static String span(Date end, int hours) {
        Date start = new Date(end.getTime() - hours * 3600000L);
        return format(start, "MM月dd日HH时") + "-" + format(end, format(start, "dd").equals(format(end, "dd")) ? "HH时" : "dd日HH时");
    }

    static String format(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(GMT8);
        return f.format(d);
    }

    static Date parse(String s, String pattern) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.CHINA);
        f.setTimeZone(GMT8);
        return f.parse(s);
    }
}
