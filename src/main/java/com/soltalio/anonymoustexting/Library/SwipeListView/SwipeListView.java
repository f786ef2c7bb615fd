/*
 * Tracks which adapter position each on-screen row view is bound to. A weak map holds these
 * bindings, so recycled or dropped views are not kept alive. Open state is kept by position rather
 * than by view, since views are reused. onInterceptTouchEvent decides whether a gesture is a
 * horizontal swipe on a bound row. From then on onTouchEvent drags the front view, and on release
 * slide opens or closes the row and tells the listener. A listener must be set before any row is
 * touched, clicked or closed, because every path calls it without a null check.
 */
package com.soltalio.anonymoustexting.Library.SwipeListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.soltalio.anonymoustexting.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A ListView whose rows hold a back view (R.id.back) under a front view (R.id.front). Swiping a
 * row left slides its front view open until offsetLeft pixels of it are left, showing the back
 * view. The adapter binds each row with recycle(view, position), and every position this list
 * reports is such a bound position, so rows that the adapter does not bind are never swiped.
 */
public class SwipeListView extends ListView {
    /** The only swipe mode rows open in: to the left. */
    public static final int SWIPE_MODE_LEFT = 3;

    /**
     * Maps a view to its position. A view bound again through recycle simply gets its new
     * position.
     */
    private final Map<View, Integer> boundRows = new WeakHashMap<>();
    /**
     * Holds positions, so a row that was opened stays open after scrolling away and back; recycle
     * restores its translation.
     */
    private final Set<Integer> openedRows = new HashSet<>();
    /**
     * The minimum finger travel before a move can count as a swipe.
     */
    private final int touchSlop;
    private int swipeMode = SWIPE_MODE_LEFT;
    /**
     * The pixels of the front view left visible when a row is open; 0 slides it fully off.
     */
    private int offsetLeft = 0;
    private SwipeListener listener;
    private View touchedRow;
    private float downX;
    private float downY;
    private boolean swiping = false;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeMode(int swipeMode) {
        this.swipeMode = swipeMode;
    }

    public void setOffsetLeft(int offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    public void setSwipeListViewListener(SwipeListener listener) {
        this.listener = listener;
    }

    private int openDistance() {
        // Example: a list 1080 px wide with offsetLeft 240 opens rows by 840 px. The max keeps an
        // offsetLeft wider than the list from giving a negative distance.
        return Math.max(0, getWidth() - offsetLeft);
    }

    /**
     * Binds a row to its adapter position: it opens or closes as that position is, and its clicks
     * report that position.
     */
    public void recycle(View row, final int position) {
        boundRows.put(row, position);
        // Translation is set on every bind, because the recycled view may still carry the offset
        // of the row it showed before.
        row.findViewById(R.id.front).setTranslationX(openedRows.contains(position) ? -openDistance() : 0);
        // Click listeners are replaced on each bind, so a click reports the position the view
        // holds now.
        row.findViewById(R.id.front).setOnClickListener(v -> listener.onClickFrontView(position));
        row.findViewById(R.id.back).setOnClickListener(v -> listener.onClickBackView(position));
    }

    private View rowAt(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            Integer bound = boundRows.get(getChildAt(i));
            // Only rows currently laid out as children are searched. A position scrolled off
            // screen gives null.
            if (bound != null && bound == position) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private void slide(int position, boolean open) {
        if (open) {
            // State changes first, so a row that is off screen shows the new state when recycle
            // binds it again.
            openedRows.add(position);
        } else {
            openedRows.remove(position);
        }
        View row = rowAt(position);
        if (row != null) {
            row.findViewById(R.id.front).setTranslationX(open ? -openDistance() : 0);
        }
        if (open) {
            listener.onOpened(position, false);
        } else {
            listener.onClosed(position, false);
        }
    }

    public void closeItem(int position) {
        // Closing a row that is not open does nothing and reports nothing.
        if (openedRows.contains(position)) {
            listener.onStartClose(position, true);
            slide(position, false);
        }
    }

    public void closeAllItems() {
        // Iterates a copy, because closeItem removes from openedRows during the loop.
        for (int position : new ArrayList<>(openedRows)) {
            closeItem(position);
        }
    }

    /**
     * Takes the row out: it closes, every open row closes with it as the positions shift, and the
     * listener's onDismiss removes the item.
     */
    public void dismissItem(int position) {
        View row = rowAt(position);
        if (row != null) {
            row.findViewById(R.id.front).setTranslationX(0);
        }
        // Every open state is dropped, since removing an item shifts the positions after it and
        // the stored ones would point at other rows.
        openedRows.clear();
        listener.onDismiss(new int[]{position});
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            swiping = false;
            // pointToPosition gives an adapter position, and subtracting the first visible
            // position turns it into a child index. Outside any row it gives INVALID_POSITION, so
            // the index is negative and getChildAt returns null.
            View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
            // Rows never bound through recycle are not tracked, so they can't be swiped.
            touchedRow = child != null && boundRows.containsKey(child) ? child : null;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping && touchedRow != null
                && swipeMode == SWIPE_MODE_LEFT) {
            float dx = event.getX() - downX;
            // The move must pass the touch slop and be more horizontal than vertical, so vertical
            // scrolling still goes to the list. Example with a slop of 16: dx 30 and dy 10 starts
            // a swipe; dx 30 and dy 40 does not.
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                swiping = true;
                int position = boundRows.get(touchedRow);
                if (openedRows.contains(position)) {
                    // dx > 0 means the finger moved right.
                    listener.onStartClose(position, dx > 0);
                } else {
                    listener.onStartOpen(position, swipeMode, dx > 0);
                }
            }
        }
        // Once a swipe starts, the list takes the whole gesture, so the row's children stop
        // receiving it.
        return swiping || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swiping) {
            return super.onTouchEvent(event);
        }
        int position = boundRows.get(touchedRow);
        // Dragging starts from where the row rests: 0 when closed, -openDistance when open.
        float start = openedRows.contains(position) ? -openDistance() : 0;
        // The offset is clamped between fully open and closed. Example: with an open distance of
        // 840 and a closed row, a finger 500 px to the left gives -500, and 1000 px to the left
        // gives -840.
        float offset = Math.max(-openDistance(), Math.min(0, start + event.getX() - downX));
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            touchedRow.findViewById(R.id.front).setTranslationX(offset);
            listener.onScroll(position, offset);
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            swiping = false;
            // A release past half the open distance opens the row; otherwise it closes. Example:
            // with a distance of 840, -500 is below -420 and opens, while -300 closes. A cancel is
            // treated like a release.
            slide(position, offset < -openDistance() / 2f);
        }
        return true;
    }
}
