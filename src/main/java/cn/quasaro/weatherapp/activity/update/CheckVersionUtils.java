/*
 * Checks the installed app's version code against the one the server reports, and when the
 * server's code is higher it offers an upgrade dialog whose confirm button starts UpdateService.
 * checkVersion sends the request on a plain AsyncTask and stays silent when no upgrade is due.
 * CheckVersionBySelf sends it behind DoAsyncTask's progress dialog and also tells the user the
 * installed version is the latest. Both store the Activity and the two version codes on the
 * instance, so the callbacks read whatever the last call set. The chosen file name reaches the
 * service through the static fileName field, not the Intent.
 */
package cn.quasaro.weatherapp.activity.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.ApplicationVersion;
import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.weatherapp.R;

import com.alibaba.fastjson.JSON;

/**
 * 检查应用升级
 */
public class CheckVersionUtils {

    private final String TAG = CheckVersionUtils.class.getSimpleName();

    /**
     * Read from PackageManager at the start of each check; if the lookup fails in checkVersion it
     * keeps its earlier value, which is 0 on a fresh instance.
     */
    private int currVersionCode;
    private int newVersionCode;
    /**
     * The Activity of the last call to checkVersion or CheckVersionBySelf on this instance. Not
     * static, so it is let go with the instance once its check is done.
     */
    public Activity context;
    /**
     * Set by notificationUpdate just before UpdateService starts, so it holds the file name of
     * the version the user last confirmed.
     */
    public static String fileName;

