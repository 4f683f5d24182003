package cn.quasaro.weatherapp.activity;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void withoutSignInShowsVersionAndOpensLogin() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertEquals("版本：V1.0", ((TextView) splash.findViewById(R.id.txtAppVersion)).getText().toString());

        Intent next = Screens.nextStarted(splash, 5000);
        assertEquals(MobileLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
