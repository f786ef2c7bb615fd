/*
 * The callbacks that SwipeListView drives: the start callbacks when a swipe begins, onScroll on
 * each drag step, and onOpened or onClosed once the row settles.
 */
package com.soltalio.anonymoustexting.Library.SwipeListView;

/**
 * Receives what happens to SwipeListView's rows. Every position is one that the adapter bound
 * through SwipeListView.recycle.
 */
public interface SwipeListener {
    void onClickFrontView(int pos);

    void onClickBackView(int pos);

    void onDismiss(int[] reverseSortedPositions);

    void onStartOpen(int pos, int action, boolean right);

    void onStartClose(int pos, boolean right);

    void onScroll(int pos, float offset);

    void onOpened(int pos, boolean toRight);

    void onClosed(int pos, boolean fromRight);

    void onListChanged();
}
