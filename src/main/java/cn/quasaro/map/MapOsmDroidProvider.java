/*
 * Builds one osmdroid MapView with fixed scroll, zoom and start settings, and turns the
 * IMapProvider info objects into osmdroid overlays on it. Most draw calls build their overlays at
 * once on the calling thread. DrawImages instead starts one background download per image, and
 * each finished download is added on the UI thread. ClearOverlays empties the list, reinstalls tap
 * handling and bumps a counter that pending downloads check before adding their image. onDestroy
 * sets mapView to null, so no other method can be used after it.
 */
package cn.quasaro.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.quasaro.utils.BitmapUtils;

import java.util.List;

import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.AirCardMarker;
import org.osmdroid.views.overlay.CircleOverlay;
import org.osmdroid.views.overlay.ImageOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.MultiMarkers;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.TextOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

/**
 * Puts all drawing on one osmdroid MapView. Draw methods only append overlays and never remove old
 * ones, so calling them again stacks duplicates; ClearOverlays is the only reset short of
 * onDestroy.
 */
public class MapOsmDroidProvider implements IMapProvider {
    private final String TAG=MapOsmDroidProvider.class.getSimpleName();

    private MapView mapView;
    Context context=null;
    /**
     * Only takes effect after the next ClearOverlays, the one place where a drag listener that
     * calls it is installed.
     */
    private MapScrollListener onMapScrollListener=null;
    // ClearOverlays calls so far; an image still downloading when the overlays are cleared is
    // not added afterwards
    private int clears=0;

    public MapOsmDroidProvider(Context context)
    {
        this.context=context;
        mapView=new MapView(context);
        //set map property
        mapView.setClickable(true);
        mapView.setEnabled(true);
        // With osmdroid's north, east, south, west order, this keeps scrolling between latitudes 0
        // and 55 and longitudes 70 and 140.
        mapView.setScrollableAreaLimitDouble(new BoundingBox(55,140, 0, 70));
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(lp);
        mapView.setUseDataConnection(true);
        mapView.setMultiTouchControls(true);
        // Zoom stays between 3 and 15; ZoomIn and ZoomOut check these limits before stepping.
        mapView.setMaxZoomLevel(15);
        mapView.setMinZoomLevel(3);
        mapView.setBuiltInZoomControls(false);
        mapView.setAlwaysDrawnWithCacheEnabled(true);
        //set zoom level and initialize center coordinate
        mapView.getController().setZoom(4);
        mapView.getController().setCenter(new GeoPoint(32.0f,104.0f));
    }
    @Override
    public View GetMapView() {
        return mapView;
    }

    @Override
    public int getZoomLevel() {
        return mapView.getZoomLevel();
    }
    @Override
    public void DrawMarker(List<MarkerInfo> mark) {
        // The whole list goes into a single MultiMarkers overlay rather than one overlay per
        // marker.
        MultiMarkers markers=new MultiMarkers(mapView);
        markers.setMarkerVOList(mark);
        mapView.getOverlays().add(markers);
    }

    @Override
    public void DrawAirCardMarker(List<AirCardInfo> mark) {
        // Likewise, one AirCardMarker overlay holds every card in the list.
        AirCardMarker markers=new AirCardMarker(mapView);
        markers.setCardInfoVOs(mark);
        mapView.getOverlayManager().add(markers);
    }

    @Override
    public void DrawPolygon(List<PolygonInfo> polygons) {
        Polygon polygon=null;
        for (PolygonInfo info:polygons
             ) {
            // One Polygon overlay per entry, appended after everything already in the list.
            polygon=new Polygon();
            polygon.setPoints(info.getPoints());
            polygon.setFillColor(info.getFillColor());
            polygon.setStrokeColor(info.getStrokeColor());
            polygon.setStrokeWidth(info.getStrokeWidth());
            mapView.getOverlays().add(polygon);
        }
    }

    @Override
    public void DrawPolygon(List<PolygonInfo> polygons, boolean isTop) {
        for (PolygonInfo info:polygons
                ) {
            Polygon polygon=new Polygon();
            polygon.setPoints(info.getPoints());
            polygon.setFillColor(info.getFillColor());
            polygon.setStrokeColor(info.getStrokeColor());
            polygon.setStrokeWidth(info.getStrokeWidth());
            // Inserting each polygon at index 0 puts it ahead of every existing overlay and
            // reverses the list order: for [A, B, C] the overlay list starts C, B, A.
            if(isTop){
                mapView.getOverlays().add(0,polygon);}
            else{
                mapView.getOverlays().add(polygon);
            }
        }
    }

    @Override
    public void DrawPolyline(List<PolylineInfo> lines) {
        Polyline line=null;
        for (PolylineInfo info:lines
                ) {
            line=new Polyline();
            line.setPoints(info.getPoints());
            line.setColor(info.getColor());
            line.setWidth(info.getWidth());
            // The Polyline's own paint keeps its path effect when the entry has none.
            if(info.getPathEffect()!=null){line.getPaint().setPathEffect(info.getPathEffect());}
            mapView.getOverlays().add(line);
        }
    }

