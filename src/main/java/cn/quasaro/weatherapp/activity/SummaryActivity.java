/*
 * Builds the home screen from a layout stored as JSON in shared preferences. BuildSummaryLayout
 * parses that JSON, and FullFillProductContainer turns its monitor and forecast sections into rows
 * of tappable product tiles with thin separator lines between them. Each tile carries its item as
 * a view tag, which productOnClickListener reads to clear the tile's new badge and open the
 * activity named by the item's class name. Lifecycle calls are passed on to the weather info
 * widget. A pull refresh reloads the weather and news widgets and polls until both stop loading,
 * and the back key needs two presses within two seconds to finish every registered activity.
 */
package cn.quasaro.weatherapp.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.SummaryLayout;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.product.BaseActivity;
import cn.quasaro.weatherapp.activity.update.CheckVersionUtils;
import cn.quasaro.weatherapp.activity.widgets.SummaryTopNews;
import cn.quasaro.weatherapp.activity.widgets.SummaryWeatherInfo;
import cn.quasaro.weatherapp.app.WeatherApp;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends BaseActivity, which registers this screen in the application's activity list and
 * supplies the custom title bar and the pull-to-refresh header used here.
 */
public class SummaryActivity extends BaseActivity {
    private static final String TAG = SummaryActivity.class.getSimpleName();

