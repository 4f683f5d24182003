/*
 * Implements the header that PullDownScrollView shows during a pull. It inflates the header layout
 * once, keeps its arrow, progress bar and title, and maps each pull state to a prompt. The title
 * is rebuilt by showText from three pieces of state: the tips, the last-update text and whether
 * that text is visible. Any setter that changes one of them therefore redraws the whole title.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.quasaro.weatherapp.R;

/**
 * The pull-down header of layout_pull_refresh_header: an arrow, a progress bar and a title line.
 * The last-update text, when shown and not empty, is a second line under the tips.
 */
public class PullDownElasticImp implements IPullDownElastic {

    private final View header;
    private final ImageView arrow;
    private final TextView title;
    private final ProgressBar progressBar;
    private String tips = "";
    private String lastUpdate = "";
    private boolean lastUpdateShown;

    public PullDownElasticImp(Context context) {
        // Inflated with no parent, so the header has no layout params until PullDownScrollView
        // adds it with its own.
        header = LayoutInflater.from(context).inflate(R.layout.layout_pull_refresh_header, null);
        arrow = (ImageView) header.findViewById(R.id.refresh_header_icon);
        title = (TextView) header.findViewById(R.id.refresh_header_title);
        progressBar = (ProgressBar) header.findViewById(R.id.refresh_header_progressBar);
    }

    @Override
    public View getElasticLayout() {
        return header;
    }

    @Override
    public int getElasticHeight() {
        // Measuring UNSPECIFIED in both directions gives the natural height. The scroll view uses
        // that height both as the hiding negative margin and as the release threshold.
        header.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return header.getMeasuredHeight();
    }

    @Override
    public void setLastUpdateText(String text) {
        lastUpdate = text;
        showText();
    }

    @Override
    public void setTips(String text) {
        tips = text;
        showText();
    }

    private void showText() {
        // With tips "松手刷新数据", lastUpdate "x" and the line shown, the title reads the tips, a
        // newline, then x. A null or empty lastUpdate, or a hidden line, leaves only the tips.
        title.setText(lastUpdateShown && lastUpdate != null && !lastUpdate.isEmpty() ? tips + "\n" + lastUpdate : tips);
    }

    @Override
    public void changeElasticState(int state, boolean isBack) {
        // Any state other than RELEASE_To_REFRESH and REFRESHING, DONE and PULL_To_REFRESH
        // included, falls through to the pull prompt.
        if (state == RELEASE_To_REFRESH)
            setTips("松手刷新数据");
        else if (state == REFRESHING)
            setTips("正在刷新数据...");
        else
            setTips("下拉刷新数据");
    }

    @Override
    public void showProgressBar(int visibility) {
        progressBar.setVisibility(visibility);
    }

    @Override
    public void showArrow(int visibility) {
        arrow.setVisibility(visibility);
    }

    @Override
    public void showLastUpdate(int visibility) {
        // Only VISIBLE counts as shown; both GONE and INVISIBLE drop the second line.
        lastUpdateShown = visibility == View.VISIBLE;
        showText();
    }

    @Override
    public void startAnimation(Animation animation) {
        arrow.startAnimation(animation);
    }

    @Override
    public void clearAnimation() {
        arrow.clearAnimation();
    }
}
