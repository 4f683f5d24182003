/*
 * A vertical LinearLayout gets a pull-to-refresh header when InitLayout is called. No constructor
 * calls InitLayout, so the owner must call it before the header exists.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cn.quasaro.weatherapp.R;

public class PulldownRefreshLayout extends LinearLayout {

	private static final String TAG = PulldownRefreshLayout.class
			.getSimpleName();

	Context context;

	public PulldownRefreshLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public PulldownRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PulldownRefreshLayout(Context context) {
		super(context);
	}

	public void InitLayout(Context context) {
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		// 下拉刷新布局
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		View header = LayoutInflater.from(context).inflate(
				R.layout.layout_pull_refresh_header, null);
		header.setLayoutParams(lp);
		// Index 0 places the header above any children already added.
		this.addView(header, 0);

	}

}
