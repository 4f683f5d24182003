/*
 * Checks that GetWindIcon picks a wind-barb drawable from a speed: the barb number climbs from 800
 * to 818 with the speed band, and the colour turns from red to orange at 25 and to black at 30.
 */
package cn.quasaro.utils.data;

import org.junit.Test;

import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;

public class WindUtilsTest {

    /** The barb's level follows the Beaufort bands, its colour the speed (red under 25, orange under 30, black). */
    @Test
    public void barbByLevelAndColour() {
        // These are pairs around the band edges: 10.79 still gives 805 and 10.8 gives 806, while
        // -1 gets the black 800 barb.
        double[] speeds = {0, 0.3, 10.79, 10.8, 17.2, 24.7, 25, 29.0, 30, 61.3, -1};
        int[] barbs = {R.drawable.wind_red_800, R.drawable.wind_red_801, R.drawable.wind_red_805, R.drawable.wind_red_806,
                R.drawable.wind_red_808, R.drawable.wind_red_810, R.drawable.wind_orange_810, R.drawable.wind_orange_811,
                R.drawable.wind_black_811, R.drawable.wind_black_818, R.drawable.wind_black_800};
        for (int i = 0; i < speeds.length; i++) assertEquals("speed " + speeds[i], barbs[i], WindUtils.GetWindIcon(speeds[i]));
    }
}
