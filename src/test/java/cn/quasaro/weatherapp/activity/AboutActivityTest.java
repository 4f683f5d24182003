/*
 * Signs in, reaches the about screen through the settings screen's 关于 row, and checks the app name
 * and version that it shows.
 */
package cn.quasaro.weatherapp.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheNameAndTheVersion() throws Exception {
        SettingActivity setting = SettingActivityTest.settings(SignIn.home("13700000000"));
        SettingActivityTest.tapRow(setting, "关于");
        AboutActivity about = Screens.open(Screens.nextStarted(setting, 2000));

        TextView version = about.findViewById(R.id.txtAppVersion);
        // The name is read as the first child of the version label's parent, so the test relies on
        // the name view coming first in that layout.
        assertEquals("天气", ((TextView) ((ViewGroup) version.getParent()).getChildAt(0)).getText().toString());
        assertEquals("版本：V1.0", version.getText().toString());
    }
}
