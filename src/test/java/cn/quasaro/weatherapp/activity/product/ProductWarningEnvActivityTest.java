/*
 * Checks the fog, haze and dust forecast screen in three ways. The live screen is checked for its
 * areas, colours, legend and for the product expiring once the server clock moves two days ahead.
 * The window and freshness rules are checked by calling the screen's parsing directly. Every
 * legend layout is laid out at most 1080 px wide, and no text row may wrap or be cut. clockBack
 * resets the server time offset after each test, so a shifted clock never leaks into the next one.
 */
package cn.quasaro.weatherapp.activity.product;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import com.alibaba.fastjson.JSON;

import cn.quasaro.data.SummaryLayout;

import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductWarningEnvActivityTest {

    @After
    public void clockBack() {
        // Resetting the offset returns the app clock to its base.
        TimeUtils.SetServerTime(0);
    }

    static String label(ProductWarningEnvActivity env) {
        return ((TextView) env.findViewById(R.id.txt_product_publish_time)).getText().toString();
    }

    static List<Polygon> areas(MapView map) {
        return Ui.overlays(map, Polygon.class);
    }

    @Test
    public void fogHazeAndDustAreasWithTheirValidity() throws Exception {
        final ProductWarningEnvActivity env = Ui.openTile("ProductWarningEnvActivity");
        final MapView map = Ui.map(env);
        // Fog opens first with two areas. Its window starts and ends at 08时 or 20时.
        Ui.waitFor(() -> areas(map).size() == 2);
        assertTrue(label(env), label(env).matches("预报时间：\\d\\d月\\d\\d日(08|20)时 - \\d\\d日(08|20)时"));
        // A fog area's fill is its grey outline at alpha 128.
        assertEquals(Color.argb(128, 180, 180, 180), areas(map).get(0).getFillColor());
        assertEquals(Color.rgb(180, 180, 180), areas(map).get(0).getStrokeColor());

        Ui.click(env.getWindow().getDecorView(), "霾");
        Ui.waitFor(() -> areas(map).size() == 1);
        assertEquals(Color.argb(128, 200, 160, 100), areas(map).get(0).getFillColor());

        Ui.click(env.getWindow().getDecorView(), "沙尘");
        Ui.waitFor(() -> areas(map).size() == 2);
        // 040 is drawn as a blue outline only, 041 filled.
        assertEquals(0, areas(map).get(0).getFillColor());
        assertEquals(Color.BLUE, areas(map).get(0).getStrokeColor());
        assertEquals(Color.argb(128, 230, 200, 120), areas(map).get(1).getFillColor());

        LinearLayout legend = env.findViewById(R.id.legend_container);
        legend.performClick();
        // The first click opens the legend, whose first row is the product's name. The second
        // click closes it again and brings back the icon.
        assertEquals("沙尘", ((TextView) Ui.views(legend, TextView.class).get(0)).getText().toString());
        legend.performClick();
        assertTrue(env.findViewById(R.id.legend_icon).isShown());

        // Two days on, the same product is more than 24 h old.
        TimeUtils.SetServerTime(TimeUtils.TIME_OFFSET + 48 * 3600000L);
        Ui.click(env.getWindow().getDecorView(), "雾");
        // Choosing fog again reloads the product, which is now too old: the label says there is
        // none and no area is drawn.
        Ui.waitFor(() -> label(env).equals("此时刻没有预报产品"));
        assertEquals(0, areas(map).size());
    }

    static String product(Calendar issued) {
        // Builds a fog payload with one contour, dated by the given issue time. MONTH + 1 is
        // needed because Calendar counts months from 0.
        return String.format("diamond14_fog_json({\"date\":{\"year\":%d,\"monthValue\":%d,\"dayOfMonth\":%d,\"hour\":%d},"
                + "\"contours\":[{\"symbol\":\"030\",\"color\":\"200,200,200\",\"latAndLong\":[[30.0,110.0],[31.0,111.0],[30.0,112.0]]}]})",
                issued.get(Calendar.YEAR), issued.get(Calendar.MONTH) + 1, issued.get(Calendar.DAY_OF_MONTH), issued.get(Calendar.HOUR_OF_DAY));
    }

    /** A product issued within 24 h is drawn with its window; the window by issue hour (before 4: 20时 the day before, to 16: 08时, later: 20时). */
    @Test
    public void freshnessAndValidityLabels() {
        ProductWarningEnvActivity env = new ProductWarningEnvActivity();
        // The timerange [4,16] sets the issue-hour bounds that CalcForecastRange uses.
        env.layout = JSON.parseObject("{\"forecastEnv\":{\"timerange\":[4,16]}}", SummaryLayout.class);
        // Hour 3 falls before 4, so the window starts at 20时 the day before. For 1 March 2016, a
        // leap year, that day is 29 February.
        assertEquals("02月29日20时 - 01日20时", env.CalcForecastRange(2016, 3, 1, 3));
        assertEquals("03月01日08时 - 02日08时", env.CalcForecastRange(2016, 3, 1, 4));
        assertEquals("03月01日08时 - 02日08时", env.CalcForecastRange(2016, 3, 1, 16));
        // Hour 17 falls past 16, so the window runs from 20时 on 31 December to 20时 on the 1st.
        assertEquals("12月31日20时 - 01日20时", env.CalcForecastRange(2016, 12, 31, 17));

        // The issue time is taken in GMT+8, so its date fields match the product's zone.
        Calendar issued = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        // A product 23 hours old is still within 24 h, so it is drawn.
        issued.add(Calendar.HOUR_OF_DAY, -23);
        env.ExecuteParseTask(product(issued));
        assertTrue(env.tips, env.tips.startsWith("预报时间："));
        assertEquals(1, env.polygonInfos.size());
        // At 25 hours old, the product is rejected: tips shows no product and no polygon is kept.
        issued.add(Calendar.HOUR_OF_DAY, -2);
        env.ExecuteParseTask(product(issued));
        assertEquals("此时刻没有预报产品", env.tips);
        assertEquals(0, env.polygonInfos.size());
    }

    /** Every legend of every screen, laid out as the screens show it: no row wraps or is cut. */
    @Test
    public void everyLegendRowReadsWhole() throws Exception {
        List<String> cut = new ArrayList<>();
        // Each R.layout field whose name starts with legend_ holds the resource id of a legend
        // layout.
        for (Field f : R.layout.class.getFields()) {
            if (!f.getName().startsWith("legend_")) continue;
            LinearLayout container = new LinearLayout(RuntimeEnvironment.getApplication());
            container.addView(View.inflate(RuntimeEnvironment.getApplication(), f.getInt(null), null));
            // The width is capped at 1080 and the height left unspecified, so only the width can
            // force a row to wrap.
            container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // The layout pass is needed, since getLayout on a row is null before it.
            container.layout(0, 0, container.getMeasuredWidth(), container.getMeasuredHeight());
            for (TextView row : Ui.views(container, TextView.class))
                if (row.getLayout().getLineCount() != 1 || row.getLayout().getEllipsisCount(0) > 0)
                    cut.add(f.getName() + ": " + row.getText());
        }
        // Comparing against an empty list makes a failure name every cut row.
        assertEquals(new ArrayList<String>(), cut);
    }
}
