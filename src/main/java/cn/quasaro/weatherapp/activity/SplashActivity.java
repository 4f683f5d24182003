/*
 * Startup screen that shows a loading animation and the app version while a background task
 * creates storage folders, clears a cache and, when online, checks the saved login with the
 * server. The task's result picks the next step: with no network the app's launch intent is
 * started again. Otherwise SwitchToNext opens the login screen when the static token is empty, or
 * SummaryActivity when it is set. A 200 reply stores the token, the server clock offset, the salt
 * and the layout string, and any other reply clears the saved token.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quasaro.data.Constants;
import cn.quasaro.data.LogonUserInfo;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 启动页面。
 */
public class SplashActivity extends Activity {

    private final String TAG = SplashActivity.class.getSimpleName();
    SharedPreferenceUtils pref;
    /**
     * Kept so that SwitchToNext can call cancel on it while its status is still RUNNING.
     */
    SleepTask sleepTask;

    //加载信息
    TextView txtAppVersion;
    ImageView imgLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        pref = new SharedPreferenceUtils(this.getApplicationContext());

        //加载闪屏
        Animation loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.loading);
        imgLoading = (ImageView)findViewById(R.id.imgLoading);
        imgLoading.startAnimation(loadingAnimation);
        txtAppVersion = (TextView)findViewById(R.id.txtAppVersion);
        txtAppVersion.setText("版本：V" + ConfigUtils.GetVersionName(this));

        //开启子线程
        sleepTask = new SleepTask();
        // The thread pool executor lets this task start without waiting behind other tasks on the
        // default serial executor.
        sleepTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void SwitchToNext() {
        if(sleepTask != null && sleepTask.getStatus() == AsyncTask.Status.RUNNING) {
            Log.i(TAG, "cancel the sleep task");
            // cancel(false) only marks the task cancelled; it never interrupts doInBackground.
            sleepTask.cancel(false);
        }

        // VerifyToken sets this static token on a 200 reply and clears it on any other reply, so a
        // rejected or failed check leads to the login screen.
        if (Converter.isNullOrEmpty(SharedPreferenceUtils.token)) {
            Log.i(TAG, "Switch to login activity");
            SwitchToActivity(MobileLoginActivity.class);
        }
        else {
            Log.i(TAG, "Switch to gesture activity");
            SwitchToActivity(SummaryActivity.class);
        }
    }

    /**
     * Called from doInBackground, so the blocking server call runs off the UI thread. Returns -1
     * when the saved phone number or token is empty, without calling the server; otherwise it
     * returns the reply's status code.
     */
    public int VerifyToken() {
        int code;
        String phoneNumber = pref.getString("LoginPhoneNum");
        String token = pref.getString("LoginToken").trim();
        if (!phoneNumber.isEmpty() && !token.isEmpty()) {
            int currVersionCode = ConfigUtils.GetVersionCode(this);
            String currVersionName = ConfigUtils.GetVersionName(this);

            int screenWidth = ConfigUtils.getDeviceWidth(this);
            int screenHeight = ConfigUtils.getDeviceHeight(this);
            Rect rect = new Rect();
            getWindowManager().getDefaultDisplay().getRectSize(rect);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Screen inches are pixels divided by dpi on each axis, then combined as a diagonal:
            // 1080x1920 at 440 dpi gives 2.45 and 4.36 inches, and sqrt(6.03 + 19.04) is about
            // 5.0.
            double x = Math.pow(rect.width() / dm.xdpi, 2);
            double y = Math.pow(rect.height() / dm.ydpi, 2);
            double screenInches = Math.sqrt(x + y);

            HashMap<String, String> param = new HashMap<String, String>();
            param.put("phoneNumber", phoneNumber);
            param.put("token", token);
            param.put("code", "");
            param.put("deviceType", "Android");
            param.put("deviceNO", "");
            param.put("versionCode", String.valueOf(currVersionCode));
            param.put("versionName", currVersionName);
            // For example "1080X1920".
            param.put("ScreenResolution", String.format("%dX%d", screenWidth, screenHeight));
            param.put("ScreenSize", String.valueOf(screenInches));
            param.put("OSVersion", "" + Build.VERSION.SDK + ", " + Build.VERSION.RELEASE);
            param.put("MobileModel", Build.MODEL);
            HttpResponse response = ApiCaller.StartupWithToken(param);
            if (response.getCode() == 200) {
                SharedPreferenceUtils.token = token;
                SharedPreferenceUtils.phoneNum = phoneNumber;
                //返回用户信息(UserInfo)、服务器时间(ServerTime)、布局(Layout)
                Log.i(TAG, "login response received");
                // The reply is a JSON object; its "UserInfo" value is parsed a second time below
                // into a LogonUserInfo.
                Map<String, String> result = JSON.parseObject(response.getContent(), HashMap.class);
                Log.i(TAG, "ServerTime: " + result.get("ServerTime"));
                Log.i(TAG, "UserInfo: " + (result.get("UserInfo") != null ? "present" : "null"));
                Log.i(TAG, "Layout: " + result.get("Layout"));

                if(result.get("UserInfo") != null) {
                    LogonUserInfo user = JSON.parseObject(result.get("UserInfo"), LogonUserInfo.class);
                    //保存返回的Salt
                    pref.setSalt(user.getSalt());
                }

                if(result.get("ServerTime") != null) {
                    // The offset is server milliseconds minus local milliseconds: a server value
                    // of 1000500 against a local 1000000 gives 500.
                    Long stamp = Long.parseLong(result.get("ServerTime").trim());
                    Date now = new Date();
                    long offset = stamp - now.getTime();
                    TimeUtils.SetServerTime(offset);
                }

                if(result.get("Layout") != null) {
                    String layout = result.get("Layout");
                    pref.putString("Layout", layout);
                }

                code = response.getCode();
            }
            else {
                // Any non-200 code, including server errors, clears both the stored and the static
                // token.
                pref.putString("LoginToken", "");
                SharedPreferenceUtils.token = "";
                code = response.getCode();
            }
        } else {
            // -1 marks that no saved login exists; onPostExecute treats it like any other
            // non-network result and calls SwitchToNext.
            code = -1;
        }

        return code;
    }

    protected void SwitchToActivity(Class activity) {
        ActivityUtils.activitySwitch(this, activity, false);
    }

    private class SleepTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Storage setup and cache clearing run before the network check, whatever its outcome.
            FileUtils.ExistSDCard();
            FileUtils.MkdirsOnSD("cn.quasaro.weatherapp.Weather");
            FileUtils.MkdirsOnSD("cn.quasaro.weatherapp.Weather/data");
            FileUtils.ClearCache(SplashActivity.this);

            int result;
            if(!ConfigUtils.haveInternet(SplashActivity.this)){
                // With no connection VerifyToken is skipped, so neither token is changed.
                result = Constants.errorCode_NoNetwork;
            }
            else{
                Log.i(TAG, "验证Token");
                result = VerifyToken();
                Log.i(TAG, "完成");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            //网络无法连接时自动重启App；其余转到下一界面：成功、无登录信息、
            //Token被拒或服务器无法访问（后两者Token已清除，即转到登录界面）
            if(result == Constants.errorCode_NoNetwork) {
                // The launch intent comes from the package manager; FLAG_ACTIVITY_CLEAR_TOP clears
                // any activities above an existing instance of it in the task.
                Intent i = getBaseContext().getPackageManager().
                        getLaunchIntentForPackage( getBaseContext().getPackageName() );
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                Log.i(TAG, "网络故障自动重启App");
            }
            else {
                SwitchToNext();
            }
        }
    }
}
