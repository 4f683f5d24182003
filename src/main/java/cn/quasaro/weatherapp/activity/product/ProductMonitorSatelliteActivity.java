/*
 * Fetches a list of satellite images and plays them as a slideshow in a ViewPager, with a SeekBar
 * and a time label kept in step. RetrieveData fills the parallel lists imgList and times on a
 * background thread; index i in both matches pager page i and seekbar progress i. togglePlaying
 * starts a Timer whose PlayTimerTask posts message 1 to handler on the main thread, which calls
 * ShowNextPic to advance and wrap. Starting to zoom an image stops playback, and onDestroy stops
 * it as well.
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

public class ProductMonitorSatelliteActivity extends BaseActivity implements View.OnClickListener, ZoomImageView.OnImageZoomedListener {

    private static final String TAG = ProductMonitorSatelliteActivity.class.getSimpleName();
    ViewPager viewpager_monitor;
    TextView txt_image_time;
    SeekBar seekbar;
    ImageView btnPlay;
    /**
     * Parsed response from the last successful fetch; only doInBackground uses it to fill imgList
     * and times.
     */
    ImageDataList imageDataList;
    /**
     * Full image URLs, oldest-first in pager order; times holds the matching labels at the same
     * indexes.
     */
    List<String> imgList = new ArrayList<>();
    List<String> times = new ArrayList<>();

    /**
     * True while timer is scheduled; togglePlaying is the only place that changes both.
     */
    boolean playing = false;
    Timer timer;

    /**
     * Any message starts playback through play(), which does nothing if already playing.
     */
    public Handler playHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "开始播放");
            play();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_satellite);
        setTitle("卫星云图");
        setSns(true);
        viewpager_monitor = (ViewPager) findViewById(R.id.viewpager_monitor);
        txt_image_time = (TextView) findViewById(R.id.txt_image_time);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded, because ShowNextPic and the page listener set
                // progress themselves and would otherwise feed back into ShowPosition.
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
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int i) {
                // onPostExecute sets the seekbar max to imgList.size() - 1, so a page index within
                // the max also lies within times.
                if (i <= seekbar.getMax()) {
                    txt_image_time.setText(times.get(i));
                    seekbar.setProgress(i);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // ImageUtils is initialized here, before RetrieveData or the adapter make any LoadImg
        // call.
        ImageUtils.Init(this);
        this.RetrieveData();
    }


    public class MonitorSatelliteViewPageAdapter extends PagerAdapter {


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
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // Each page is a ZoomImageView reporting to this activity, so a zoom gesture reaches
            // onZoomBegin and stops playback.
            ZoomImageView imageView = new ZoomImageView(ProductMonitorSatelliteActivity.this);
            String url = imgList.get(position);
            ImageUtils.LoadImg(url, imageView);
            imageView.setZoomedListener(ProductMonitorSatelliteActivity.this);
            container.addView(imageView);
            return imageView;
        }
    }

    public void RetrieveData() {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // An empty status means failure; only "OK" makes onPostExecute install the
                // adapter.
                String status = "";
                if (!ConfigUtils.haveInternet(ProductMonitorSatelliteActivity.this)) {
                    //无网络
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);

                } else {

                    String t = TimeUtils.GetTimeStamp(ProductMonitorSatelliteActivity.class.getName());
                    String result = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.quasaro.cn/mdsx/api/data/satellite?t=%s", t), "UTF-8");

                    if (result == null) {
                        status = "";
                    } else {
                        String content = Encoder.DecryptCompressedBase64(ProductMonitorSatelliteActivity.this, result);
                        if (Converter.isEmpty(content)) {
                            status = "";
                        } else {
                            imageDataList = JSON.parseObject(content, ImageDataList.class);
                            if (imageDataList == null) {
                                Log.i(TAG, "解析错误: " + content);
                                status = "";
                            } else {
                                // Both lists are rebuilt from scratch on each fetch so their
                                // indexes stay paired.
                                imgList.clear();
                                times.clear();

                                if (imageDataList != null && imageDataList.getDataList() != null) {
                                    // At most nine entries are used, in reverse order: with 12
                                    // entries, max is 9 and i runs from 8 down to 0, so entry 8
                                    // becomes index 0 and entry 0 becomes index 8.
                                    int max = Math.min(imageDataList.getDataList().size(), 9);
                                    for (int i = max - 1; i >= 0; i--) {
                                        String filename = imageDataList.getDataList().get(i).getImgPath();
                                        // Parsing and formatting both use GMT+8, so only the text
                                        // layout of the product time changes, not the clock value.
                                        String localTime = Converter.Date2String(
                                                Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(), "yyyyMMdd HH:mm", TimeZone.getTimeZone("GMT+8:00")),
                                                "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                                        // The relative image path is prefixed with the image host
                                        // to form the URL the pager loads.
                                        filename = "http://image.quasaro.cn" + filename;
                                        imgList.add(filename);
                                        times.add(String.format("时间：%s", localTime));
                                    }

                                    if (imgList.size() > 0) {
                                        // Starts loading the last entry early, since it is the
                                        // page the pager opens on.
                                        ImageUtils.LoadImg(imgList.get(imgList.size() - 1));
                                    }
                                    status = "OK";
                                } else
                                    status = "";
                            }
                        }


                    }
                }
                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                // On failure the seekbar is collapsed to a single position and the pager keeps
                // whatever adapter it had.
                if (!result.equals("OK") || imgList.isEmpty()) {
                    //无数据
                    seekbar.setMax(0);
                    seekbar.setProgress(0);
                    indicator.dismiss();
                } else {
                    viewpager_monitor.setAdapter(new MonitorSatelliteViewPageAdapter());
                    // Opens on the last image; with 9 images the seekbar range is 0 to 8 and both
                    // start at 8.
                    viewpager_monitor.setCurrentItem(imgList.size() - 1);
                    seekbar.setMax(imgList.size() - 1);
                    seekbar.setProgress(imgList.size() - 1);
                    txt_image_time.setText(times.get(imgList.size() - 1));
                    indicator.dismiss();

                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Advances one frame and wraps after the last, e.g. with max 8, progress 8 goes to 0; the
     * label and pager then follow the new progress, the pager without a scroll animation.
     */
    public void ShowNextPic() {
        if (seekbar.getProgress() < seekbar.getMax()) {
            seekbar.setProgress(seekbar.getProgress() + 1);
        } else {
            seekbar.setProgress(0);
        }

        if (seekbar.getProgress() < times.size()) {
            txt_image_time.setText(times.get(seekbar.getProgress()));
        }
        if (imgList != null && seekbar.getProgress() < imgList.size()) {
            viewpager_monitor.setCurrentItem(seekbar.getProgress(), false);
        }
    }

    /**
     * Runs on the main thread, so timer ticks can update views here; only message code 1 advances
     * the frame.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                ShowNextPic();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each of the three updates is bounds-checked on its own, so an index past one list still
     * updates the others.
     */
    public void ShowPosition(int i) {
        if (i <= seekbar.getMax())
            seekbar.setProgress(i);
        if (i < imgList.size())
            viewpager_monitor.setCurrentItem(i, false);
        if (i < times.size())
            txt_image_time.setText(times.get(i));
    }

    /**
     * Runs on the Timer's own thread, so it touches no views and only posts message 1 to handler.
     */
    private class PlayTimerTask extends TimerTask {

        public void run() {
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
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

    /**
     * Stopping cancels and drops the Timer so the next start makes a new one; starting requires at
     * least one image and uses Constants.PLAY_INTERVAL as both the first delay and the period.
     */
    public void togglePlaying() {
        if (playing) {
            timer.cancel();
            timer = null;
            btnPlay.setImageResource(R.mipmap.green_play);
            playing = false;
        } else {
            if (imgList != null && !imgList.isEmpty()) {
                timer = new Timer();
                timer.schedule(new PlayTimerTask(), Constants.PLAY_INTERVAL, Constants.PLAY_INTERVAL);
                playing = true;
                btnPlay.setImageResource(R.mipmap.green_pause);
            } else {
                Toast.makeText(this, "对不起，当前无数据，无法播放。请稍后再试。", Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    public void onClick(View view) {
        togglePlaying();
    }

    /**
     * Playback stops as soon as the user starts zooming, so the zoomed page is not swapped away.
     */
    @Override
    public void onZoomBegin() {
        this.stop();
    }

    @Override
    public void onDataRefresh() {

    }

    @Override
    protected void onDestroy() {
        // Stopping here cancels the Timer so it does not keep posting frames after the activity is
        // destroyed.
        stop();
        super.onDestroy();
    }

    @Override
    public void onZooming(RectF rectf) {

    }

    @Override
    public void onZoomEnd() {

    }


    @Override
    public void onMoved(RectF rectF) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the activity result to UMShareAPI so its share flows receive their callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


}
