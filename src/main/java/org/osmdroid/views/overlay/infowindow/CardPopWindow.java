/*
 * Shows a marker's info window built from one fixed layout, whose title, description and triangle
 * views are found by resource name and kept in static ids shared by all instances. The constructor
 * installs a touch handler that passes the stored data map to the registered listener when the
 * finger lifts. onOpen records which marker the window belongs to. setColor paints the description
 * fill, the triangle and the title border with one colour.
 */
package org.osmdroid.views.overlay.infowindow;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.quasaro.weatherapp.R;

import java.util.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.AirCardMarker;

public class CardPopWindow extends InfoWindow {

	public static final int UNDEFINED_RES_ID = 0;

	/**
	 * Zero means not yet looked up; getIdentifier also returns zero when no view has that name.
	 */
	static int mTitleId = 0;
	static int mDescriptionId = 0;
	static int mTriangleId = 0;

	/** Called with the window's data when its view is touched (ACTION_UP). */
	public interface OnClickListener {
		void OnClick(Map<String, String> data);
	}

	OnClickListener listener;

	private static void setResIds(Context pContext) {
		String packageName = pContext.getPackageName();
		mTitleId = pContext.getResources().getIdentifier("id/txt_title", null, packageName);
		mDescriptionId = pContext.getResources().getIdentifier("id/txt_description", null, packageName);
		mTriangleId = pContext.getResources().getIdentifier("id/txt_triangle", null, packageName);
	}

    protected AirCardMarker mMarkerRef;

    public AirCardMarker getMarkerRef()
    {
        return mMarkerRef;
    }

    public CardPopWindow(final MapView mapView) {
		super(R.layout.layout_info_aqi, mapView);
		// The lookup is skipped once the title id is nonzero, but repeats on every construction
		// while the title cannot be found.
		if (mTitleId == 0) {
			setResIds(mapView.getContext());
		}
		mView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_UP) {
					if (listener != null) {
						// data is null until setData is called.
						listener.OnClick(data);
					}
				}
				// Returning true consumes every touch event on the window, so none of them pass to
				// the map beneath it.
				return true;
			}
		});

	}

	@Override
	public void onOpen(Object item) {
		// A non-null item of any other type throws ClassCastException here.
		mMarkerRef = (AirCardMarker) item;
	}

	public void setColor(int color) {
		TextView description = (TextView) mView.findViewById(mDescriptionId);
		GradientDrawable descriptionDrawable = (GradientDrawable) description.getBackground();
		descriptionDrawable.setColor(color);
		descriptionDrawable.setCornerRadii(new float[] { 10, 10, 0, 0, 0, 0, 10, 10 });

		TextView triangle = (TextView) mView.findViewById(mTriangleId);
		LayerDrawable drawable = (LayerDrawable) triangle.getBackground();
		// The first layer is a rotated shape, and its inner GradientDrawable is what takes the
		// colour.
		RotateDrawable triangleDrawable = (RotateDrawable) drawable.getDrawable(0);
		GradientDrawable gradientDrawable = (GradientDrawable) triangleDrawable.getDrawable();
		gradientDrawable.setColor(color);

		TextView title = (TextView) mView.findViewById(mTitleId);
		GradientDrawable titleDrawable = (GradientDrawable) title.getBackground();
		titleDrawable.setStroke(1, color);
		titleDrawable.setCornerRadii(new float[] { 0, 0, 10, 10, 10, 10, 0, 0 });
	}

	@Override
	public void onClose() {

	}

	public TextView getTitle() {
		TextView tv = null;
		// A missing view yields null; a view that is not a TextView throws ClassCastException.
		View view = mView.findViewById(mTitleId);
		if (view != null) {
			tv = (TextView) view;
		}
		return tv;
	}

	public TextView getDescription() {
		TextView tv = null;
		View view = mView.findViewById(mDescriptionId);
		if (view != null) {
			tv = (TextView) view;
		}
		return tv;
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	Map<String, String> data;

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}
}
