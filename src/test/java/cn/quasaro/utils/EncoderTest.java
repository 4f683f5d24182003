/*
 * Fetches a city search response for 南京 before each test and decrypts it with
 * Encoder.DecryptCompressedBase64. The stored salt must give readable JSON, and a different salt
 * must give an empty result.
 */
package cn.quasaro.utils;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.quasaro.data.StationInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.weatherapp.SignIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EncoderTest {

    Context context = RuntimeEnvironment.getApplication();
    String body;

    @Before
    public void setUp() throws Exception {
        SignIn.clearSession();
        // Stores the user's salt through the preferences and then clears the in-memory salt field,
        // so decoding has to use the stored salt.
        new SharedPreferenceUtils(context).setSalt(SignIn.user("13700000000").getSalt());
        SharedPreferenceUtils.salt = "";
        body = Downloader.DownloadUriStringContentWithCache(
                "https://mds.quasaro.cn/mdsx/api/data/city/search?name=" + Converter.URLEncoder("南京") + "&t=" + System.nanoTime(), "UTF-8");
    }

    @Test
    public void bodyDecodesWithTheStoredSalt() {
        // Only the first search hit is checked.
        StationInfo hit = JSON.parseArray(Encoder.DecryptCompressedBase64(context, body), StationInfo.class).get(0);
        assertEquals("江苏省", hit.getProvinceName());
        assertEquals("玄武区", hit.getStationName());
    }

    @Test
    public void anotherSaltGivesNothing() {
        // Setting the static field directly changes the salt the decoder uses, and the body must
        // then decode to empty.
        SharedPreferenceUtils.salt = "0123456789abcdef";
        assertTrue(Converter.isEmpty(Encoder.DecryptCompressedBase64(context, body)));
    }
}
