/*
 * Tests the settings screen and provides two helpers used by other tests: settings opens the
 * screen from the home screen's btnMore, and tapRow clicks a row by its visible text. One test
 * checks that the first row names the signed-in number. The other checks that confirming log-out
 * clears the saved and static tokens, finishes home and settings, and starts the login screen. A
 * fresh splash screen must then route to login as well.
 */
package cn.quasaro.weatherapp.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /** Taps the user icon on the home screen and opens the settings screen it starts. */
    public static SettingActivity settings(SummaryActivity home) throws Exception {
        home.findViewById(R.id.btnMore).performClick();
        return Screens.open(Screens.nextStarted(home, 2000));
    }

    /** Taps the settings row that shows the text. */
    public static void tapRow(SettingActivity setting, String text) {
        // Rows are matched by the text they contain, so callers pass the shown label, not a
        // position. The main looper is then idled so the click's effects run before returning.
        shadowOf((ListView) setting.findViewById(R.id.listView)).clickFirstItemContainingText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsThePhoneSignedIn() throws Exception {
        SettingActivity setting = settings(SignIn.home("13900000000"));
        // The current-user row must sit at index 0; -1 would mean no row contains the text.
        assertEquals(0, shadowOf((ListView) setting.findViewById(R.id.listView)).findIndexOfItemContainingText("当前用户: 13900000000"));
    }

    @Test
    public void logOutClearsTheTokensAndAsksForSignInAgain() throws Exception {
        SummaryActivity home = SignIn.home("13800000000");
        SettingActivity setting = settings(home);
        tapRow(setting, "退出登录");
        // Log-out asks for confirmation; pressing the positive button of the latest dialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = Screens.nextStarted(setting, 2000);
        assertEquals(MobileLoginActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferenceUtils pref = new SharedPreferenceUtils(setting);
        // Concatenating the three values makes one assertion require all of them to be empty.
        assertEquals("", pref.getString("LoginToken") + pref.getString("LoginTitle") + pref.getString("LoginUserName"));
        assertEquals("", SharedPreferenceUtils.token);
        assertTrue(home.isFinishing() && setting.isFinishing());

        // A new launch must find no leftover session, so the splash screen also routes to login.
        SplashActivity launch = Robolectric.setupActivity(SplashActivity.class);
        assertEquals(MobileLoginActivity.class.getName(), Screens.nextStarted(launch, 8000).getComponent().getClassName());
    }
}
