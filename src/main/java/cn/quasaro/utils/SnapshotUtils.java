/*
 * Renders the activity's whole window, decor included, into an ARGB_8888 bitmap and writes it as a
 * PNG to the path FileUtils gives for snapshot.png. Each call writes to that same path and
 * replaces the previous snapshot.
 */
package cn.quasaro.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.FileOutputStream;

public class SnapshotUtils {

    private static final String TAG = SnapshotUtils.class.getSimpleName();

    /**
     * Saves a PNG of the activity's window and returns its path; null when it cannot be saved.
     */
    public static String makeSnapshot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        String path = FileUtils.GetExternalFileFullPath("snapshot.png");
        try {
            // Before layout the decor view has a width or height of 0, and createBitmap then
            // throws; the catch below turns that into a null result.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(path);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return path;
        } catch (Exception ex) {
            Log.e(TAG, "截图失败：" + ex.getMessage(), ex);
            return null;
        }
    }
}
