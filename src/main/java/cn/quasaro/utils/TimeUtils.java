/*
 * Supplies the current time corrected by a server offset, that time rounded down, and per-product
 * timestamp strings. A product's string stays the same until it expires or is reset.
 */
package cn.quasaro.utils;

import cn.quasaro.data.Constants;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeUtils {

    public static long TIME_OFFSET = 0L;

    /**
     * The offset is in milliseconds and is added to device time. A server 3000 ms ahead of the
     * device needs an offset of 3000.
     */
    public static void SetServerTime(long offset) {
        TIME_OFFSET = offset;
    }

    public static Date GetNow() {
        Date now = new Date();
        now.setTime(now.getTime() + TIME_OFFSET);
        return now;
    }

    public static Date GetRoundNow(int unit) {
        Date now = GetNow();
        // Floors the time to the previous multiple of TICK_MINUTES × unit, counted in milliseconds
        // from the epoch.
        now.setTime(now.getTime() - now.getTime() % (Constants.TICK_MINUTES * unit));
        return now;
    }

    /**
     * Holds the last time issued for each product name.
     */
    private static Map<String, Date> _stamps = new HashMap<>();

    public static String GetTimeStamp(String productName) {
        return GetTimeStamp(productName, false, 5);
    }

    public static String GetTimeStamp(String productName, boolean reset, long expiredMinutes) {

        String s;
        Date now = GetNow();

        // When reset is true, or on the first call for a product, the current time is stored and
        // returned.
        if (!reset && _stamps.containsKey(productName)) {
            Date _cached = _stamps.get(productName);
            // An entry expires once its age exceeds TICK_MINUTES × expiredMinutes, and the short
            // overload passes 5. An entry exactly at that limit is still reused.
            if (_stamps.containsKey(productName) && now.getTime() - _cached.getTime() > Constants.TICK_MINUTES * expiredMinutes) {

                _stamps.put(productName, now);
                s = Converter.Date2String(now, "yyyyMMddHHmmss");

            } else {
                s = Converter.Date2String(_cached, "yyyyMMddHHmmss");
            }

        } else {
            _stamps.put(productName, now);
            s = Converter.Date2String(now, "yyyyMMddHHmmss");

        }

        // The result is a 14-digit yyyyMMddHHmmss string.
        return s;
    }

    public static void reset(String prodName) {
        if (_stamps.containsKey(prodName)) _stamps.remove(prodName);
    }
}
