/*
 * Shows an animated radar mosaic for a chosen area: the whole country, one of seven regions, or a
 * single station stored as "province-name". RetrieveData downloads and decrypts a JSON list of up
 * to nine frames in the background, then swaps the image-URL and time-label lists, pager adapter
 * and seek bar together on the UI thread. Playback runs a Timer whose task posts to a Handler,
 * which advances the seek bar and then the pager by one frame. The chosen area is saved under
 * "CollectCity" and restored on creation, and favourite stations are kept as JSON under
 * CollectionCityListKey.
 */
package cn.quasaro.weatherapp.activity.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.data.RadarInfo;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.FileUtils;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.SharedPreferenceUtils;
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Listens for clicks only on btnPlay, which is the one view registered with this as its click
 * listener, and for zoom events from every frame view, so zooming a frame pauses the animation.
 */
public class ProductMonitorRadarActivity extends BaseActivity implements View.OnClickListener, ZoomImageView.OnImageZoomedListener {

    /**
     * Preferences key for the favourite stations, stored as a JSON array of RadarInfo that the
     * province adapter reads and every add or remove rewrites.
     */
    public static final String CollectionCityListKey = "CollectionCityListKey";
    SharedPreferenceUtils sharedPreferenceUtils;
    ViewPager viewpager_monitor;
    TextView txt_radar_time;
    SeekBar seekbar;
    ImageView btnPlay;
    /**
     * imgList and times are parallel: index i of each describes the same frame. onPostExecute
     * replaces both at once rather than editing them in place.
     */
    List<String> imgList = new ArrayList<String>();
    List<String> times = new ArrayList<String>();
    /**
     * Stays null until LoadRadarList first runs. After that it is never reassigned, so the station
     * list is fetched at most once per activity.
     */
    List<RadarInfo> radarInfos = null;
    /**
     * Built by the province adapter's constructor, one entry per line of the radar.txt asset.
     */
    List<RadarInfo> regions = null;
    /**
     * Favourite stations, parsed from preferences in the province adapter's constructor.
     * updateCollectionUI turns a null value into an empty list before it is used.
     */
    List<RadarInfo> collectionCitysList = null;

    /**
     * Row currently being filled while updateCollectionUI lays out favourites, rowCount cells per
     * row.
     */
    LinearLayout collectionItemContainer = null;
    int rowCount = 4;

    Context context;
    RelativeLayout btnToggleNational, btnToggleRegion, btnToggleProvince;
    TextView txtToggleRegion, txtToggleProvince;
    /**
     * Region names offered by the region popup. onCreate also checks the saved choice against them
     * to decide which toggle label to restore.
     */
    String[] region = new String[]{"华北", "东北", "华东", "华南", "华中", "西北", "西南"};
    /**
     * Non-null only while playing is true, because togglePlaying creates and cancels the timer
     * together with flipping that flag.
     */
    Timer timer;
    boolean playing = false;
    // The latest load; an older one that ends later drops its frames.
    AsyncTask<String, Void, String> radarTask;
    LinearLayout collection_province_container;
    private static final String TAG = ProductMonitorRadarActivity.class.getSimpleName();

