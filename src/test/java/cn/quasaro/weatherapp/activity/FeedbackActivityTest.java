/*
 * Drives the feedback screen end to end under Robolectric. It signs in a number, opens settings
 * and taps the feedback row, then submits twice: once with the field empty and once with text
 * padded by spaces. The empty submit must only raise a prompt toast. The real submit must end with
 * the feedback and settings screens both finishing, a thank-you toast, the trimmed text recorded
 * by DataService behind the phone number and a colon, and the app's activity list holding only the
 * home screen.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.app.WeatherApp;
import standin.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyTextIsAskedForAndTextIsStoredThenHomeShows() throws Exception {
        SummaryActivity home = SignIn.home("13900000000");
        final SettingActivity setting = SettingActivityTest.settings(home);
        SettingActivityTest.tapRow(setting, "意见反馈");
        // The feedback screen is the activity that settings starts after the row tap.
        final FeedbackActivity feedback = Screens.open(Screens.nextStarted(setting, 2000));

        feedback.findViewById(R.id.btnSubmit).performClick();
        assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());

        ((TextView) feedback.findViewById(R.id.txtContent)).setText("  雷达图加载有点慢  ");
        feedback.findViewById(R.id.btnSubmit).performClick();
        // Submitting finishes asynchronously, so the main looper is idled, up to 8000 ms, until
        // both the feedback screen and the settings screen under it report finishing.
        assertTrue(Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing() && setting.isFinishing();
            }
        }, 8000));
        assertEquals("我们已收到您的意见，感谢你的参与！", ShadowToast.getTextOfLatestToast());
        assertTrue(DataService.feedback().contains("13900000000: 雷达图加载有点慢"));
        // WeatherApp keeps its own list of live activities; once both screens close, that list
        // must be exactly the home screen.
        assertEquals(Collections.<Activity>singletonList(home), ((WeatherApp) home.getApplication()).activities);
    }
}
