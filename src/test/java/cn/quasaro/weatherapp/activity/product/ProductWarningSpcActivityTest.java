package cn.quasaro.weatherapp.activity.product;

import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polygon;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import cn.quasaro.utils.Converter;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductWarningSpcActivityTest {

    static final String WINDOW = "预报时间：(\\d\\d月\\d\\d日\\d\\d时) - (\\d\\d日\\d\\d时)";

    @After
    public void clockBack() {
        TimeUtils.SetServerTime(0);
    }

    static String label(ProductWarningSpcActivity spc) {
        return ((TextView) spc.findViewById(R.id.txt_product_publish_time)).getText().toString();
    }

    /** The outline colours of the areas on the map; each area's fill is its outline, half transparent. */
    static Set<Integer> colours(MapView map) {
        Set<Integer> set = new HashSet<>();
        for (Polygon p : Ui.overlays(map, Polygon.class)) {
            assertEquals(p.getStrokeColor() & 0x80FFFFFF, p.getFillColor());
            set.add(p.getStrokeColor());
        }
        return set;
    }

    /** The colours of the rows of the legend that the legend button opens (then closes). */
    static Set<Integer> legend(ProductWarningSpcActivity spc) {
        spc.findViewById(R.id.legend_container).performClick();
        Set<Integer> set = new HashSet<>();
        for (TextView row : Ui.views(spc.findViewById(R.id.legend_container), TextView.class))
            if (row.getBackground() instanceof ColorDrawable) set.add(((ColorDrawable) row.getBackground()).getColor());
        spc.findViewById(R.id.legend_container).performClick();
        return set;
    }

    /** Waits until the map shows the areas of the product and window chosen, in their legend's colours. */
    static void areas(final ProductWarningSpcActivity spc, final Set<Integer> legend) throws Exception {
        final MapView map = Ui.map(spc);
        Ui.waitFor(() -> label(spc).matches(WINDOW) && colours(map).size() == 2 && legend.containsAll(colours(map)));
    }

    @Test
    public void forecastWindowsWithTheirAreasInTheLegendsColours() throws Exception {
        final ProductWarningSpcActivity spc = Ui.openTile("ProductWarningSpcActivity");
        MapView map = Ui.map(spc);
        // sc_1 keeps the areas 004 and 053 of the shared sc file, sc_2 the areas 004 and 050.
        Set<Integer> sc1 = legend(spc);
        areas(spc, sc1);
        assertEquals(sc1, colours(map));
        String first = label(spc);
        spc.findViewById(R.id.btn_product_next).performClick();
        Ui.waitFor(() -> !label(spc).equals(first));
        areas(spc, sc1);
        // The second window starts where the first ends.
        assertTrue(label(spc), label(spc).replaceAll(WINDOW, "$1").endsWith(first.replaceAll(WINDOW, "$2")));

        Ui.click(spc.getWindow().getDecorView(), "雷暴大风冰雹预报");
        Set<Integer> sc2 = legend(spc);
        Ui.waitFor(() -> label(spc).equals(first) && colours(map).equals(sc2));

        Ui.click(spc.getWindow().getDecorView(), "强对流天气预警");
        Set<Integer> warning = legend(spc);
        assertEquals(4, warning.size());
        Ui.waitFor(() -> !label(spc).equals(first));
        areas(spc, warning);

        // A day and a half after the first window began, its entry is older than 24 h: its page
        // has no product, and the next page still shows the next window.
        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        start.setTime(Converter.String2Date(start.get(Calendar.YEAR) + first.replaceAll(WINDOW, "$1"), "yyyyMM月dd日HH时"));
        if (start.getTimeInMillis() > System.currentTimeMillis() + 86400000L) start.add(Calendar.YEAR, -1);
        TimeUtils.SetServerTime(30 * 3600000L - (System.currentTimeMillis() - start.getTimeInMillis()));
        Ui.click(spc.getWindow().getDecorView(), "短时强降水预报");
        Ui.waitFor(() -> label(spc).equals("此时刻没有预报产品") && Ui.overlays(Ui.map(spc), Polygon.class).isEmpty());
        spc.findViewById(R.id.btn_product_next).performClick();
        areas(spc, sc1);
        assertTrue(label(spc), label(spc).replaceAll(WINDOW, "$1").endsWith(first.replaceAll(WINDOW, "$2")));
    }
}
