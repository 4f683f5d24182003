/*
 * Base class for the app's screens. onCreate registers each activity in the application's activity
 * list, which onDestroy removes it from, and requests a custom title that setTitle later fills
 * with text and a back button. Subclasses that call setRefreshEnable(true) get a pull-to-refresh
 * header whose text and spinner follow the pull callbacks. A completed pull calls the subclass's
 * onDataRefresh, which must call refreshFinished once its data is in so the handler stops the
 * refresh animation. setSns turns the title bar's right button into a share button that hides the
 * map, time and rain controls while the share object is built.
 */
package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.utils.IndicatorUtils;
import cn.quasaro.utils.Sns;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.MapViewController;
import cn.quasaro.weatherapp.activity.widgets.SelectorTimesX;
import cn.quasaro.weatherapp.activity.widgets.SuperSwipeRefreshLayout;
import cn.quasaro.weatherapp.app.WeatherApp;

public abstract class BaseActivity extends Activity implements SuperSwipeRefreshLayout.OnPullRefreshListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    protected IndicatorUtils indicator;

    /**
     * Stays null unless setRefreshEnable(true) runs, and the header views below are assigned only
     * there too, so the pull callbacks depend on that call.
     */
    protected SuperSwipeRefreshLayout refresh_layout = null;
    protected ImageView refresh_header_icon;
    protected TextView refresh_header_title;
    protected ProgressBar refresh_header_progressBar;

    protected boolean enableRefresh = false;
    /**
     * Set when a pull starts a refresh; refreshFinished stops the animation only while this is
     * true.
     */
    protected boolean isInRefreshing = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which subclasses call after super.onCreate, because a
        // window feature cannot be requested once content is set.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        WeatherApp weatherApp = (WeatherApp) this.getApplication();
        // SummaryActivity walks this list to finish every screen when the user exits.
        weatherApp.activities.add(this);

        indicator = new IndicatorUtils(this);
    }

    public void setTitle(String title) {
        // Called by subclasses after setContentView; it puts the custom title layout in place
        // before its title and back button are looked up.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_product_title);
        TextView txtView = (TextView) findViewById(R.id.txtTitle);
        txtView.setText(title);

        //---返回
        ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void setRefreshEnable(boolean refresh) {
        enableRefresh = refresh;
        if (enableRefresh) {
            // Needs the content view to contain a SuperSwipeRefreshLayout with this id, so it must
            // be called after setContentView.
            refresh_layout = (SuperSwipeRefreshLayout) findViewById(R.id.refresh_layout);

            View header = View.inflate(this, R.layout.layout_pull_refresh_header, null);
            refresh_header_icon = (ImageView) header.findViewById(R.id.refresh_header_icon);
            refresh_header_title = (TextView) header.findViewById(R.id.refresh_header_title);
            refresh_header_progressBar = (ProgressBar) header.findViewById(R.id.refresh_header_progressBar);
            refresh_layout.setHeaderView(header);

            refresh_layout.setOnPullRefreshListener(this);
        }
    }

    public void BackToPreview() {
        // Uses the same exit animation as onBackPressed, for screens that finish themselves.
        overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        WeatherApp weatherApp = (WeatherApp) this.getApplication();
        weatherApp.activities.remove(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.inout_0, R.anim.out_lefttoright);
    }

    @Override
    public void onPullDistance(int distance) {
    }

    @Override
    public void onPullEnable(boolean enable) {
        // true means the pull has gone far enough to refresh on release; false resets the header
        // to its idle icon and text.
        if (enable) {
            refresh_header_title.setText("松手刷新数据");
        } else {
            refresh_header_progressBar.setVisibility(View.GONE);
            refresh_header_icon.setVisibility(View.VISIBLE);
            refresh_header_title.setText("下拉刷新数据");
        }
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "on refresh");

        // The header switches to the spinner even when refresh is disabled, but onDataRefresh runs
        // only when it is enabled.
        refresh_header_progressBar.setVisibility(View.VISIBLE);
        refresh_header_icon.setVisibility(View.GONE);
        refresh_header_title.setText("正在刷新数据...");

        if (enableRefresh) {
            isInRefreshing = true;
            onDataRefresh();
        }
    }

    public abstract void onDataRefresh();

    /**
     * Created along with the activity, so its messages run on that thread and refreshFinished may
     * be called from a timer or worker thread. Message 0 stops the refresh animation; other codes
     * are ignored.
     */
    public class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    refresh_layout.setRefreshing(false);
                    break;
            }
        }
    }

    public RefreshHandler refreshHandler = new RefreshHandler();

    public void refreshFinished() {
        // Nothing is sent unless a pull started the refresh.
        if (isInRefreshing)
            refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Shows a toast only for the no-network error code from Constants and ignores every other
     * message.
     */
    public Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1025: 网络不可用
            if (msg.what == Constants.errorCode_NoNetwork)
                Toast.makeText(BaseActivity.this, "对不起，网络暂时不可用，请稍后再试", Toast.LENGTH_SHORT).show();
        }
    };



    public void setSns(boolean enable) {
        if (enable) {
            Log.i(TAG, "启动分享");
            // Makes the title bar's right button visible and turns it into a share button.
            ImageView btnMore = (ImageView) findViewById(R.id.btnMore);
            btnMore.setVisibility(View.VISIBLE);
            btnMore.setImageResource(R.mipmap.share);
            btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //---隐藏地图上的按钮
                    MapViewController mapViewController = (MapViewController) findViewById(R.id.mapViewController);
                    // Each control is looked up by id and may be missing from a given screen's
                    // layout, so every hide and restore step checks for null.
                    if (mapViewController != null) {
                        mapViewController.hideController();
                    }


                    //---隐藏时间选择控件
                    SelectorTimesX selector_times = (SelectorTimesX) findViewById(R.id.selector_times);
                    if (selector_times != null) {
                        selector_times.hideController();
                    }

                    //---雨量专题隐藏按钮任务
                    LinearLayout btnRainRank = (LinearLayout) findViewById(R.id.btnRainRank);
                    if (btnRainRank != null) {
                        btnRainRank.setVisibility(View.INVISIBLE);
                    }

                    LinearLayout btnRainSum = (LinearLayout) findViewById(R.id.btnRainSum);
                    if (btnRainSum != null) {
                        btnRainSum.setVisibility(View.INVISIBLE);
                    }

                    LinearLayout layoutRainThreshold = (LinearLayout) findViewById(R.id.layoutRainThreshold);
                    if (layoutRainThreshold != null) {
                        layoutRainThreshold.setVisibility(View.INVISIBLE);
                    }

                    LinearLayout legend_container = (LinearLayout) findViewById(R.id.legend_container);
                    if (legend_container != null) {
                        legend_container.setVisibility(View.INVISIBLE);
                    }


                    // The Sns object is built while those controls are hidden, and ShareContent is
                    // called only after they are shown again.
                    Sns sns = new Sns(BaseActivity.this);

                    //---恢复地图上的按钮控制
                    if (mapViewController != null) {
                        mapViewController.restoreController();
                    }

                    //---恢复时间选择控件
                    if (selector_times != null) {
                        selector_times.restoreController();
                    }

                    //---雨量专题恢复按钮任务
                    if (btnRainRank != null) {
                        btnRainRank.setVisibility(View.VISIBLE);
                    }

                    if (btnRainSum != null) {
                        btnRainSum.setVisibility(View.VISIBLE);
                    }

                    if (layoutRainThreshold != null) {
                        layoutRainThreshold.setVisibility(View.VISIBLE);
                    }

                    if (legend_container != null) {
                        legend_container.setVisibility(View.VISIBLE);
                    }

                    sns.ShareContent("");
                }
            });
        }
    }

    public String GetSharedUrl() {
        return null;
    }
}
