/*
 * Lays out one content child plus a header stacked above the top edge, and moves both together
 * through translationY during a pull or an animation. Touch handling goes through checkDrag, which
 * decides in onInterceptTouchEvent or onTouchEvent when a downward move at the top of the content
 * becomes a drag. From then on onTouchEvent sets the offset to half the finger's travel and
 * reports it to the listener. offset, dragging, pullEnable and refreshing are shared by the touch
 * path and setRefreshing. Pulling works only after setHeaderView and setOnPullRefreshListener, and
 * setRefreshing(false) returns the content to rest.
 */
package cn.quasaro.weatherapp.activity.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh container for one content child. Pulling down while the content is at its top
 * moves a header view and the content down; releasing past the header's height starts a refresh,
 * which lasts until setRefreshing(false).
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    private View target;
    private View header;
    private OnPullRefreshListener listener;
    private final int touchSlop;
    private boolean refreshing;
    private boolean dragging;
    /**
     * Whether the current pull has passed the threshold; the listener hears of it only when the
     * value changes.
     */
    private boolean pullEnable;
    private float downY;
    /**
     * Current translation of both children in pixels, and the start value of the next animation.
     */
    private int offset;
    private ValueAnimator animator;

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        void onPullEnable(boolean enable);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child 0 from XML is the content. A header added later is appended, so this reference
        // stays correct.
        target = getChildAt(0);
    }

    public void setHeaderView(View view) {
        if (header != null)
            removeView(header);
        header = view;
        // Appended after the content, so where the two overlap the header is drawn over it.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // Starting a refresh animates to the threshold, keeping the whole header in view; stopping
        // animates back to 0. The listener is not called from here.
        animateTo(refreshing ? threshold() : 0);
    }

    /** The pull needed to start a refresh: the header's height. */
    private int threshold() {
        // 0 when there is no header or it has not been measured yet.
        return header == null ? 0 : header.getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The content is measured to fill the padded area exactly, while the header gets the full
        // width and whatever height it asks for.
        if (target != null)
            target.measure(MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        if (header != null)
            header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children are laid out at rest; the pull only shifts them by translationY.
        if (target != null)
            target.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + target.getMeasuredWidth(),
                    getPaddingTop() + target.getMeasuredHeight());
        // Placed just above the top edge, so the header stays out of view until the offset turns
        // positive.
        if (header != null)
            header.layout(0, -header.getMeasuredHeight(), header.getMeasuredWidth(), 0);
    }

    private void setOffset(int value) {
        // Both children move together. An offset of 40 reveals the bottom 40 px of the header and
        // pushes the content down by 40 px.
        offset = value;
        target.setTranslationY(offset);
        if (header != null)
            header.setTranslationY(offset);
    }

    private void animateTo(int value) {
        // Cancelling first keeps two animators from writing offset at once. The new animation
        // starts from wherever the old one stopped.
        if (animator != null)
            animator.cancel();
        animator = ValueAnimator.ofInt(offset, value);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private boolean canPull() {
        // While refreshing, touches pass through and no new pull can start.
        return !refreshing && header != null && listener != null && target != null;
    }

    /** Tracks a touch until it becomes a downward pull while the content is at its top. */
    private boolean checkDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move counts only when it goes downward past the slop and the content cannot
                // scroll further up.
                if (!dragging && ev.getY() - downY > touchSlop && !target.canScrollVertically(-1)) {
                    dragging = true;
                    // Shifting the origin by the slop makes the pull distance start near 0 instead
                    // of jumping by the slop.
                    downY += touchSlop;
                    // A new pull starts with the "pull to refresh" prompt.
                    pullEnable = false;
                    listener.onPullEnable(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting once checkDrag turns dragging on hands the rest of the gesture to
        // onTouchEvent; until then the child keeps it.
        return canPull() && checkDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canPull())
            return false;
        if (!dragging) {
            // No child took the touch: keep the stream to see whether it becomes a pull.
            checkDrag(ev);
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger's travel, so the pull feels elastic.
                int distance = (int) Math.max(0, (ev.getY() - downY) / 2);
                setOffset(distance);
                listener.onPullDistance(distance);
                // With downY at 100 after the slop shift and the finger at 260, the distance is
                // 80. With a 60 px header, pullEnable turns true and onPullEnable(true) fires just
                // once.
                boolean enable = distance >= threshold();
                if (enable != pullEnable) {
                    pullEnable = enable;
                    listener.onPullEnable(enable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // CANCEL, or a release short of the threshold, animates back to 0 without a
                // refresh.
                if (pullEnable && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // setRefreshing(true) runs first so the header settles at full height while
                    // the listener loads.
                    setRefreshing(true);
                    listener.onRefresh();
                } else {
                    animateTo(0);
                }
                break;
        }
        return true;
    }
}
