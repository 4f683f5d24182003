/*
 * Collects feedback text and submits it in the background through ApiCaller, showing the inherited
 * progress indicator while the request runs. Blank input is rejected with a toast before any task
 * starts. On a 200 response it thanks the user and finishes the two most recently registered
 * activities in the application's list. Otherwise it asks the user to retry later.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.quasaro.network.ApiCaller;
import cn.quasaro.network.HttpResponse;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.BaseActivity;
import cn.quasaro.weatherapp.app.WeatherApp;

import java.util.List;

public class FeedbackActivity extends BaseActivity {
    EditText txtContent;
    private final String TAG = FeedbackActivity.class.getSimpleName();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("意见反馈");
        txtContent = (EditText)findViewById(R.id.txtContent);
        InitToolbar();
    }

    public void InitToolbar() {
        LinearLayout btnSubmit = (LinearLayout) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses trimmed text, and the trimmed text is what gets submitted.
                if(txtContent.getText().toString().trim().isEmpty()){
                    Toast.makeText(getApplicationContext(), "请输入反馈意见", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        new SubmitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, txtContent.getText().toString().trim());
                    }catch(Exception ex) {
                        Toast.makeText(getApplicationContext(),"网络故障，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onDataRefresh() {

    }

    public class SubmitTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            indicator.ShowIndicator();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            HttpResponse result = ApiCaller.SubmitFeedback(FeedbackActivity.this, params[0]);
            // Only a code of exactly 200 counts as success; any other code, such as 201, takes the
            // failure branch.
            return result.getCode() == 200;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            indicator.dismiss();
            if(result) {
                Toast.makeText(getApplicationContext(),"我们已收到您的意见，感谢你的参与！", Toast.LENGTH_SHORT).show();
                // Expects at least two entries in the list. Each finish is followed by removing
                // that same last entry, so the second pair acts on the activity that was next
                // below it.
                List<Activity> activityList = ((WeatherApp) getApplication()).activities;
                activityList.get(activityList.size()-1).finish();
                activityList.remove(activityList.size()-1);
                activityList.get(activityList.size()-1).finish();
                activityList.remove(activityList.size()-1);
            } else {
                Toast.makeText(getApplicationContext(),"对不起，网络故障，您的意见未能提交，请稍后重试。", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
