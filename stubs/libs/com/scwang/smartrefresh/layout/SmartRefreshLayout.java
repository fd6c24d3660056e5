// Stand-in for SmartRefreshLayout 1.x (not served here): a vertical layout that holds its content between a header and a footer, for pull-to-refresh and pull-up-to-load-more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * The header (first child) and the footer (last child) are gone until the user pulls: a pull
 * down, while the content under the finger cannot scroll up, shows the header, and letting go
 * past {@link #pullThreshold} keeps it shown and calls the refresh listener; a pull up, while
 * load-more is enabled and the content cannot scroll down, does the same with the footer and the
 * load-more listener. finishRefresh / finishLoadMore hide them again. The content children that
 * fill the layout share what the header and footer leave.
 */
public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private static final int DRAG_NONE = 0, DRAG_DOWN = 1, DRAG_UP = 2;

    protected RefreshHeader refreshHeader;
    protected RefreshFooter refreshFooter;
    protected int[] primaryColors;

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean refreshing;
    private boolean loading;

    private final int touchSlop;
    /** Finger travel, in pixels, past which letting go starts a refresh or a load. */
    private final float pullThreshold;
    private float downX, downY;
    private int drag = DRAG_NONE;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics());
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Content that fills the layout takes what is left once the header and footer are shown.
        for (int i = 0; i < getChildCount(); i++) {
            LayoutParams lp = (LayoutParams) getChildAt(i).getLayoutParams();
            if (lp.height == LayoutParams.MATCH_PARENT) {
                lp.height = 0;
                lp.weight = 1;
            }
        }
        if (refreshHeader == null && headerCreator != null) {
            refreshHeader = headerCreator.createRefreshHeader(getContext(), this);
            addView(refreshHeader.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            refreshHeader.getView().setVisibility(View.GONE);
        }
        if (refreshFooter == null && footerCreator != null) {
            refreshFooter = footerCreator.createRefreshFooter(getContext(), this);
            addView(refreshFooter.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            refreshFooter.getView().setVisibility(View.GONE);
        }
        if (primaryColors != null) applyColors();
    }

    @Override
    public SmartRefreshLayout setPrimaryColorsId(int... primaryColorId) {
        primaryColors = new int[primaryColorId.length];
        for (int i = 0; i < primaryColorId.length; i++) {
            primaryColors[i] = ContextCompat.getColor(getContext(), primaryColorId[i]);
        }
        applyColors();
        return this;
    }

    private void applyColors() {
        if (refreshHeader != null) refreshHeader.setPrimaryColors(primaryColors);
        if (refreshFooter != null) refreshFooter.setPrimaryColors(primaryColors);
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        return this;
    }

    /** Whether a pull up at the bottom loads more. On by default. */
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        if (!enabled && !loading) showFooter(false);
    }

    public boolean isEnableLoadMore() {
        return enableLoadMore;
    }

    /** Ends a refresh: hides the header. Does nothing when none is running. */
    public SmartRefreshLayout finishRefresh() {
        refreshing = false;
        if (drag != DRAG_DOWN) showHeader(false);
        return this;
    }

    /** Ends a load: hides the footer. Does nothing when none is running. */
    public SmartRefreshLayout finishLoadMore() {
        loading = false;
        if (drag != DRAG_UP) showFooter(false);
        return this;
    }

    private void showHeader(boolean shown) {
        if (refreshHeader != null) refreshHeader.getView().setVisibility(shown ? VISIBLE : GONE);
    }

    private void showFooter(boolean shown) {
        if (refreshFooter != null) refreshFooter.getView().setVisibility(shown ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                drag = DRAG_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                drag = DRAG_NONE;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (drag == DRAG_NONE) startDrag(ev);
                return true;
            case MotionEvent.ACTION_UP:
                endDrag(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_CANCEL:
                endDrag(0);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /** Starts a pull when the finger has moved far enough vertically where the content cannot follow. */
    private boolean startDrag(MotionEvent ev) {
        if (refreshing || loading) return false;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(ev.getX() - downX)) return false;
        if (dy > 0 && !contentCanScroll(-1)) {
            drag = DRAG_DOWN;
            showHeader(true);
        } else if (dy < 0 && enableLoadMore && !contentCanScroll(1)) {
            drag = DRAG_UP;
            showFooter(true);
        } else {
            return false;
        }
        return true;
    }

    private void endDrag(float dy) {
        int was = drag;
        drag = DRAG_NONE;
        if (was == DRAG_DOWN) {
            if (dy >= pullThreshold) {
                refreshing = true;
                if (refreshListener != null) refreshListener.onRefresh(this);
            } else {
                showHeader(refreshing);
            }
        } else if (was == DRAG_UP) {
            if (-dy >= pullThreshold) {
                loading = true;
                if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
            } else {
                showFooter(loading);
            }
        }
    }

    /** Whether the content under the first touch can scroll further (direction -1 up, 1 down). */
    private boolean contentCanScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (refreshHeader != null && child == refreshHeader.getView()) continue;
            if (refreshFooter != null && child == refreshFooter.getView()) continue;
            if (canScroll(child, direction, downX - child.getLeft(), downY - child.getTop())) return true;
        }
        return false;
    }

    private static boolean canScroll(View v, int direction, float x, float y) {
        if (v.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight()) return false;
        if (v.canScrollVertically(direction)) return true;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (canScroll(child, direction, x + group.getScrollX() - child.getLeft(), y + group.getScrollY() - child.getTop())) {
                    return true;
                }
            }
        }
        return false;
    }
}
