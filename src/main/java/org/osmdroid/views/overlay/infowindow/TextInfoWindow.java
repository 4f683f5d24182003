package org.osmdroid.views.overlay.infowindow;

import android.view.MotionEvent;
import android.view.View;

import java.util.Map;

import org.osmdroid.views.MapView;

/**
 * The bubble that TextOverlay opens: BasicInfoWindow's title, snippet and sub-description.
 * Touching it hands the label's data to the listener.
 */
public class TextInfoWindow extends BasicInfoWindow {

    CardPopWindow.OnClickListener listener;
    Map<String, String> data;

    public TextInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
        // Replaces BasicInfoWindow's close-on-touch.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP && listener != null) {
                    listener.OnClick(data);
                }
                return true;
            }
        });
    }

    public void setOnClickListener(CardPopWindow.OnClickListener listener) {
        this.listener = listener;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
