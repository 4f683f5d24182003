/*
 * Moves the user's saved city list between local preferences and the server. SyncPreference
 * downloads the list and stores it as JSON under CityListKey, calling ApiCaller on the caller's
 * thread. SubmitPreference reads that key and uploads it on a background thread.
 */
package cn.quasaro.utils;

import android.content.Context;
import android.util.Log;

import cn.quasaro.data.CityCode;
import cn.quasaro.data.UserPreferenceContent;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class UserPreferenceUtils {

    private static final String TAG = UserPreferenceUtils.class.getSimpleName();

    public static void SyncPreference(Context context) {

        SharedPreferenceUtils pref = new SharedPreferenceUtils(context);

        // This method reads the phone number from the file, whereas SubmitPreference sends the
        // static SharedPreferenceUtils.phoneNum.
        String phoneNumber = pref.getString(SharedPreferenceUtils.LOGIN_PHONE_NUM);

        HttpResponse httpResponse = ApiCaller.SyncPreference(phoneNumber);
        Log.i(TAG, "user preference: " + httpResponse.getCode() + "  " + httpResponse.getContent());

        // Only a 200 response with a non-empty body is parsed; any other result leaves the stored
        // list unchanged.
        if (httpResponse.getCode() == 200 && httpResponse.getContent() != null && !httpResponse.getContent().isEmpty()) {

            UserPreferenceContent preferenceContent = JSON.parseObject(httpResponse.getContent(), UserPreferenceContent.class);
            // A response without a city field keeps the existing local list rather than clearing
            // it.
            if (preferenceContent.getCity() != null) {

                Log.i(TAG, "city num: " + preferenceContent.getCity().size());
                pref.putString("CityListKey", JSON.toJSONString(preferenceContent.getCity()));
            }
        }
    }

    public static void SubmitPreference(Context context) {

        SharedPreferenceUtils pref = new SharedPreferenceUtils(context);

        final UserPreferenceContent content = new UserPreferenceContent();

        String cityList = pref.getString("CityListKey");

        // When no list is stored, the content is sent with its city left unset.
        if (!cityList.isEmpty()) {
            List<CityCode> cities = JSON.parseArray(cityList, CityCode.class);
            content.setCity(cities);
        }

        // content is built on the calling thread before the thread starts, so the upload sends the
        // list as it was when the method was called.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "submit preference: " + JSON.toJSONString(content));

                    HttpResponse response = ApiCaller.SubmitPreference(SharedPreferenceUtils.phoneNum, JSON.toJSONString(content));
                    // Non-200 codes and exceptions are only logged; the caller gets no result.
                    if (response.getCode() == 200) Log.i("UserPreference", "保存信息成功.");
                    else Log.i("UserPreference", "保存信息错误：" + response.getCode());

                } catch (Exception e) {
                    Log.i("UserPreference", "保存服务器" + e.getMessage(), e);
                }
            }
        }).start();
    }
}
