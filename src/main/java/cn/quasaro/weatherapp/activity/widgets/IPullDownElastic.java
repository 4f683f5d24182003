/*
 * A pull-down refresh header is driven through this contract: integer state codes passed to
 * changeElasticState, access to the header view and its height, and toggles for its texts,
 * progress bar, arrow, last-update line and animation.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.view.View;
import android.view.animation.Animation;

public interface IPullDownElastic {
	/**
	 * Interface fields are implicitly final, so these four codes are fixed constants.
	 */
	public static int PULL_To_REFRESH = 1;
	@SuppressWarnings("unused")
	public static int RELEASE_To_REFRESH = 0;
	public static int REFRESHING = 2;
	@SuppressWarnings("unused")
	public static int DONE =3;
	
	public View getElasticLayout();
	public int getElasticHeight();
	public void setLastUpdateText(String text);
	public void setTips(String text);
	public void changeElasticState(int state, boolean isBack);
	public void showProgressBar(int visibility);
	public void showArrow(int visibility);
	public void showLastUpdate(int visibility);
	public void startAnimation(Animation animation);
	public void clearAnimation();
}
