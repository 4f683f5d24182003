/*
 * Tests the G20 radar loop screen and the city weather screen it opens. Both tests open the screen
 * through Ui.openTile and wait on views with Ui.waitFor. After each test DataService is stopped.
 * The first test checks the loop, three city temperature badges with view ids 1001 to 1003, a
 * badge tap that opens G20WeatherActivity, and that screen's daily and hourly tabs. The second
 * serves zero radar times and checks the toast from the play button.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.activity.G20WeatherActivity;
import standin.DataService;

import static cn.quasaro.weatherapp.activity.product.Ui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class G20ProductMonitorRadarActivityTest {

    /**
     * A fresh folder for each test; the empty-frames test passes it to Ui.serveTimes.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The next start serves stubs/data again.
        DataService.stop();
    }

    @Test
    public void hangzhouLoopWithCityBadgesOpensCityWeather() throws Exception {
        G20ProductMonitorRadarActivity g20 = Ui.openTile("G20ProductMonitorRadarActivity");
        Ui.checkLoop(g20, R.id.txt_radar_time, "更新时间：", 9, 6, 6, true);
        // Hangzhou is row 14 of stubs/data/radars.tsv, which names the stand-in's frames.
        assertTrue(g20.imgList.get(8).startsWith("http://images.example/radar/14/"));

        // The badges are found by the view ids 1001 to 1003. Each must become visible with a
        // temperature that has one decimal and a range of whole numbers, and both patterns allow
        // negative values.
        for (int id = 1001; id <= 1003; id++) {
            final View badge = g20.findViewById(id);
            final TextView now = (TextView) badge.findViewById(R.id.txt_temperature), range = (TextView) badge.findViewById(R.id.txt_temperature_range);
            waitFor(() -> badge.getVisibility() == View.VISIBLE && now.getText().toString().matches("-?\\d+\\.\\d℃")
                    && range.getText().toString().matches("-?\\d+~-?\\d+°C"));
        }
        // Taken from the first badge, which the tap below shows to be Nanjing, so it can be
        // compared with the weather screen's reading.
        String nanjingNow = ((TextView) g20.findViewById(1001).findViewById(R.id.txt_temperature)).getText().toString();

        g20.findViewById(1001).performClick();
        Intent next = Screens.nextStarted(g20, 2000);
        assertEquals(G20WeatherActivity.class.getName(), next.getComponent().getClassName());
        // The city extra is the city's short Chinese name.
        assertEquals("南京", next.getStringExtra("city"));

        G20WeatherActivity weather = Screens.open(next);
        final TextView temperature = (TextView) weather.findViewById(R.id.txt_citymessage_item_temperature);
        waitFor(() -> temperature.getText().length() > 0);
        // The weather screen shows the number without a unit, so ℃ is appended before comparing it
        // with the badge text.
        assertEquals(nanjingNow, temperature.getText() + "℃");

        // Opens on the daily tab: 7 days with separators between them.
        final ViewGroup forecast = (ViewGroup) weather.findViewById(R.id.view_forcast_container);
        // Thirteen children are the 7 day rows with 6 separators between them, and the loop's even
        // indices 0 to 12 are the day rows.
        waitFor(() -> forecast.getChildCount() == 13);
        for (int i = 0; i < 13; i += 2)
            assertTrue(((TextView) forecast.getChildAt(i).findViewById(R.id.txt_city_forecast_day_item_weather_temperature)).getText().toString().matches("-?\\d+~-?\\d+℃"));

        // The hourly tab: one chart row with an icon for each of the 56 three-hour steps.
        weather.findViewById(R.id.txt_citymessageweather_forecast_hour).performClick();
        waitFor(() -> forecast.getChildCount() == 1 && ((ViewGroup) ((ViewGroup) forecast.getChildAt(0)).getChildAt(0)).getChildCount() == 56);
        // Switching back must rebuild the same 13-child daily layout.
        weather.findViewById(R.id.txt_citymessageweather_forecast_day).performClick();
        waitFor(() -> forecast.getChildCount() == 13);
        // The loop screen, still open under the city's weather, stops playing when it goes.
        Ui.leavePlaying(g20);
    }

    @Test
    public void noFramesLeaveNothingToPlay() throws Exception {
        Ui.serveTimes(folder, "radar", 0);
        G20ProductMonitorRadarActivity g20 = Ui.openTile("G20ProductMonitorRadarActivity");
        // With zero frames the seek bar's maximum becomes 0, and a tap on play then shows a toast
        // instead of playing.
        waitFor(() -> g20.seekbar.getMax() == 0);
        g20.btnPlay.performClick();
        assertEquals("对不起，当前无数据，无法播放。请稍后再试。", ShadowToast.getTextOfLatestToast());
    }
}
