/*
 * Watches touches before SwipeRefreshLayout handles them to report pull start, distance, progress
 * and end. Refresh state changes, whether from a pull or from setRefreshing, are reported as three
 * listener calls that always fire together. pullRefreshing separates a refresh the user started
 * from one set by code and is cleared whenever refreshing is turned off. No listener call is made
 * while no listener is set.
 */
package com.valvarel.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * SwipeRefreshLayout that reports the pull gesture and the refresh state to one
 * OnPullRefreshListener. A refresh started by the user's pull calls both onRefresh and
 * onPullRefresh; screens implement the one they need.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    private OnPullRefreshListener listener;
    /**
     * True from a pull-started refresh until setRefreshing(false).
     */
    private boolean pullRefreshing;
    private boolean pulling;
    private float downY;

    public CustomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh() {
                // SwipeRefreshLayout calls this only when a pull starts the refresh, and that path
                // does not pass through the public setRefreshing below, so the true state is
                // reported here. The flag is set even with no listener.
                pullRefreshing = true;
                if (listener != null) {
                    notifyRefreshState(true);
                    listener.onRefresh();
                    listener.onPullRefresh();
                }
            }
        });
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isPullRefreshing() {
        return pullRefreshing;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Read before the super call changes it, so setRefreshing(true) while already refreshing
        // sends no second notification.
        boolean changed = refreshing != isRefreshing();
        super.setRefreshing(refreshing);
        if (!refreshing) {
            pullRefreshing = false;
        }
        if (changed && listener != null) {
            notifyRefreshState(refreshing);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reported on every call, even when the enabled state stays the same.
        if (listener != null) {
            listener.onPullEnable(enabled);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Nothing is tracked while refreshing, so pulling again during a refresh sends no pull
        // events.
        if (listener != null && isEnabled() && !isRefreshing()) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    pulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int distance = (int) (ev.getY() - downY);
                    // A pull begins only on a downward move while the child is already at its top.
                    if (!pulling && distance > 0 && !canChildScrollUp()) {
                        pulling = true;
                        listener.onPullStateChanged(true);
                    }
                    // Moving back above the down point reports 0, not a negative distance.
                    // Example: with an end offset of 64 px, progress is 50 at 32 px and stays 100
                    // from 64 px on; max(1, ...) avoids division by zero.
                    if (pulling) {
                        distance = Math.max(distance, 0);
                        listener.onPullDistance(distance);
                        // Percent of the distance at which the spinner rests.
                        listener.onPullProgress(Math.min(100, distance * 100 / Math.max(1, getProgressViewEndOffset())));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // This runs before super handles the lift, so the pull end is reported before
                    // any onRefresh it triggers.
                    if (pulling) {
                        pulling = false;
                        listener.onPullStateChanged(false);
                    }
                    break;
            }
        }
        // The event always reaches SwipeRefreshLayout, so these reports never change its own
        // handling.
        return super.dispatchTouchEvent(ev);
    }

    private void notifyRefreshState(boolean refreshing) {
        listener.onRefreshStateChanged(refreshing);
        listener.onRefreshing(refreshing);
        listener.onStateChanged(refreshing);
    }

    /**
     * Every method has an empty default, so a screen overrides only the calls it handles.
     */
    public interface OnPullRefreshListener {
        default void onRefresh() {
        }

        default void onPullRefresh() {
        }

        default void onPullDistance(int distance) {
        }

        default void onPullProgress(int progress) {
        }

        default void onPullEnable(boolean enable) {
        }

        default void onPullStateChanged(boolean pulling) {
        }

        default void onRefreshStateChanged(boolean refreshing) {
        }

        default void onRefreshing(boolean refreshing) {
        }

        default void onStateChanged(boolean refreshing) {
        }

        default void onLoadMore(int position) {
        }
    }
}
