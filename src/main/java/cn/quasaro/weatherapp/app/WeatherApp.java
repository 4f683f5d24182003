package cn.quasaro.weatherapp.app;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

public class WeatherApp extends Application {

    /**
     * Open screens, oldest first: BaseActivity adds itself in onCreate and removes itself in
     * onDestroy; logout, exit and feedback finish entries from here.
     */
    public List<Activity> activities = new ArrayList<>();
}
