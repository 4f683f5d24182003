package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.rules.ExternalResource;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps shared by the image-loop tests: open a screen from the home grid, touch its views as a
 * finger does, and read its time labels (GMT+8 whatever the device zone).
 */
final class Loops {

    static final long MIN = 60000L;
    static final TimeZone GMT8 = TimeZone.getTimeZone("GMT+8");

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

    /** Signs in, taps the screen's tile on the home grid and opens the screen that it starts. */
    static <T extends Activity> T open(String screen) throws Exception {
        return Screens.open(Screens.tapTile(SignIn.home("13800000000"), screen));
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        assertTrue(Screens.idleUntil(condition, 10000));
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

    static void touch(View view, int action, long down, long at, float... xy) {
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

    /** A finger put down on the seek bar where the progress lies. */
    static void seek(SeekBar bar, int progress) {
        int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        float x = bar.getPaddingLeft() + track * progress / (float) bar.getMax(), y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(bar, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(bar, MotionEvent.ACTION_UP, down, down + 50, x, y);
    }

    /** A finger swipe across the view, left to right when toRight, at the view's own pace. */
    static void swipe(View view, boolean toRight) {
        float w = view.getWidth(), y = view.getHeight() / 2f, from = toRight ? w * 0.2f : w * 0.8f, by = (toRight ? 0.6f : -0.6f) * w;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, from, y);
        for (int k = 1; k <= 10; k++) touch(view, MotionEvent.ACTION_MOVE, down, down + 10 * k, from + by * k / 10, y);
        touch(view, MotionEvent.ACTION_UP, down, down + 110, from + by, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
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

    /** The first view at or under the root whose text is the given one. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Clicks the view showing the text, or the nearest parent that takes clicks. */
    static void click(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }
}
