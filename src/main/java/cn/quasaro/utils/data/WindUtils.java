/*
 * Chooses a wind icon for a speed by combining a colour band and a force id into the key of a
 * static map of drawables. GetWindId splits the speed into 19 half-open ranges coded 800 to 818,
 * GetWindColor splits it into three colour bands, and GetWindIcon joins the two as "color_id". The
 * map is built on the first GetWindIcon call and kept for later calls; the two helpers hold no
 * state and can also be called on their own.
 */
package cn.quasaro.utils.data;

import cn.quasaro.weatherapp.R;

import java.util.HashMap;

public class WindUtils {

    /**
     * Keyed by "color_id" such as "orange_810"; holds the ids 800 to 818 for each of red, orange
     * and black, 57 entries in all.
     */
    private static HashMap<String, Integer> iconWind;

    public static int GetWindIcon(double speed) {
        // Returned as is when the computed key is absent, which happens whenever GetWindId yields
        // an empty id.
        int iconId = R.drawable.wind_black_800;

        if (iconWind == null) {
            iconWind = new HashMap<>();
            //风力
            iconWind.put("red_800", R.drawable.wind_red_800);
            iconWind.put("red_801", R.drawable.wind_red_801);
            iconWind.put("red_802", R.drawable.wind_red_802);
            iconWind.put("red_803", R.drawable.wind_red_803);
            iconWind.put("red_804", R.drawable.wind_red_804);
            iconWind.put("red_805", R.drawable.wind_red_805);
            iconWind.put("red_806", R.drawable.wind_red_806);
            iconWind.put("red_807", R.drawable.wind_red_807);
            iconWind.put("red_808", R.drawable.wind_red_808);
            iconWind.put("red_809", R.drawable.wind_red_809);
            iconWind.put("red_810", R.drawable.wind_red_810);
            iconWind.put("red_811", R.drawable.wind_red_811);
            iconWind.put("red_812", R.drawable.wind_red_812);
            iconWind.put("red_813", R.drawable.wind_red_813);
            iconWind.put("red_814", R.drawable.wind_red_814);
            iconWind.put("red_815", R.drawable.wind_red_815);
            iconWind.put("red_816", R.drawable.wind_red_816);
            iconWind.put("red_817", R.drawable.wind_red_817);
            iconWind.put("red_818", R.drawable.wind_red_818);

            iconWind.put("orange_800", R.drawable.wind_orange_800);
            iconWind.put("orange_801", R.drawable.wind_orange_801);
            iconWind.put("orange_802", R.drawable.wind_orange_802);
            iconWind.put("orange_803", R.drawable.wind_orange_803);
            iconWind.put("orange_804", R.drawable.wind_orange_804);
            iconWind.put("orange_805", R.drawable.wind_orange_805);
            iconWind.put("orange_806", R.drawable.wind_orange_806);
            iconWind.put("orange_807", R.drawable.wind_orange_807);
            iconWind.put("orange_808", R.drawable.wind_orange_808);
            iconWind.put("orange_809", R.drawable.wind_orange_809);
            iconWind.put("orange_810", R.drawable.wind_orange_810);
            iconWind.put("orange_811", R.drawable.wind_orange_811);
            iconWind.put("orange_812", R.drawable.wind_orange_812);
            iconWind.put("orange_813", R.drawable.wind_orange_813);
            iconWind.put("orange_814", R.drawable.wind_orange_814);
            iconWind.put("orange_815", R.drawable.wind_orange_815);
            iconWind.put("orange_816", R.drawable.wind_orange_816);
            iconWind.put("orange_817", R.drawable.wind_orange_817);
            iconWind.put("orange_818", R.drawable.wind_orange_818);

            iconWind.put("black_800", R.drawable.wind_black_800);
            iconWind.put("black_801", R.drawable.wind_black_801);
            iconWind.put("black_802", R.drawable.wind_black_802);
            iconWind.put("black_803", R.drawable.wind_black_803);
            iconWind.put("black_804", R.drawable.wind_black_804);
            iconWind.put("black_805", R.drawable.wind_black_805);
            iconWind.put("black_806", R.drawable.wind_black_806);
            iconWind.put("black_807", R.drawable.wind_black_807);
            iconWind.put("black_808", R.drawable.wind_black_808);
            iconWind.put("black_809", R.drawable.wind_black_809);
            iconWind.put("black_810", R.drawable.wind_black_810);
            iconWind.put("black_811", R.drawable.wind_black_811);
            iconWind.put("black_812", R.drawable.wind_black_812);
            iconWind.put("black_813", R.drawable.wind_black_813);
            iconWind.put("black_814", R.drawable.wind_black_814);
            iconWind.put("black_815", R.drawable.wind_black_815);
            iconWind.put("black_816", R.drawable.wind_black_816);
            iconWind.put("black_817", R.drawable.wind_black_817);
            iconWind.put("black_818", R.drawable.wind_black_818);

        }

        // Worked example: 12.0 gives id "806" (10.8 up to 13.9) and colour "red" (below 25), so
        // the key is "red_806"; 27.0 gives "810" and "orange", and 35.0 gives "812" and "black".
        String windColor = GetWindColor(speed);
        String windLevel = GetWindId(speed);

        // containsKey guards the unboxing below, since get on a missing key returns null and
        // assigning it to the int would throw.
        if (iconWind.containsKey(windColor + "_" + windLevel)) {
            iconId = iconWind.get(windColor + "_" + windLevel);
        }

        return iconId;
    }

