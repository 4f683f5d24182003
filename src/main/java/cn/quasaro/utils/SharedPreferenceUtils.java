/*
 * Persists string and int settings in one private SharedPreferences file. It also holds static
 * session values that other classes read directly. The salt is kept in both places: setSalt writes
 * the static field and the file, and getSalt falls back to the file when the static copy is empty.
 */
package cn.quasaro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SharedPreferenceUtils {

    /**
     * These statics last only as long as the process and are not loaded from the file here.
     * LogView reads token and phoneNum directly when it uploads.
     */
    public static String token = "";
    public static String phoneNum = "";
    public static String salt = "";
    public static List<String> product = new ArrayList<>();

    private static final String PREFER_NAME = "WeatherAppSharedPref";

    public static String getSalt(Context context) {
        // A null or empty static salt triggers a lookup in the file. With no context, the method
        // returns "" and leaves the static unchanged.
        if (null == salt || salt.equalsIgnoreCase("")) {
            if (context != null) {
                Log.i("SharePreferenceUtils", "null salt, get from pref");
                SharedPreferenceUtils utils = new SharedPreferenceUtils(context);
                // getString returns "" for a missing key, so on a fresh install salt stays empty
                // and the next call looks it up again.
                salt = utils.getString("salt");
                Log.i("SharePreferenceUtils", "get salt : " + (salt == null || salt.isEmpty() ? "empty" : "ok"));
            } else {
                Log.i("SharePreferenceUtils", "no salt");
                return "";
            }
        } else {
            Log.i("SharePreferenceUtils", "validate salt, return");
            return salt;
        }
        return salt;
    }

    /**
     * This is an instance method because persisting needs the context. It also updates the static
     * salt that getSalt reads.
     */
    public  void setSalt(String s){
        salt = s;
        putString("salt",salt);
    }

    public static final String LOGIN_PHONE_NUM = "LoginPhoneNum";
    public static final String LOGIN_GESTURE_PWD = "LoginGesturePwd";
    public static final String LOGIN_TITLE = "LoginTitle";
    public static final String LOGIN_TOKEN = "LoginToken";
    public static final String LOGIN_USERNAME = "LoginUserName";

    private Context context;

    public SharedPreferenceUtils(Context ctx) {
        this.context = ctx;
    }

    public void putString(String key, String value) {
        SharedPreferences preference = context.getSharedPreferences(
                PREFER_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preference.edit();
        preferenceEditor.putString(key, value);
        // commit writes synchronously and blocks until the write finishes.
        preferenceEditor.commit();
    }

    public String getString(String key) {
        SharedPreferences preference = context.getSharedPreferences(
                PREFER_NAME, Context.MODE_PRIVATE);
        // A missing key yields "" rather than null.
        return preference.getString(key, "");
    }

    public void putInt(String key, int value) {
        SharedPreferences preference = context.getSharedPreferences(
                PREFER_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor preferenceEditor = preference.edit();
        preferenceEditor.putInt(key, value);
        preferenceEditor.commit();
    }

    public int getInt(String key) {
        SharedPreferences preference = context.getSharedPreferences(
                PREFER_NAME, Context.MODE_PRIVATE);
        // A missing key yields 0, which cannot be told apart from a stored 0.
        return preference.getInt(key, 0);
    }

}
