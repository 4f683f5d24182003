/*
 * Shows a looping sequence of radar images in a ViewPager, kept in step with a SeekBar and a time
 * label, with three tappable city marks drawn over the image. RetrieveData downloads the list in
 * the background, decrypts and parses it, and fills the parallel lists imgList and times. It then
 * installs the adapter and shows the last frame. A Timer thread posts messages to handler, which
 * advances the frame on the UI thread; page changes, image loads and zoom gestures all end in
 * calcMarkPos to move the marks. Tapping a mark stops playback and opens the weather screen for
 * that city.
 */
package cn.quasaro.weatherapp.activity.product;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quasaro.data.Constants;
import cn.quasaro.data.ImageDataList;
import cn.quasaro.network.Downloader;
import cn.quasaro.utils.ActivityUtils;
import cn.quasaro.utils.ConfigUtils;
import cn.quasaro.utils.Converter;
import cn.quasaro.utils.Encoder;
import cn.quasaro.utils.ImageUtils;
import cn.quasaro.utils.TimeUtils;
import cn.quasaro.weatherapp.R;
import cn.quasaro.weatherapp.activity.G20WeatherActivity;
import cn.quasaro.weatherapp.activity.widgets.G20City;
import cn.quasaro.weatherapp.activity.widgets.ZoomImageView;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class G20ProductMonitorRadarActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = G20ProductMonitorRadarActivity.class
			.getSimpleName();
	Context context;
	ViewPager viewpager_monitor;
	TextView txt_radar_time;
	RelativeLayout g20_cityContainer;
	/**
	 * imgList and times are parallel: index i holds frame i's image URL and its label, so both
	 * must be cleared and filled together.
	 */
	List<String> imgList = new ArrayList<String>();
	List<String> times = new ArrayList<String>();
	/**
	 * One cached page view per imgList entry, rebuilt with the new size on every fetch; a slot
	 * stays null until the adapter first creates that page.
	 */
	ZoomImageView[] zoomImageViews;
	G20City imageNanjing;
	G20City imageShanghai;
	G20City imageHangzhou;

	SeekBar seekbar;
	ImageView btnPlay;
	Timer timer;
	ImageDataList imageDataList;
	boolean playing = false;
	/**
	 * Any message delivered here starts playback; play does nothing if it is already running.
	 */
	public Handler playHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "开始播放");
			play();
		}

	};
	/**
	 * what 1 comes from the timer and advances one frame; what 2 is posted after a page change or
	 * image load to move the marks. Routing through this handler keeps all view work on the UI
	 * thread, even when the timer thread triggers it.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1)
				ShowNextPic();
			else if (msg.what == 2) {
				// The slot is null when the current page has not been created yet, so there is no
				// image rectangle to measure.
				if (zoomImageViews[viewpager_monitor.getCurrentItem()] != null) {
					RectF radarRect = zoomImageViews[viewpager_monitor
							.getCurrentItem()].getMatrixRectF();
					calcMarkPos(imageHangzhou, hangzhou, radarRect);
					calcMarkPos(imageNanjing, nanjing, radarRect);
					calcMarkPos(imageShanghai, shanghai, radarRect);
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Mark positions are pixels on the full radar image of size radarSize; calcMarkPos scales them
	 * to the displayed bounds.
	 */
	Point nanjing = new Point(120, 55);
	Point shanghai = new Point(460, 170);
	Point hangzhou = new Point(320, 320);
	Point radarSize = new Point(860, 645);
	int markSize = 0;

	/**
	 * Starting a zoom stops playback so the frame does not change mid-gesture; zooming and moving
	 * both reposition the marks to the new bounds.
	 */
	ZoomImageView.OnImageZoomedListener listener = new ZoomImageView.OnImageZoomedListener() {

		@Override
		public void onZoomBegin() {
			G20ProductMonitorRadarActivity.this.stop();
		}

		@Override
		public void onZooming(RectF bounds) {
			calcMarkPos(imageHangzhou, hangzhou, bounds);
			calcMarkPos(imageNanjing, nanjing, bounds);
			calcMarkPos(imageShanghai, shanghai, bounds);
		}

		@Override
		public void onZoomEnd() {

		}

		@Override
		public void onMoved(RectF bounds) {
			calcMarkPos(imageHangzhou, hangzhou, bounds);
			calcMarkPos(imageNanjing, nanjing, bounds);
			calcMarkPos(imageShanghai, shanghai, bounds);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g20_activity_product_monitor_radar);
		context = this;
		setTitle("杭州单站雷达");
		viewpager_monitor = (ViewPager) findViewById(R.id.viewpager_monitor);
		txt_radar_time = (TextView) findViewById(R.id.txt_radar_time);
		g20_cityContainer = (RelativeLayout) findViewById(R.id.g20_cityContainer);

		imageNanjing = new G20City(this, new String[] { "江苏省", "南京市" });
		imageHangzhou = new G20City(this, new String[] { "浙江省", "杭州市" });
		imageShanghai = new G20City(this, new String[] { "上海市", "上海" });
		// Marks stay hidden until calcMarkPos first places them; the ids set below are the cases
		// matched in onClick.
		imageNanjing.setVisibility(View.INVISIBLE);
		imageHangzhou.setVisibility(View.INVISIBLE);
		imageShanghai.setVisibility(View.INVISIBLE);
		imageNanjing.setId(1001);
		imageHangzhou.setId(1002);
		imageShanghai.setId(1003);
		g20_cityContainer.addView(imageNanjing);
		g20_cityContainer.addView(imageHangzhou);
		g20_cityContainer.addView(imageShanghai);

		imageNanjing.setOnClickListener(this);
		imageHangzhou.setOnClickListener(this);
		imageShanghai.setOnClickListener(this);

		seekbar = (SeekBar) findViewById(R.id.seekbar);
		btnPlay = (ImageView) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);

		InitRegionSelector();
		// Must be set before any calcMarkPos call, since it offsets every mark's margins.
		markSize = Converter.dip2px(this, 30);

		// Initialised before RetrieveData because the background task and the adapter both load
		// images through ImageUtils.
		ImageUtils.Init(this);
		RetrieveData("浙江-杭州");
	}

	public void RetrieveData(final String name) {
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				// Playback is stopped first so the timer does not step through the lists while the
				// background thread rewrites them.
				G20ProductMonitorRadarActivity.this.stop();
				indicator.ShowIndicator();
			}

			@Override
			protected String doInBackground(String... params) {
				String ret = "";
				// With no network an error message is sent and the empty result makes
				// onPostExecute reset the seek bar.
				if (!ConfigUtils.haveInternet(G20ProductMonitorRadarActivity.this)) {
					errorHandler.sendEmptyMessage(Constants.errorCode_NoNetwork);
					return ret;
				}
				String t = TimeUtils.GetTimeStamp(G20ProductMonitorRadarActivity.class.getName());
				String url = String.format("https://data.example/mdsx/api/data/radar?name=%s&t=%s", Converter.URLEncoder(params[0]), t);
				String content = Downloader.DownloadUriStringContentWithCache(url,
						"UTF-8");
				if (content == null) {
					return ret;
				}
				content = Encoder.DecryptCompressedBase64(
						G20ProductMonitorRadarActivity.this, content);
				if (Converter.isEmpty(content)) {
					return ret;
				}
				Log.i(TAG, "content: " + content);
				// Both lists are cleared right after parsing, so a response without a data list
				// leaves no stale frames behind.
				imageDataList = JSON.parseObject(content, ImageDataList.class);
				imgList.clear();
				times.clear();
				if (imageDataList == null || imageDataList.getDataList() == null) {
					return ret;
				}
				// Takes at most the first nine entries in reverse order: with 12 entries i runs 8
				// down to 0, so imgList[0] is entry 8 and imgList[8] is entry 0; with 5 entries i
				// runs 4 down to 0.
				for (int i = Math.min(imageDataList.getDataList().size(), 9) - 1; i >= 0; i--) {
					String img = imageDataList.getDataList().get(i).getImgPath();
					// Only the pattern changes, from "yyyyMMdd HH:mm" to "yyyy-MM-dd HH:mm", both
					// read and written in GMT+8.
					String time = Converter.Date2String(Converter.String2Date(imageDataList.getDataList().get(i).getProductYmdhmi(), "yyyyMMdd HH:mm", TimeZone.getTimeZone("GMT+8:00")), "yyyy-MM-dd HH:mm", TimeZone.getTimeZone("GMT+8:00"));


					img = "http://images.example" + img;
					imgList.add(img);
					times.add(String.format("更新时间：%s", time));
				}
				// Starts loading the last frame, which is the one shown first; any exception from
				// this preload is swallowed.
				if (imgList.size() > 0) {
					try{
						ImageUtils.LoadImg(imgList.get(imgList.size()-1));
					}catch (Exception ex){
					}
				}

				// A fresh array drops every cached view from the previous fetch and matches the
				// new imgList size.
				zoomImageViews = new ZoomImageView[imgList.size()];
				ret = "OK";
				return ret;
			}

			@Override
			protected void onPostExecute(String result) {
				// An empty result comes back when there is no network, no download, an empty
				// decrypted body or no data list; a data list without entries leaves no frame either.
				if (!result.equals("OK") || imgList.isEmpty()) {
					seekbar.setMax(0);
					seekbar.setProgress(0);
					indicator.dismiss();
				} else {
					// A new adapter on each fetch; the last index is selected and the seek bar
					// range is set to match, e.g. 9 frames give max 8 and progress 8.
					viewpager_monitor.setAdapter(new MonitorRadarViewPageAdapter());
					viewpager_monitor.setCurrentItem(imgList.size() - 1);
					seekbar.setMax(imgList.size() - 1);
					seekbar.setProgress(imgList.size() - 1);
					txt_radar_time.setText(times.get(imgList.size() - 1));
					indicator.dismiss();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, name);
	}

	public void InitRegionSelector() {
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags are handled here; programmatic setProgress calls from
				// ShowNextPic and onPageSelected are ignored.
				if (fromUser) {
					ShowPosition(progress);
				}
			}
		});
		viewpager_monitor
				.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// Guards times against a position beyond the seek bar range.
						if (position <= seekbar.getMax()) {
							txt_radar_time.setText(times.get(position));
							seekbar.setProgress(position);
						}
						// The 300 ms delay gives the new page time to lay out before its image
						// rectangle is read for the marks.
						new Handler().postDelayed(new Runnable() {

							@Override
							public void run() {
								Message message = new Message();
								message.what = 2;
								handler.sendMessage(message);
							}
						}, 300);
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
						// Marks are hidden while a swipe is in progress because their positions
						// belong to the page being left.
						if (state != ViewPager.SCROLL_STATE_IDLE) {
							imageHangzhou.setVisibility(View.GONE);
							imageNanjing.setVisibility(View.GONE);
							imageShanghai.setVisibility(View.GONE);
						} else {
							imageHangzhou.setVisibility(View.VISIBLE);
							imageNanjing.setVisibility(View.VISIBLE);
							imageShanghai.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	public void play() {
		if (!playing) {
			togglePlaying();
		}
	}

	public void stop() {
		if (playing) {
			togglePlaying();
		}
	}

	/**
	 * Each start builds a new Timer firing every Constants.PLAY_INTERVAL; stopping cancels it and
	 * nulls it so the next start makes a fresh one.
	 */
	public void togglePlaying() {
		if (playing) {
			timer.cancel();
			timer = null;
			btnPlay.setImageResource(R.mipmap.green_play);
			playing = false;
		} else if (imgList == null || imgList.isEmpty()) {
			Toast.makeText(this, "对不起，当前无数据，无法播放。请稍后再试。",
					Toast.LENGTH_SHORT).show();
		} else {
			timer = new Timer();
			timer.schedule(new PlayTimerTask(), Constants.PLAY_INTERVAL, Constants.PLAY_INTERVAL);
			playing = true;
			btnPlay.setImageResource(R.mipmap.green_pause);
		}
	}

	/**
	 * Wraps to the first frame after the last: with max 8, progress 8 becomes 0. The page then
	 * jumps without smooth scrolling and the marks are re-measured at once.
	 */
	public void ShowNextPic() {
		if (seekbar.getProgress() < seekbar.getMax()) {
			seekbar.setProgress(seekbar.getProgress() + 1);
		} else {
			seekbar.setProgress(0);
		}
		if (seekbar.getProgress() < times.size()) {
			txt_radar_time.setText(times.get(seekbar.getProgress()));
		}
		if (imgList != null && seekbar.getProgress() < imgList.size()) {
			viewpager_monitor.setCurrentItem(seekbar.getProgress(), false);
			if (zoomImageViews[viewpager_monitor.getCurrentItem()] != null) {
				RectF radarRect = zoomImageViews[viewpager_monitor
						.getCurrentItem()].getMatrixRectF();
				calcMarkPos(imageHangzhou, hangzhou, radarRect);
				calcMarkPos(imageNanjing, nanjing, radarRect);
				calcMarkPos(imageShanghai, shanghai, radarRect);
			}
		}

	}

	/**
	 * Moves seek bar, page and label to a position; each step is bounds-checked separately against
	 * its own range.
	 */
	public void ShowPosition(int position) {
		if (position <= seekbar.getMax()) {
			seekbar.setProgress(position);
		}
		if (position < imgList.size()) {
			viewpager_monitor.setCurrentItem(position, false);
		}
		if (seekbar.getProgress() < times.size()) {
			txt_radar_time.setText(times.get(seekbar.getProgress()));
		}

	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer here stops messages from arriving after the activity is gone.
		stop();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPlay:
			togglePlaying();
			break;
		case 1001:
			SwitchToCity("南京");
			break;
		case 1002:
			SwitchToCity("杭州");
			break;
		case 1003:
			SwitchToCity("上海");
			break;
		}
	}

	public void SwitchToCity(String city) {
		// Playback is stopped before leaving so the timer does not keep posting frame changes.
		stop();
		Intent intent = new Intent();
		intent.setClass(context, G20WeatherActivity.class);
		intent.putExtra("city", city);
		ActivityUtils.activitySwitch((Activity) context, intent, true);
	}

	/**
	 * Pages come from zoomImageViews, so a page removed in destroyItem is re-added later without
	 * reloading its image. POSITION_NONE makes the pager rebuild every page whenever the data set
	 * is reported as changed.
	 */
	public class MonitorRadarViewPageAdapter extends PagerAdapter {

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
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ZoomImageView imageview=null;
			if (zoomImageViews[position] == null) {
				imageview = new ZoomImageView(G20ProductMonitorRadarActivity.this);
				String url = imgList.get(position);
				ImageUtils.LoadImg(url, imageview, imageLoadingListener);
				imageview.setZoomedListener(listener);
				container.addView(imageview);
				zoomImageViews[position] = imageview;
			}
			else {
				container.addView(zoomImageViews[position]);
				imageview=zoomImageViews[position];
			}
			return imageview;
		}
	};

	/**
	 * Runs on the Timer's own thread, so it only posts message 1 and leaves view changes to
	 * handler.
	 */
	private class PlayTimerTask extends TimerTask {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onDataRefresh() {
	}

	// Places a city mark by scaling its position on the radar image to the image's current on-screen bounds
	public void calcMarkPos(G20City mark, Point point, RectF rect) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mark
				.getLayoutParams();
		// Example: if the image is shown at half size, with rect from (0,0) to (430,322.5),
		// hangzhou (320,320) maps to 160,160. The top margin then subtracts markSize and the left
		// margin half of it.
		int t = (int) (point.y * rect.height() / radarSize.y) + (int) rect.top
				- markSize;
		int l = (int) (point.x * rect.width() / radarSize.x) + (int) rect.left
				- markSize / 2;
		params.setMargins(l, t, 0, 0);
		mark.setLayoutParams(params);
		mark.setVisibility(View.VISIBLE);
	}

	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view,
				FailReason failReason) {

		}

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// Only an image for the currently shown page triggers repositioning; the 200 ms delay
			// lets the view apply the new bitmap first.
			if (view != null
					&& imageUri.equalsIgnoreCase(imgList
							.get(viewpager_monitor.getCurrentItem()))) {
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						Message message = new Message();
						message.what = 2;
						handler.sendMessage(message);
					}
				}, 200);
			}
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
	};

}
