package cn.quasaro.weatherapp.activity;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MobileLoginActivityTest {

    @Test
    public void opensWithPhoneAndCodeFieldsAndButtons() {
        MobileLoginActivity login = Robolectric.setupActivity(MobileLoginActivity.class);
        assertTrue(login.findViewById(R.id.txtUsername) instanceof TextView);
        assertTrue(login.findViewById(R.id.txtPassword) instanceof TextView);
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.btnCode)).getText().toString());
        assertTrue(login.findViewById(R.id.btnLogin) instanceof LinearLayout);
    }
}
