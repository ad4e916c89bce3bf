/*
 * Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout), written for this project.
 * A FrameLayout around one content view. Dragging down while nothing under the finger can scroll up
 * (or up while nothing can scroll down, once a load-more listener is set) moves the content with
 * the finger; releasing past the threshold starts a refresh / load-more, which runs the listener and
 * lasts until finishRefresh() / finishLoadMore(). autoRefresh() starts a refresh at once.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * No header or footer view is shown here: the content follows the finger at half the drag and
 * snaps back on release, and nothing marks a running refresh, whereas SmartRefreshLayout keeps a
 * header or footer open until finish is called.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private boolean mRefreshing;
    private boolean mLoading;
    private final int mTouchSlop;
    private final float mTriggerDistance;
    private float mDownX;
    private float mDownY;
    private int mDragDirection; // 1 = pulling down (refresh), -1 = pulling up (load more), 0 = none

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    @Override
    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        mRefreshing = false;
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        mLoading = false;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (mRefreshing || mLoading) {
            return false;
        }
        startRefresh();
        return true;
    }

    private void startRefresh() {
        mRefreshing = true;
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        mLoading = true;
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragDirection = 0;
                return false;
            case MotionEvent.ACTION_MOVE:
                return detectDrag(ev);
            default:
                return false;
        }
    }

    /** Starts a drag once the finger has moved vertically past the slop towards a free edge. */
    private boolean detectDrag(MotionEvent ev) {
        if (mRefreshing || mLoading || content() == null) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) < Math.abs(ev.getX() - mDownX)) {
            return false;
        }
        if (dy > 0 && !canScroll(content(), mDownX, mDownY, -1)) {
            mDragDirection = 1;
        } else if (dy < 0 && mLoadMoreListener != null && !canScroll(content(), mDownX, mDownY, 1)) {
            mDragDirection = -1;
        }
        if (mDragDirection != 0) {
            mDownY = ev.getY();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = content();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Nothing below took the touch: keep the gesture here so a pull can still start.
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDragDirection = 0;
            return true;
        }
        if (mDragDirection == 0) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                detectDrag(ev);
            }
            return true;
        }
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float moved = mDragDirection > 0 ? Math.max(0, dy) : Math.min(0, dy);
                content.setTranslationY(moved / 2);
                return true;
            case MotionEvent.ACTION_UP:
                content.setTranslationY(0);
                int direction = mDragDirection;
                mDragDirection = 0;
                if (direction > 0 && dy / 2 >= mTriggerDistance) {
                    startRefresh();
                } else if (direction < 0 && -dy / 2 >= mTriggerDistance) {
                    startLoadMore();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                content.setTranslationY(0);
                mDragDirection = 0;
                return true;
            default:
                return true;
        }
    }

    /** Whether the view, or a descendant under (x, y) in its parent's coordinates, scrolls in that direction. */
    private static boolean canScroll(View view, float x, float y, int direction) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float localX = x - view.getLeft() + view.getScrollX();
            float localY = y - view.getTop() + view.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (localX >= child.getLeft() && localX < child.getRight()
                        && localY >= child.getTop() && localY < child.getBottom()
                        && canScroll(child, localX, localY, direction)) {
                    return true;
                }
            }
        }
        return false;
    }
}
