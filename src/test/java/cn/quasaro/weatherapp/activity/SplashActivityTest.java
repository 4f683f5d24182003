/*
 * Checks where the splash screen sends the user. setUp clears any session and keeps a preferences
 * handle, which tests fill with a phone number and token before building SplashActivity. Without a
 * session, the screen shows the version and opens login. A token that SignIn issued opens home and
 * saves the user's salt. A token the service refuses is erased and leads to login, and login also
 * opens when DataService is stopped.
 */
package cn.quasaro.weatherapp.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.quasaro.data.LogonUserInfo;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import standin.DataService;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    SharedPreferenceUtils pref;

    @Before
    public void setUp() {
        SignIn.clearSession();
        pref = new SharedPreferenceUtils(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutSignInShowsVersionAndOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("版本：V1.0", ((TextView) splash.findViewById(R.id.txtAppVersion)).getText().toString());
        assertEquals(MobileLoginActivity.class.getName(), Screens.nextStarted(splash, 5000).getComponent().getClassName());
    }

    @Test
    public void savedValidSignInOpensHome() throws Exception {
        // Only the phone number and token are stored here; the salt asserted below must be written
        // by the splash screen's own check.
        LogonUserInfo user = SignIn.user("13900000000");
        pref.putString("LoginPhoneNum", user.getPhoneNumber());
        pref.putString("LoginToken", user.getToken());

        Intent next = Screens.nextStarted(Robolectric.setupActivity(SplashActivity.class), 8000);
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user.getSalt(), pref.getString("salt"));
    }

    @Test
    public void refusedTokenIsClearedAndOpensLogin() throws Exception {
        // The service must be running so the token is checked and refused, not merely unreachable.
        DataService.start();
        pref.putString("LoginPhoneNum", "13900000000");
        pref.putString("LoginToken", "not-issued");

        Intent next = Screens.nextStarted(Robolectric.setupActivity(SplashActivity.class), 8000);
        assertEquals(MobileLoginActivity.class.getName(), next.getComponent().getClassName());
        // The refused token is blanked in preferences, not kept.
        assertEquals("", pref.getString("LoginToken"));
    }

    @Test
    public void withTheServiceUnreachableOpensLogin() throws Exception {
        pref.putString("LoginPhoneNum", "13900000000");
        pref.putString("LoginToken", "issued-before");
        // Stopped after the session is written, so the splash check cannot reach the service.
        DataService.stop();
        Intent next = Screens.nextStarted(Robolectric.setupActivity(SplashActivity.class), 8000);
        // Restarted before the assertion, so a failure here cannot leave the service down for
        // later tests.
        DataService.start();
        assertEquals(MobileLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
