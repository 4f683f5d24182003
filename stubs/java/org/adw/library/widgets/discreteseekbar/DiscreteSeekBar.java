// Stand-in for the org.adw.library discrete-seekbar widget, written from this app's calls.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * A seek bar with a minimum: it wraps android.widget.SeekBar (which runs from 0) and shifts every
 * value by min.
 */
public class DiscreteSeekBar extends FrameLayout {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final SeekBar seekBar;
    private int min = 0;
    private int max = 100;

    /**
     * The attributes are passed only to FrameLayout; the library's dsb_min, dsb_max and dsb_value
     * are not read from the layout here, so the bar starts at 0 to 100 until setMin and setMax are
     * called.
     */
    public DiscreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        seekBar.setMax(max);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setMin(int min) {
        this.min = min;
        seekBar.setMax(max - min);
    }

    public void setMax(int max) {
        this.max = max;
        seekBar.setMax(max - min);
    }

    public int getProgress() {
        return seekBar.getProgress() + min;
    }

    public void setProgress(int progress) {
        seekBar.setProgress(progress - min);
    }

    public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                listener.onProgressChanged(DiscreteSeekBar.this, progress + min, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                listener.onStartTrackingTouch(DiscreteSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                listener.onStopTrackingTouch(DiscreteSeekBar.this);
            }
        });
    }
}