    //核查更新
    public void checkVersion(Activity context) {

        this.context = context;

        PackageManager nPackageManager = context.getPackageManager();
        try {

            PackageInfo nPackageInfo = nPackageManager.getPackageInfo(context.getPackageName(), nPackageManager.GET_CONFIGURATIONS);
            currVersionCode = nPackageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e1) {
            // On failure only the stack trace is printed, and the check goes on with the previous
            // currVersionCode.
            e1.printStackTrace();
        }


        AsyncTask<Object, Object, String> asyncTask = new AsyncTask<Object, Object, String>() {

            @Override
            protected String doInBackground(Object... params) {

                HttpResponse result = null;

                try {
                    // Any exception leaves result null, which the return below turns into an empty
                    // string.
                    result = ApiCaller.GetVersion();
                } catch (Exception e) {
                    Log.e(TAG, "can't retrive the last version code from server. error: " + e.getMessage());
                }


                // Only an HTTP 200 response passes its body on; null or any other status gives "",
                // so a 404, for example, ends in the connection-failure toast.
                return result != null && result.getCode() == 200 ? result.getContent() : "";
            }

            @Override
            protected void onPostExecute(String result) {
                ApplicationVersion version = null;
                if (result != null && !result.isEmpty()) {

                    Log.i(TAG, "gson: " + result);
                    // fastjson maps the body onto ApplicationVersion; a null parse result skips
                    // the comparison and shows nothing.
                    version = JSON.parseObject(result, ApplicationVersion.class);

                    if (version != null) {
                        newVersionCode = version.getVersionCode();

                        Log.i(TAG, "currVersionCode " + currVersionCode);
                        Log.i(TAG, "newVersionCode " + newVersionCode);

                        // Only a strictly newer server code prompts: with current 12, a server
                        // value of 13 shows the dialog, while 12 or 11 does nothing.
                        if (currVersionCode < newVersionCode) {
                            showNoticeDialog(context, version);
                        }

                    }

                } else {
                    // Reached for any empty response, including a 200 with an empty body.
                    Toast.makeText(context, R.string.net_connect_failure, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // THREAD_POOL_EXECUTOR lets this run alongside other AsyncTasks instead of queueing behind
        // them on the serial default executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //核查更新
    public void CheckVersionBySelf(Activity context) {

        this.context = context;

        PackageManager nPackageManager = context.getPackageManager();
        try {

            PackageInfo nPackageInfo = nPackageManager.getPackageInfo(context.getPackageName(), nPackageManager.GET_CONFIGURATIONS);
            currVersionCode = nPackageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e1) {
            Log.e(TAG, "无法获得当前版本号:" + e1.getMessage());
            // Unlike checkVersion, a failed lookup here ends the check before any request or
            // dialog.
            return;
        }

        // DoAsyncTask shows its progress dialog and starts the task as soon as it is constructed,
        // so no further call is needed.
        new DoAsyncTask(context, "检测中，请稍候...", new DoAsyncTask.DoTask() {

            @Override
            public Object task() {

                HttpResponse result = null;

                try {
                    result = ApiCaller.GetVersion();
                } catch (Exception e) {
                    Log.e(TAG, "can't retrive the last version code from server. error: " + e.getMessage());
                }


                return result.getCode() == 200 ? result.getContent() : "";
            }

        }, new DoAsyncTask.PostResult() {

            @Override
            public void result(Object result) {

                ApplicationVersion version = null;
                // If the progress dialog is cancelled, DoAsyncTask passes null here, which falls
                // through to the connection-failure toast.
                String content = (String) result;
                if (content != null && !content.isEmpty()) {

                    Log.i(TAG, "gson: " + content);
                    version = JSON.parseObject(content, ApplicationVersion.class);

                    newVersionCode = version.getVersionCode();

                    Log.i(TAG, "currVersionCode " + currVersionCode);
                    Log.i(TAG, "newVersionCode " + newVersionCode);
                    if (currVersionCode < newVersionCode) {
                        showNoticeDialog(context, version);
                    } else {
                        // Here an equal or older server code still gets an answer: a dialog
                        // showing the installed versionName.
                        showResultNoticeDialog(context, context.getString(R.string.new_version_exists));
                    }
                } else {
                    Toast.makeText(context, R.string.net_connect_failure, Toast.LENGTH_SHORT).show();
                }

            }

        });

    }

    //提示是否更新
    private void showNoticeDialog(final Activity context, final ApplicationVersion finalVersion) {

        final Dialog dialog = new Dialog(context, R.style.PrompDialog);
        View view = View.inflate(context, R.layout.dialog_promp_confirm, null);
        // Back and outside taps cannot close this dialog, so one of the two buttons must be
        // pressed.
        dialog.setCancelable(false);
        // The width is 90% of the device width truncated to int, so 1080 px gives 972; the height
        // wraps the content.
        dialog.setContentView(view, new LinearLayout.LayoutParams((int) (ConfigUtils.getDeviceWidth(context) * 0.9f), LinearLayout.LayoutParams.WRAP_CONTENT));
        Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_button_cancel);
        Button confirmBtn = (Button) dialog.findViewById(R.id.dialog_button_ok);
        TextView message = (TextView) dialog.findViewById(R.id.message);

        String strDescription = finalVersion.getChangeLog();

        if (strDescription == null) {
            strDescription = "";
        } else {
            // Turns the literal four-character text /r/n in the change log into a real CRLF line
            // break.
            strDescription = strDescription.replaceAll("/r/n", "\r\n");
        }

        // The version name comes first, then the change log; a null log leaves only the name and a
        // trailing newline.
        message.setText(finalVersion.getVersionName() + "\n" + strDescription);

        confirmBtn.setText("立即升级");
        cancelBtn.setText("暂不升级");

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                notificationUpdate(context, finalVersion);
                dialog.cancel();
            }
        });

        dialog.show();
    }

    //提示结果
    private void showResultNoticeDialog(final Activity context, String msg) {
        // Unlike the upgrade prompt, this dialog stays cancelable, so Back also closes it.
        final Dialog dialog = new Dialog(context, R.style.PrompDialog);
        View view = View.inflate(context, R.layout.dialog_promp_alert, null);
        dialog.setContentView(view, new LinearLayout.LayoutParams((int) (ConfigUtils.getDeviceWidth(context) * 0.9f), LinearLayout.LayoutParams.WRAP_CONTENT));
        Button confirmBtn = (Button) dialog.findViewById(R.id.dialog_button_ok);
        TextView message = (TextView) dialog.findViewById(R.id.message);
        PackageManager nPackageManager = context.getPackageManager();

        try {
            PackageInfo nPackageInfo = nPackageManager.getPackageInfo(context.getPackageName(), nPackageManager.GET_CONFIGURATIONS);

            // msg is followed directly by the installed versionName with no separator; if the
            // lookup fails, the message keeps the layout's own text.
            message.setText(msg + nPackageInfo.versionName);

        } catch (PackageManager.NameNotFoundException e1) {
        }

        confirmBtn.setText(R.string.confirm);

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });

        dialog.show();
    }

    private void notificationUpdate(Activity context, final ApplicationVersion finalVersion) {
        Intent intent = new Intent();
        // The file name is stored in the static field before the service starts, since the Intent
        // carries no extras.
        fileName = finalVersion.getFileName();

        intent.setClass(context, UpdateService.class);
        context.startService(intent);
    }

}
