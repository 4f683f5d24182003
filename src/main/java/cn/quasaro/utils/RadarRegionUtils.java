/*
 * On Init, reads the RadarRegion.csv asset as UTF-8 lines through FileUtils and walks through them
 * without keeping any result.
 */
package cn.quasaro.utils;

import android.content.Context;

import java.util.List;

public class RadarRegionUtils {
    public void Init(Context context) {
        List<String> lines = FileUtils.OpenAssetsFileToLines(context, "RadarRegion.csv", "UTF-8");
        for(String l : lines){

        }
    }
}
