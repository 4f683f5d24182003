/*
 * Shows a sequence of temperature images as a swipeable animation that can also be played.
 * RetrieveData downloads and decrypts a JSON list off the UI thread and fills imgList and times in
 * the same loop, so index i of both lists describes the same frame; only after that does it
 * install the pager adapter and size the seek bar. The pager, the seek bar and the time label
 * share one index: dragging the bar calls ShowPosition, and swiping the pager updates the bar.
 * During playback a Timer posts ticks to handler, which calls ShowNextPic on the main thread;
 * playback is stopped in onDestroy.
 */
package cn.quasaro.weatherapp.activity.product;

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

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ProductMonitorTemperatureActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG=ProductMonitorTemperatureActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_temperature);
        setTitle("气温");

        // 初始化图片工具
        ImageUtils.Init(this);

        viewpager_monitor = (ViewPager)findViewById(R.id.viewpager_monitor);
        txt_image_time = (TextView)findViewById(R.id.txt_image_time);
        seekbar = (SeekBar)findViewById(R.id.seekbar);
        btnPlay = (ImageView)findViewById(R.id.btnPlay);

        btnPlay.setOnClickListener(this);

        // 拖动进度条时同步显示对应图片
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are forwarded. The setProgress calls made by ShowPosition,
                // ShowNextPic and the pager listener report fromUser as false, so they do not loop
                // back into ShowPosition.
                if (fromUser) {
                    ShowPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Viewpager 滑动处理事件
        viewpager_monitor.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Once data loads, the bar's max is the last frame index, so this check keeps the
                // label and bar updates within the frames the bar covers.
                if (position <= seekbar.getMax()) {
                    txt_image_time.setText(times.get(position));
                    seekbar.setProgress(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        RetrieveData();
    }

    /**
     * 从服务器下载数据
     */
    public void RetrieveData() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                indicator.ShowIndicator();   // 显示进度图标
            }

            @Override
            protected String doInBackground(Void... params) {
                // Stays empty unless parsing yields a non-null data list; onPostExecute treats
                // anything other than "OK" as no data.
                String status = "";

                if (!ConfigUtils.haveInternet(ProductMonitorTemperatureActivity.this)) {
                    // With no network nothing is downloaded and status stays empty, so after the
                    // error message is posted the bar is reset to zero.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                }
                else {
                    String t = TimeUtils.GetTimeStamp(ProductMonitorSatelliteActivity.class.getName());

                    // 请求接口
                    String url = String.format("https://data.weather.example/mdsx/api/data/monitor/temperature?t=%s", t);
                    String content = Downloader.DownloadUriStringContentWithCache(url, "UTF-8");

                    // A null download skips decryption and parsing and leaves the previous lists
                    // untouched.
                    if (content != null) {
                        // The body goes through Encoder.DecryptCompressedBase64 before parsing; an
                        // empty result ends the attempt with no data.
                        content = Encoder.DecryptCompressedBase64(ProductMonitorTemperatureActivity.this, content);
                        if (!Converter.isEmpty(content)) {

                            // 解析JSON字符串
                            imageDataList = JSON.parseObject(content, ImageDataList.class);
                            if(imageDataList == null){
                                Log.i(TAG,"解析错误: " + content);
                            } else{

                                // Both lists are cleared together, and only after a successful
                                // parse, so they always stay the same length.
                                imgList.clear();
                                times.clear();
                                if (imageDataList != null && imageDataList.getDataList() != null) {

                                    // 拼接图片完整下载路径
                                    for (int i = imageDataList.getDataList().size() - 1; i >= 0; i--) {
                                        // The loop walks the data list from its last element to
                                        // its first, so imgList and times hold the frames in
                                        // reverse server order; index size-1, the frame shown
                                        // first, is the server's first entry.
                                        String img = imageDataList.getDataList().get(i).getImgPath();
                                        // Reformats yyyyMMdd HH:mm into yyyy-MM-dd HH:mm. Parsing
                                        // and printing both use GMT+8, so the clock reading does
                                        // not change whatever the device time zone is.
                                        String time = Converter.Date2String(Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(),"yyyyMMdd HH:mm",
                                                TimeZone.getTimeZone("GMT+8:00")),"yyyy-MM-dd HH:mm",TimeZone.getTimeZone("GMT+8:00"));

                                        // Each image path is prefixed with the image host to form
                                        // its download URL.
                                        img = "http://images.weather.example"+ img;
                                        imgList.add(img);

                                        time = String.format("观测时间：%s",time);
                                        times.add(time);

                                    }

                                    // 预加载最后一帧
                                    if(imgList.size()>0) {
                                        // Loads the frame that onPostExecute will display first,
                                        // ahead of the pager requesting it.
                                        ImageUtils.LoadImg(imgList.get(imgList.size() - 1));
                                    }

                                    status = "OK";
                                }

                            }
                        }
                    }
                }

                return status;
            }

            @Override
            protected void onPostExecute(String result) {
                // Also covers a list that parsed but was empty: the bar collapses to one position
                // and no adapter is set.
                if (!result.equals("OK") || imgList.isEmpty()) {  // 没有获取到有效数据
                    seekbar.setMax(0);
                    seekbar.setProgress(0);
                    indicator.dismiss();   // 关闭进度显示
                }
                else{
                    viewpager_monitor.setAdapter(new MonitorTemperatureViewPageAdapter());
                    // 设置当前图片
                    viewpager_monitor.setCurrentItem(imgList.size()-1);
                    seekbar.setMax(imgList.size() - 1);
                    seekbar.setProgress(imgList.size() - 1);
                    txt_image_time.setText(times.get(times.size() - 1));
                    indicator.dismiss();   // 关闭进度显示
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * 显示下一张图片
     */
    public void ShowNextPic(){
        // Wraps to the first frame after the last: with max 11 and progress 11, the next call sets
        // progress 0.
        if(seekbar.getProgress() < seekbar.getMax()){
            seekbar.setProgress(seekbar.getProgress()+1);
        }
        else{
            seekbar.setProgress(0);
        }

        if(seekbar.getProgress() < times.size()){
            txt_image_time.setText(times.get(seekbar.getProgress()));
        }

        // These bounds checks leave the label and pager unchanged if the bar's range reaches past
        // the lists.
        if(imgList != null ){
            if(seekbar.getProgress() < imgList.size()) {
                viewpager_monitor.setCurrentItem(seekbar.getProgress(), false);  //不要启用动画
            }
        }
    }

    /**
     * 根据seek bar 的值显示
     * @param position
     */
    public void ShowPosition(int position){
        // An out-of-range position leaves the bar alone and blanks the label, and the pager moves
        // only for positions that have an image.
        if(position <= seekbar.getMax()){
            seekbar.setProgress(position);
        }

        if(position < imgList.size()) {
            viewpager_monitor.setCurrentItem(position,false);  //false，不要启用动画
        }

        if(position < times.size()){
            txt_image_time.setText(times.get(position));
        }
        else{
            txt_image_time.setText("");
        }
    }

    /**
     * 播放
     */
    public void play() {
        // play and stop only guard against repeating the current state; togglePlaying alone
        // changes playing, the timer and the button icon.
        if (!playing) {   // 没有播放
            togglePlaying();
        }
    }

    /**
     * 停止播放
     */
    public void stop() {
        if (playing) {  // 正在播放
            togglePlaying();
        }
    }

    /**
     * 继续/停止播放
     */
    public void togglePlaying() {
        if (playing) {  //停止播放
            // A cancelled Timer cannot schedule new tasks, so it is dropped here and the next
            // start creates a fresh one.
            timer.cancel();
            timer = null;
            btnPlay.setImageResource(R.mipmap.green_play);
            playing = false;

        } else {   //开始播放
            // Playback refuses to start before any frames are loaded, which keeps ShowNextPic from
            // stepping through an empty pager.
            if (imgList == null || imgList.isEmpty()) {
                Toast.makeText(this, "对不起，当前无数据，无法播放。请稍后再试。", Toast.LENGTH_SHORT).show();
                return;
            }

            timer = new Timer();
            // The first tick comes after one interval, and ticks then repeat every
            // Constants.PLAY_INTERVAL milliseconds on the Timer's own thread.
            timer.schedule(new PlayTimerTask(), Constants.PLAY_INTERVAL, Constants.PLAY_INTERVAL);
            playing = true;
            btnPlay.setImageResource(R.mipmap.green_pause);
        }

    }


    /**
     * 定时器
     */
    private class PlayTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so it only posts message 1 to handler instead of touching
            // views.
            Message message = new Message();
            message.what = 1;
            handler.sendMessage(message);
        }
    }

    //ViewPage 的Adapter
    public class MonitorTemperatureViewPageAdapter extends PagerAdapter {

        @Override

        public Object instantiateItem(ViewGroup container, final int position) {

            // Each page is a new ZoomImageView filled from imgList at the same position. The view
            // itself is returned as the page key, which is what isViewFromObject compares against.
            ZoomImageView iv = new ZoomImageView(ProductMonitorTemperatureActivity.this);
            //设置图片
            String url = imgList.get(position);
            ImageUtils.LoadImg(url, iv);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }


        @Override

        public int getCount() {

            return imgList.size();
        }

        @Override

        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager discard and rebuild every page whenever the adapter
            // reports a change.
            return POSITION_NONE;
        }
    }

    // 图片播放定时器
    Timer timer;
    // 图片路径列表
    List<String> imgList = new ArrayList<String>();
    /**
     * Display labels for each frame, filled in the same loop as imgList so the two lists share
     * indices.
     */
    List<String> times = new ArrayList<String>();

    ViewPager viewpager_monitor;
    TextView txt_image_time;
    SeekBar seekbar;
    ImageView btnPlay;

    ImageDataList imageDataList;

    /**
     * Changed only in togglePlaying; while it is true, timer holds the running schedule.
     */
    boolean playing = false; // 是否正在播放

    /**
     * 处理进度
     */
    Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the tick sent by PlayTimerTask. This handler is created on the main
            // thread along with the activity, so ShowNextPic runs there.
            if(msg.what == 1){
                //切换到下一张图片
                ShowNextPic();
            }
            super.handleMessage(msg);
        }
    };

    // 收到消息时开始播放图片
    public Handler playHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Any message starts playback whatever its what value; a start request while already
            // playing is ignored by play.
            Log.i(TAG,"开始播放");
            play();
        }
    };

    @Override
    public void onClick(View v) {
        // btnPlay is the only view registered with this listener, so every click toggles playback.
        togglePlaying();
    }

    @Override
    protected void onDestroy() {
        // 关闭时停止播放，定时器不再向已关闭的界面发送消息
        stop();
        super.onDestroy();
    }

    /**
     * Has no body, so a data refresh request does not reload the images here.
     */
    @Override
    public void onDataRefresh() {

    }
}
