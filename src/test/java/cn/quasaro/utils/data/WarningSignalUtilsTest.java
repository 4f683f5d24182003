/*
 * Checks the warning-signal lookups under Robolectric with native graphics. GetWarningIcon maps a
 * warning type and a colour level name to a drawable and falls back to warning_default.
 * LevelName2Code and LevelCodeToName convert between the four colour names and the codes 1 to 4.
 */
package cn.quasaro.utils.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarningSignalUtilsTest {

    /** The icon of a type and level name; an unknown pair gets the default; level names and codes 1..4 map both ways. */
    @Test
    public void iconsAndLevels() {
        assertEquals(R.drawable.warning_rain_storm_orange, WarningSignalUtils.GetWarningIcon("暴雨", "橙色"));
        assertEquals(R.drawable.warning_rain_gale_red, WarningSignalUtils.GetWarningIcon("雷雨大风", "红色"));
        assertEquals(R.drawable.warning_road_icing_blue, WarningSignalUtils.GetWarningIcon("道路结冰", "蓝色"));
        // A known type with an unlisted colour gets the default icon, and so does an unlisted type
        // with a known colour.
        assertEquals(R.drawable.warning_default, WarningSignalUtils.GetWarningIcon("暴雨", "紫色"));
        assertEquals(R.drawable.warning_default, WarningSignalUtils.GetWarningIcon("沙尘", "黄色"));
        String[] names = {"蓝色", "黄色", "橙色", "红色"};
        for (int code = 1; code <= 4; code++) {
            assertEquals(code, WarningSignalUtils.LevelName2Code(names[code - 1]));
            assertEquals(names[code - 1], WarningSignalUtils.LevelCodeToName(code));
        }
        // An unknown level name yields code 1, the same code as 蓝色, not an error; code 0 maps back
        // to the empty string.
        assertEquals(1, WarningSignalUtils.LevelName2Code("白色"));
        assertEquals("", WarningSignalUtils.LevelCodeToName(0));
    }
}
