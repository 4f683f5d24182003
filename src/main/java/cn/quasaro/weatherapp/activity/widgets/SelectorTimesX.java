/*
 * A previous/next pager steps through a list of time labels and shows the current one. The
 * previous button is hidden on the first label and the next button on the last. ToggleButton does
 * all of this: it sets both buttons' visibility from the requested position, and moves
 * currentIndex and the text only when that position lies inside the list. The listener gets the
 * resulting index after a button click, SetPosition or SetTimes. hideController saves both
 * buttons' visibility before hiding them, and restoreController brings back those that were
 * visible.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quasaro.weatherapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorTimesX extends RelativeLayout {

	private static final String TAG = SelectorTimesX.class.getSimpleName();

	private Context context;
	private ImageView btn_product_preview, btn_product_next;
	private TextView txt_product_publish_time;
	/**
	 * Changed only by ToggleButton for an in-range position and by the reset in SetTimes.
	 */
	private int currentIndex = 0;
	/**
	 * A private copy, so later changes to the caller's list have no effect here.
	 */
	private List<String> _times = new ArrayList<String>();
	private OnPageChangedListener listener;

	/**
	 * Visibility saved by hideController, keyed by view name, for restoreController to read.
	 */
	public Map<String, Integer> visibleController = new HashMap<String, Integer>();

	public SelectorTimesX(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitLayout(context);
	}

	public SelectorTimesX(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitLayout(context);
	}

	public SelectorTimesX(Context context) {
		super(context);
		InitLayout(context);
	}

	/**
	 * 初始化布局
	 * 
	 * @param context
	 */
	public void InitLayout(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(
				R.layout.layout_product_play_controller, this, true);
		btn_product_preview = (ImageView) findViewById(R.id.btn_product_preview);
		btn_product_next = (ImageView) findViewById(R.id.btn_product_next);
		txt_product_publish_time = (TextView) findViewById(R.id.txt_product_publish_time);

		btn_product_preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The previous button is invisible on the first label and invisible views get no
				// clicks, so this only runs when an earlier label exists.
				ToggleButton(currentIndex - 1);
				if (listener != null) {
					listener.onPageChanged(currentIndex);
				}
			}
		});
		btn_product_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The next button is invisible on the last label, so this only runs when a later
				// label exists.
				ToggleButton(currentIndex + 1);
				if (listener != null) {
					listener.onPageChanged(currentIndex);
				}
			}
		});
	}

	/**
	 * 设置单个时间
	 * 
	 * @param time
	 */
	public void SetTimes(String time) {
		// With one label, position 0 hides both buttons.
		List<String> times = new ArrayList<String>();
		times.add(time);
		SetTimes(times);
	}

	/**
	 * 设置位置
	 * 
	 * @param position
	 */
	public void SetPosition(int position) {
		// A position past the end is not taken, and the listener is told the label still shown.
		if (position < _times.size()) {
			ToggleButton(position);
		}
		if (listener != null) {
			listener.onPageChanged(currentIndex);
		}
	}

	public int GetPosition() {
		return this.currentIndex;
	}

	/**
	 * 设置时间
	 * 
	 * @param times
	 */
	public void SetTimes(List<String> times) {
		// The entries are copied so the caller's list is not kept.
		_times.clear();
		for (String time : times) {
			_times.add(time);
		}
		Log.i(TAG, "开始设置时间： " + times.size());
		// With an empty list, the text is cleared and both buttons hidden at index 0, and the
		// listener is told 0, a page past the end.
		currentIndex = 0;
		ToggleButton(0);
		// The listener is told 0 once per call. Without a listener, the call only logs.
		if (listener != null && times != null) {
			Log.i(TAG, "初始化时间完成，触发事件");
			listener.onPageChanged(0);
		} else {
			Log.i(TAG, "没有强制触发事件");
		}
		Log.i(TAG, "初始化完了");
	}

	/**
	 * 切换按钮位置
	 * 
	 * @param position
	 */
	private void ToggleButton(int position) {
		// Example with three labels: position 1 shows both buttons and label 1, and position 2
		// hides next because 2 >= 2.
		if (position == 0) {
			btn_product_preview.setVisibility(View.INVISIBLE);
		} else {
			btn_product_preview.setVisibility(View.VISIBLE);
		}
		if (position >= _times.size() - 1) {
			btn_product_next.setVisibility(View.INVISIBLE);
		} else {
			btn_product_next.setVisibility(View.VISIBLE);
		}
		// Visibility is already set before this test. A position past the end, such as 5 of three
		// labels, shows previous, hides next, clears the text and leaves currentIndex unchanged.
		if (position >= _times.size()) {
			txt_product_publish_time.setText("");
		} else {
			currentIndex = position;
			txt_product_publish_time.setText(_times.get(currentIndex));
		}
	}

	public interface OnPageChangedListener {
		public void onPageChanged(int position);
	}

	/**
     * @return the listener
     */
    public OnPageChangedListener getListener() {
        return listener;
    }
    /**
     * @param listener the listener to set
     */
    public void setListener(OnPageChangedListener listener) {
    	Log.i(TAG, "setScrollListener："+listener);
        this.listener = listener;
    }

    /**
	 * 关闭上一页下一页
	 */
	public void hideController() {
		// Each button's current visibility is stored before it is hidden, so restore can bring
		// back only the buttons that were visible.
		ImageView btn_product_preview = (ImageView) findViewById(R.id.btn_product_preview);
		visibleController.put("btn_product_preview",
				btn_product_preview.getVisibility());
		btn_product_preview.setVisibility(View.INVISIBLE);

		ImageView btn_product_next = (ImageView) findViewById(R.id.btn_product_next);

		visibleController.put("btn_product_next",
				btn_product_next.getVisibility());
		btn_product_next.setVisibility(View.INVISIBLE);
	}

	/**
	 * 恢复上一页下一页
	 */
	public void restoreController() {
		// This must follow a hideController call, because the stored value is unboxed for the
		// comparison. Buttons hidden at that time stay hidden, since position is not rechecked.
		if (visibleController.get("btn_product_preview") == View.VISIBLE) {
			btn_product_preview.setVisibility(View.VISIBLE);
		}

		if (visibleController.get("btn_product_next") == View.VISIBLE) {
			btn_product_next.setVisibility(View.VISIBLE);
		}
	}
}