    /**
     * 根据风速获取到风标识
     */
    public static String GetWindId(double speed) {
        // Stays empty when no range matches, which is the case for a negative speed or NaN, where
        // every comparison is false.
        String windId = "";
        // Each range includes its lower bound and excludes its upper, so a boundary value such as
        // 0.3 moves to the next id, 801, and the ranges leave no gaps from 0.0 upward.
        if (speed >= 0.0 && speed < 0.3) {
            windId = "800";
        } else if (speed >= 0.3 && speed < 1.6) {
            windId = "801";//软风
        } else if (speed >= 1.6 && speed < 3.4) {
            windId = "802";//轻风
        } else if (speed >= 3.4 && speed < 5.5) {
            windId = "803";
        } else if (speed >= 5.5 && speed < 8.0) {
            windId = "804";//和风
        } else if (speed >= 8.0 && speed < 10.8) {
            windId = "805";//清风
        } else if (speed >= 10.8 && speed < 13.9) {
            windId = "806";//强风
        } else if (speed >= 13.9 && speed < 17.2) {
            windId = "807";//勁风
        } else if (speed >= 17.2 && speed < 20.8) {
            windId = "808";//大风
        } else if (speed >= 20.8 && speed < 24.5) {
            windId = "809";//烈风
        } else if (speed >= 24.5 && speed < 28.5) {
            windId = "810";//狂风
        } else if (speed >= 28.5 && speed < 32.7) {
            windId = "811";//暴风
        } else if (speed >= 32.7 && speed < 37.0) {
            windId = "812";//台风或飓风
        } else if (speed >= 37.0 && speed < 41.5) {
            windId = "813";
        } else if (speed >= 41.5 && speed < 46.2) {
            windId = "814";
        } else if (speed >= 46.2 && speed < 51.0) {
            windId = "815";
        } else if (speed >= 51.0 && speed < 56.1) {
            windId = "816";//台风或飓风
        } else if (speed >= 56.1 && speed < 61.3) {
            windId = "817";//台风或飓风
        } else if (speed >= 61.3) {
            // Every speed at or above 61.3 shares this top id, so there is no upper limit.
            windId = "818";//台风或飓风
        }
        return windId;
    }

    /**
     * Below 25 is red, 25 up to but excluding 30 is orange, and everything else is black,
     * including NaN because the first two tests are false for it.
     */
    public static String GetWindColor(double speed) {
        String windColor = "";
        // Negative speeds also get "red", since this band has no lower bound.
        if (speed < 25) {
            windColor = "red";

        } else if (speed >= 25 && speed < 30) {
            windColor = "orange";

        } else {
            windColor = "black";

        }

        // The returned word is the key prefix used in the icon map, so it has to match those
        // lowercase English prefixes exactly.
        return windColor;

    }
}
