/*
 * Checks the SMS-code sign-in screen: its fields, a full sign-in against DataService, refusal of
 * an unknown number or a wrong code, and the prompt for an empty number. setUp clears any saved
 * session and starts the service before building the activity, so every test begins signed out
 * with the service reachable. Results show up as toasts or started intents after background work.
 * The helpers therefore type into fields, click, and then wait on the main looper for a given
 * toast.
 */
package cn.quasaro.weatherapp.activity;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import standin.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileLoginActivityTest {

    MobileLoginActivity login;

    @Before
    public void setUp() throws Exception {
        SignIn.clearSession();
        DataService.start();
        login = Robolectric.setupActivity(MobileLoginActivity.class);
    }

    @Test
    public void opensWithPhoneAndCodeFieldsAndButtons() {
        assertTrue(login.findViewById(R.id.txtUsername) instanceof TextView);
        assertTrue(login.findViewById(R.id.txtPassword) instanceof TextView);
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.btnCode)).getText().toString());
        assertTrue(login.findViewById(R.id.btnLogin) instanceof LinearLayout);
    }

    @Test
    public void signsInWithTheSmsCode() throws Exception {
        type(R.id.txtUsername, "13800000000");
        login.findViewById(R.id.btnCode).performClick();
        awaitToast(login.getString(R.string.login_message_error_send_code_success));
        // The code issued for the number is read back from DataService rather than typed by hand;
        // the test stops here if none is recorded.
        String code = DataService.lastSmsCode("13800000000");
        assertNotNull(code);

        type(R.id.txtPassword, code);
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = Screens.nextStarted(login, 8000);
        // A successful sign-in must start the home screen.
        assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());

        SharedPreferenceUtils pref = new SharedPreferenceUtils(login);
        // The saved LoginToken must equal the static SharedPreferenceUtils.token. Salt, Layout and
        // CityListKey must also be filled in, with the radar screen in the layout and the city
        // list including a named city.
        assertEquals(SharedPreferenceUtils.token, pref.getString("LoginToken"));
        assertTrue(pref.getString("salt").length() > 0);
        assertTrue(pref.getString("Layout").contains("ProductMonitorRadarActivity"));
        assertTrue(pref.getString("CityListKey").contains("南京市"));
    }

    @Test
    public void wrongCodeOrUnknownNumberIsRefused() throws Exception {
        String notExist = login.getString(R.string.login_message_error_username_not_exist);
        type(R.id.txtUsername, "13100000000");
        login.findViewById(R.id.btnCode).performClick();
        awaitToast(notExist);

        // The unknown number is still in the field, so any code is refused with the same not-exist
        // toast.
        signInExpectingToast("123456", notExist);
        type(R.id.txtUsername, "13800000000");
        // A known number with a wrong code also yields the not-exist toast, and no token may be
        // saved.
        signInExpectingToast("000000", notExist);
        assertEquals("", new SharedPreferenceUtils(login).getString("LoginToken"));
    }

    @Test
    public void emptyNumberIsAskedFor() {
        String askNumber = login.getString(R.string.login_message_error_username_cannot_empty);
        login.findViewById(R.id.btnCode).performClick();
        assertEquals(askNumber, ShadowToast.getTextOfLatestToast());
        // Cleared so the second assertion cannot pass on the toast left by the first click.
        ShadowToast.reset();
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(askNumber, ShadowToast.getTextOfLatestToast());
    }

    private void type(int id, String text) {
        ((TextView) login.findViewById(id)).setText(text);
    }

    private void signInExpectingToast(String code, final String toast) throws Exception {
        // Clears the latest toast first, so a toast from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        type(R.id.txtPassword, code);
        login.findViewById(R.id.btnLogin).performClick();
        awaitToast(toast);
    }

    private void awaitToast(final String toast) throws Exception {
        // Polls through Screens.idleUntil with an 8000 ms limit until the given text is the latest
        // toast. The expected text doubles as the failure message.
        assertTrue(toast, Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return toast.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 8000));
    }
}
