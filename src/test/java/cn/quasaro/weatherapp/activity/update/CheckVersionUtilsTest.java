/*
 * Exercises the app's version check under Robolectric against DataService, whose versionCode
 * setting decides whether an update is offered. Each test signs in to the home screen, then waits
 * for the dialog with the expected message. From there it follows the offer through UpdateService
 * to the installer intent, repeats the check by hand from the settings screen, or stops the
 * service and waits for the failure toast. The static dialog and text helpers poll the latest
 * dialog for up to 8000 ms, so the asynchronous checks can be asserted in order.
 */
package cn.quasaro.weatherapp.activity.update;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.SettingActivity;
import cn.quasaro.weatherapp.activity.SettingActivityTest;
import standin.DataService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionUtilsTest {

    /**
     * Running both before and after every test restores a started service reporting versionCode 1,
     * so a test that raises the version or stops the service leaves nothing for the next one.
     */
    @Before
    @After
    public void currentVersion() throws Exception {
        DataService.start();
        DataService.setting("versionCode", "1");
    }

    @Test
    public void newerVersionOffersTheUpdateAndTheInstallerGetsTheDownload() throws Exception {
        // A versionCode above 1 makes the check that runs on reaching the home screen show the
        // offer dialog.
        DataService.setting("versionCode", "2");
        SignIn.home("13800000000");
        // The release notes come through with their mixed \n and \r\n breaks exactly as the
        // service sends them.
        Dialog offer = dialog("1.0\n修正已知问题\r\n优化启动速度");
        assertEquals("立即升级", text(offer, R.id.dialog_button_ok));
        offer.findViewById(R.id.dialog_button_ok).performClick();

        // Robolectric only records the service start, so the test builds UpdateService from that
        // intent and runs its command itself.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
        Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);
        final Intent[] install = new Intent[1];
        // The download finishes asynchronously, so the test idles until an activity start is
        // recorded or 8000 ms pass; the one-element array carries the intent out of the callable.
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return install[0] != null;
            }
        }, 8000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file the installer intent points at must match, byte for byte, the APK that
        // DataService serves.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/app/weather-1.0.apk")),
                Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }

    @Test
    public void byHandTheServiceVersionIsComparedWithTheInstalledOne() throws Exception {
        SettingActivity setting = SettingActivityTest.settings(SignIn.home("13900000000"));
        SettingActivityTest.tapRow(setting, "新版本检测");
        // At versionCode 1 the manual check reports the installed version as current; raising it
        // on the same screen makes the next tap offer the update, so every tap asks the service
        // again.
        dialog("当前已是最新版本：V1.0");

        DataService.setting("versionCode", "2");
        SettingActivityTest.tapRow(setting, "新版本检测");
        dialog("1.0\n修正已知问题\r\n优化启动速度");
    }

    @Test
    public void unreachableServiceToastsNetFailure() throws Exception {
        // The home screen's own check ends with its offer, which the user puts off.
        DataService.setting("versionCode", "2");
        final SettingActivity setting = SettingActivityTest.settings(SignIn.home("13700000000"));
        // Dismissing with cancel clears the home screen's own offer, so it cannot be mistaken for
        // the result of the manual check.
        dialog("1.0\n修正已知问题\r\n优化启动速度").findViewById(R.id.dialog_button_cancel).performClick();
        // Earlier toasts are cleared so that only a toast from the failed check can satisfy the
        // wait.
        ShadowToast.reset();
        DataService.stop();
        SettingActivityTest.tapRow(setting, "新版本检测");
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return setting.getString(R.string.net_connect_failure).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 8000));
    }

    /** The dialog showing the message, once it shows. */
    static Dialog dialog(final String message) throws Exception {
        final Dialog[] shown = new Dialog[1];
        // The assertion message is the expected text, so a timeout names the dialog that never
        // appeared; the dialog must be showing and have a message view before its text is
        // compared.
        assertTrue(message, Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown[0] = ShadowDialog.getLatestDialog();
                return shown[0] != null && shown[0].isShowing() && shown[0].findViewById(R.id.message) != null
                        && message.equals(text(shown[0], R.id.message));
            }
        }, 8000));
        return shown[0];
    }

    static String text(Dialog dialog, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
