package cn.quasaro.micaps;

import android.graphics.Color;

/**
 * Colours of the severe-convection forecast areas (MICAPS contours) by their label value, the
 * colours of the rows of the legends legend_spc_sc1, legend_spc_sc2 and legend_spc_warning:
 * 053 短时强降水, 004 雷暴大风, 050 冰雹, and any other label 龙卷.
 */
public class M14Utils {
    /**
     * The outline colour, half transparent (alpha 0x80), so the map shows through the area.
     */
    public static int GetFillColor(double value) {
        return GetStrokeColor(value) & 0x80FFFFFF;
    }

    /**
     * The legend row's colour, opaque.
     */
    public static int GetStrokeColor(double value) {
        if (value == 53)
            return Color.parseColor("#3DBA3D");
        else if (value == 4)
            return Color.parseColor("#FFA000");
        else if (value == 50)
            return Color.parseColor("#7E57C2");
        return Color.parseColor("#E53935");
    }
}
