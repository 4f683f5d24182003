package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.MotionEvent;

import cn.quasaro.map.MarkerInfo;
import cn.quasaro.network.BaiduLbs;
import cn.quasaro.weatherapp.R;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.infowindow.MultiMarkersInfoWindow;

/**
 * An overlay drawing a list of markers, each centred on its location on the map.
 * <br>Tapping a marker opens a shared info window above it.
 */
public class MultiMarkers extends OverlayWithIW {

    /**
     * Anchor on the center
     */
    public static final float ANCHOR_CENTER = 0.5f;
    /**
     * Anchor on the left edge
     */
    public static final float ANCHOR_LEFT = 0.0f;
    /**
     * Anchor on the top edge
     */
    public static final float ANCHOR_TOP = 0.0f;
    /**
     * Anchor on the bottom edge
     */
    public static final float ANCHOR_BOTTOM = 1.0f;
    /**
     * Anchor on the right edge
     */
    public static final float ANCHOR_RIGHT = 1.0f;


    /**
     * shared default InfoWindow, recreated when it is null or belongs to a different map view.
     */
    protected static MultiMarkersInfoWindow mDefaultInfoWindow = null;
    private int mPointsPrecomputed;
    private final String TAG = MultiMarkers.class.getSimpleName();
    List<MarkerInfo> markerVOList=new ArrayList<MarkerInfo>();
    // =========================================================
    // Constructors
    // =========================================================



    /**
     *
     * @param mapView
     * @param context not used
     */
    public MultiMarkers(final MapView mapView, final Context context) {
        // use default InfoWindow
        if (mDefaultInfoWindow == null || mDefaultInfoWindow.getMapView() != mapView)
            mDefaultInfoWindow = new MultiMarkersInfoWindow(R.layout.layout_pop_info, mapView);
        // The window is static, so overlays on one MapView share it; an overlay for another map
        // replaces the static one, while earlier overlays keep the window they were given.
        setInfoWindow(mDefaultInfoWindow);
    }

    public MultiMarkers(final MapView aMapView) {
        this(aMapView, aMapView.getContext());
    }


    /**
     * @return all the marker associated with the Overlay
     */
    public List<MarkerInfo> getMarkerVOList() {
        return markerVOList;
    }
    /**
     * @param markerVOList Set the marker list to associate to the Overlay
     */
    public void setMarkerVOList(List<MarkerInfo> markerVOList) {
        this.markerVOList = markerVOList;

        for (MarkerInfo p : markerVOList) {
            // x holds latitude and y longitude in E6 units, the argument order toProjectedPixels
            // gets in precomputePoints.
            p.setPoint(new Point(p.getPosition().getLatitudeE6(), p.getPosition().getLongitudeE6()));
        }

        if(markerVOList.size()>0){
            // Only the first marker's listener is used, and it is set on this overlay's info
            // window, which the overlays on its map share.
            if (markerVOList.get(0).getListener()!=null){
                ((MultiMarkersInfoWindow) mInfoWindow).setOnClickListener(markerVOList.get(0).getListener());
            }
        }

    }

    // =========================================================
    // Methods from SuperClass/Interfaces
    // =========================================================

    /**
     * Projection of the marker points not yet projected, done before "draw" operations
     */
    protected void precomputePoints(final Projection pj) {
        Point pt;
        final int size = markerVOList.size();
        // Projects only markers from the counter onward, so markers appended to the live list are
        // projected on the next draw; each point is overwritten in place and must be projected
        // only once.
        while (mPointsPrecomputed < size) {
            pt = markerVOList.get(mPointsPrecomputed).getPoint();
            pj.toProjectedPixels(pt.x, pt.y, pt);
            mPointsPrecomputed++;
        }
    }
    @Override
    public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        if (shadow) return;

        final Projection pj = mapView.getProjection();
        // precompute projected points
        precomputePoints(pj);


