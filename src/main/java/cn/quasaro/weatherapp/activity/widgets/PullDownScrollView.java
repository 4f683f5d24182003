/*
 * Wraps a scrolling child with a hidden refresh header and turns a downward drag at the top of the
 * content into pull-to-refresh. onInterceptTouchEvent takes the touch stream only once the finger
 * moves down past the touch slop, more vertically than sideways, while the content cannot scroll
 * further up. onTouchEvent then moves the header through its top margin and switches between the
 * pull and release states. setState is the single place that updates the arrow, progress bar,
 * last-update line and prompt, so the header matches the state field. Touches do nothing until
 * setPullDownElastic is called, and the caller ends a refresh with finishRefresh.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;

/**
 * A vertical LinearLayout around a ScrollView (its XML child) with a pull-down header from an
 * IPullDownElastic, hidden above the top by a negative margin. Pulling down while the ScrollView is
 * at its top reveals the header; releasing past its height refreshes until finishRefresh.
 */
public class PullDownScrollView extends LinearLayout {

    private IPullDownElastic elastic;
    private RefreshListener listener;
    private View header;
    private View content;
    /**
     * REFRESHING blocks all touch handling until finishRefresh moves the state back to DONE.
     */
    private int state = IPullDownElastic.DONE;
    private float downX, downY;
    private final int touchSlop;
    /**
     * Both animations are built once and reused. Fill-after keeps the arrow at its end angle after
     * the 200 ms turn.
     */
    private final Animation upAnimation = rotate(0, -180);
    private final Animation downAnimation = rotate(-180, 0);

    public interface RefreshListener {
        void onRefresh(PullDownScrollView view);
    }

    public PullDownScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private static Animation rotate(float from, float to) {
        Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        return animation;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Taken here because the header is later inserted at index 0, which shifts the ScrollView
        // to index 1.
        content = getChildAt(0);
    }

    public void setRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }

    public void setPullDownElastic(IPullDownElastic elastic) {
        // An earlier header is removed first, so only one header ever sits at index 0.
        if (header != null)
            removeView(header);
        this.elastic = elastic;
        header = elastic.getElasticLayout();
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A top margin of minus the header height puts it fully above the top edge; a 60 px header
        // gets a margin of -60.
        setHeaderMargin(-elastic.getElasticHeight());
        setState(IPullDownElastic.DONE);
    }

    /** Ends a refresh: hides the header and shows lastUpdate as the last-update text. */
    public void finishRefresh(String lastUpdate) {
        // Uses elastic without a check, so setPullDownElastic must have run before this is called.
        elastic.setLastUpdateText(lastUpdate);
        setState(IPullDownElastic.DONE);
        setHeaderMargin(-elastic.getElasticHeight());
    }

    private void setHeaderMargin(int margin) {
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = margin;
        header.setLayoutParams(lp);
    }

    private void setState(int newState) {
        // isBack is true only when the pull drops from RELEASE_To_REFRESH back to PULL_To_REFRESH,
        // the one move that turns the arrow back down.
        boolean isBack = newState == IPullDownElastic.PULL_To_REFRESH && state == IPullDownElastic.RELEASE_To_REFRESH;
        boolean refreshing = newState == IPullDownElastic.REFRESHING;
        // Clearing also drops the fill-after rotation, so in DONE or REFRESHING the arrow returns
        // to its layout angle.
        elastic.clearAnimation();
        // The arrow turns up past the release point and back down when the pull returns.
        if (newState == IPullDownElastic.RELEASE_To_REFRESH)
            elastic.startAnimation(upAnimation);
        else if (isBack)
            elastic.startAnimation(downAnimation);
        // While refreshing, the progress bar replaces the arrow and the last-update line is
        // hidden; every other state shows the arrow and the line.
        elastic.showArrow(refreshing ? GONE : VISIBLE);
        elastic.showProgressBar(refreshing ? VISIBLE : GONE);
        elastic.showLastUpdate(refreshing ? GONE : VISIBLE);
        elastic.changeElasticState(newState, isBack);
        // Stored last so that the isBack test and changeElasticState above still see the previous
        // state.
        state = newState;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With no header, or during a refresh, nothing is intercepted and the ScrollView keeps
        // every touch.
        if (elastic == null || state == IPullDownElastic.REFRESHING)
            return false;
        // The child usually consumes DOWN, so this method is where its point gets recorded. That
        // point is the origin of the pull distance used later in onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            // With a slop of 8 px, moving 20 px down and 5 px sideways at the top intercepts.
            // Moving 20 px down and 25 px sideways does not, and neither does any move while the
            // ScrollView can still scroll up.
            return dy > touchSlop && dy > Math.abs(ev.getX() - downX) && !content.canScrollVertically(-1);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (elastic == null || state == IPullDownElastic.REFRESHING)
            return false;
        // Measured on every event because the title can gain or lose its second line, which
        // changes the height.
        int height = elastic.getElasticHeight();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the finger's travel, so the pull feels elastic.
                int distance = (int) Math.max(0, (ev.getY() - downY) / 2);
                // With a 60 px header and the finger 80 px below downY, the distance is 40 and the
                // margin -20, leaving 20 px of header visible. At 120 px of travel the distance
                // reaches 60 and the state becomes RELEASE_To_REFRESH.
                setHeaderMargin(distance - height);
                int newState = distance >= height ? IPullDownElastic.RELEASE_To_REFRESH : IPullDownElastic.PULL_To_REFRESH;
                // setState runs only on a change, so the arrow turns once per threshold crossing
                // rather than on every move.
                if (newState != state)
                    setState(newState);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // CANCEL never refreshes, even past the threshold; it falls through to the reset
                // branch.
                if (state == IPullDownElastic.RELEASE_To_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setState(IPullDownElastic.REFRESHING);
                    // A margin of 0 keeps the whole header and its progress bar in view until
                    // finishRefresh hides them again.
                    setHeaderMargin(0);
                    if (listener != null)
                        listener.onRefresh(this);
                } else {
                    setState(IPullDownElastic.DONE);
                    setHeaderMargin(-height);
                }
                break;
        }
        // Consumes every event while a header exists and no refresh is running, including a DOWN
        // that no child took.
        return true;
    }
}
