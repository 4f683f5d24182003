package cn.quasaro.weatherapp;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import cn.quasaro.data.LogonUserInfo;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.utils.SharedPreferenceUtils;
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

    public static void clearSession() {
        SharedPreferenceUtils.token = "";
        SharedPreferenceUtils.phoneNum = "";
        SharedPreferenceUtils.salt = "";
    }
}
