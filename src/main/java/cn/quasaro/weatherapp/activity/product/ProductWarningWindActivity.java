/*
 * Shows a sequence of wind-and-cooling images with their update times, one page each, in a
 * swipeable pager tied to a seek bar and a play button. A background task downloads the list,
 * decrypts it, parses it and fills two parallel lists, imgList and times, on a worker thread. On
 * the UI thread it then attaches the pager adapter and sets the seek bar to match. Playback uses a
 * Timer whose task only posts a message; a main-thread Handler then moves pager, seek bar and time
 * label forward together. The pager, seek bar and text are kept in step by ShowPosition,
 * ShowNextPic and the page listener, so all three must use the same index into the lists.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Intent;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.widgets.ZoomImageView;

import com.alibaba.fastjson.JSON;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ProductWarningWindActivity extends BaseActivity implements View.OnClickListener, ZoomImageView.OnImageZoomedListener {
    private static final String TAG = ProductWarningWindActivity.class.getSimpleName();

    ViewPager viewpager_monitor;
    ImageDataList imageDataList;
    TextView txt_image_time;
    //图片路径
    List<String> imgList = new ArrayList<>();
    //图片时间
    List<String> times = new ArrayList<>();


    LinearLayout layout_play_controller;
    SeekBar seekbar;
    ImageView btnPlay;
    /**
     * Playback is running exactly when playing is true and timer holds a scheduled Timer; only
     * togglePlaying changes either, so play and stop go through it.
     */
    boolean playing = false;
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_warning_wind);
        setTitle("大风降温");
        setSns(true);
        viewpager_monitor = (ViewPager) findViewById(R.id.viewpager_monitor);
        txt_image_time = (TextView) findViewById(R.id.txt_image_time);

        layout_play_controller = (LinearLayout) findViewById(R.id.layout_play_controller);
        layout_play_controller.setVisibility(View.GONE);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //用户手动拖动
                if (fromUser)
                    ShowPosition(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        viewpager_monitor.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // After a successful load the seek bar max is imgList.size() - 1, so this check
                // keeps the index valid for times as well.
                if (position <= seekbar.getMax()) {
                    txt_image_time.setText(times.get(position));
                    seekbar.setProgress(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ImageUtils.Init(this);
        RetrieveData();
    }

    public void RetrieveData() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Returning "" here and on every other failure sends onPostExecute down its reset
                // branch instead of building the pager.
                if (!ConfigUtils.haveInternet(ProductWarningWindActivity.this)) {
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }
                String t = TimeUtils.GetTimeStamp(ProductMonitorSatelliteActivity.class.getName());
                String url = String.format("https://mds.provider.example/mdsx/api/data/wind/list?t=%s", t);
                String json = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");
                if (json == null)
                    return "";
                //解密
                json = Encoder.DecryptCompressedBase64(ProductWarningWindActivity.this, json);
                if (Converter.isEmpty(json))
                    return "";

                // The result is assigned to the field before the null check, so a failed parse
                // leaves imageDataList null and the task stops before touching the lists.
                imageDataList = JSON.parseObject(json, ImageDataList.class);
                if (imageDataList == null) {
                    Log.i(TAG, "解析错误: " + json);
                    return "";
                }
                // The lists are cleared and refilled off the UI thread; the adapter only reads
                // them after onPostExecute sets it, which happens after this method returns.
                imgList.clear();
                times.clear();
                if (imageDataList == null || imageDataList.getDataList() == null) {
                    return "";
                }
                // An empty list still yields one placeholder page and label, so the count becomes
                // 1 and onPostExecute hides the play controls.
                if (imageDataList.getDataList() == null || imageDataList.getDataList().size() < 1) {
                    imgList.add("assets://large_nodata.jpg");
                    times.add("当前无预报产品");
                } else {
                    // Walking from the end reverses the server order. For server items [A, B, C]
                    // the lists become [C, B, A], and the pager opens on index 2, which is A, the
                    // server's first entry.
                    for (int i = imageDataList.getDataList().size() - 1; i >= 0; i--) {
                        String imgUrl = imageDataList.getDataList().get(i).getImgPath();
                        // The update date is read as "yyyy-MM-dd HH:mm:ss" in GMT+8 and written
                        // back in the same zone with the seconds dropped.
                        String time = Converter.Date2String(Converter.String2Date(imageDataList.getDataList().get(i).getUpdateDate(), "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("GMT+8:00")), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                        imgUrl = "http://image.provider.example" + imgUrl;
                        imgList.add(imgUrl);
                        times.add(String.format("更新时间：%s", time));
                    }
                }
                if (imgList.size() > 0) {
                    // This preloads the last image, which is the page the pager opens on.
                    ImageUtils.LoadImg(imgList.get(imgList.size() - 1));
                }
                return "OK";
            }

            @Override
            protected void onPostExecute(String result) {
                // On failure the seek bar is reset to 0/0 and any previous adapter stays in place.
                if (!result.equals("OK")) {
                    seekbar.setMax(0);
                    seekbar.setProgress(0);
                    indicator.dismiss();
                    return;
                }
                // The play controls appear only when there is more than one image to step through.
                if (imgList.size() <= 1) {
                    layout_play_controller.setVisibility(View.GONE);
                } else {
                    layout_play_controller.setVisibility(View.VISIBLE);
                }
                viewpager_monitor.setAdapter(new WarningWindViewPageAdapter());
                viewpager_monitor.setCurrentItem(imgList.size() - 1);
                // The seek bar range 0..size-1 matches the pager indexes one to one, so progress
                // can be used directly as a page index.
                seekbar.setMax(imgList.size() - 1);
                seekbar.setProgress(imgList.size() - 1);
                txt_image_time.setText(times.get(imgList.size() - 1));
                indicator.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Advances one step and wraps to the start. With max 3, progress 3 goes to 0, and progress 1
     * goes to 2. The label and page then follow the new progress.
     */
    public void ShowNextPic() {
        if (seekbar.getProgress() < seekbar.getMax())
            seekbar.setProgress(seekbar.getProgress() + 1);
        else
            seekbar.setProgress(0);

        if (seekbar.getProgress() < times.size())
            txt_image_time.setText(times.get(seekbar.getProgress()));

        if (imgList != null && (seekbar.getProgress() < imgList.size())) {
            // The jump is made without animation so that timed playback switches frames at once.
            viewpager_monitor.setCurrentItem(seekbar.getProgress(), false);
        }
    }

    /**
     * Called for user drags on the seek bar; each target is bounds-checked separately, so an
     * out-of-range position changes none of the three views.
     */
    public void ShowPosition(int position) {
        if (position <= seekbar.getMax())
            seekbar.setProgress(position);

        if (position < imgList.size())
            viewpager_monitor.setCurrentItem(position, false);

        if (position < times.size()) {
            txt_image_time.setText(times.get(position));
        }
    }

    public void play() {
        if (!playing)
            togglePlaying();
    }

    public void stop() {
        if (playing)
            togglePlaying();
    }

    public void togglePlaying() {
        if (playing) {
            timer.cancel();
            timer = null;
            btnPlay.setImageResource(R.mipmap.green_play);
            playing = false;
        } else {
            // Starting needs at least one entry; before the first successful load the lists are
            // empty, and only a toast is shown.
            if (imgList != null && !imgList.isEmpty()) {
                timer = new Timer();
                // The delay and the period are both PLAY_INTERVAL, so the first frame change comes
                // one interval after the press.
                timer.schedule(new PlayTimerTask(), Constants.PLAY_INTERVAL, Constants.PLAY_INTERVAL);
                playing = true;
                btnPlay.setImageResource(R.mipmap.green_pause);
            } else {
                Toast.makeText(this, "对不起，当前无数据，无法播放。请稍后再试。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDataRefresh() {

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer here stops further messages from reaching the handler after the
        // activity is gone.
        stop();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        togglePlaying();
    }

    @Override
    public void onZoomBegin() {
        // Zooming pauses playback so the frame under the user's fingers does not change
        // mid-gesture.
        stop();
    }

    @Override
    public void onZooming(RectF rect) {

    }

    @Override
    public void onMoved(RectF rect) {

    }

    @Override
    public void onZoomEnd() {

    }

    /**
     * Any message, whatever its content, starts playback if it is not already running.
     */
    public Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "开始播放");
            play();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * run executes on the Timer's own thread, so it must not touch views; it only hands a what = 1
     * message to the handler.
     */
    private class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    /**
     * Created as a field during activity construction on the main thread, this handler runs
     * ShowNextPic where view updates are allowed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1)
                ShowNextPic();
            super.handleMessage(msg);
        }
    };

    public class WarningWindViewPageAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomImageView imageView = new ZoomImageView(ProductWarningWindActivity.this);
            // Each page gets a new ZoomImageView that loads its URL and reports zoom events back
            // to this activity.
            String url = imgList.get(position);
            ImageUtils.LoadImg(url, imageView);
            imageView.setZoomedListener(ProductWarningWindActivity.this);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return imgList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager rebuild every page whenever the adapter's
            // data is reported as changed.
            return POSITION_NONE;
        }
    }


}
