/*
 * Maps typhoon wind speeds and level codes to display colours and Chinese level names, turns
 * compass letters into Chinese direction words, and builds a wind-circle outline as a list of map
 * points. All methods are static and share no state, so they can be called in any order.
 */
package cn.quasaro.utils.data;

import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class TyphoonUtils {

    private static final String TAG = TyphoonUtils.class.getSimpleName();

    /**
     * Ranges are tested from low to high: a speed below 10.8 gives black, 51.0 or more gives the
     * last band, and 45.0, for instance, lands in the 41.5 to 50.9 branch.
     */
    public static int GetTyphoonColor(double speed) {
        int color;
        if (speed >= 10.8 && speed <= 17.1) {
            //青黄色
            color = Color.parseColor("#F6F200");
        } else if (speed >= 17.2 && speed <= 24.4) {
            //金黄色
            color = Color.parseColor("#F4D000");
        } else if (speed >= 24.5 && speed <= 32.6) {
            //橘黄色
            color = Color.parseColor("#FDB700");
        } else if (speed >= 32.7 && speed <= 41.4) {
            //橙色
            color = Color.parseColor("#FD8B00");
        } else if (speed >= 41.5 && speed <= 50.9) {
            //橙红色
            color = Color.parseColor("#FD5C1C");
        } else if (speed >= 51.0) {
            //殷红
            color = Color.parseColor("#FD0026");
        } else {
            //黑
            color = Color.BLACK;
        }
        return color;
    }

    /**
     * Uses the same six colours as the speed overload, chosen by an exact, case-sensitive code
     * match; a null code makes the switch throw NullPointerException.
     */
    public static int GetTyphoonColor(String code) {
        int color = 0;

        switch (code) {
            case "TD":
                //青黄色
                color = Color.parseColor("#F6F200");
                break;
            case "TS":
                //金黄色
                color = Color.parseColor("#F4D000");
                break;
            case "STS":
                //橘黄色
                color = Color.parseColor("#FDB700");
                break;
            case "TY":
                //橙色
                color = Color.parseColor("#FD8B00");
                break;
            case "STY":
                //橙红色
                color = Color.parseColor("#FD5C1C");
                break;
            case "SuperTY":
                //殷红
                color = Color.parseColor("#FD0026");
                break;
        }
        // An unknown code leaves color at 0, which Android reads as fully transparent.
        return color;
    }

    public static String GetTyphoonName(String level) {
        String name = "";
        switch (level) {
            case "TD":
                name = "热带低压";
                break;
            case "TS":
                name = "热带风暴";
                break;
            case "STS":
                name = "强热带风暴";
                break;
            case "TY":
                name = "台风";
                break;
            case "STY":
                name = "强台风";
                break;
            case "SuperTY":
                name = "超强台风";
                break;
        }
        // Unknown levels return an empty string, not null.
        return name;
    }

    public static String DirectionCode2Name(String drtCode) {
        // Letters are replaced one at a time and keep their order, so "NE" becomes "北东" and "SSW"
        // becomes "南南西"; other characters pass through unchanged.
        return drtCode.replace("N", "北").replace("S", "南").replace("E", "东").replace("W", "西");
    }

    /**
     * Radii are given per quadrant in kilometres, and bearings run clockwise from north, so 0 to
     * 90 is the north-east quarter. Each loop includes both end bearings, giving 91 points per
     * quarter and 364 in all, with 90, 180 and 270 repeated so the outline joins two different
     * radii along a straight radial segment.
     */
    public static List<GeoPoint> CalcWindCircle(GeoPoint center, double rne, double rse, double rsw, double rnw) {
        Log.i(TAG, "wind circle r: " + rne + "  " + rnw + "  " + rsw + "  " + rse);
        List<GeoPoint> points = new ArrayList<>();
        //因为距离单位是米，所以乘以1000将千米转换为米
        for (int i = 0; i <= 90; i++) {
            points.add(center.destinationPoint(rne * 1000, i));
        }
        for (int i = 90; i <= 180; i++) {
            points.add(center.destinationPoint(rse * 1000, i));
        }
        for (int i = 180; i <= 270; i++) {
            points.add(center.destinationPoint(rsw * 1000, i));
        }
        for (int i = 270; i <= 360; i++) {
            points.add(center.destinationPoint(rnw * 1000, i));
        }
        return points;
    }
}
