/*
 * Builds a settings list in which each row is a map of "key", "icon", "title" and "type", built
 * once by getData. Tapping a row, or the button at its end, posts a Message whose what is the
 * row's key to handler. The handler runs the update check, opens the feedback or about screen, or
 * asks whether to log out; the account row's key matches no case, so tapping it does nothing.
 * Logging out clears the stored login values, finishes every activity the application tracks and
 * switches to the login screen.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.adapter.ViewHolder;
import cn.quasaro.weatherapp.activity.product.BaseActivity;
import cn.quasaro.weatherapp.activity.update.CheckVersionUtils;
import cn.quasaro.weatherapp.app.WeatherApp;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingActivity extends BaseActivity {

    /**
     * Created in onCreate before InitData, because getData reads the login phone number from it
     * when the list is first built.
     */
    SharedPreferenceUtils pref;
    private final String TAG = SettingActivity.class.getSimpleName();
    /**
     * These values are both row keys and Message.what codes; rows appear in the order getData adds
     * them, not in numeric order.
     */
    private final int ITEM_ACCOUNT = 0;
    private final int ITEM_SUBSCRIBE = 1;
    private final int ITEM_DOWNLOAD = 2;
    private final int ITEM_UPDATE = 3;
    private final int ITEM_FEEDBACK = 4;
    private final int ITEM_ABOUT = 5;
    private final int ITEM_EXIT = 6;

    /**
     * A Handler built without a looper uses the creating thread's looper; the activity is
     * constructed on the main thread, so the dialog and activity starts below run there.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ITEM_UPDATE:
                    UpdateApp();
                    break;
                case ITEM_FEEDBACK:
                    Feedback();
                    break;
                case ITEM_ABOUT:
                    About();
                    break;
                case ITEM_EXIT:
                    Exit();
                    break;
                // ITEM_ACCOUNT and any key without a case end here and are ignored.
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTitle("系统设置");
        pref = new SharedPreferenceUtils(this.getApplicationContext());
        InitData();
    }

    public void InitData() {
        ListView list = (ListView) findViewById(R.id.listView);
        SettingsAdapter mAdapter = new SettingsAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.v("MyListViewBase", "你点击了ListView条目" + position);//在LogCat中输出信息
                Message msg = new Message();
                // The key is stored as an Integer, turned into a string and parsed back; position
                // indexes the same cached list the adapter shows, so it matches the tapped row.
                msg.what = Integer.valueOf(getData().get(position).get("key").toString());
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    /**
     * Holds no data of its own; every method reads the activity's cached getData() list, so the
     * count and the rows always agree.
     */
    private class SettingsAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public SettingsAdapter(Context context) {

            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return getData().size();
        }

        @Override
        public Object getItem(int position) {
            return getData().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click paths use position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.v("MyListViewBase", "getView " + position + " " + convertView);

            // A recycled convertView carries its ViewHolder in its tag, so the child views are
            // looked up only once for each inflated row.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_setting_item, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.imgIcon);
                holder.title = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.button = (ImageView) convertView.findViewById(R.id.imgEnter);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Every field is set again on each call, because a recycled view may still show an
            // earlier row's icon, text or style.
            holder.image.setImageResource((Integer) getData().get(position).get("icon"));
            holder.title.setText(getData().get(position).get("title").toString());              //TextView设置文本用setText
            holder.key = getData().get(position).get("key").toString();

            // A type of "none", or any unknown type, leaves 0, and passing 0 to setImageResource
            // shows no button image; "enter" shows the enter arrow and "toggle" the on image.
            int imgRes = 0;
            //根据数据源的TYPE来设定按钮的图片
            if (getData().get(position).get("type").equals("none")) {
                imgRes = 0;
            } else if (getData().get(position).get("type").equals("enter")) {
                imgRes = R.mipmap.setting_enter;
            } else if (getData().get(position).get("type").equals("toggle")) {
                imgRes = R.mipmap.setting_on;
            }
            // The logout row hides its icon and centres larger text; the else branch restores the
            // normal look, since a recycled view may come from the logout row.
            if (Integer.valueOf(getData().get(position).get("key").toString()) == ITEM_EXIT) {
                holder.image.setVisibility(View.GONE);
                holder.title.setGravity(Gravity.CENTER);
                holder.title.setTextColor(Color.DKGRAY);
                holder.title.setTextSize(16);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.title.setGravity(Gravity.NO_GRAVITY);
                holder.title.setTextColor(Color.DKGRAY);
                holder.title.setTextSize(14);
            }

            holder.button.setImageResource(imgRes);
            // A new listener is made on each bind so that it captures this row's position.
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v("MyListViewBase", "你点击了按钮" + getData().get(position).get("title") + " " + getData().get(position).get("key"));

                    Message msg = new Message();
                    msg.what = Integer.valueOf(getData().get(position).get("key").toString());
                    msg.obj = v;
                    handler.sendMessage(msg);
                }
            });

            return convertView;
        }

    }

    /**
     * Row data is built on first use and then cached, so the phone number and version in the
     * titles stay fixed for the activity's lifetime.
     */
    private ArrayList<HashMap<String, Object>> listItem = null;

    /**
     * Adds five rows in this order: account, update check, feedback, about and logout. The account
     * and logout rows have type "none", so they show no button image.
     */
    private ArrayList<HashMap<String, Object>> getData() {
        if (listItem == null) {
            //准备要显示的数据
            listItem = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("key", ITEM_ACCOUNT);
            map.put("icon", R.mipmap.setting_account);
            map.put("title", "当前用户: " + pref.getString("LoginPhoneNum"));
            map.put("type", "none");
            listItem.add(map);

            map = new HashMap<String, Object>();
            map.put("key", ITEM_UPDATE);
            map.put("icon", R.mipmap.setting_update);
            map.put("title", "新版本检测 (当前版本：V" + GetVersionName() + ")");
            map.put("type", "enter");
            listItem.add(map);

            map = new HashMap<String, Object>();
            map.put("key", ITEM_FEEDBACK);
            map.put("icon", R.mipmap.setting_feedback);
            map.put("title", "意见反馈");
            map.put("type", "enter");
            listItem.add(map);

            map = new HashMap<String, Object>();
            map.put("key", ITEM_ABOUT);
            map.put("icon", R.mipmap.setting_about);
            map.put("title", "关于");
            map.put("type", "enter");
            listItem.add(map);

            map = new HashMap<String, Object>();
            map.put("key", ITEM_EXIT);
            map.put("icon", R.mipmap.setting_about);
            map.put("title", "退出登录");
            map.put("type", "none");
            listItem.add(map);
        }
        return listItem;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() so the leaving animation replaces the default
        // transition.
        this.overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
    }

    public void UpdateApp() {
        // Without an internet connection the tap does nothing and shows no message.
        if (ConfigUtils.haveInternet(this)) {
            CheckVersionUtils util = new CheckVersionUtils();
            util.CheckVersionBySelf(this);
        }
    }

    public void Feedback() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_righttoleft, R.anim.inout_0);
    }

    /**
     * Returns "" when package info can't be found, so the update row's title then ends with "V)".
     */
    public String GetVersionName() {
        PackageManager nPackageManager = getApplicationContext().getPackageManager();
        PackageInfo nPackageInfo;
        String versionName = "";
        try {
            nPackageInfo = nPackageManager.getPackageInfo(getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            versionName = nPackageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
        return versionName;
    }

    public void About() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.in_righttoleft, R.anim.inout_0);
    }

    /**
     * Only the positive button logs out; the negative button just closes the dialog.
     */
    public void Exit() {
        new AlertDialog.Builder(this).setTitle("信息提示框")
                .setMessage("确定退出当前用户？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {          //单击确定按钮的事件监听器
                        //清除用户信息
                        pref.putString("LoginToken", "");
                        // The static token is cleared along with the stored one, because
                        // SplashActivity decides between login and the main screen from the static
                        // field; LoginPhoneNum is kept.
                        pref.putString("LoginTitle", "");
                        pref.putString("LoginUserName", "");
                        SharedPreferenceUtils.token = "";

                        //关闭所有activity
                        WeatherApp weatherApp = (WeatherApp) getApplication();
                        // Each tracked activity is finished, and the list is then emptied so it
                        // keeps no references to finished activities.
                        for (Activity activity : weatherApp.activities) {
                            activity.finish();
                        }
                        weatherApp.activities.clear();

                        dialog.dismiss();
                        //退出当前用户，需要重新登录
                        ActivityUtils.activitySwitch(SettingActivity.this, MobileLoginActivity.class, false);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {     //单击取消按钮的事件监听器

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }
    /**
     * Left empty, so a data refresh does nothing on this screen.
     */
    @Override
    public void onDataRefresh() {

    }
}
