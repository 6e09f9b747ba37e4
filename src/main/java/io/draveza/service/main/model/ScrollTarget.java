package io.draveza.service.main.model;

import io.draveza.service.main.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracked scroll view on one screen. mode: 0 ListView, 1 GridView, 3 RecyclerView. y is the
 * view's current scroll position; previousY is y when this visit of the screen started, taken at
 * the visit's first measurement, so the scroll offset is the distance scrolled since then. scrollY
 * and lastTime belong to the last recorded offset.
 */
public class ScrollTarget {
    private final String id;
    private final String pageName;
    private final int mode;
    private boolean started;
    private int height;
    private int width;
    private int dividerHeight;
    private int y;
    private int previousY;
    private boolean baselinePending;
    private int scrollOffset;
    private int scrollY;
    private int lastScroll;
    private long lastTime;
    /** Running totals of the measured item heights of a ListView, by item index. */
    private final List<Integer> itemHeights = new ArrayList<>();

    public ScrollTarget(int id, String pageName, int mode) {
        this.id = String.valueOf(id);
        this.pageName = pageName;
        this.mode = mode;
    }

    public String getId() {
        return id;
    }

    public String getPageName() {
        return pageName;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return mode;
    }

    public boolean isStarted() {
        return started;
    }

    /** Starting a visit takes the position its first measurement gives as its baseline. */
    public void setStarted(boolean started) {
        if (started && !this.started) {
            previousY = y;
            baselinePending = true;
            scrollOffset = 0;
        }
        this.started = started;
    }

    public void setSize(int height, int width) {
        this.height = height;
        this.width = width;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setY(int y) {
        this.y = y;
        if (baselinePending) {
            previousY = y - scrollOffset;
            baselinePending = false;
        }
    }

    public int getPreviousY() {
        return previousY;
    }

    /** Adds a RecyclerView's scroll delta to the offset of this visit. */
    public int computeScrollDelta(int dy) {
        scrollOffset += dy;
        return scrollOffset;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;
    }

    public int getScrollY() {
        return scrollY;
    }

    public long getLastTime() {
        return lastTime;
    }

    /** Records an offset: it becomes the last scroll and the Y later offsets are compared with. */
    public void setLastScroll(int lastScroll) {
        this.lastScroll = lastScroll;
        this.scrollY = lastScroll;
        this.lastTime = Tracker.getInstance().getCurrentTime();
    }

    public int getLastScroll() {
        return lastScroll;
    }

    /** The index of the first item whose height is not measured yet. */
    public int getLastIndex() {
        return itemHeights.size();
    }

    public void setItemHeight(int index, int totalHeight) {
        if (index < itemHeights.size()) {
            itemHeights.set(index, totalHeight);
        } else {
            itemHeights.add(totalHeight);
        }
    }

    /** The running total up to the last measured item. */
    public int getAccumulatedHeight() {
        return itemHeights.isEmpty() ? 0 : itemHeights.get(itemHeights.size() - 1);
    }

    /**
     * Where the item after index starts, measured from the accumulated height: the heights
     * measured below it are taken back, and the dividers above it, which the heights leave out,
     * are added.
     */
    public int getItemOffset(int index) {
        return index >= 0 && index < itemHeights.size() ? itemHeights.get(index) - getAccumulatedHeight() + (index + 1) * dividerHeight : 0;
    }
}
