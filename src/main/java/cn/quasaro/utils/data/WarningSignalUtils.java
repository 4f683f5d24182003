/*
 * Looks up the drawable for a weather warning from its type and colour level, and converts colour
 * level names to the numbers 1 to 4 and back. The icon table is a static map filled on the first
 * GetWarningIcon call and reused on every later call. The names LevelCodeToName returns are the
 * same strings the table uses after the underscore, so a numeric level can be turned into a name
 * and passed straight to GetWarningIcon.
 */
package cn.quasaro.utils.data;

import android.util.Log;

import cn.quasaro.weatherapp.R;

import java.util.HashMap;

public class WarningSignalUtils {
    private static final String TAG = WarningSignalUtils.class.getSimpleName();

    //预警信号图标数组
    private static HashMap<String, Integer> icons;

    /**
     * The lookup key joins type and level with an underscore, so both must match the Chinese names
     * in the table exactly, with no extra spaces or other separators.
     */
    public static int GetWarningIcon(String type, String level) {

        // The table holds 15 warning types, each with the four levels 蓝色, 黄色, 橙色 and 红色, for 60
        // entries in all.
        if (icons == null) {
            icons = new HashMap<>();
            icons.put("寒潮_蓝色", R.drawable.warning_cold_wave_blue);
            icons.put("寒潮_黄色", R.drawable.warning_cold_wave_yellow);
            icons.put("寒潮_橙色", R.drawable.warning_cold_wave_orange);
            icons.put("寒潮_红色", R.drawable.warning_cold_wave_red);
            icons.put("干旱_蓝色", R.drawable.warning_drought_blue);
            icons.put("干旱_黄色", R.drawable.warning_drought_yellow);
            icons.put("干旱_橙色", R.drawable.warning_drought_orange);
            icons.put("干旱_红色", R.drawable.warning_drought_red);
            icons.put("霜冻_蓝色", R.drawable.warning_frost_blue);
            icons.put("霜冻_黄色", R.drawable.warning_frost_yellow);
            icons.put("霜冻_橙色", R.drawable.warning_frost_orange);
            icons.put("霜冻_红色", R.drawable.warning_frost_red);
            icons.put("大风_蓝色", R.drawable.warning_gale_blue);
            icons.put("大风_黄色", R.drawable.warning_gale_yellow);
            icons.put("大风_橙色", R.drawable.warning_gale_orange);
            icons.put("大风_红色", R.drawable.warning_gale_red);
            icons.put("冰雹_蓝色", R.drawable.warning_hail_blue);
            icons.put("冰雹_黄色", R.drawable.warning_hail_yellow);
            icons.put("冰雹_橙色", R.drawable.warning_hail_orange);
            icons.put("冰雹_红色", R.drawable.warning_hail_red);
            icons.put("霾_蓝色", R.drawable.warning_haze_blue);
            icons.put("霾_黄色", R.drawable.warning_haze_yellow);
            icons.put("霾_橙色", R.drawable.warning_haze_orange);
            icons.put("霾_红色", R.drawable.warning_haze_red);
            icons.put("高温_蓝色", R.drawable.warning_heat_wave_blue);
            icons.put("高温_黄色", R.drawable.warning_heat_wave_yellow);
            icons.put("高温_橙色", R.drawable.warning_heat_wave_orange);
            icons.put("高温_红色", R.drawable.warning_heat_wave_red);
            icons.put("大雾_蓝色", R.drawable.warning_heavy_fog_blue);
            icons.put("大雾_黄色", R.drawable.warning_heavy_fog_yellow);
            icons.put("大雾_橙色", R.drawable.warning_heavy_fog_orange);
            icons.put("大雾_红色", R.drawable.warning_heavy_fog_red);
            icons.put("雷电_蓝色", R.drawable.warning_lighting_blue);
            icons.put("雷电_黄色", R.drawable.warning_lighting_yellow);
            icons.put("雷电_橙色", R.drawable.warning_lighting_orange);
            icons.put("雷电_红色", R.drawable.warning_lighting_red);
            icons.put("暴雨_蓝色", R.drawable.warning_rain_storm_blue);
            icons.put("暴雨_黄色", R.drawable.warning_rain_storm_yellow);
            icons.put("暴雨_橙色", R.drawable.warning_rain_storm_orange);
            icons.put("暴雨_红色", R.drawable.warning_rain_storm_red);
            icons.put("道路结冰_蓝色", R.drawable.warning_road_icing_blue);
            icons.put("道路结冰_黄色", R.drawable.warning_road_icing_yellow);
            icons.put("道路结冰_橙色", R.drawable.warning_road_icing_orange);
            icons.put("道路结冰_红色", R.drawable.warning_road_icing_red);
            icons.put("沙尘暴_蓝色", R.drawable.warning_sand_storm_blue);
            icons.put("沙尘暴_黄色", R.drawable.warning_sand_storm_yellow);
            icons.put("沙尘暴_橙色", R.drawable.warning_sand_storm_orange);
            icons.put("沙尘暴_红色", R.drawable.warning_sand_storm_red);
            icons.put("暴雪_蓝色", R.drawable.warning_snow_storm_blue);
            icons.put("暴雪_黄色", R.drawable.warning_snow_storm_yellow);
            icons.put("暴雪_橙色", R.drawable.warning_snow_storm_orange);
            icons.put("暴雪_红色", R.drawable.warning_snow_storm_red);
            icons.put("台风_蓝色", R.drawable.warning_typhoon_blue);
            icons.put("台风_黄色", R.drawable.warning_typhoon_yellow);
            icons.put("台风_橙色", R.drawable.warning_typhoon_orange);
            icons.put("台风_红色", R.drawable.warning_typhoon_red);

            icons.put("雷雨大风_蓝色", R.drawable.warning_rain_gale_blue);
            icons.put("雷雨大风_黄色", R.drawable.warning_rain_gale_yellow);
            icons.put("雷雨大风_橙色", R.drawable.warning_rain_gale_orange);
            icons.put("雷雨大风_红色", R.drawable.warning_rain_gale_red);

        }

        int icon;

        // The key is checked first because get returns null for a missing key, and unboxing that
        // null into the int would throw.
        if (icons.containsKey(type + "_" + level)) {
            icon = icons.get(type + "_" + level);
        } else {
            // Any unmatched pair, including a level outside the four colours, yields the generic
            // warning icon plus an error log line instead of an exception.
            icon = R.drawable.warning_default;
            Log.e(TAG, "没有当前预警信号图标：" + type + "_" + level);
        }

        return icon;
    }

    /**
     * 预警颜色名称转换为代码
     */
    public static int LevelName2Code(String levelName) {
        // Starts at 1 so an unrecognised name, including an empty string, maps to the same code as
        // 蓝色; a null name makes the switch throw NullPointerException.
        int result = 1;
        switch (levelName) {
            case "蓝色":
                result = 1;
                break;
            case "黄色":
                result = 2;
                break;
            case "橙色":
                result = 3;
                break;
            case "红色":
                result = 4;
                break;
        }
        return result;
    }

    /**
     * 预警颜色代码转换为名称
     */
    public static String LevelCodeToName(int code) {
        // Codes outside 1 to 4 give an empty string; passed on to GetWarningIcon, that forms a key
        // such as "暴雨_" that is not in the table, so the default icon comes back. For the four
        // colours, converting a name to its code and back returns the same name.
        String strLevel = "";
        switch (code) {
            case 1:
                strLevel = "蓝色";
                break;
            case 2:
                strLevel = "黄色";
                break;
            case 3:
                strLevel = "橙色";
                break;
            case 4:
                strLevel = "红色";
                break;
        }
        return strLevel;
    }

}
