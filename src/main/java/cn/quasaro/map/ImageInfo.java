/*
 * Describes one image to lay over the map: a download URL, two corner points and the zoom
 * thresholds passed on to its ImageOverlay.
 */
package cn.quasaro.map;

import org.osmdroid.util.GeoPoint;

public class ImageInfo {
    /**
     * pointEN becomes the overlay's maximum corner and pointWS its minimum corner when
     * MapOsmDroidProvider places the image.
     */
    private GeoPoint pointEN;
    private GeoPoint pointWS;
    private String imgURL;
    /**
     * Defaults are 0 for show and 999 for hide when never set.
     */
    private int thresholdShow = 0;
    private int thresholdHide = 999;

    public ImageInfo(){}
    public GeoPoint getPointEN() {
        return pointEN;
    }

    public void setPointEN(GeoPoint pointEN) {
        this.pointEN = pointEN;
    }

    public GeoPoint getPointWS() {
        return pointWS;
    }

    public void setPointWS(GeoPoint pointWS) {
        this.pointWS = pointWS;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public int getThresholdShow() {
        return thresholdShow;
    }

    public void setThresholdShow(int thresholdShow) {
        this.thresholdShow = thresholdShow;
    }

    public int getThresholdHide() {
        return thresholdHide;
    }

    public void setThresholdHide(int thresholdHide) {
        this.thresholdHide = thresholdHide;
    }
}
