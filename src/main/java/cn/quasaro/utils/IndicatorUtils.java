/*
 * Delays a loading dialog so that short operations never show it. ShowIndicator sets a showing
 * flag and posts a task that shows the dialog after the delay, but only if dismiss has not cleared
 * the flag in the meantime.
 */
package cn.quasaro.utils;

import android.content.Context;
import android.os.Handler;

import cn.quasaro.weatherapp.activity.widgets.UILoadingIndicator;

public class IndicatorUtils {

    private UILoadingIndicator indicator;
    private boolean showing = false;
    Context context;

    public IndicatorUtils(Context context) {
        this.context = context;
    }

    public void ShowIndicator() {
        ShowIndicator("", 500L);
    }

    public void ShowIndicator(boolean immediately) {
        if (immediately) ShowIndicator("", 10L);
        else ShowIndicator("", 500L);
    }

    public void ShowIndicator(final String title, long interval) {
        this.showing = true;

        // new Handler() uses the calling thread's Looper, so calls must come from a Looper thread
        // such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog is created once and reused, so titles passed in later calls are
                // ignored.
                if (indicator == null) indicator = new UILoadingIndicator(context, title);
                // If dismiss ran during the 500 ms wait, for example after a 200 ms request,
                // showing is false and nothing appears.
                if (showing) indicator.show();
            }
        }, interval);
    }

    public void dismiss() {
        this.showing = false;
        if (indicator != null && indicator.isShowing()) indicator.dismiss();
    }
}
