package cn.quasaro.weatherapp;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import cn.quasaro.data.LogonUserInfo;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.activity.MobileLoginActivity;
import cn.quasaro.weatherapp.activity.SummaryActivity;
import standin.DataService;

/**
 * Signs a known user in at the data-service stand-in, as the login screen does, and clears the
 * in-memory session that one test may leave for the next.
 */
public final class SignIn {

    public static LogonUserInfo user(String phone) throws Exception {
        DataService.start();
        ApiCaller.SendLoginCode(phone);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("phoneNumber", phone);
        param.put("code", DataService.lastSmsCode(phone));
        Map<String, String> result = JSON.parseObject(ApiCaller.StartupWithCode(param).getContent(), HashMap.class);
        return JSON.parseObject(result.get("UserInfo"), LogonUserInfo.class);
    }

    /**
     * Signs the user in on the login screen, as a person does, after clearing the download cache
     * as the splash does, and returns the home screen that the login opens. The SMS code is asked
     * for directly: each 获取验证码 holds a pool thread for its 60 s countdown, and a suite of
     * sign-ins would fill AsyncTask's pool.
     */
    public static SummaryActivity home(String phone) throws Exception {
        clearSession();
        DataService.start();
        FileUtils.ClearCache(RuntimeEnvironment.getApplication());
        MobileLoginActivity login = Robolectric.setupActivity(MobileLoginActivity.class);
        ((TextView) login.findViewById(R.id.txtUsername)).setText(phone);
        ApiCaller.SendLoginCode(phone);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(DataService.lastSmsCode(phone));
        login.findViewById(R.id.btnLogin).performClick();
        Intent next = Screens.nextStarted(login, 8000);
        return Screens.open(next);
    }

    public static void clearSession() {
        SharedPreferenceUtils.token = "";
        SharedPreferenceUtils.phoneNum = "";
        SharedPreferenceUtils.salt = "";
    }
}
