/*
 * Handles sign-in with a phone number and an SMS code. The code button starts RetrieveCodeTask,
 * which sends the code request off the main thread and then counts down 60 seconds while the
 * button stays disabled; the result of that request is shown at the first tick. The login button
 * runs an AsyncTask that gathers app version and screen data and posts it with the number and the
 * entered code. On HTTP 200 it saves the returned user, a server clock offset, the layout and the
 * city list, then opens SummaryActivity. The number saved under LoginPhoneNum is put back into the
 * username field the next time the screen is created.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.LogonUserInfo;
import cn.quasaro.data.UserPreferenceContent;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MobileLoginActivity extends Activity {

    private final String TAG = MobileLoginActivity.class.getSimpleName();

    SharedPreferenceUtils pref;

    TextView txtUsername;
    TextView txtPassword;
    TextView btnCode;
    LinearLayout btnLogin;

    /**
     * Countdown value written by RetrieveCodeTask.doInBackground on its worker thread; it runs
     * from 60 down and rests at 0 once the loop ends.
     */
    int second = 0;
    /**
     * Holds the latest code task; each tap replaces it, and onPreExecute disables the button so no
     * new tap can start one until the countdown ends.
     */
    RetrieveCodeTask retrieveCodeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        pref = new SharedPreferenceUtils(getApplicationContext());

        txtUsername = (TextView) findViewById(R.id.txtUsername);
        txtPassword = (TextView) findViewById(R.id.txtPassword);
        btnCode = (TextView) findViewById(R.id.btnCode);
        btnLogin = (LinearLayout) findViewById(R.id.btnLogin);
        // Prefills the number that the last successful login saved under LoginPhoneNum.
        txtUsername.setText(pref.getString("LoginPhoneNum"));

        btnCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "UserAccount: [" + txtUsername.getText().toString() + "]");

                if (txtUsername.getText().toString().equals("")) {
                    Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_cannot_empty), Toast.LENGTH_SHORT).show();
                } else {
                    retrieveCodeTask = new RetrieveCodeTask();
                    // Runs on the thread pool rather than AsyncTask's default serial executor, so
                    // it does not queue behind another task such as a login still running.
                    retrieveCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txtUsername.getText().toString().trim());
                }
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (txtUsername.getText().toString().equals("")) {
                    Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_cannot_empty), Toast.LENGTH_SHORT).show();
                } else {

                    // The Integer result is the HTTP code or a Constants error code, and
                    // onPostExecute picks the next screen or message from it.
                    AsyncTask<String, Void, Integer> loginTask = new AsyncTask<String, Void, Integer>() {
                        @Override
                        protected Integer doInBackground(String... userAccount) {
                            // If anything throws before the response code is copied at the end,
                            // this stays 0, as it is when the request fails. onPostExecute then
                            // shows the network-unavailable message.
                            Integer errorCode = 0;
                            int currVersionCode = 0;
                            String currVersionName = "";
                            int screenWidth = 0;
                            int screenHeight = 0;
                            double screenInches = 0.0;
                            try {

                                // Version and screen facts are gathered before the network check
                                // and sent with the login as extra fields.
                                currVersionCode = ConfigUtils.GetVersionCode(MobileLoginActivity.this);
                                currVersionName = ConfigUtils.GetVersionName(MobileLoginActivity.this);
                                screenWidth = ConfigUtils.getDeviceWidth(MobileLoginActivity.this);
                                screenHeight = ConfigUtils.getDeviceHeight(MobileLoginActivity.this);

                                Rect rect = new Rect();
                                MobileLoginActivity.this.getWindowManager().getDefaultDisplay().getRectSize(rect);

                                DisplayMetrics dm = MobileLoginActivity.this.getResources().getDisplayMetrics();
                                // Diagonal in inches from the display's pixel size and its
                                // physical dots per inch on each axis; the int width divided by
                                // the float dpi is float division. Example: 1080 px at 480 dpi is
                                // 2.25 in and 1920 px at 480 dpi is 4 in, so the diagonal is
                                // sqrt(2.25 squared + 4 squared), about 4.59.
                                double x = Math.pow(rect.width() / dm.xdpi, 2);
                                double y = Math.pow(rect.height() / dm.ydpi, 2);
                                screenInches = Math.sqrt(x + y);

                                String phoneNumber = userAccount[0];
                                // The password field carries the SMS code; it is sent under the
                                // "code" key below.
                                String password = txtPassword.getText().toString().trim();
                                // 无网络
                                if (!ConfigUtils.haveInternet(MobileLoginActivity.this)) {
                                    // Returned before any request is made, so onPostExecute shows
                                    // the network toast.
                                    return Constants.errorCode_NoNetwork;
                                }

                                HashMap<String, String> param = new HashMap<String, String>();
                                param.put("phoneNumber", phoneNumber);
                                param.put("token", "");
                                param.put("code", password);
                                param.put("deviceType", "Android");
                                param.put("deviceNO", "");
                                param.put("versionCode", String.valueOf(currVersionCode));
                                param.put("versionName", currVersionName);
                                // Width and height joined by an X, for example 1080X1920.
                                param.put("ScreenResolution", String.format("%dX%d", screenWidth, screenHeight));
                                param.put("ScreenSize", String.valueOf(screenInches));
                                // API level string and release name, separated by a comma.
                                param.put("OSVersion", Build.VERSION.SDK + ", " + Build.VERSION.RELEASE);
                                param.put("MobileModel", Build.MODEL);
                                HttpResponse response = ApiCaller.StartupWithCode(param);

                                if (response.getCode() == 200) {
                                    Log.i(TAG, "login response received");
                                    // The body is read as a flat map whose UserInfo and
                                    // userPreference entries are JSON text parsed a second time
                                    // below; every entry is optional and is skipped when absent.
                                    Map<String, String> result = JSON.parseObject(response.getContent(), HashMap.class);

                                    Log.i(TAG, "ServerTime: " + result.get("ServerTime"));
                                    Log.i(TAG, "UserInfo: " + (result.get("UserInfo") != null));
                                    Log.i(TAG, "Layout: " + result.get("Layout"));
                                    Log.i(TAG, "userPreference: " + result.get("userPreference"));

                                    // The token, number and salt go both into the preferences and
                                    // into static fields of SharedPreferenceUtils; LoginPhoneNum
                                    // is what onCreate later puts back into the username field.
                                    if (result.get("UserInfo") != null) {
                                        LogonUserInfo user = JSON.parseObject(result.get("UserInfo"), LogonUserInfo.class);
                                        pref.setSalt(user.getSalt());
                                        pref.putString("LoginPhoneNum", user.getPhoneNumber());
                                        pref.putString("LoginToken", user.getToken());
                                        pref.putString("LoginTitle", user.getTitle());
                                        pref.putString("LoginUserName", user.getUserName());
                                        SharedPreferenceUtils.token = user.getToken();
                                        SharedPreferenceUtils.phoneNum = user.getPhoneNumber();
                                        SharedPreferenceUtils.salt = user.getSalt();

                                    }

                                    if (result.get("ServerTime") != null) {
                                        // Stores the gap between the server stamp and
                                        // Date.getTime() rather than the server time itself.
                                        // Example: a ServerTime of 1000500 read when the device
                                        // clock gives 1000000 yields an offset of +500. Text that
                                        // is not a number throws to the outer catch.
                                        Long stamp = Long.parseLong(result.get("ServerTime").trim());
                                        Date now = new Date();
                                        long offset = stamp - now.getTime();
                                        TimeUtils.SetServerTime(offset);
                                    }

                                    if (result.get("Layout") != null) {
                                        String layout = result.get("Layout");
                                        // Saved as raw JSON; ReportListActivity parses this key
                                        // into a SummaryLayout to build its tabs.
                                        pref.putString("Layout", layout);
                                    }

                                    if (result.get("userPreference") != null) {
                                        // A bad userPreference is caught here, so it only loses
                                        // the city list and does not turn a successful login into
                                        // code 0.
                                        try {
                                            UserPreferenceContent preferenceContent =
                                                    JSON.parseObject(result.get("userPreference").toString(), UserPreferenceContent.class);
                                            if (preferenceContent != null && preferenceContent.getCity() != null) {
                                                Log.i(TAG, "city num: " + preferenceContent.getCity().size());
                                                // Only the preference's city list is kept,
                                                // serialized again as JSON under CityListKey.
                                                pref.putString("CityListKey", JSON.toJSONString(preferenceContent.getCity()));
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, ex.getMessage(), ex);
                                        }
                                    }
                                }
                                // Any non-200 code is passed through unchanged. 0 (no answer) ends
                                // in the network-unavailable toast, any other in the
                                // username-not-exist toast.
                                errorCode = response.getCode();
                            } catch (Exception ex) {
                                Log.e(TAG, ex.getMessage(), ex);
                            }
                            return errorCode;
                        }

                        @Override
                        protected void onPostExecute(Integer result) {
                            Log.i(TAG, "errorCode: " + result);
                            if (result == 200) {
                                ActivityUtils.activitySwitch(MobileLoginActivity.this, SummaryActivity.class, false);
                            }
                            else if (result == Constants.errorCode_NoNetwork || result == 0) {
                                Toast.makeText(MobileLoginActivity.this, "对不起，网络暂时不可用，请稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            else {
                                Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_not_exist), Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txtUsername.getText().toString().trim());

                }
            }
        });

    }

    /**
     * The send request is made in doInBackground, before the countdown, and its result is shown
     * with the first count.
     */
    private class RetrieveCodeTask extends AsyncTask<String, Integer, String> {

        /**
         * Written by doInBackground before the first publishProgress, so it is already set when
         * onProgressUpdate sees 60, since progress updates are posted to the main thread after
         * that call.
         */
        HttpResponse result;

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute() called");
            // Disabling the button before the request stops repeated taps from starting parallel
            // tasks during the countdown.
            btnCode.setTextColor(Color.GRAY);
            btnCode.setEnabled(false);
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i(TAG, "onProgressUpdate(Progress... progresses) called");
            btnCode.setText("等待" + String.valueOf(progresses[0]) + "秒");
            // Only the first tick, 60, reports the send result; later ticks only change the label.
            if (progresses[0] != 60) {
                return;
            }

            // If result is null or its body is not an integer, the exception ends in the generic
            // unknown-error toast below.
            try {
                Log.i(TAG, "Code return ret = " + result.getCode());
                if (result.getCode() == 200) {
                    int ret = Integer.parseInt(result.getContent().trim());
                    switch (ret) {
                        // Deleted, locked and unknown accounts all show the same not-exist
                        // message.
                        case Constants.Account_Deleted:
                            Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_not_exist), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.Account_Locked:
                            Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_not_exist), Toast.LENGTH_SHORT).show();
                            break;
                        case Constants.Account_NOT_EXIST:
                            Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_username_not_exist), Toast.LENGTH_SHORT).show();
                            break;
                        // 已成功发送短信
                        case Constants.SUCCESS:
                            Toast.makeText(MobileLoginActivity.this.getApplicationContext(), getString(R.string.login_message_error_send_code_success), Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            Toast.makeText(MobileLoginActivity.this.getApplicationContext(), "未知错误", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    // Non-200 answers show the HTTP code and the body text.
                    Toast.makeText(MobileLoginActivity.this.getApplicationContext(), "网络错误：" + result.getCode() + " " + result.getContent(), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception ex) {
                Toast.makeText(MobileLoginActivity.this.getApplicationContext(), "未知错误: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute(Result result) called");
            // Runs once the loop reaches 0, about 60 seconds after the request, and restores the
            // button so a new code can be asked for.
            btnCode.setText("获取验证码");
            btnCode.setTextColor(Color.WHITE);
            btnCode.setEnabled(true);
        }

        @Override
        protected String doInBackground(String... params) {
            result = ApiCaller.SendLoginCode(params[0]);
            // Counts 60, 59 and so on down to 1, one per second; an interrupted sleep is ignored
            // and the count goes on.
            for (second = 60; second > 0; second --) {
                publishProgress(second);
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {

                }
            }

            return null;
        }
    }

    /**
     * Maps a message's what value to a toast: the no-network code and Account_NOT_EXIST each have
     * one, and any other value is ignored. The Handler is built during activity construction, so
     * it handles messages on the main thread's looper.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Constants.errorCode_NoNetwork) {
                Toast.makeText(MobileLoginActivity.this, "对不起，网络暂时不可用，请稍后再试", Toast.LENGTH_SHORT).show();
            }
            else if (msg.what == Constants.Account_NOT_EXIST) {
                Toast.makeText(MobileLoginActivity.this, getString(R.string.login_message_error_username_not_exist), Toast.LENGTH_SHORT).show();
            }
        }
    };

}
