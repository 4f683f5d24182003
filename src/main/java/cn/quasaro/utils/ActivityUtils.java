package cn.quasaro.utils;

import android.app.Activity;
import android.content.Intent;

import cn.quasaro.weatherapp.R;

public class ActivityUtils {

    public static void activitySwitch(Activity from, Class<?> target, boolean keepCurrent) {
        activitySwitch(from, new Intent(from, target), keepCurrent);
    }

    /**
     * Starts the intent with the slide-in transition. keepCurrent false finishes the caller
     * (leaving Splash or Login, logging out); true keeps it under the new screen.
     */
    public static void activitySwitch(Activity from, Intent intent, boolean keepCurrent) {
        from.startActivity(intent);
        from.overridePendingTransition(R.anim.in_righttoleft, R.anim.inout_0);
        if (!keepCurrent) from.finish();
    }
}
