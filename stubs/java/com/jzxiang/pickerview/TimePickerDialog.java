// Stand-in for the com.jzxiang.pickerview time picker library, written from this app's calls.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * A month-day-hour picker: a wheel of the days from the minimum to the maximum time and a wheel of
 * the 24 hours, in the device's time zone. OK calls back with the picked hour in epoch
 * milliseconds, clamped to [min, max].
 */
public class TimePickerDialog extends DialogFragment {

    private Builder builder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Day wheel: the start of each day from min's day up to max.
        final List<Long> days = new ArrayList<>();
        List<String> dayNames = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("MM月dd日", Locale.CHINA);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(builder.minMillseconds);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int currentDay = 0;
        while (c.getTimeInMillis() <= builder.maxMillseconds) {
            if (c.getTimeInMillis() <= builder.currentMillseconds)
                currentDay = days.size();
            days.add(c.getTimeInMillis());
            dayNames.add(format.format(c.getTime()));
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        String[] hourNames = new String[24];
        for (int h = 0; h < 24; h++)
            hourNames[h] = String.format(Locale.CHINA, "%02d时", h);

        final NumberPicker dayWheel = Wheel(context, dayNames.toArray(new String[dayNames.size()]));
        final NumberPicker hourWheel = Wheel(context, hourNames);
        dayWheel.setValue(currentDay);
        c.setTimeInMillis(builder.currentMillseconds);
        hourWheel.setValue(c.get(Calendar.HOUR_OF_DAY));

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        wheels.addView(dayWheel);
        wheels.addView(hourWheel);

        TextView title = new TextView(context);
        title.setText(builder.title);
        title.setTextColor(builder.toolBarTextColor);
        title.setBackgroundColor(builder.themeColor);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 24, 0, 24);
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        return new AlertDialog.Builder(context)
                .setCustomTitle(title)
                .setView(wheels)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar picked = Calendar.getInstance();
                        picked.setTimeInMillis(days.get(dayWheel.getValue()));
                        picked.set(Calendar.HOUR_OF_DAY, hourWheel.getValue());
                        long millis = Math.max(builder.minMillseconds, Math.min(builder.maxMillseconds, picked.getTimeInMillis()));
                        builder.callBack.onDateSet(TimePickerDialog.this, millis);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    private NumberPicker Wheel(Context context, String[] values) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setMinValue(0);
        wheel.setMaxValue(values.length - 1);
        wheel.setDisplayedValues(values);
        wheel.setWrapSelectorWheel(builder.cyclic);
        // Picking only: no typing into the wheel.
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // NumberPicker.setTextColor exists only from API 29, so on older devices the wheels keep
        // the platform's default text colour, unlike the library, whose wheels take the selector
        // colour on any level.
        if (Build.VERSION.SDK_INT >= 29)
            wheel.setTextColor(builder.wheelItemTextSelectorColor);
        return wheel;
    }

    public static class Builder {
        private boolean cyclic = true;
        private OnDateSetListener callBack;
        private int wheelItemTextSelectorColor;
        private int toolBarTextColor;
        private long minMillseconds;
        private long maxMillseconds;
        private int themeColor;
        private long currentMillseconds;
        private String title;

        /**
         * MONTH_DAY_HOUR is the only type: a day wheel and an hour wheel.
         */
        public Builder setType(Type type) {
            // The type is ignored here, so this stub always shows a day wheel and an hour wheel,
            // whereas the library chooses its wheels from the type.
            return this;
        }

        public Builder setCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setCallBack(OnDateSetListener callBack) {
            this.callBack = callBack;
            return this;
        }

        /**
         * NumberPicker draws every item in one colour, the selector colour.
         */
        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            this.wheelItemTextSelectorColor = color;
            return this;
        }

        public Builder setToolBarTextColor(int color) {
            this.toolBarTextColor = color;
            return this;
        }

        public Builder setMinMillseconds(long millseconds) {
            this.minMillseconds = millseconds;
            return this;
        }

        public Builder setMaxMillseconds(long millseconds) {
            this.maxMillseconds = millseconds;
            return this;
        }

        public Builder setThemeColor(int color) {
            this.themeColor = color;
            return this;
        }

        public Builder setCurrentMillseconds(long millseconds) {
            this.currentMillseconds = millseconds;
            return this;
        }

        public Builder setTitleStringId(String title) {
            this.title = title;
            return this;
        }

        public TimePickerDialog build() {
            TimePickerDialog dialog = new TimePickerDialog();
            dialog.builder = this;
            return dialog;
        }
    }
}
