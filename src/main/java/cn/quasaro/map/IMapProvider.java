/*
 * Declares the drawing and control calls a map back end offers, with callbacks for scroll and
 * zoom; MapOsmDroidProvider implements it on an osmdroid MapView.
 */
package cn.quasaro.map;

import android.view.View;

import java.util.List;

public interface IMapProvider {
	interface MapScrollListener{
		public void onScroll();
	}
	interface MapZoomListener{
		/**
		 * In MapOsmDroidProvider this boolean becomes the result of the map's own zoom handling.
		 */
		public boolean onZoom(int level);
	}
	public View GetMapView();
	public int getZoomLevel();
	public void DrawMarker(List<MarkerInfo> mark);
	public void DrawAirCardMarker(List<AirCardInfo> mark);
	public void DrawPolygon(List<PolygonInfo> polygons);
	/**
	 * Same as the one-argument form, except that isTop chooses where in the overlay list each
	 * polygon goes.
	 */
	public void DrawPolygon(List<PolygonInfo> polygons,boolean isTop);
	public void DrawPolyline(List<PolylineInfo> lines);
	public void DrawImages(List<ImageInfo> imgs);
	public void DrawCircles(List<CircleInfo> circles);
	public void DrawText(List<TextInfo> texts);
	public void Invalidate();
	public void ClearOverlays();
	public void SetOnMapScrollListener(MapScrollListener listener);
	public void SetMapViewZoomListener(MapZoomListener listener);
	public void CloseInfoWindow();
	public void ZoomIn();
	public void ZoomOut();
	public void onDestroy();
}
