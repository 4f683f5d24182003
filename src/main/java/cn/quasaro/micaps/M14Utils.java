package cn.quasaro.micaps;

import android.graphics.Color;

/**
 * Colours of MICAPS contour areas by their label value.
 */
public class M14Utils {
    /**
     * Half-transparent fill (alpha 0x80) by value band: [0,4), [4,13), and everything else,
     * including negative values. For example, 5 maps to #8035a803.
     */
    public static int GetFillColor(double value) {
        if (value >= 0 && value < 4) return Color.parseColor("#80d6fec2");
        else if (value >= 4 && value < 13) return Color.parseColor("#8035a803");
        else
            return Color.parseColor("#8097dbf2");
    }

    /**
     * Opaque outline by value band: [0,10), [10,25), [25,50), [50,100), and 100 or more. The bands
     * differ from the fill bands, so 13 gets the third fill colour but the second outline colour.
     */
    public static int GetStrokeColor(double value) {
        if (value >= 0 && value < 10)
            return Color.parseColor("#FFa3f48d");
        else if (value >= 10 && value < 25)
            return Color.parseColor("#FF35a805");
        else if (value >= 25 && value < 50)
            return Color.parseColor("#FF61b8ff");
        else if (value >= 50 && value < 100)
            return Color.parseColor("#FF0000fe");
        else if (value >= 100)
            return Color.parseColor("#FFfa00fa");
        // Reached only for negative values or NaN.
        return Color.BLACK;
    }
}
