package org.osmdroid.views.overlay.infowindow;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MultiMarkers;

/**
 * The bubble that MultiMarkers opens: BasicInfoWindow's title, snippet and sub-description.
 * Touching it hands the marker's data to the listener.
 */
public class MultiMarkersInfoWindow extends BasicInfoWindow {

    protected MultiMarkers mMarkerRef;
    CardPopWindow.OnClickListener listener;
    Map<String, String> data;

    public MultiMarkersInfoWindow(int layoutResId, MapView mapView) {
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

    @Override
    public void onOpen(Object item) {
        super.onOpen(item);
        mMarkerRef = (MultiMarkers) item;
    }

    /** The overlay this window was last opened for. */
    public MultiMarkers getMarkerReference() {
        return mMarkerRef;
    }

    public TextView getTitle() {
        return (TextView) mView.findViewById(mTitleId);
    }

    public void setOnClickListener(CardPopWindow.OnClickListener listener) {
        this.listener = listener;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
