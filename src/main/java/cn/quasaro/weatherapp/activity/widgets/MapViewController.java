/*
 * A FrameLayout hosts a map and its zoom buttons. It inflates a layout containing a map container,
 * puts an OsmDroid-backed IMapProvider's view into that container, and wires the zoom-in and
 * zoom-out buttons to the provider. Every public map method forwards directly to that provider,
 * including drawing, overlay clearing, zoom, listeners, refresh and teardown. The provider is
 * created only outside edit mode, so these methods need a running app, not a layout preview.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.quasaro.map.AirCardInfo;
import cn.quasaro.map.CircleInfo;
import cn.quasaro.map.IMapProvider;
import cn.quasaro.map.ImageInfo;
import cn.quasaro.map.MapOsmDroidProvider;
import cn.quasaro.map.MarkerInfo;
import cn.quasaro.map.PolygonInfo;
import cn.quasaro.map.PolylineInfo;
import cn.quasaro.map.TextInfo;
import cn.quasaro.weatherapp.R;

import java.util.List;

public class MapViewController extends FrameLayout {
	private static final String TAG = MapViewController.class.getSimpleName();
	Context context;

	private LinearLayout mapViewContainer; // 地图容器

	private View btnZoomIn = null; // 放大
	private View btnZoomOut = null; // 缩小

	/**
	 * Set once in initLayout, and left null in edit mode.
	 */
	private IMapProvider mapImpl = null;

	public MapViewController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}

	public MapViewController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public MapViewController(Context context) {
		super(context);
		initLayout(context);
	}

	/**
	 * Each constructor calls this exactly once.
	 */
	public void initLayout(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.layout_mapview_controller, this, true);
		mapViewContainer = (LinearLayout) findViewById(R.id.mapViewContainer);
		// 添加到布局中
		if (!isInEditMode()) {
			mapImpl=new MapOsmDroidProvider(context);
			// Clearing the container first leaves the provider's map view as its only child.
			mapViewContainer.removeAllViews();
			mapViewContainer.addView(mapImpl.GetMapView());

			// The buttons are looked up only here, so they stay null in edit mode.
			btnZoomIn = findViewById(R.id.btnZoomIn);
			btnZoomOut = findViewById(R.id.btnZoomOut);
			// 设置放大事件
			btnZoomIn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MapZoomIn();
				}
			});
			// 设置缩小事件
			btnZoomOut.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					MapZoomOut();
				}
			});

		}
	}

	/**
	 * 清除数据层
	 */
	public void ClearOverlays(){
		mapImpl.ClearOverlays();
	}
	/**
	 * 地图放大
	 */
	public void MapZoomIn(){
		mapImpl.ZoomIn();
	}
	/**
	 * 地图缩小
	 */
	public void MapZoomOut(){
		mapImpl.ZoomOut();
	}

	/**
	 * 获取缩放级别
	 */
	public int getZoomLevel() {
		return mapImpl.getZoomLevel();
	}

	/**
	 * 刷新地图
	 */
	public void Invalidate() {
		mapImpl.Invalidate();
	}

	/**
	 * 关闭气泡弹框
	 */
	public void CloseInfoWindow(){
		mapImpl.CloseInfoWindow();
	}

	/**
	 * 打点 Marker
	 * 
	 * @param marks
	 */
	public void DrawMarker(List<MarkerInfo> marks) {
		// Each drawing method passes the caller's list straight to the provider, with no copy or
		// check made here.
		mapImpl.DrawMarker(marks);
	}
	
	public void DrawAirCardMarker(List<AirCardInfo> airCardInfos){
		mapImpl.DrawAirCardMarker(airCardInfos);
	}

	/**
	 * 画多边形
	 * 
	 * @param polygons 多边形数据集合
	 */
	public void DrawPolygon(List<PolygonInfo> polygons) {
		mapImpl.DrawPolygon(polygons);
	}
	
	/**
	 * 画多边形
	 * 
	 * @param polygons 多边形数据集合
	 * @param bottom
	 */
	public void DrawPolygon(List<PolygonInfo> polygons, boolean bottom) {
		// The bottom flag is passed through unchanged, and its effect is decided by the provider.
		mapImpl.DrawPolygon(polygons, bottom);
	}
	
	/**
	 * 画文字
	 * 
	 * @param textInfos 文字数据集合
	 */
	public void DrawText(List<TextInfo> textInfos){
		mapImpl.DrawText(textInfos);
	}

	/**
	 * 线条
	 * 
	 * @param polylines
	 */
	public void DrawPolyline(List<PolylineInfo> polylines) {
		mapImpl.DrawPolyline(polylines);
	}

	/**
	 * 画图片
	 * 
	 * @param imageInfos
	 */
	public void DrawImages(List<ImageInfo> imageInfos) {
		mapImpl.DrawImages(imageInfos);
	}
    /**
     * 画圆
     * @param circleInfos
     */
	public void DrawCircles(List<CircleInfo> circleInfos) {
		mapImpl.DrawCircles(circleInfos);
	}

	/**
	 * 销毁 Activity 资源回收
	 */
	public void onDestroy() {
		// The owning activity must call this from its own onDestroy, because this view does not
		// watch the lifecycle itself.
		mapImpl.onDestroy();
	}
	
	/**
	 * 地图缩放监听
	 * @param listener
	 */
	public void SetMapZoomListener(IMapProvider.MapZoomListener listener){
		mapImpl.SetMapViewZoomListener(listener);
	}

	/**
	 * 地图拖动监听
	 * @param listener
	 */
	public void SetOnMapScrollListener(IMapProvider.MapScrollListener listener){
		mapImpl.SetOnMapScrollListener(listener);
	}

	/**
	 * 关闭放大缩小控件
	 */
	public void hideController() {
		// The zoom row is looked up on each call. INVISIBLE keeps its space, so the map does not
		// resize, and restoreController reverses it.
		LinearLayout mapViewZoomer = (LinearLayout) findViewById(R.id.mapViewZoomer);
		mapViewZoomer.setVisibility(View.INVISIBLE);
	}

	/**
	 * 恢复放大缩小控件
	 */
	public void restoreController() {
		LinearLayout mapViewZoomer = (LinearLayout) findViewById(R.id.mapViewZoomer);
		mapViewZoomer.setVisibility(View.VISIBLE);
	}
	
}
