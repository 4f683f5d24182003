/*
 * Shows the activity_setting_notify layout and adds no behaviour of its own.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.os.Bundle;

import cn.quasaro.weatherapp.R;

public class SettingNotifyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_notify);
    }
}
