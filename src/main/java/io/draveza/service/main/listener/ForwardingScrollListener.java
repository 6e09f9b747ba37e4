/*
 * Wraps a list's existing scroll listener, which may be null, and relays both callbacks to it with
 * the same arguments. With no wrapped listener, each call does nothing.
 */
package io.draveza.service.main.listener;

import android.widget.AbsListView;

/**
 * Passes every scroll call on to the list's own listener, when it has one.
 */
public class ForwardingScrollListener implements AbsListView.OnScrollListener {
    private final AbsListView.OnScrollListener wrapped;

    public ForwardingScrollListener(AbsListView.OnScrollListener wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (wrapped != null) {
            wrapped.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (wrapped != null) {
            wrapped.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
