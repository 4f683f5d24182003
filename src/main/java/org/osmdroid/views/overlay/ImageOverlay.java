package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

public class ImageOverlay extends Overlay{

    private final String TAG = ImageOverlay.class.getSimpleName();

    protected Drawable mImage;
    protected GeoPoint mPositionMin;
    protected GeoPoint mPositionMax;
    protected float mTransparency;


    /** screen pixel positions of the image corners. */
    protected Point mPositionPixelsMin=new Point();
    protected Point mPositionPixelsMax=new Point();

    public void setImage(final Drawable image) {
        mImage = image;
    }

    public Drawable getImage() {
        return mImage;
    }


    public GeoPoint getPositionMin() {
        return mPositionMin.clone();
    }

    public void setPositionMin(GeoPoint position) {
        // Positions are copied in and out, so changing a caller's GeoPoint does not move the
        // image; a null position throws.
        this.mPositionMin = position.clone();
    }
    public GeoPoint getPositionMax() {
        return mPositionMax.clone();
    }

    public void setPositionMax(GeoPoint positionMax) {
        this.mPositionMax = positionMax.clone();
    }
    /**
     * Set the transparency of the image
     * @param transparency must be >= 0 and <= 1
     */
    public void setTransparency(float transparency) {
        this.mTransparency = transparency;
    }

    /**
     * @return the transparency, >= 0 and <= 1
     */
    public float getTransparency() {
        return mTransparency;
    }


    /**
     * image will be shown if the map zoom level is above or equal to this level.
     */
    private int thresholdShow = 0;
    /**
     * image will be hidden if the map zoom level is above this level.
     */
    private int thresholdHide = 999;


    public int getThresholdHide() {
        return thresholdHide;
    }

    public int getThresholdShow() {
        return  thresholdShow;
    }

    public void setThresholdShow(int thresholdShow) {
        this.thresholdShow =  thresholdShow;
    }

    public void setThresholdHide(int thresholdHide) {
        this.thresholdHide = thresholdHide;
    }

    @Override
    public void draw(Canvas pCanvas, MapView pMapView, boolean pShadow) {
        // Shown only while thresholdShow <= zoom level <= thresholdHide; both ends are inclusive.
        if (pShadow || mImage==null || pMapView.getZoomLevel()<thresholdShow || pMapView.getZoomLevel()>thresholdHide)
            return;
        final Projection pj = pMapView.getProjection();
        // mPositionMin is drawn at the image's top-left corner and mPositionMax sets the size, so
        // Max must lie right of and below Min on screen for a positive width and height.
        pj.toPixels(mPositionMin, mPositionPixelsMin);
        pj.toPixels(mPositionMax, mPositionPixelsMax);
        int offsetX=mPositionPixelsMax.x-mPositionPixelsMin.x;
        int offsetY=mPositionPixelsMax.y-mPositionPixelsMin.y;

        // Draw image
        mImage.setBounds(0, 0, offsetX, offsetY);
        // Transparency 0 gives alpha 255 (opaque), 0.5 gives 128 and 1 gives 0; values outside
        // 0..1 leave the 0..255 alpha range.
        mImage.setAlpha(255 - (int) (mTransparency * 255));
        drawAt(pCanvas, mImage, mPositionPixelsMin.x, mPositionPixelsMin.y, false, 0);
    }
}
