/*
 * Vertical layout of a header TextView above a subclass-supplied view. onInterceptTouchEvent
 * records the press position and takes over a downward drag once it passes touch slop with the
 * child at its top; onTouchEvent then grows the header by half the drag and, on release, either
 * enters the refreshing state and calls the listener or collapses the header. While refreshing,
 * neither method handles touches until onRefreshComplete clears the flag. Nothing happens until
 * setMode(PULL_FROM_START) is called, since mode starts null.
 */
package com.selmelia.weike.android.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新：在可刷新的视图已到顶时往下拉，头部随之拉开，拉过头部高度后松手即刷新，
 * 刷新完调用 onRefreshComplete 收起头部
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        /** 从顶部往下拉 */
        PULL_FROM_START
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Created once by createRefreshableView in the constructor.
     */
    private final T refreshableView;
    private final TextView header;
    /** 拉到这个高度松手就刷新 */
    private final int refreshHeight;
    private final int touchSlop;
    private Mode mode;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    /**
     * Y of the last ACTION_DOWN seen by onInterceptTouchEvent; onTouchEvent measures the drag from
     * it.
     */
    private float startY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 60 dp in pixels, e.g. 180 px at density 3.0.
        refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        // Header starts at height 0, so it is hidden until a pull.
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Runs inside this constructor, before a subclass's own fields are initialized, so an
        // override must not rely on them.
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context);

    /** 可刷新的视图是否已到顶，这时往下拉才是下拉刷新 */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Also callable when not refreshing; it then just collapses the header.
     */
    public void onRefreshComplete() {
        refreshing = false;
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mode != Mode.PULL_FROM_START || refreshing) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Only a downward move beyond touchSlop counts; upward moves, or a child not at its
            // top, leave events with the child.
            return event.getY() - startY > touchSlop && isReadyForPull();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode != Mode.PULL_FROM_START || refreshing) {
            return false;
        }
        // Read before the switch so ACTION_UP judges the height left by the last ACTION_MOVE.
        int height = header.getLayoutParams().height;
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Half the drag distance, clamped at 0: dragging 300 px down gives a 150 px header.
            height = (int) Math.max(0, (event.getY() - startY) / 2);
            header.setText(height >= refreshHeight ? "松开刷新" : "下拉刷新");
            setHeaderHeight(height);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Without a listener, even a full pull just collapses the header.
            if (height >= refreshHeight && onRefreshListener != null) {
                refreshing = true;
                header.setText("正在刷新…");
                // Header snaps to exactly refreshHeight while refreshing, however far it was
                // pulled.
                setHeaderHeight(refreshHeight);
                onRefreshListener.onRefresh(this);
            } else {
                setHeaderHeight(0);
            }
            break;
        default:
            break;
        }
        // Every event is consumed while in pull mode and not refreshing.
        return true;
    }

    private void setHeaderHeight(int height) {
        header.getLayoutParams().height = height;
        header.requestLayout();
    }
}