        final BoundingBox boundingBox = pj.getBoundingBox();
        // bottom-right corner of the visible area
        final GeoPoint gBottomRight = new GeoPoint(boundingBox.getLatSouth(), boundingBox.getLonEast());
        final Point pBottomRight = new Point();
        pj.toPixels(gBottomRight, pBottomRight);
        for (int i=0;i<markerVOList.size();i++){
            MarkerInfo vo =markerVOList.get(i);
            // Markers whose threshold is above the current zoom are flagged hidden so hitTest
            // skips them.
            if(vo.getThresholdLevel()>mapView.getZoomLevel()){
                vo.setShown(false);
                continue;
            }
            pj.toPixels(vo.getPosition(), vo.getPositionPixel());

            // Visible only when the screen pixel lies between the origin and the pixel of the
            // box's south-east corner.
            if (vo.getPositionPixel().x >= 0 && vo.getPositionPixel().y >= 0 && vo.getPositionPixel().x <= pBottomRight.x && vo.getPositionPixel().y <= pBottomRight.y) {
                vo.setShown(true);
                Drawable icon=vo.getIcon();
                // get bounds and prepare for draw
                final int markerWidth = icon.getIntrinsicWidth();
                final int markerHeight = icon.getIntrinsicHeight();

                // the icon is centred on the drawing point
                final Rect rect = new Rect(0, 0, markerWidth, markerHeight);
                // Centres the icon on the point: a 32x48 icon gets bounds (-16, -24, 16, 24).
                rect.offset(-(int)(ANCHOR_CENTER * markerWidth), -(int)(ANCHOR_CENTER * markerHeight));
                icon.setBounds(rect);
                // Screen rotation is the map orientation minus the marker's own rotation.
                float rotationOnScreen = (mapView.getMapOrientation() - vo.getRotation());
                drawAt(canvas, icon, vo.getPositionPixel().x, vo.getPositionPixel().y, false, rotationOnScreen);
            }else{
                vo.setShown(false);
            }
        }
    }

    /** hit test in screen coordinates, topmost marker first
     * @return -1 if no marker hit */
    public int hitTest(final MotionEvent event, final MapView mapView) {
        final  Projection pj = mapView.getProjection();
        Rect screenRect = pj.getIntrinsicScreenRect();

        // Walks from the end because later markers are drawn over earlier ones, so the topmost
        // icon wins on overlapping markers.
        for (int i=markerVOList.size()-1;i>=0;i--){
            MarkerInfo vo =markerVOList.get(i);
            // Markers hidden by their zoom threshold or off screen in the last draw cannot be hit.
            if (!vo.isShown()){
                continue;
            }

            // Turns the tap into coordinates relative to the marker's pixel position; the icon
            // bounds set in draw are centred there, so hits use the last drawn frame.
            int x = -vo.getPositionPixel().x + screenRect.left + (int)event.getX();
            int y = -vo.getPositionPixel().y + screenRect.top + (int)event.getY();

            boolean hit= vo.getIcon().getBounds().contains(x, y);
            if (hit){
                return i;
            }


        }

        return -1;
    }

    protected int mCurrTouchedIndex=-1;
    // the marker the info window was last opened on by this overlay
    protected int mInfoWindowIndex=-1;
    private class RetrieveBaiduDataTask extends AsyncTask<Integer, Void, String> {
        int curr=-1;

        @Override
        protected String doInBackground(Integer... params) {
            // params[0] is the index of the touched marker
            curr=params[0];
            // look up the city name for the marker position
            if (markerVOList.get(curr).isConvertGEO2City()){
                // Runs on the thread pool and sets the marker title from that thread. "" means no
                // lookup or no city found, which onPostExecute treats as no change.
                try {
                    String itemName=BaiduLbs.QueryCityName(markerVOList.get(curr).getPosition().getLatitude(), markerVOList
                            .get(curr).getPosition().getLongitude());
                    if (!itemName.isEmpty()) {
                        markerVOList.get(curr).setTitle(itemName);
                        Log.i(TAG, "获得了百度地图城市："+itemName);
                        return itemName;
                    }else{
                        Log.i(TAG, "没有获得百度地图城市，继续经纬度");
                        return "";
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "获取百度城市错误："+ex.getMessage(), ex);
                    return "";
                }
            }
            return "";
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // The info window is opened synchronously with the old title; the looked-up name
            // replaces it only if the window is still open on this marker when the lookup ends.
            if (!isInfoWindowShown() || mInfoWindowIndex != curr)
                return;
            if (!result.isEmpty()) {
                ((MultiMarkersInfoWindow) mInfoWindow).getTitle().setText(result);
            }
        }
    }
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        //hit test
        int touched =  hitTest(event,mapView);

        if (touched>=0){
            // Set before the task and listener run; the default handler resets it to -1, a custom
            // listener leaves it set.
            mCurrTouchedIndex=touched;
            RetrieveBaiduDataTask task = new RetrieveBaiduDataTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCurrTouchedIndex);

            // call click listener
            if (mOnMarkerClickListener == null) {
                return onMarkerClickDefault(mapView);
            } else {
                return mOnMarkerClickListener.onMarkerClick(markerVOList.get(mCurrTouchedIndex), mapView);
            }
        }

        return false;
    }

    public boolean onMarkerClickDefault(MapView mapView) {
        showInfoWindow(mapView);

        mapView.getController().animateTo(markerVOList.get(mCurrTouchedIndex).getPosition());
        mCurrTouchedIndex = -1;
        return true;
    }

    public void showInfoWindow(MapView mapView) {
        if (mInfoWindow != null){
            Log.i(TAG, "mCurrTouchedIndex: " + mCurrTouchedIndex);

            MarkerInfo vo =markerVOList.get(mCurrTouchedIndex);
            // A marker with a null or empty title opens no info window.
            if (vo.getTitle() == null || vo.getTitle().isEmpty())
                return;

            setTitle(vo.getTitle());
            setSnippet(vo.getSubtitle());
            setSubDescription(vo.getContent());

            Drawable icon=vo.getIcon();
            // get bounds and add InfoView
            final int markerWidth = icon.getIntrinsicWidth();
            final int markerHeight = icon.getIntrinsicHeight();

            // Always 0: the two terms cancel for the centre anchor.
            int offsetInfoX =-(int)(ANCHOR_CENTER * markerWidth)+(int)(0.5*markerWidth);
            // Raises the window by half the icon height and lowers it by half of size_16: a
            // 48-pixel icon with size_16 at 32 pixels gives -24 + 16 = -8.
            int offsetInfoY =-(int)(ANCHOR_TOP* markerHeight)-(int)(ANCHOR_CENTER*markerHeight)+mapView.getContext().getResources().getDimensionPixelSize(R.dimen.size_16)/2;

            ((MultiMarkersInfoWindow) mInfoWindow).setData(vo.getData());
            mInfoWindowIndex = mCurrTouchedIndex;
            mInfoWindow.open(this, vo.getPosition(),  offsetInfoX , offsetInfoY);

        }
    }
    public boolean isInfoWindowShown() {
        boolean result = false;
        if (mInfoWindow instanceof MultiMarkersInfoWindow) {
            MultiMarkersInfoWindow lInfoWindow = (MultiMarkersInfoWindow) mInfoWindow;
            // True only when the shared window is open and was last opened for this overlay.
            result =  (lInfoWindow != null && lInfoWindow.isOpen() && lInfoWindow.getMarkerReference() == this);
        }else{
            result =super.isInfoWindowOpen();
        }
        return result;
    }
    // =========================================================
    // Others
    // =========================================================
    /**
     * Marker click listener. Only one can be attached.
     */
    protected OnMarkerClickListener mOnMarkerClickListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(MarkerInfo marker, MapView mapView);
    }
    public OnMarkerClickListener getmOnMarkerClickListener() {
        return mOnMarkerClickListener;
    }

    public void setmOnMarkerClickListener(final OnMarkerClickListener onMarkerClickListener) {
        mOnMarkerClickListener = onMarkerClickListener;
    }


}
