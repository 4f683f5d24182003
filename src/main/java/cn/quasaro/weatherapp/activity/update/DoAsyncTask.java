/*
 * Runs a caller's DoTask on a background thread behind a full-screen progress dialog and hands its
 * result to PostResult on the main thread. All the work happens in the constructor: it builds the
 * dialog, wires Back-cancellation to stop the task, shows the dialog and starts the task through
 * execute. PostResult receives the task's value, or null when the task threw or the user
 * cancelled.
 */
package cn.quasaro.weatherapp.activity.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.weatherapp.R;

public class DoAsyncTask {

    public DoAsyncTask(Activity context, String progressMessage, DoTask doTask, PostResult postResult) {
        createDlgTask(context, progressMessage, doTask, postResult);
    }

    /**
     * Picks how to start the task by API level: below DONUT it refuses, below HONEYCOMB it uses
     * plain execute, and from HONEYCOMB on it asks for the thread pool explicitly.
     */
    public static <T> void execute(AsyncTask<T, ?, ?> task, T... args) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
            throw new UnsupportedOperationException("This class can only be used on API 4 and newer.");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(args);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
        }
    }

    private void createDlgTask(Activity context, String progressMessage, final DoTask doTask, final PostResult postResult) {
        final Dialog dialog = new Dialog(context, R.style.ProgressDialog);
        View v = View.inflate(context, R.layout.progressbar_dialog, null);
        TextView textView = (TextView) v.findViewById(R.id.textView);
        textView.setText(progressMessage);


        // The progress dialog is sized to the full device width and height.
        dialog.setContentView(v, new LinearLayout.LayoutParams(ConfigUtils.getDeviceWidth(context), ConfigUtils.getDeviceHeight(context)));


        final AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                if (null == doTask) {
                    cancel(true);
                    return null;
                }

                Object result = null;

                // An exception from the task is caught, and the result stays null.
                try {
                    result = doTask.task();
                } catch (Exception e) {
                }

                return result;
            }

            @Override
            protected void onPostExecute(Object result) {
                // Errors from dismiss are ignored, so the callback still runs when the window is
                // already gone.
                if (null != dialog)
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {

                    }
                postResult.result(result);
            }
        };


        // Back cancels the dialog: the cancelled task no longer reaches onPostExecute, and
        // PostResult gets null from here instead, once.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialogInterface) {
                task.cancel(true);
                dialog.dismiss();
                postResult.result(null);
            }

        });


        try {
            dialog.show();
        } catch (Exception e) {
        }

        // The single Object argument is not read by doInBackground.
        execute(task, new Object());
    }


    public interface PostResult {
        void result(Object result);
    }

    /**
     * Runs on a background thread, so it must not touch views; PostResult is then called on the
     * main thread.
     */
    public interface DoTask {
        Object task();
    }
}
