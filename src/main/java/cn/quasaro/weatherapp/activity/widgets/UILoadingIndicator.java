/*
 * A progress dialog that outside touches cannot close, drawn on a transparent window, that shows a
 * caller's message in place of its layout's text.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.utils.Converter;
import cn.quasaro.weatherapp.R;

public class UILoadingIndicator extends Dialog {

    /**
     * Inflated in a field initializer, which runs after Dialog's constructor, so getLayoutInflater
     * already has a window.
     */
    private LinearLayout mRootView = (LinearLayout) getLayoutInflater().inflate(R.layout.progressbar_dialog, null);

    private TextView tvMsg;

    /**
     * Shows the layout with its own message.
     */
    public UILoadingIndicator(Context context) {
        this(context, null);
    }

    public UILoadingIndicator(Context context, String message) {
        super(context);
        setContentView(mRootView);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);

        tvMsg = mRootView.findViewById(R.id.textView);
        // A null or empty message keeps the layout's own text.
        if (Converter.isNotEmpty(message)) {
            tvMsg.setText(message);
        }
    }
}
