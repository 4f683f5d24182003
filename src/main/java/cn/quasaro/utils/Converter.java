package cn.quasaro.utils;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class Converter {

    private static final String TAG = Converter.class.getSimpleName();

    /**
     * Zone of the forms without one. Server times are Beijing time, and the callers mix both forms
     * (TimeUtils stamps are parsed back in GMT+8; hours read in GMT+8 label axes without a zone),
     * so the default is GMT+8 rather than the device zone.
     */
    private static final TimeZone DEFAULT_ZONE = TimeZone.getTimeZone("GMT+8:00");

    public static String Date2String(Date date, String format) {
        return Date2String(date, format, DEFAULT_ZONE);
    }

    public static String Date2String(Date date, String format, TimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(zone);
        return sdf.format(date);
    }

    public static Date String2Date(String s, String format) {
        return String2Date(s, format, DEFAULT_ZONE);
    }

    /**
     * null when s does not match the format.
     */
    public static Date String2Date(String s, String format, TimeZone zone) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(zone);
        try {
            return sdf.parse(s);
        } catch (ParseException ex) {
            Log.e(TAG, "无法解析时间：" + s + " (" + format + ")");
            return null;
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    /**
     * UTF-8 percent-encoding for query strings.
     */
    public static String URLEncoder(String s) {
        try {
            return java.net.URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return s;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static boolean ArraysContains(String[] array, String s) {
        return Arrays.asList(array).contains(s);
    }
}