    /**
     * Starts playback when it receives any message. play() ignores the call if the animation is
     * already running.
     */
    public Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i(TAG, "开始播放");
            play();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_monitor_radar);
        context = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        setTitle("雷达拼图");
        setSns(true);
        viewpager_monitor = (ViewPager) findViewById(R.id.viewpager_monitor);
        txt_radar_time = (TextView) findViewById(R.id.txt_radar_time);
        seekbar = (SeekBar) findViewById(R.id.seekbar);
        btnPlay = (ImageView) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(this);
        // Has to run before the restore below, because the toggle label fields are looked up
        // inside InitRegionSelector.
        InitRegionSelector();
        ImageUtils.Init(this);
        // A missing or empty saved value, or the national entry, loads the national mosaic and
        // leaves both toggle labels at their layout defaults.
        String collectCity = sharedPreferenceUtils.getString("CollectCity");
        if (collectCity == null || collectCity.isEmpty() || collectCity.equals("全国")) {
            RetrieveData("全国");
        } else {
            boolean isContain = false;
            for (String str : region) {
                if (str.equals(collectCity)) {
                    isContain = true;
                    break;
                }
            }
            if (isContain) {
                txtToggleRegion.setText(collectCity);
            } else {
                // A station is saved as province + "-" + name, so the station label shows the
                // piece after the first dash: "A-B" shows "B". A value with no dash leaves the
                // label unchanged.
                if(collectCity.split("-").length>1){
                    txtToggleProvince.setText(collectCity.split("-")[1]);
                }
            }
            // Reloads with the full saved string, either the region name or "province-name".
            RetrieveData(sharedPreferenceUtils.getString("CollectCity"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands each activity result to the Umeng share API, which needs it to finish share
        // callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    public void RetrieveData(String name) {
        // Each call makes a new task and stores it in radarTask. Loads run on the thread pool, so
        // several can overlap, and only the most recent one updates the screen.
        radarTask = new AsyncTask<String, Void, String>() {
            // The frames of this load, handed to the screen in onPostExecute, so the pager and the
            // seek bar never read lists that a worker is filling.
            List<String> newImgList = new ArrayList<String>();
            List<String> newTimes = new ArrayList<String>();

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the download. Stopping here keeps the timer from
                // stepping through frames while they are being replaced.
                stop();
                indicator.ShowIndicator();
            }

            @Override
            protected String doInBackground(String... param) {
                if (!ConfigUtils.haveInternet(ProductMonitorRadarActivity.this)) {
                    // With no connection, the base class's error handler gets the no-network code.
                    // The empty result then makes onPostExecute show the empty state.
                    errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
                    return "";
                }
                // Loads the station list on this worker thread, so it is usually cached before the
                // user opens the station popup.
                LoadRadarList();
                String t = TimeUtils.GetTimeStamp(ProductMonitorRadarActivity.class.getName());
                String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.radarapp.example/mdsx/api/data/radar?name=%s&t=%s", Converter.URLEncoder(param[0]), t), "UTF-8");
                if (content == null) return "";
                // The payload arrives as compressed Base64 ciphertext and is turned back into JSON
                // text here. An empty result counts as a failed load.
                content = Encoder.DecryptCompressedBase64(ProductMonitorRadarActivity.this, content);
                if (Converter.isEmpty(content)) {
                    return "";
                } else {
                    Log.i(TAG, "content: " + content);
                    ImageDataList imageDataList = JSON.parseObject(content, ImageDataList.class);

                    // Both lists are filled together in the same order, so newTimes.get(i) is
                    // always the label for newImgList.get(i).
                    if (imageDataList != null && imageDataList.getDataList() != null) {
                        // Takes at most the first nine entries and walks them backwards. With 12
                        // entries, indexes 8 down to 0 are added, so server entry 0 becomes the
                        // last frame, which is the one shown right after loading.
                        for (int i = Math.min(imageDataList.getDataList().size(), 9) - 1; i >= 0; i--) {
                            String imgUrl = imageDataList.getDataList().get(i).getImgPath();
                            // Changes only the text pattern, from "yyyyMMdd HH:mm" to "yyyy-MM-dd
                            // HH:mm". Both sides use GMT+8, so the clock time stays the same.
                            String time = Converter.Date2String(Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(), "yyyyMMdd HH:mm", TimeZone.getTimeZone("GMT+8:00")), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));
                            // imgPath is a path only, so the image host is put in front of it.
                            imgUrl = "http://image.radarapp.example" + imgUrl;
                            newImgList.add(imgUrl);
                            newTimes.add(String.format("更新时间：%s", time));
                        }
                        if (newImgList.size() > 0) {
                            // Prefetches the final frame, the first one displayed, while still off
                            // the UI thread.
                            ImageUtils.LoadImg(newImgList.get(newImgList.size() - 1));
                        }
                        // Returns "OK" even when the list had no entries. onPostExecute checks for
                        // that through newImgList.isEmpty().
                        return "OK";
                    } else
                        return "";
                }
            }

            @Override
            protected void onPostExecute(String s) {
                // A later choice is loading; its frames replace these.
                if (radarTask != this)
                    return;
                // On failure the seek bar is reset to 0..0, but imgList, times and the pager keep
                // the previous area's frames.
                if (!s.equals("OK") || newImgList.isEmpty()) {
                    seekbar.setMax(0);
                    seekbar.setProgress(0);
                    indicator.dismiss();
                } else {
                    imgList = newImgList;
                    times = newTimes;
                    // A fresh adapter each load. Its POSITION_NONE makes the pager rebuild every
                    // page instead of reusing stale views.
                    viewpager_monitor.setAdapter(new MonitorRadarViewPageAdapter());
                    // Jumps to the last frame. For 9 frames the seek bar becomes max 8, progress
                    // 8, and the label shows times[8].
                    viewpager_monitor.setCurrentItem(imgList.size() - 1);
                    seekbar.setMax(imgList.size() - 1);
                    seekbar.setProgress(imgList.size() - 1);
                    txt_radar_time.setText(times.get(imgList.size() - 1));

                    indicator.dismiss();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
    }

    /**
     * Wires the three area toggles, the seek bar and the pager listener. It must run before
     * anything reads txtToggleRegion or txtToggleProvince.
     */
    public void InitRegionSelector() {
        btnToggleNational = (RelativeLayout) findViewById(R.id.btnToggleNational);
        btnToggleRegion = (RelativeLayout) findViewById(R.id.btnToggleRegion);
        btnToggleProvince = (RelativeLayout) findViewById(R.id.btnToggleProvince);
        txtToggleRegion = (TextView) findViewById(R.id.txtToggleRegion);
        txtToggleProvince = (TextView) findViewById(R.id.txtToggleProvince);
        btnToggleNational.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The national choice is saved, both toggle labels go back to their default
                // captions, and the mosaic reloads.
                sharedPreferenceUtils.putString("CollectCity", "全国");
                txtToggleRegion.setText("区域");
                txtToggleProvince.setText("单站");
                RetrieveData("全国");
            }
        });

        btnToggleRegion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built fresh on each click, with one row per entry of region. The
                // fourth constructor argument makes it focusable.
                LinearLayout layersContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_region, null);
                final PopupWindow popWin = new PopupWindow(layersContainer, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                for (int i = 0; i < region.length; i++) {
                    RelativeLayout item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_region_item, null);
                    final TextView title = (TextView) item.findViewById(R.id.txt_selector_region_item);
                    title.setText(region[i]);
                    layersContainer.addView(item);
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popWin.dismiss();
                            // A region choice shows the region on its toggle, resets the station
                            // toggle, saves the plain region name and reloads.
                            txtToggleRegion.setText(title.getText());
                            txtToggleProvince.setText("单站");
                            sharedPreferenceUtils.putString("CollectCity", title.getText().toString());
                            LoadRadar(String.valueOf(title.getText()));

                        }
                    });
                }

                // A background drawable together with outside-touchable lets a tap outside the
                // popup close it.
                popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                popWin.setAnimationStyle(android.R.style.Animation_Dialog);
                popWin.setOutsideTouchable(true);
                popWin.showAsDropDown(btnToggleRegion);
            }
        });


        btnToggleProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Station list loading happens in the background. LoadRadarList does nothing once
                // radarInfos is set, and the task always returns "OK", so the popup is always
                // built.
                new AsyncTask<String, Void, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        LoadRadarList();
                        return "OK";
                    }

                    @Override
                    protected void onPostExecute(String s) {


                        if (s.equalsIgnoreCase("OK")) {
                            // Stored in fields so the station rows and the favourites grid can
                            // close this popup and rebuild its station column later.
                            layers = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province, null);
                            popWin = new PopupWindow(layers, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                            // Has to be assigned before the adapter below is created, because its
                            // constructor calls updateCollectionUI, which writes into this
                            // container.
                            collection_province_container = (LinearLayout) layers.findViewById(R.id.collection_province_container);
                            StickyListHeadersListView slistview_region_province_radar = (StickyListHeadersListView) layers.findViewById(R.id.slistview_region_province_radar);
                            // Created fresh each time, so favourites are re-read from preferences
                            // and radar.txt is parsed again on every open.
                            stickListViewProvinceAdapter = new StickListViewProvinceAdapter(context);
                            slistview_region_province_radar.setAdapter(stickListViewProvinceAdapter);
                            // Clicking a province highlights it, records selectIndex, and rebuilds
                            // the station column with every station whose province text contains
                            // the selected province's name.
                            onItemClickListener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    stickListViewProvinceAdapter.setSelectItem(position);
                                    stickListViewProvinceAdapter.notifyDataSetInvalidated();
                                    selectIndex = position;
                                    LinearLayout container = (LinearLayout) layers.findViewById(R.id.layout_radar_city_container);
                                    container.removeAllViews();
                                    for (int i = 0; i < radarInfos.size(); i++) {

                                        // Matching uses contains, not equals, so a station is
                                        // listed under any province whose name is a substring of
                                        // its own province text.
                                        if (radarInfos != null && radarInfos.get(i).getProvince().contains(regions.get(position).getProvince())) {
                                            RelativeLayout item = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_region_item, null);
                                            final TextView title = (TextView) item.findViewById(R.id.txt_selector_region_item);
                                            final RadarInfo radarInfo = radarInfos.get(i);
                                            title.setText(radarInfos.get(i).getName());
                                            final ImageView collectionImageView = (ImageView) item.findViewById(R.id.img_selector_region_item);
                                            collectionImageView.setImageResource(R.mipmap.collection);
                                            // A station is starred when any favourite has the same
                                            // name.
                                            for (RadarInfo collectionRadarInfo : collectionCitysList) {

                                                if (radarInfo.getName().equals(collectionRadarInfo.getName())) {
                                                    collectionImageView.setImageResource(R.mipmap.collectionselected);
                                                    collectionImageView.setSelected(true);
                                                }
                                            }
                                            container.addView(item);

                                            collectionImageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The tap flips the star first. Unstarring removes
                                                    // the first favourite with the same name, refreshes
                                                    // the grid, saves the list and returns before the
                                                    // add path below.
                                                    collectionImageView.setSelected(!collectionImageView.isSelected());
                                                    if (!collectionImageView.isSelected()) {
                                                        collectionImageView.setImageResource(R.mipmap.collection);
                                                        for (int i = 0; i < collectionCitysList.size(); i++) {
                                                            if (collectionCitysList.get(i).getName().equals(radarInfo.getName())) {

                                                                collectionCitysList.remove(i);
                                                                updateCollectionUI();
                                                                String str = JSON.toJSONString(collectionCitysList.subList(0, collectionCitysList.size()));
                                                                sharedPreferenceUtils.putString(CollectionCityListKey, str);
                                                                break;
                                                            }
                                                        }
                                                        return;
                                                    }

                                                    // These setters change the same RadarInfo object
                                                    // that radarInfos holds. The second setCityRegion
                                                    // replaces the first, so the stored value is "0".
                                                    radarInfo.setCityRegionName("我的收藏");
                                                    radarInfo.setCityRegion(regions.get(position).getCityRegion());
                                                    radarInfo.setCityRegion("0");
                                                    collectionCitysList.add(radarInfo);

                                                    if (collectionCitysList != null) {
                                                        // Serialises the whole favourites list and
                                                        // overwrites the stored JSON.
                                                        String str = JSON.toJSONString(collectionCitysList.subList(0, collectionCitysList.size()));
                                                        sharedPreferenceUtils.putString(CollectionCityListKey, str);
                                                    } else {
                                                        sharedPreferenceUtils.putString(CollectionCityListKey, "[]");
                                                    }

                                                    collectionImageView.setImageResource(R.mipmap.collectionselected);
                                                    updateCollectionUI();
                                                }
                                            });
                                            item.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {


                                                    // A station choice closes the popup, resets the
                                                    // region label, and saves and loads "province-name",
                                                    // the same form onCreate splits on "-".
                                                    popWin.dismiss();
                                                    txtToggleRegion.setText("区域");
                                                    txtToggleProvince.setText(title.getText());
                                                    sharedPreferenceUtils.putString("CollectCity", radarInfo.getProvince() + "-" + title.getText());
                                                    LoadRadar(radarInfo.getProvince() + "-" + title.getText());
                                                }
                                            });
                                            // hasShown marks which stations are currently listed
                                            // for the selected province.
                                            radarInfos.get(i).setHasShown(true);
                                        } else {
                                            radarInfos.get(i).setHasShown(false);
                                        }
                                    }
                                }
                            };
                            slistview_region_province_radar.setOnItemClickListener(onItemClickListener);
                            // Runs the listener by hand for position 0, so the popup opens showing
                            // the first province's stations. The listener never reads its parent
                            // or view arguments.
                            onItemClickListener.onItemClick(null, null, 0, 0);
                            popWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            popWin.setAnimationStyle(android.R.style.Animation_Dialog);
                            popWin.setOutsideTouchable(true);


                            popWin.showAsDropDown(btnToggleProvince);

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            }
        });
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user move the pager. The setProgress calls from playback and
                // loading report fromUser false, so they do not loop back here.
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

        viewpager_monitor.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the seek bar and time label in step with swipes. When a failed load has
                // set max to 0 while old pages remain, only page 0 updates them.
                if (position <= seekbar.getMax()) {
                    txt_radar_time.setText(times.get(position));
                    seekbar.setProgress(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Only forwards to RetrieveData.
     */
    public void LoadRadar(String name) {
        RetrieveData(name);
    }

    /**
     * Fetches the station list only while radarInfos is null. A failed download or empty
     * decryption caches an empty list, so later calls do not try again.
     */
    public void LoadRadarList() {
        if (radarInfos == null) {
            String t = TimeUtils.GetTimeStamp("DictRadar", false, 3600000L);
            String content = Downloader.DownloadUriStringContentWithCache(String.format("https://mds.radarapp.example/mdsx/api/data/radar/list?%s", t), "UTF-8");
            if (content != null) {
                content = Encoder.DecryptCompressedBase64(this, content);
                if (Converter.isEmpty(content)) {
                    radarInfos = new ArrayList<>();
                } else {
                    radarInfos = JSON.parseArray(content, RadarInfo.class);
                }
            } else {
                radarInfos = new ArrayList<>();
            }
        }
    }

    // Play the radar animation.
    public void play() {
        if (playing)
            return;
        togglePlaying();
    }

    // Stop the radar animation.
    public void stop() {
        if (!playing)
            return;
        togglePlaying();
    }

    public void togglePlaying() {
        // Stopping cancels and drops the timer before flipping the flag and icon, so a later start
        // always creates a new Timer.
        if (playing) {
            timer.cancel();
            timer = null;
            btnPlay.setImageResource(R.mipmap.green_play);
            playing = false;
        } else {
            // With no frames, playback does not start: a toast appears and playing stays false.
            if (imgList == null || imgList.isEmpty()) {
                Toast.makeText(this, "对不起，当前无数据，无法播放。请稍后再试。", Toast.LENGTH_SHORT).show();
                return;
            }
            timer = new Timer();
            // The first step fires after one PLAY_INTERVAL, then once every PLAY_INTERVAL after
            // that.
            timer.schedule(new PlayTimerTask(), Constants.PLAY_INTERVAL, Constants.PLAY_INTERVAL);
            playing = true;
            btnPlay.setImageResource(R.mipmap.green_pause);
        }
    }

    /**
     * Moves one frame forward and wraps at the end. With max 8, progress 8 goes to 0. The label
     * and page follow the new progress only when it is within their lists.
     */
    public void ShowNextPic() {
        if (seekbar.getProgress() < seekbar.getMax())
            seekbar.setProgress(seekbar.getProgress() + 1);
        else
            seekbar.setProgress(0);

        if (seekbar.getProgress() < times.size())
            txt_radar_time.setText(times.get(seekbar.getProgress()));

        if (imgList != null) {
            if (seekbar.getProgress() < imgList.size())
                viewpager_monitor.setCurrentItem(seekbar.getProgress(), false);
        }
    }

    /**
     * Used for seek bar drags. Each target is checked against its own bound, so a progress past
     * the frame count leaves the page unchanged.
     */
    public void ShowPosition(int progress) {
        if (progress <= seekbar.getMax())
            seekbar.setProgress(progress);
        if (progress < imgList.size())
            viewpager_monitor.setCurrentItem(progress, false);
        if (seekbar.getProgress() < times.size())
            txt_radar_time.setText(times.get(seekbar.getProgress()));
    }

    @Override
    public void onZoomBegin() {
        // Pauses playback so the frame does not change while the user is zooming.
        stop();
    }

    @Override
    public void onZooming(RectF rectf) {

    }

    @Override
    public void onZoomEnd() {

    }

    @Override
    public void onMoved(RectF rectf) {

    }

    @Override
    public void onClick(View v) {
        // btnPlay is the only view with this listener, so any click toggles playback.
        togglePlaying();
    }

    @Override
    public void onDataRefresh() {

    }

    @Override
    protected void onDestroy() {
        // Cancels the timer, so PlayTimerTask stops posting frame steps once the activity is gone.
        stop();
        super.onDestroy();
    }

    /**
     * Each page is a new ZoomImageView that loads imgList[position] and reports zooms back to the
     * activity. The count reads the current imgList field each time.
     */
    public class MonitorRadarViewPageAdapter extends android.support.v4.view.PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomImageView imageView = new ZoomImageView(ProductMonitorRadarActivity.this);
            String url = imgList.get(position);
            ImageUtils.LoadImg(url, imageView);
            imageView.setZoomedListener(ProductMonitorRadarActivity.this);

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
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every page as changed, so setting a new adapter or notifying makes the pager
            // recreate all of its views.
            return POSITION_NONE;
        }
    }

    /**
     * State of the station popup, shared with updateCollectionUI. selectIndex is the last province
     * clicked, so removing a favourite can rebuild that same station column.
     */
    PopupWindow popWin;
    LinearLayout layers;
    StickListViewProvinceAdapter stickListViewProvinceAdapter;
    AdapterView.OnItemClickListener onItemClickListener;
    int selectIndex;

    /**
     * Lists provinces from radar.txt under sticky headers for their region, with at most one row
     * highlighted through setSelectItem.
     */
    public class StickListViewProvinceAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater inflater;
        /**
         * -1 means no row is highlighted until the first province click.
         */
        private int selectItem = -1;

        public StickListViewProvinceAdapter(Context context) {
            sharedPreferenceUtils = new SharedPreferenceUtils(ProductMonitorRadarActivity.this);
            String jsonCity = sharedPreferenceUtils.getString(CollectionCityListKey);
            // Whatever comes back from parsing the stored JSON is kept as is. updateCollectionUI
            // replaces a null result with an empty list.
            collectionCitysList = JSON.parseArray(jsonCity, RadarInfo.class);
            updateCollectionUI();

            inflater = LayoutInflater.from(context);
            List<String> citys = FileUtils.OpenAssetsFileToLines(ProductMonitorRadarActivity.this, "radar.txt", "utf-8");
            regions = new ArrayList<RadarInfo>();

            for (int i = 0; i < citys.size(); i++) {

                // Each asset line is comma-separated as region name, province, region code. For
                // "X,Y,Z", X becomes the header text, Y the row text and Z the header key. A line
                // with fewer than three fields throws here.
                String[] city = citys.get(i).split(",");
                RadarInfo radarInfo = new RadarInfo();
                radarInfo.setProvince(city[1]);
                radarInfo.setCityRegion(city[2]);
                radarInfo.setCityRegionName(city[0]);

                regions.add(radarInfo);
            }
        }

        @Override
        public int getCount() {
            return ProductMonitorRadarActivity.this.regions.size();
        }

        @Override
        public Object getItem(int position) {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.layout_city_search_sticklist_item, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                holder.collect_indicator = (LinearLayout) convertView.findViewById(R.id.collect_indicator);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.text.setText(regions.get(position).getProvince());
            // The highlighted row gets a white background and its indicator. Other rows use
            // INVISIBLE rather than GONE, so their layout keeps the indicator's space.
            if (position == selectItem) {
                convertView.setBackgroundColor(Color.WHITE);
                holder.collect_indicator.setVisibility(View.VISIBLE);

            } else {
                convertView.setBackgroundColor(Color.parseColor("#f7f8f9"));
                holder.collect_indicator.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.layout_city_search_stickylist_head, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.list_section_header_text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // header shows the region name
            String headerText = "" + regions.get(position).getCityRegionName();
            holder.text.setText(headerText);
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // The header id is the char code of the region code's first character. Neighbouring
            // rows with equal ids share one header, so the file's line order decides the grouping.
            return regions.get(position).getCityRegion().charAt(0);
        }

        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        class HeaderViewHolder {
            TextView text;
        }

        class ViewHolder {
            TextView text;
            LinearLayout collect_indicator;
        }


    }

    /**
     * Receives timer ticks on the main thread. Only what == 1, sent by PlayTimerTask, advances a
     * frame.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {    // 获取消息
                case 1:    // 刷新图片
                    ShowNextPic();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the Timer's own thread, which must not touch views, so it only posts a message to
     * the main-thread handler.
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
     * Rebuilds the favourites grid from scratch, four cells per row. collection_province_container
     * must already hold the station popup's container before this is called.
     */
    private void updateCollectionUI() {
        if (collectionCitysList == null)  collectionCitysList = new ArrayList<>();
        collection_province_container.removeAllViews();
        for (int k = 0; k < collectionCitysList.size(); k++) {
            LinearLayout collectionItem = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
            collectionItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            final TextView txt_province_collection_name_left = (TextView) collectionItem.findViewById(R.id.txt_province_collection_name_left);

            final RadarInfo radarInfoCollection = collectionCitysList.get(k);

            txt_province_collection_name_left.setText(radarInfoCollection.getName());

            final ImageView img_selector_province_item = (ImageView) collectionItem.findViewById(R.id.img_selector_province_item);
            img_selector_province_item.setImageResource(R.mipmap.collectionselected);
            // A new row starts at every multiple of rowCount: k = 0, 4, 8 and so on.
            if (k % rowCount == 0) {
                collectionItemContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_container, null);
                collection_province_container.addView(collectionItemContainer);
            }

            collectionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popWin != null)
                        popWin.dismiss();
                    txtToggleRegion.setText("区域");
                    txtToggleProvince.setText(txt_province_collection_name_left.getText());
                    sharedPreferenceUtils.putString("CollectCity", radarInfoCollection.getProvince() + "-" + txt_province_collection_name_left.getText().toString());
                    // The saved string uses the label text and the load uses getName(). Both are
                    // the same value, because the label was set from getName() above.
                    LoadRadar(radarInfoCollection.getProvince() + "-" + radarInfoCollection.getName());
                }
            });

            collectionItemContainer.addView(collectionItem);
            // Removal is by position. The grid is rebuilt right after each removal, so positions
            // in the rebuilt grid match the list again.
            final int index = k;
            img_selector_province_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    collectionCitysList.remove(index);
                    sharedPreferenceUtils = new SharedPreferenceUtils(ProductMonitorRadarActivity.this);
                    String str = JSON.toJSONString(collectionCitysList.subList(0, collectionCitysList.size()));
                    sharedPreferenceUtils.putString(CollectionCityListKey, str);
                    updateCollectionUI();
                    // Refreshes the current province's station column so its stars reflect the
                    // removal.
                    onItemClickListener.onItemClick(null, null, selectIndex, 0);
                }
            });
            // Fills out the last row with blank cells so the equal weights keep every cell the
            // same width. A total of 5 favourites adds 3 blanks, 6 adds 2, 7 adds 1, and 8 adds
            // none.
            if (collectionCitysList.size() % rowCount == 1 && k == (collectionCitysList.size() - 1)) {
                LinearLayout collectionItemFirst = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemFirst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemFirst);

                LinearLayout collectionItemSecond = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemSecond.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemSecond);

                LinearLayout collectionItemThird = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemThird.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemThird);
            } else if (collectionCitysList.size() % rowCount == 2 && k == (collectionCitysList.size() - 1)) {
                LinearLayout collectionItemFirst = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemFirst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemFirst);

                LinearLayout collectionItemSecond = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemSecond.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemSecond);
            } else if (collectionCitysList.size() % rowCount == 3 && k == (collectionCitysList.size() - 1)) {
                LinearLayout collectionItemFirst = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.layout_selector_province_collection_item, null);
                collectionItemFirst.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                collectionItemContainer.addView(collectionItemFirst);
            }
        }
    }
}
