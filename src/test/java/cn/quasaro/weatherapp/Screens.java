package cn.quasaro.weatherapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cn.quasaro.data.SummaryLayout;
import cn.quasaro.weatherapp.activity.SummaryActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the main looper while the app's background tasks run, as a device's UI thread would.
 */
public final class Screens {

    /** Runs the main looper until the condition holds or the time is up; returns the last answer. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** The next activity that the given one starts within the time, or null. */
    public static Intent nextStarted(final Activity activity, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        }, millis);
        return next[0];
    }

    /** Creates, starts and shows the activity that a started intent names, as the system does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the home grid's tile for the product screen (simple class name); returns the intent it starts. */
    public static Intent tapTile(SummaryActivity home, String screen) throws Exception {
        View tile = tile(home.getWindow().getDecorView(), screen);
        tile.performClick();
        return nextStarted(home, 2000);
    }

    /** The home grid's tile whose item opens the named screen, or null. */
    public static View tile(View view, String screen) {
        Object tag = view.getTag();
        if (tag instanceof SummaryLayout.SectionBean.ItemsBean
                && ((SummaryLayout.SectionBean.ItemsBean) tag).getActivity().endsWith("." + screen)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i), screen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Saves a picture of the activity's window as PNG. */
    public static void save(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
