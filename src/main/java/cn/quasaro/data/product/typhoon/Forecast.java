/*
 * Plain holder for one predicted typhoon position, with its central pressure, wind speed and type
 * label. The accessors store and return values with no checks.
 */
package cn.quasaro.data.product.typhoon;

import java.util.Date;

/**
 * One forecast position of a typhoon, hour hours after startTime. PathPoint.load fills it.
 */
public class Forecast {
    /**
     * Offset from startTime, so the predicted moment is startTime plus this many hours. For
     * example, 24 after an 08:00 start means 08:00 the next day.
     */
    private int hour;
    /**
     * The Date reference passed in is kept as is, so later changes to that Date object also change
     * this forecast's start.
     */
    private Date startTime;
    /**
     * Longitude is named lng here, while other classes in the program use lon.
     */
    private double lng;
    private double lat;
    private double centerPressure;
    private double windSpeed;
    private String type;

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getCenterPressure() {
        return centerPressure;
    }

    public void setCenterPressure(double centerPressure) {
        this.centerPressure = centerPressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
