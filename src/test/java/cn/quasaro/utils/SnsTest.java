/*
 * Tests screenshot sharing with native graphics. Tapping a share button saves snapshot.png as a
 * picture of the whole window. With neither WeChat nor QQ installed a toast appears; otherwise a
 * board lists the installed targets, and choosing one starts an intent that carries the image. The
 * helpers register fake installed packages, tap and verify the snapshot, and read the latest
 * board.
 */
package cn.quasaro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.CityWeatherActivity;
import cn.quasaro.weatherapp.activity.CityWeatherActivityTest;
import cn.quasaro.weatherapp.activity.SummaryActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnsTest {

    /** Where SnapshotUtils saves the screen (under this test's external storage). */
    static File snapshot() {
        return new File(FileUtils.GetExternalFileFullPath("snapshot.png"));
    }

    /**
     * Registering the package with the shadow package manager makes the share code see that app as
     * installed.
     */
    static void install(Activity screen, String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(screen.getPackageManager()).installPackage(app);
    }

    /** Taps the share button; checks that the screen was saved as a picture of the window. */
    static void share(Activity screen, int button) throws Exception {
        // Deleting the file first proves this tap wrote it, and resetting toasts makes the latest
        // toast come from this tap.
        snapshot().delete();
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        byte[] png = Files.readAllBytes(snapshot().toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        // A decoded size equal to the decor view shows that the whole window was captured.
        assertEquals(screen.getWindow().getDecorView().getWidth(), saved.getWidth());
        assertEquals(screen.getWindow().getDecorView().getHeight(), saved.getHeight());
    }

    /** The share board's entries. */
    static AlertDialog board(String... entries) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The board must list exactly the given entries in this order.
        assertEquals(Arrays.asList(entries), Arrays.asList(shadowOf(dialog).getItems()));
        return dialog;
    }

    @Test
    public void cityWeatherSharesItsScreenToWeChatOnceInstalled() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        CityWeatherActivity screen = Screens.open(CityWeatherActivityTest.cityIntent(home, "北京市", "北京市", "海淀区", "中关村南大街"));

        share(screen, R.id.btnShare);
        // With no target installed, only a toast appears and no board is shown.
        assertEquals("请安装微信或者QQ客户端", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        install(screen, "com.tencent.mm");
        share(screen, R.id.btnShare);
        shadowOf(board("微信")).clickOnItem(0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attached file must hold the same bytes as the saved snapshot.
        assertArrayEquals(Files.readAllBytes(snapshot().toPath()), Files.readAllBytes(new File(image.getPath()).toPath()));

        // WeChat's answer comes back through the screen to the share listener.
        shadowOf(screen).receiveResult(sent, Activity.RESULT_OK, null);
        // The result delivered back to the screen must end in the success toast.
        assertEquals("WEIXIN 分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProductScreenSharesToWeChatOrQqLite() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        Activity screen = Screens.open(Screens.tapTile(home, "ProductWarningWindActivity"));
        share(screen, R.id.btnMore);
        assertEquals("请安装微信或者QQ客户端", ShadowToast.getTextOfLatestToast());

        // With WeChat and QQ Lite installed the board offers both, QQ Lite under its own name and icon.
        install(screen, "com.tencent.mm");
        install(screen, "com.tencent.qqlite");
        // The QQ Lite entry relies on this drawable existing in the app's resources.
        assertNotEquals(0, screen.getResources().getIdentifier("umeng_socialize_qq", "drawable", screen.getPackageName()));
        share(screen, R.id.btnMore);
        shadowOf(board("微信", "QQ轻聊版")).clickOnItem(0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertArrayEquals(Files.readAllBytes(snapshot().toPath()), Files.readAllBytes(new File(image.getPath()).toPath()));

        share(screen, R.id.btnMore);
        // Entry 1 is QQ Lite, which is sent differently from WeChat.
        shadowOf(board("微信", "QQ轻聊版")).clickOnItem(1);
        sent = shadowOf(screen).getNextStartedActivity();
        // QQ Lite is reached by an explicit component with ACTION_SEND_MULTIPLE, and its stream
        // list must be exactly the snapshot file's URI.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.tencent.qqlite/com.tencent.mobileqq.activity.JumpActivity", sent.getComponent().flattenToString());
        assertEquals(Arrays.asList(Uri.fromFile(snapshot())), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }
}
