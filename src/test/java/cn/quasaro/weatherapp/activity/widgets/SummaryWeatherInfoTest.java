/*
 * Drives SummaryWeatherInfo, G20City and CityItemView by writing encoded answers straight into the
 * UriCacheManager file for each request URL, so a reload reads the test's body and not the
 * network. The cache path comes from the full URL, including the t value from
 * TimeUtils.GetTimeStamp for the requesting class. The test must therefore rebuild the same URL
 * with the same URL-encoded place names. encode layers gzip, AES and Base64 with a key taken from
 * the stored salt. waitFor polls a text view's prefix for up to 8000 ms, so each write happens
 * only after the previous load has ended.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import cn.quasaro.data.CityCode;
import cn.quasaro.network.UriCacheManager;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.Screens;
import cn.quasaro.weatherapp.SignIn;
import cn.quasaro.weatherapp.activity.CityWeatherActivity;
import cn.quasaro.weatherapp.activity.SummaryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SummaryWeatherInfoTest {

    /**
     * The card reads the current weather through the download cache, so each level is put in
     * the cached copy of the card's own request, encoded as the service encodes it.
     */
    @Test
    public void aqiBadgeColourFollowsTheLevel() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        SummaryWeatherInfo card = home.findViewById(R.id.summaryWeatherInfo);
        final TextView badge = card.findViewById(R.id.txt_weather_AQI);
        // The first load must finish before the cache file is overwritten, or its answer could
        // land after the test's.
        waitFor(badge, "AQI ");
        // The t parameter is keyed by CityWeatherActivity's class name, so it yields the same
        // stamp the card used and therefore the same cache file.
        File cached = new File(UriCacheManager.getInstance().ConvertUri2Path(String.format(
                "https://api.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s",
                Converter.URLEncoder("北京市"), Converter.URLEncoder("北京市"), Converter.URLEncoder("海淀区"),
                TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName()))));
        // The salt in preferences is the one the app decrypts cached answers with.
        String salt = SharedPreferenceUtils.getSalt(home);

        // Each level name is paired with its expected badge colour; both moderate levels share
        // #ff7e00, and null marks a level whose badge is hidden.
        String[][] levels = {{"优", "#00e400"}, {"良", "#ffff00"}, {"轻度污染", "#ff7e00"}, {"中度污染", "#ff7e00"},
                {"重度污染", "#ff0000"}, {"严重污染", "#99004c"}, {"未知", null}};
        for (int i = 0; i < levels.length; i++) {
            // The aqi is 40 + i, so each round's badge text differs; for i = 2 the body carries
            // aqi 42 with 轻度污染, and waiting for "AQI 42" proves this round's body was read.
            Files.write(cached.toPath(), encode(salt, "{\"weather\":{\"temperature\":20.0,\"info\":\"晴\",\"img\":\"0\"},"
                    + "\"AQI\":{\"aqi\":\"" + (40 + i) + "\",\"text\":\"" + levels[i][0] + "\"}}"));
            card.RetrieveCityWeather();
            waitFor(badge, "AQI " + (40 + i));
            if (levels[i][1] == null) {
                assertEquals(levels[i][0], View.INVISIBLE, badge.getVisibility());
            } else {
                assertEquals(levels[i][0], View.VISIBLE, badge.getVisibility());
                // The badge background must be a ColorDrawable, or the cast fails.
                assertEquals(levels[i][0], Color.parseColor(levels[i][1]), ((ColorDrawable) badge.getBackground()).getColor());
            }
        }
    }

    /**
     * A forecast without today keeps the card's and G20City's range, and a current-weather text
     * that does not parse shows CityItemView's failure toast.
     */
    @Test
    public void badWeatherAnswersKeepTheViewsOrTellTheFailure() throws Exception {
        SummaryActivity home = SignIn.home("13700000000");
        SummaryWeatherInfo card = home.findViewById(R.id.summaryWeatherInfo);
        final TextView range = card.findViewById(R.id.txt_weather_forcast_tempure_range);
        final TextView temperature = card.findViewById(R.id.txt_weather_forcast_tempure);
        waitFor(range, "今日");
        // The current weather loads on its own; its download must end before the cache is written.
        assertTrue(Screens.idleUntil(() -> temperature.getText().toString().endsWith("℃"), 8000));
        // The range from the first load is kept so the later empty forecast can be shown to leave
        // it alone.
        String shown = range.getText().toString(), salt = SharedPreferenceUtils.getSalt(home);
        String t = TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName());
        // This current-weather body has temperature only, no AQI, and is reused for G20City below.
        byte[] real = encode(salt, "{\"weather\":{\"temperature\":36.6,\"info\":\"晴\",\"img\":\"0\"}}");
        cache("https://api.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s", "北京市", "北京市", "海淀区", t, real);
        // An empty detail array is a forecast without today.
        cache("https://api.weather.example/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s", "北京市", "北京市", "海淀区", t,
                encode(salt, "{\"detail\":[]}"));
        card.RetrieveCityWeather();
        // Seeing 36.6℃ confirms that the reload read the cached bodies.
        waitFor(temperature, "36.6℃");
        // The condition never holds, so this just idles 300 ms for the forecast answer to be
        // applied before the range is compared.
        Screens.idleUntil(() -> false, 300);
        assertEquals(shown, range.getText().toString());

        // G20City's requests go to another host with an empty district, built from only the
        // province and the city.
        cache("https://mds.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s", "江苏省", "南京市", "", t, real);
        cache("https://mds.weather.example/mdsx/api/data/weather/v2/forecast/day?province=%s&city=%s&district=%s&t=%s", "江苏省", "南京市", "", t,
                encode(salt, "{\"detail\":[{\"day\":{}}]}"));
        G20City g20 = new G20City(home, new String[]{"江苏省", "南京市"});
        waitFor(g20.txt_temperature, "36.6℃");
        Screens.idleUntil(() -> false, 300);
        assertEquals("", g20.txt_temperature_range.getText().toString());

        CityCode city = new CityCode();
        city.setProvince("江苏省");
        city.setCity("南京市");
        city.setDistrict("玄武区");
        // CityItemView's stamp is keyed by its own class name; the body decrypts to text that is
        // not JSON.
        cache("https://data.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s", "江苏省", "南京市", "玄武区",
                TimeUtils.GetTimeStamp(CityItemView.class.getName()), encode(salt, "<html>"));
        // Constructing the view starts its load, whose parse failure raises the toast awaited
        // below.
        new CityItemView(home, city, 0);
        assertTrue(Screens.idleUntil(() -> "对不起，无法获取天气数据".equals(ShadowToast.getTextOfLatestToast()), 8000));
    }

    /** Puts the body in the download cache as the answer to the URL for the place. */
    static void cache(String url, String province, String city, String district, String t, byte[] body) throws Exception {
        // The place names are URL-encoded as the app encodes them, while t is used as given.
        Files.write(new File(UriCacheManager.getInstance().ConvertUri2Path(String.format(url, Converter.URLEncoder(province),
                Converter.URLEncoder(city), Converter.URLEncoder(district), t))).toPath(), body);
    }

    static void waitFor(final TextView view, final String text) throws Exception {
        assertTrue(text, Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A prefix match lets callers wait on text whose ending varies, such as the AQI
                // value after "AQI ".
                return view.getText().toString().startsWith(text);
            }
        }, 8000));
    }

    /** gzip, AES with the MD5 of the salt, Base64: the inverse of Encoder.DecryptCompressedBase64. */
    public static byte[] encode(String salt, String json) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are complete only after this
        // block ends.
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The MD5 digest is 16 bytes, which gives an AES-128 key; ECB with PKCS5 padding takes the
        // gzip bytes without an IV.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encode(cipher.doFinal(zipped.toByteArray()));
    }
}