    SummaryWeatherInfo summaryWeatherInfo;
    SummaryTopNews summaryTopNews;
    /**
     * Created in onCreate before BuildSummaryLayout reads the stored layout, and used again by the
     * click listener to store seen update codes.
     */
    SharedPreferenceUtils pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);

        // Installs the custom title bar, and setTitle wires its back button to onBackPressed; that
        // listener is cleared again below.
        setTitle("中央气象台");

        // Must follow setContentView because it looks up the refresh layout in the inflated
        // content; from then on a completed pull reaches onDataRefresh.
        setRefreshEnable(true);    // 启用 swipe refresh layout


        pref = new SharedPreferenceUtils(this);

        //---返回
        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        // Removes the back handler that setTitle installed, so on this screen the button only
        // shows the logo.
        btnBack.setOnClickListener(null);
        btnBack.setImageResource(R.mipmap.logo_white);
        //---更多
        ImageView btnMore = (ImageView) findViewById(R.id.btnMore);
        btnMore.setImageResource(R.mipmap.user);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //---跳转至更多界面
                ActivityUtils.activitySwitch(SummaryActivity.this, SettingActivity.class, true);
            }
        });

        summaryWeatherInfo = (SummaryWeatherInfo) findViewById(R.id.summaryWeatherInfo);
        summaryTopNews = (SummaryTopNews) findViewById(R.id.summaryTopNews);

        //---生成Summary界面产品列表
        BuildSummaryLayout();

        //---检查版本
        CheckVersion();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    //---生成Summary列表
    private void BuildSummaryLayout() {
        //---初始化加载图片组件
        ImageUtils.Init(this);
        //---从Preferences中获取Json格式布局
        String strLayout = pref.getString("Layout");
        // The stored JSON must hold both a monitor and a forecast section, since both are passed
        // on below and their rows and columns are read without checks.
        SummaryLayout layout = JSON.parseObject(strLayout, SummaryLayout.class);

        LinearLayout layout_summary_monitor_container = (LinearLayout) findViewById(R.id.layout_summary_monitor_container);
        LinearLayout layout_summary_forecast_container = (LinearLayout) findViewById(R.id.layout_summary_forecast_container);

        //---填充监测产品列表
        this.FullFillProductContainer(layout_summary_monitor_container, layout.getMonitor());

        //---填充预报产品列表
        this.FullFillProductContainer(layout_summary_forecast_container, layout.getForecast());
    }

    //---填充产品大栏目列表容器
    public void FullFillProductContainer(LinearLayout layout_summary_section_container, SummaryLayout.SectionBean section) {

        // Items are laid out row by row, and the item for a cell sits at index cols * row + col.
        // With 2 rows and 3 columns the bottom-right tile is item 5, so the items list needs at
        // least rows * cols entries.
        int rows = section.getRows();
        int cols = section.getCols();

        //---分隔符粗细
        int sepSize = Converter.dip2px(this, 1);


        //---行循环
        for (int row = 0; row < rows; row++) {

            //---创建行
            LinearLayout line = new LinearLayout(this);
            // Each row is a horizontal strip as wide as the container; tiles and vertical
            // separators are appended to it in column order.
            line.setOrientation(LinearLayout.HORIZONTAL);

            LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            line.setLayoutParams(lpRow);


            //---列循环
            for (int col = 0; col < cols; col++) {
                //---循环读取产品
                SummaryLayout.SectionBean.ItemsBean item = section.getItems().get(cols * row + col);

                //---创建视图
                RelativeLayout view = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_summary_item, null);

                //---填充视图内容
                ImageView image_product = (ImageView) view.findViewById(R.id.image_product);
                TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
                ImageView image_product_new = (ImageView) view.findViewById(R.id.image_product_new);

                // A tile with an empty title hides its text view; the title must be non-null
                // because isEmpty is called on it directly.
                if (item.getTitle().isEmpty()) {
                    txt_title.setVisibility(View.GONE);
                } else {
                    txt_title.setText(item.getTitle());
                }

                // Relies on ImageUtils.Init having run at the start of BuildSummaryLayout.
                ImageUtils.LoadImg(item.getIcon(), image_product);

                // The new badge shows only when the item has a positive update code that is
                // greater than the code last stored for its activity. With update code 3 and a
                // stored 2 the badge appears; after a click stores 3, it stays hidden on later
                // builds.
                if (item.getUpdateCode() > 0 && pref.getInt("UpdateProductCode_" + item.getActivity()) < item.getUpdateCode()) {
                    image_product_new.setVisibility(View.VISIBLE);
                } else {
                    image_product_new.setVisibility(View.GONE);
                }

                //---将视图放入兄弟视图队列中
                int height = Converter.dip2px(this, 80);
                // Zero width with weight 1 gives every tile in a row an equal share of the width
                // left after the separators, at a fixed height of 80 dp.
                LinearLayout.LayoutParams lpProduct = new LinearLayout.LayoutParams(
                        0, height, 1f);
                view.setLayoutParams(lpProduct);
                line.addView(view);

                //---添加标签
                view.setTag(item);

                //---启用点击监听
                if (!item.getActivity().isEmpty()) {
                    // Tiles with an empty activity still get their tag but no listener, so tapping
                    // them does nothing.
                    view.setOnClickListener(productOnClickListener);
                }

                //---设置包裹之间的竖分割线
                if (col < (cols - 1)) {
                    // A one-dp vertical line follows every tile except the last, so a row of three
                    // tiles gets two separators.
                    LinearLayout sepMin = new LinearLayout(this);
                    sepMin.setBackgroundColor(Color.parseColor("#dfdfdf"));
                    LinearLayout.LayoutParams lpMin = new LinearLayout.LayoutParams(
                            sepSize, LinearLayout.LayoutParams.MATCH_PARENT);
                    sepMin.setLayoutParams(lpMin);
                    line.addView(sepMin);
                }
            }   //---列循环结束

            //---将行控件放入父容器中
            layout_summary_section_container.addView(line);

            //---设置包裹之间的横分割线
            LinearLayout spMax = new LinearLayout(this);
            // A one-dp horizontal line follows every row, including the last, so a section with
            // two rows adds four children to the container.
            spMax.setBackgroundColor(Color.parseColor("#dfdfdf"));
            LinearLayout.LayoutParams lpMax = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, sepSize);
            spMax.setLayoutParams(lpMax);
            layout_summary_section_container.addView(spMax);
        }
    }

    // 产品点击事件监听
    public View.OnClickListener productOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag was set to the tile's item in FullFillProductContainer, so this listener is
            // meant only for those tile views.
            SummaryLayout.SectionBean.ItemsBean item = (SummaryLayout.SectionBean.ItemsBean) v.getTag();
            Log.i(TAG, "Click Product: " + item.getTitle());

            if (item.getUpdateCode() > 0) {
                // Storing the item's update code makes the badge test in FullFillProductContainer
                // false until the item gets a higher code. The badge in the clicked tile is hidden
                // at once, so the change shows without rebuilding the list.
                pref.putInt("UpdateProductCode_" + item.getActivity(), item.getUpdateCode());

                ImageView image_product_new = (ImageView) v.findViewById(R.id.image_product_new);
                if (image_product_new.getVisibility() == View.VISIBLE)
                    image_product_new.setVisibility(View.GONE);
            }

            try {
                if (!item.getActivity().isEmpty()) {
                    // The activity field is a fully qualified class name loaded by reflection. An
                    // unknown name throws, the error is logged and the user stays on this screen.
                    Class clazz = Class.forName(item.getActivity());
                    ActivityUtils.activitySwitch(SummaryActivity.this, clazz, true);
                }
            } catch (Exception ex) {
                Log.e(TAG, "跳转错误：" + ex.getMessage(), ex);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Summary Activity resumed");
        // Views get no activity lifecycle callbacks, so resume, pause and stop are passed on to
        // the weather widget by hand.
        summaryWeatherInfo.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "Summary Activity paused");
        summaryWeatherInfo.onPause();
    }

    @Override
    protected void onStop() {
        summaryWeatherInfo.onStop();
        super.onStop();
    }

    public void CheckVersion() {
        // A new checker is created on each call and given this activity as its context.
        CheckVersionUtils util = new CheckVersionUtils();
        util.checkVersion(this);
    }

    /**
     * Set by the first back press and cleared by a timer; a second press while it is still set
     * closes the app.
     */
    private Boolean blnIsExit = false;

    @Override
    public void onBackPressed() {
        if (!blnIsExit) {
            blnIsExit = true;
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            // 2秒后重置退出标记
            Timer tExit = new Timer();
            // After 2000 ms the flag falls back to false, so two presses more than two seconds
            // apart each just show the toast again.
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    blnIsExit = false;
                }
            }, 2000);
        } else {
            // 关闭这个app中所有的activity
            WeatherApp app = (WeatherApp) getApplication();
            // The list holds every BaseActivity added in its onCreate and not yet removed in its
            // onDestroy, so finishing each one closes all of the app's screens.
            List<Activity> lists = app.activities;
            Iterator<Activity> iterator = lists.iterator();
            while (iterator.hasNext()) {
                Activity a = iterator.next();
                a.finish();
            }
        }
    }

    @Override
    public void onDataRefresh() {

        //---刷新天气信息
        summaryWeatherInfo.refresh();

        //---刷新重点新闻
        summaryTopNews.refresh();

        // Polls every 500 ms, starting after 500 ms, until neither widget reports loading. For
        // example, if both finish at 1.2 s, the check at 1.5 s cancels the timer and ends the
        // refresh.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "检查状态");

                //---判断当前所有加载是否结束
                if (summaryTopNews.isLoading || summaryWeatherInfo.isLoading) {
                    return;
                }

                timer.cancel();
                // This runs on the timer thread. refreshFinished only posts a message to a handler
                // bound to the thread that built the activity, and that handler stops the spinner.
                refreshFinished();
            }
        }, 500, 500);
    }
}