    @Override
    public void DrawImages(List<ImageInfo> imgs) {
        Log.i(TAG,"in the DrawImages");
        for (int i=0;i<imgs.size();i++) {
            ImageInfo info=imgs.get(i);
            Log.i(TAG,"image index = "+info.getImgURL());
            ImageShower showImg = new ImageShower(info);
            // THREAD_POOL_EXECUTOR lets the downloads run in parallel. Each finished image is
            // inserted at index 0, so image order in the overlay list follows finish order, not
            // the order of imgs.
            showImg.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void DrawCircles(List<CircleInfo> circles) {
        for (CircleInfo info:circles
                ) {
            CircleOverlay circleOverlay=new CircleOverlay(context);
            circleOverlay.setPoint(info.getPoint());
            circleOverlay.getPaint().setColor(info.getColor());
            circleOverlay.setSize(info.getSize());
            circleOverlay.setBundles(info.getBundles());
            mapView.getOverlays().add(circleOverlay);
            // The click listener is set only when present, whereas DrawText passes its listener
            // through even when it is null.
            if(info.getListener()!=null)
                circleOverlay.setOnClickListener(info.getListener());
        }
    }

    @Override
    public void DrawText(List<TextInfo> texts) {
        TextOverlay textOverlay=null;
        for (TextInfo info:texts
                ) {
            textOverlay=new TextOverlay(mapView);
            textOverlay.setText(info.getText());
            textOverlay.setPoint(info.getPoint());
            textOverlay.setPaint(info.getPaint());
            textOverlay.setThresholdLevel(info.getThresholdLevel());
            textOverlay.setSize(info.getSize());
            textOverlay.setTitle(info.getTitle());
            textOverlay.setSnippet(info.getSubtitle());
            textOverlay.setSubDescription(info.getDescription());
            textOverlay.setData(info.getData());
            textOverlay.setOnClickListener(info.getListener());
            mapView.getOverlays().add(textOverlay);
        }
    }

    @Override
    public void Invalidate() {
        mapView.invalidate();
    }

    @Override
    public void ClearOverlays() {
        // Counted before clearing, so every ImageShower created earlier now sees a different count
        // and drops its image.
        clears++;
        mapView.getOverlays().clear();
        // The drag listener is installed only if SetOnMapScrollListener was called before this. It
        // reads the field on each drag, so a later replacement listener applies without another
        // clear.
        if(onMapScrollListener!=null){
            mapView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View v, DragEvent event) {
                    onMapScrollListener.onScroll();
                    return false;
                }
            });
        }
        // Clearing removed any earlier events overlay, so one is added back; the map has none
        // until ClearOverlays has run once. A single tap closes open info windows and returns
        // false, so the tap is not treated as consumed.
        MapEventsOverlay mapEventsOverlay=new MapEventsOverlay(new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                CloseInfoWindow();
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        });
        mapView.getOverlays().add(mapEventsOverlay);
    }

    public void SetOnMapScrollListener(MapScrollListener listener){
        onMapScrollListener=listener;
    }
    @Override
    public void CloseInfoWindow() {
        // Closes every osmdroid InfoWindow attached to this map view.
        InfoWindow.closeAllInfoWindowsOn(mapView);
    }

    @Override
    public void ZoomIn() {
        if (mapView.canZoomIn())
            mapView.getController().zoomIn();
    }

    @Override
    public void ZoomOut() {
        if (mapView.canZoomOut())
            mapView.getController().zoomOut();
    }

    @Override
    public void onDestroy() {
        // Child views and overlays are released before the view reference is dropped; afterwards
        // mapView is null, so this provider must not be used again.
        mapView.removeAllViews();
        mapView.getOverlays().clear();
        mapView=null;
    }

    @Override
    public void SetMapViewZoomListener(final MapZoomListener listener) {
        // Replaces any MapListener set before. Scroll events are ignored, and the zoom listener's
        // result becomes the MapListener's result; the listener must not be null, since it is
        // called on every zoom.
        mapView.setMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {
                return listener.onZoom(event.getZoomLevel());
            }
        });
    }

    /**
     *the ImageOverlay is synchronous function,a custom class inherits the AsyncTask used for
     * asynchronous loading images process
     */
    public class ImageShower extends AsyncTask<String, Void, Drawable>{
        boolean loaded=false;
        /**
         * The field initializer runs in the constructor, so this records the clear count when
         * DrawImages creates the task, not when the download starts.
         */
        private final int clearsAtStart=clears;
        private ImageInfo imageInfo;
        public ImageShower(ImageInfo img)
        {
            imageInfo=img;
        }

        protected Drawable doInBackground(String... params) {
            //params be 0, because no params are sent.
            Drawable d=null;
            try {
                // Any exception during the download is logged and yields null, which onPostExecute
                // only logs.
                d = BitmapUtils.drawable_from_url(imageInfo.getImgURL());
            } catch (Exception ex) {
                Log.e(TAG,"DrawImage.DoInBackground Error: " + ex.getMessage(), ex);
            }
            return d;
        }

        /**
         * Runs on the UI thread, which is why it may touch mapView; loaded turns true only after
         * the overlay was added. An image whose overlays were cleared since DrawImages is dropped.
         */
        protected void onPostExecute(Drawable drawable) {
            try{
                // A null drawable or a changed clear count leaves loaded false.
                if (drawable == null)
                    Log.i(TAG,"DrawImage drawable is null");
                else if (clearsAtStart == clears)
                {
                    Log.i(TAG,"Add image");
                    ImageOverlay img=new ImageOverlay();
                    img.setImage(drawable);
                    // The transparency is fixed at 180 for every image; only the corners and
                    // thresholds come from ImageInfo.
                    img.setTransparency(180f);
                    img.setPositionMin(imageInfo.getPointWS());
                    img.setPositionMax(imageInfo.getPointEN());
                    img.setThresholdHide(imageInfo.getThresholdHide());
                    img.setThresholdShow(imageInfo.getThresholdShow());
                    // Index 0 places the image ahead of all existing overlays, and invalidate
                    // forces a redraw so it appears without waiting for the next map movement.
                    mapView.getOverlays().add(0,img);
                    mapView.invalidate();
                    loaded=true;
                }
            }
            catch(Exception ex) {
                Log.e(TAG,"DrawImage.PostExecute Error: " + ex.getMessage(), ex);
            }
        }
        public boolean isLoaded() {
            return loaded;
        }
    }

}
