/*
 * Builds a typhoon record from a JSON string: load reads the object's "typhoon" array by position
 * into header fields, then hands each element of its ninth entry to PathPoint.load and appends the
 * result to points. selectPointIndex is separate state that load never touches. Parse failures are
 * logged and stop parsing, so a partly filled object is possible.
 */
package cn.quasaro.data.product;

import android.util.Log;

import cn.quasaro.data.product.typhoon.PathPoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TyphoonDetailVO {
    private final String TAG = TyphoonDetailVO.class.getSimpleName();

    private long id;
    private String code;
    private String name;
    private int iNO;
    private String sNO;
    private long dNO;
    private String desc;
    private String state;

    /**
     * Starts empty and load only appends, so calling load twice on one object keeps the points
     * from both calls.
     */
    private List<PathPoint> points = new ArrayList<>();
    /**
     * Defaults to 0 and is changed only through its setter.
     */
    private int selectPointIndex;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getiNO() {
        return iNO;
    }

    public void setiNO(int iNO) {
        this.iNO = iNO;
    }

    public String getsNO() {
        return sNO;
    }

    public void setsNO(String sNO) {
        this.sNO = sNO;
    }

    public long getdNO() {
        return dNO;
    }

    public void setdNO(long dNO) {
        this.dNO = dNO;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<PathPoint> getPoints() {
        return points;
    }

    public void setPoints(List<PathPoint> points) {
        this.points = points;
    }

    /**
     * The order matters: the string must parse as an object, that object must hold an array under
     * "typhoon", and only then are positions 0 to 8 read.
     */
    public void load(String content) {
        JSONObject _content = null;
        try {
            _content = new JSONObject(content);
        } catch (Exception ex) {
            // Bad JSON logs and returns before any field is set, leaving the object unchanged.
            Log.e(TAG,ex.getMessage(),ex);
            return;
        }

        JSONArray typhoon = null;
        try {
            typhoon = _content.getJSONArray("typhoon");
        } catch (Exception ex) {
            // A missing or non-array "typhoon" key also returns with nothing set.
            Log.e(TAG,ex.getMessage(),ex);
            return;
        }

        try {
            // Positions 0 to 7 use opt reads with defaults, so a short array still fills every
            // header field; with only three entries, positions 3 to 7 become 0 or "".
            setId(typhoon.optLong(0,0));
            setCode(typhoon.optString(1,""));
            setName(typhoon.optString(2,""));
            setiNO(typhoon.optInt(3,0));
            setsNO(typhoon.optString(4,""));
            setdNO(typhoon.optLong(5,0));
            setDesc(typhoon.optString(6,""));
            setState(typhoon.optString(7,""));

            // Position 8 is read with getJSONArray, which throws if it is missing or not an array;
            // the catch below then leaves header fields set but no points added.
            JSONArray _points = typhoon.getJSONArray(8);
            for(int i=0;i<_points.length();i++){
                PathPoint pathPoint = new PathPoint();
                // Each entry must itself be an array; if one is not, points already appended stay
                // and the rest are skipped.
                pathPoint.load(_points.getJSONArray(i));
                getPoints().add(pathPoint);
            }
        } catch (Exception ex) {
            Log.e(TAG,ex.getMessage(),ex);
        }

    }

    public int getSelectPointIndex() {
        return selectPointIndex;
    }

    public void setSelectPointIndex(int selectPointIndex) {
        this.selectPointIndex = selectPointIndex;
    }
}
