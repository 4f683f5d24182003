package cn.quasaro.weatherapp.activity.widgets;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        waitFor(badge, "AQI ");
        File cached = new File(UriCacheManager.getInstance().ConvertUri2Path(String.format(
                "https://api.weather.example/mdsx/api/data/weather/v2/real?province=%s&city=%s&district=%s&t=%s",
                Converter.URLEncoder("北京市"), Converter.URLEncoder("北京市"), Converter.URLEncoder("海淀区"),
                TimeUtils.GetTimeStamp(CityWeatherActivity.class.getName()))));
        String salt = SharedPreferenceUtils.getSalt(home);

        String[][] levels = {{"优", "#00e400"}, {"良", "#ffff00"}, {"轻度污染", "#ff7e00"}, {"中度污染", "#ff7e00"},
                {"重度污染", "#ff0000"}, {"严重污染", "#99004c"}, {"未知", null}};
        for (int i = 0; i < levels.length; i++) {
            Files.write(cached.toPath(), encode(salt, "{\"weather\":{\"temperature\":20.0,\"info\":\"晴\",\"img\":\"0\"},"
                    + "\"AQI\":{\"aqi\":\"" + (40 + i) + "\",\"text\":\"" + levels[i][0] + "\"}}"));
            card.RetrieveCityWeather();
            waitFor(badge, "AQI " + (40 + i));
            if (levels[i][1] == null) {
                assertEquals(levels[i][0], View.INVISIBLE, badge.getVisibility());
            } else {
                assertEquals(levels[i][0], View.VISIBLE, badge.getVisibility());
                assertEquals(levels[i][0], Color.parseColor(levels[i][1]), ((ColorDrawable) badge.getBackground()).getColor());
            }
        }
    }

    static void waitFor(final TextView view, final String text) throws Exception {
        assertTrue(text, Screens.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getText().toString().startsWith(text);
            }
        }, 8000));
    }

    /** gzip, AES with the MD5 of the salt, Base64: the inverse of Encoder.DecryptCompressedBase64. */
    public static byte[] encode(String salt, String json) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("MD5").digest(salt.getBytes(StandardCharsets.UTF_8)), "AES"));
        return Base64.getEncoder().encode(cipher.doFinal(zipped.toByteArray()));
    }
}
