/*
 * Checks TimeUtils.GetTimeStamp per key while the server time is moved with SetServerTime. A key's
 * stamp is reused at 4 minutes and renewed at 10 minutes, and reset renews only the key it names.
 */
package cn.quasaro.utils;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TimeUtilsTest {

    static final String KEY = "TimeUtilsTest", OTHER = "TimeUtilsTest.other";

    @After
    public void tearDown() {
        // Puts the server time back to 0 and clears both keys so other tests start fresh.
        TimeUtils.SetServerTime(0);
        TimeUtils.reset(KEY);
        TimeUtils.reset(OTHER);
    }

    @Test
    public void stampIsReusedForFiveMinutesUnlessResetOrExpired() {
        String first = TimeUtils.GetTimeStamp(KEY);
        TimeUtils.SetServerTime(4 * 60000L);
        assertEquals(first, TimeUtils.GetTimeStamp(KEY));
        String other = TimeUtils.GetTimeStamp(OTHER);
        // Stamps compare as strings, with later stamps larger, so a key asked for later gets a
        // later stamp.
        assertTrue(other.compareTo(first) > 0);

        TimeUtils.reset(KEY);
        String renewed = TimeUtils.GetTimeStamp(KEY);
        assertTrue(renewed.compareTo(first) > 0);
        // Resetting KEY must leave OTHER's cached stamp untouched.
        assertEquals(other, TimeUtils.GetTimeStamp(OTHER));

        TimeUtils.SetServerTime(10 * 60000L);
        // At 10 minutes both keys are past five minutes, so both are renewed.
        assertTrue(TimeUtils.GetTimeStamp(KEY).compareTo(renewed) > 0);
        assertTrue(TimeUtils.GetTimeStamp(OTHER).compareTo(other) > 0);
    }
}
