/*
 * Decodes one typhoon track point from a positional JSON array: scalar fields first, then an
 * optional list of wind circles from entry 10 and optional forecasts from the "BABJ" array inside
 * the object at entry 11. The three stages are wrapped so that a circle or forecast failure is
 * logged without losing the other stage, while a failure among the scalar fields skips both.
 */
package cn.quasaro.data.product.typhoon;

import android.util.Log;

import cn.quasaro.utils.Converter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;

public class PathPoint {
    private final String TAG = PathPoint.class.getSimpleName();

    private long id;
    /**
     * Parsed from the same text as strTime, read as UTC.
     */
    private Date time;
    private String strTime;
    private String level;
    private double lng;
    private double lat;
    private double centerPressure;
    private double windSpeed;
    private String direction;
    private double moveSpeed;

    /**
     * Both lists start empty and load appends to them, so repeated loads accumulate entries.
     */
    private List<WindCircle> circles = new ArrayList<>();
    private List<Forecast> forecasts = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getStrTime() {
        return strTime;
    }

    public void setStrTime(String strTime) {
        this.strTime = strTime;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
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

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public double getMoveSpeed() {
        return moveSpeed;
    }

    public void setMoveSpeed(double moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public List<WindCircle> getCircles() {
        return circles;
    }

    /**
     * Replaces the circles list reference outright; load then appends into whatever list is
     * current.
     */
    public void setCircle(List<WindCircle> circles) {
        this.circles = circles;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }

    public void setForecasts(List<Forecast> forecasts) {
        this.forecasts = forecasts;
    }

    /**
     * Entry 2 of the array is never read; entries 0, 1 and 3 to 9 are mandatory because get* calls
     * throw when a position is missing or of the wrong type.
     */
    public void load(JSONArray item) {
        try {
            setId(item.getLong(0));
            setStrTime(item.getString(1));
            // The time text follows the pattern yyyyMMddHHmm, twelve digits from year to minute,
            // interpreted in GMT+00:00 rather than the device zone.
            setTime(Converter.String2Date(item.getString(1), "yyyyMMddHHmm", TimeZone.getTimeZone("GMT+00:00")));
            setLevel(item.getString(3));
            // A failure from here to entry 9 jumps to the outer catch, so setters already run keep
            // their values while circles and forecasts are not read at all.
            setLng(item.getDouble(4));
            setLat(item.getDouble(5));
            setCenterPressure(item.getDouble(6));
            setWindSpeed(item.getDouble(7));
            setDirection(item.getString(8));
            setMoveSpeed(item.getDouble(9));
            // Inner try so that a bad circle list still lets the forecast stage run; circles added
            // before the failing entry stay.
            try{
                JSONArray _circles = item.getJSONArray(10);
                for(int i=0;i<_circles.length();i++){
                    JSONArray _circle = _circles.getJSONArray(i);
                    WindCircle windCircle = new WindCircle();
                    // Circle layout: level at 0, then the four radii at 1 to 4 in the order NE,
                    // SE, SW, NW, and the path id at 5.
                    windCircle.setLevel(_circle.getString(0));
                    windCircle.setrNE(_circle.getDouble(1));
                    windCircle.setrSE(_circle.getDouble(2));
                    windCircle.setrSW(_circle.getDouble(3));
                    windCircle.setrNW(_circle.getDouble(4));
                    windCircle.setPathId(_circle.getLong(5));
                    getCircles().add(windCircle);
                }
            }catch (Exception ex){
                Log.e(TAG,"解析风圈信息:"+ex.getMessage(),ex);
            }
            try{
                // optJSONObject returns null when entry 11 is absent or not an object, which skips
                // forecasts without logging; a missing "BABJ" key instead makes getJSONArray
                // throw, which the catch below logs.
                if(item.optJSONObject(11)!=null && item.getJSONObject(11)!=null && item.getJSONObject(11).getJSONArray("BABJ")!=null)
                {
                    JSONArray _forecasts = item.getJSONObject(11).getJSONArray("BABJ");
                    for(int i=0;i<_forecasts.length();i++){
                        JSONArray _forecast = _forecasts.getJSONArray(i);
                        Forecast forecast = new Forecast();
                        // Forecast layout: hour at 0, start time at 1 (same UTC pattern as above),
                        // longitude 2, latitude 3, pressure 4, wind speed 5, type 7; entry 6 is
                        // not read.
                        forecast.setHour(_forecast.getInt(0));
                        forecast.setStartTime(Converter.String2Date(_forecast.getString(1), "yyyyMMddHHmm", TimeZone.getTimeZone("GMT+00:00")));
                        forecast.setLng(_forecast.getDouble(2));
                        forecast.setLat(_forecast.getDouble(3));
                        forecast.setCenterPressure(_forecast.getDouble(4));
                        forecast.setWindSpeed(_forecast.getDouble(5));
                        forecast.setType(_forecast.getString(7));
                        getForecasts().add(forecast);
                    }
                }
            }catch (Exception ex){
                Log.e(TAG,"解析预报路径:"+ex.getMessage(),ex);
            }

        } catch (Exception ex) {
            // Catches failures in the mandatory scalar fields only, since both list stages have
            // their own handlers.
            Log.e(TAG,ex.getMessage(),ex);
        }

    }
}
