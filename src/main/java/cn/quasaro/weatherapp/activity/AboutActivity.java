/*
 * Shows the about screen titled 关于 and fills the version line with the name ConfigUtils reports
 * for this app.
 */
package cn.quasaro.weatherapp.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.BaseActivity;

/**
 * 关于: the app name and its version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle("关于");
        TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
        txtAppVersion.setText("版本：V" + ConfigUtils.GetVersionName(this));
    }

    /**
     * The screen shows nothing that changes, so the refresh hook does no work.
     */
    @Override
    public void onDataRefresh() {

    }
}
