/*
 * Tracks the scroll position of registered ListView, GridView and RecyclerView instances and
 * reports large scroll changes for the current page as events. Views come in through
 * registerScrollView and are keyed by identity hash code in a concurrent map. Each name is
 * appended to a list that is serialized to a storage file. Scroll listeners attached by
 * addScrollListener feed onScrollChanged, which works out an offset by mode and passes it to
 * recordScrollChase for throttled dispatch. currentChase and currentScrollView hold the active
 * target; saveLastScrollY sends its last offset and clears both. Most methods catch any exception
 * and hand it to ErrorReporter instead of throwing.
 */
package io.draveza.service.main.helper;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.listener.ForwardingScrollListener;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ListenerReflector;
import io.draveza.service.main.capture.StringUtil;
import io.draveza.service.main.capture.ViewTreeWalker;
import io.draveza.service.main.event.RegistrationEvent;
import io.draveza.service.main.model.EventTask;
import io.draveza.service.main.model.ScrollTarget;
import io.draveza.service.main.model.payload.Payload;
import io.draveza.service.main.service.dispatch.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScrollTracker {
    /**
     * Reused buffer for getLocationOnScreen in measureScrollItemHeight; index 1 holds the
     * on-screen y.
     */
    private int[] location = new int[2];
    /**
     * View whose scroll is tracked for the current page; ListView onScroll callbacks are measured
     * only when they come from this view. saveLastScrollY sets it back to null.
     */
    private Object currentScrollView;
    /**
     * Target paired with currentScrollView; saveLastScrollY reads its last offset.
     */
    private ScrollTarget currentChase;
    /**
     * One listener instance shared by every RecyclerView, so addScrollListener can remove it
     * before adding it and a view never holds it twice.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Purely horizontal scrolls (dy 0) are ignored; dy becomes the delta for mode 3
            // targets.
            if (dy != 0) {
                try {
                    onScrollChanged(recyclerView, dy);
                } catch (Exception e) {
                    ErrorReporter.reportError("addScrollView::onScroll", e);
                }
            }
        }
    };
    /**
     * Keyed by System.identityHashCode of the view, so lookup follows the view object and ignores
     * any equals or hashCode override. The concurrent map lets isScrollInScreen iterate while
     * registrations add entries.
     */
    private Map<Integer, ScrollTarget> chases = new ConcurrentHashMap();
    /**
     * Names in registration order; the list size before each add becomes the new target's id, so
     * the first target gets 0 and the second 1. A repeated name is stored again.
     */
    private ArrayList<String> scrollNames = new ArrayList();

    /**
     * The holder class is initialized on first call, so the instance is created lazily and once.
     */
    public static ScrollTracker getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Reports only when both throttles pass: lastTime is 0 or more than 1000 ms older than
     * Tracker's clock, and the offset differs from getScrollY by more than 100. With scrollY 200,
     * offset 250 is dropped and offset 320 is kept.
     */
    private void recordScrollChase(int scrollOffset, ScrollTarget chase) {
        try {
            long lastInputTime = chase.getLastTime();
            if (lastInputTime == 0L || lastInputTime + 1000L < Tracker.getInstance().getCurrentTime()) {
                if (Math.abs(scrollOffset - chase.getScrollY()) > 100) {
                    // lastScroll is updated even if the page check below fails, and
                    // saveLastScrollY later reports that value.
                    chase.setLastScroll(scrollOffset);
                    if (chase.getPageName().equals(ConfigHelper.getInstance().getSettings().getPageName())) {
                        // Payload holds the target id, type, a zero and the offset; code 12290
                        // differs from the 12291 sent by saveLastScrollY.
                        EventTask baseEvent = new EventTask(12290, new Payload(chase.getId(), chase.getType(), 0, scrollOffset));
                        EventDispatcher.getInstance().dispatch(baseEvent);
                        String content = String.valueOf(scrollOffset);
                        Tracker.getInstance().recordEvent("기록 스크롤", content);
                    }

                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("writeScrollChase", e);
        }

    }

    /**
     * On the first call for a target it records the view size, the divider height for a ListView,
     * and logs the session id with the view's identity hash. On every call it makes this target
     * and view current. saveLastScrollY clears started, so the size is recorded again on the next
     * scroll.
     */
    private void startScrollChase(ScrollTarget chase, View currentVisibleChild) {
        try {
            if (!chase.isStarted()) {
                chase.setStarted(true);
                chase.setSize(currentVisibleChild.getHeight(), currentVisibleChild.getWidth());
                if (currentVisibleChild instanceof ListView) {
                    chase.setDividerHeight(((ListView) currentVisibleChild).getDividerHeight());
                }

                String content = ConfigHelper.getInstance().getSessionId() + ":" + System.identityHashCode(currentVisibleChild);
                Tracker.getInstance().recordEvent("지정 스크롤 동작", content);
                if (Tracker.getInstance().isDebugMode()) {
                    DebugManager.getInstance().updateDebugStatus();
                }
            }

            this.currentChase = chase;
            this.currentScrollView = currentVisibleChild;
        } catch (Exception e) {
            ErrorReporter.reportError("scrollFirstCheck", e);
        }

    }

    private void addScrollListener(Object scrollView) {
        try {
            if (scrollView instanceof ListView) {
                // The existing listener is read by reflection and handed to the wrapper; super
                // calls in the overrides run before the tracking code.
                final AbsListView.OnScrollListener scrollListener = ListenerReflector.getScrollChangeListener(scrollView);
                // Wrap the existing listener only once
                if (!(scrollListener instanceof ForwardingScrollListener)) {
                    ((ListView) scrollView).setOnScrollListener(new ForwardingScrollListener(scrollListener) {
                        @Override
                        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            super.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);

                            try {
                                // Only the current scroll view is measured; other registered lists
                                // scroll with no effect. dy is 0 because ListView targets measure
                                // item positions, not deltas.
                                if (currentScrollView != null && currentScrollView == absListView) {
                                    onScrollChanged(absListView, 0);
                                }
                            } catch (Exception e) {
                                ErrorReporter.reportError("addScrollView::onScroll", e);
                            }

                        }

                        @Override
                        public void onScrollStateChanged(AbsListView absListView, int i) {
                            super.onScrollStateChanged(absListView, i);
                            // 0 is AbsListView's SCROLL_STATE_IDLE, so any active scroll state,
                            // when no view is current, makes this list current and its later
                            // onScroll calls get measured.
                            if (i != 0 && currentScrollView == null) {
                                currentScrollView = absListView;
                            }

                        }
                    });
                }
            } else if (!(scrollView instanceof GridView)) {
                // Removing before adding keeps one registration of the shared listener per
                // RecyclerView across repeated calls.
                if (scrollView instanceof RecyclerView) {
                    ((RecyclerView) scrollView).removeOnScrollListener(scrollListener);
                    ((RecyclerView) scrollView).addOnScrollListener(scrollListener);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("addChaseListener", e);
        }

    }

    /**
     * Overwrites the file with the whole serialized name list on each new registration.
     */
    private void saveScrollToFile() {
        try {
            StorageManager manager = StorageManager.getInstance();
            File scrollFile = manager.getConfig().getScrollFile();
            OutputStream fout = new FileOutputStream(scrollFile);
            ObjectOutputStream oos = new ObjectOutputStream(fout);
            oos.writeObject(scrollNames);
            oos.close();
            fout.close();
        } catch (Exception e) {
            ErrorReporter.reportError("saveScrollToFile", e);
        }

    }

    /**
     * Builds a running height table for list items, then derives an absolute y from the last
     * visible child and returns it minus getPreviousY. Only items from getLastIndex up to the last
     * visible position are measured on each call.
     */
    public int measureScrollItemHeight(AbsListView mAbsListView, ScrollTarget chase) {
        try {
            int firstIdxOfVisibleChild = mAbsListView.getFirstVisiblePosition();
            int lastIdxOfVisibleChild = mAbsListView.getLastVisiblePosition();
            // Negative positions (such as -1 when the list has no rows) return the stored offset
            // unchanged.
            if (firstIdxOfVisibleChild < 0 || lastIdxOfVisibleChild < 0) {
                return chase.getScrollOffset();
            }

            int currentIdx = chase.getLastIndex();
            // When the first visible item lies past the measured ones by 3 or more, heights can't
            // be known and 0 is returned; a smaller gap fills the skipped items with height 0 so
            // measuring can go on.
            if (firstIdxOfVisibleChild > currentIdx) {
                if (firstIdxOfVisibleChild >= 3) {
                    return 0;
                }

                for (int i = 0; i < firstIdxOfVisibleChild; ++i) {
                    chase.setItemHeight(i, 0);
                }

                // Reread because the setItemHeight calls above may move the last index.
                currentIdx = chase.getLastIndex();
            }

            // Accumulate the heights of items not measured yet
            View itemView;
            // Stops before the last visible position, which is handled below. Item 0 starts from 0
            // so no earlier sum leaks into it; children that are not found are skipped.
            for (int i = currentIdx; i < lastIdxOfVisibleChild; ++i) {
                itemView = StringUtil.getChildView(i, mAbsListView);
                if (itemView != null) {
                    int totalHeight = (i == 0 ? 0 : chase.getAccumulatedHeight()) + itemView.getHeight();
                    chase.setItemHeight(i, totalHeight);
                }
            }

            int lastItemOffset = chase.getItemOffset(lastIdxOfVisibleChild - 1);
            itemView = StringUtil.getChildView(lastIdxOfVisibleChild, mAbsListView);
            itemView.getLocationOnScreen(location);
            int lastChildOnScreenY = location[1];
            // Turns the top-based y into distance from the screen bottom: a child at y 1500 on a
            // 1920 screen gives 420.
            lastChildOnScreenY = Tracker.getInstance().screenHeight - lastChildOnScreenY;
            lastChildOnScreenY += lastIdxOfVisibleChild == 0 ? 0 : chase.getAccumulatedHeight();
            lastChildOnScreenY += lastItemOffset;
            chase.setY(lastChildOnScreenY);
            // Example: with y 420 + accumulated 2000 + lastItemOffset 300 = 2720 and previousY
            // 2000, the offset is 720.
            chase.setScrollOffset(lastChildOnScreenY - chase.getPreviousY());
        } catch (Exception e) {
            ErrorReporter.reportError("checkScrollItemHeight", e);
        }

        // After an exception the offset stored earlier is returned.
        return chase.getScrollOffset();
    }

    /**
     * Returns null for a view that was never registered.
     */
    public ScrollTarget getScrollChase(int viewCode) {
        return this.chases.get(viewCode);
    }

    /**
     * Returns null when the file is missing or reading fails; the stream is closed in finally even
     * if readObject throws.
     */
    public ArrayList<String> loadScrollFromFile(File scrollFile) {
        try {
            if (scrollFile.exists()) {
                FileInputStream fis = new FileInputStream(scrollFile);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    return (ArrayList) ois.readObject();
                } finally {
                    fis.close();
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("loadScrollFromFile", e);
        }

        return null;
    }

    /**
     * Shared entry point for both listener kinds and getCurrentScrollY. Unregistered views and
     * targets of other pages are ignored. Mode 1 (GridView) leaves the offset at 0, which still
     * goes to recordScrollChase.
     */
    public void onScrollChanged(View scrollView, int dy) {
        try {
            int scrollHashCode = System.identityHashCode(scrollView);
            if (chases.containsKey(scrollHashCode)) {
                ScrollTarget chase = chases.get(scrollHashCode);
                if (chase.getPageName().equals(ConfigHelper.getInstance().getSettings().getPageName())) {
                    startScrollChase(chase, scrollView);
                    int scrollOffset = 0;
                    // Mode 0 is a ListView, mode 3 a RecyclerView
                    if (chase.getMode() == 0) {
                        scrollOffset = measureScrollItemHeight((ListView) scrollView, chase);
                    } else if (chase.getMode() == 3) {
                        // computeScrollDelta turns dy into an offset, and y follows as previousY
                        // plus that offset.
                        scrollOffset = chase.computeScrollDelta(dy);
                        chase.setY(chase.getPreviousY() + scrollOffset);
                    }

                    recordScrollChase(scrollOffset, chase);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("scrollChange", e);
        }
    }

    /**
     * The first registration of a view creates a target whose mode comes from the view type,
     * stores the name, rewrites the file and logs an event; later ones reuse the mapped target.
     * Either way the target becomes current when its page matches, and listeners are attached
     * again.
     */
    public void registerScrollView(RegistrationEvent event) {
        try {
            Object scrollView = event.getView();
            String name = event.getName();
            int scrollViewCode = System.identityHashCode(scrollView);
            ScrollTarget chase = null;
            if (!chases.containsKey(scrollViewCode)) {
                if (scrollView instanceof ListView) {
                    chase = new ScrollTarget(scrollNames.size(), name, 0);
                } else if (scrollView instanceof GridView) {
                    chase = new ScrollTarget(scrollNames.size(), name, 1);
                } else if (scrollView instanceof RecyclerView) {
                    chase = new ScrollTarget(scrollNames.size(), name, 3);
                }

                // The name is saved to file before the target enters the map.
                scrollNames.add(name);
                saveScrollToFile();
                chases.put(scrollViewCode, chase);
                String content = String.format(Tracker.SCROLL_FORMAT, name) + ":" + scrollViewCode;
                Tracker.getInstance().recordEvent(Tracker.SCROLL_EVENT, content);
            } else {
                chase = chases.get(scrollViewCode);
            }

            if (chase.getPageName().equals(ConfigHelper.getInstance().getSettings().getPageName())) {
                this.currentChase = chase;
                this.currentScrollView = event.getView();
            }

            // Runs on every registration; addScrollListener's own checks stop a second wrap or a
            // second RecyclerView listener.
            addScrollListener(event.getView());
        } catch (Exception e) {
            ErrorReporter.reportError("registScrollView", e);
        }

    }

    /**
     * Re-attaches listeners only for views already registered; if a ListView's listener was
     * replaced with one that is not a ForwardingScrollListener, it gets wrapped again.
     */
    public void checkInScroll(Object scrollView) {
        try {
            int scrollViewCode = System.identityHashCode(scrollView);
            if (chases.containsKey(scrollViewCode)) {
                addScrollListener(scrollView);
            }
        } catch (Exception e) {
            ErrorReporter.reportError("checkInScroll", e);
        }

    }

    /**
     * Forces a measurement with dy 0, then writes 0 and the offset into scrollBounds only when the
     * offset is nonzero and the array is non-null; otherwise the array is left as it was. The
     * array needs at least two elements.
     */
    public void getCurrentScrollY(Object scrollView, int[] scrollBounds) {
        try {
            int scrollViewCode = System.identityHashCode(scrollView);
            ScrollTarget chase = chases.get(scrollViewCode);
            if (chase != null && chase.getPageName().equals(ConfigHelper.getInstance().getSettings().getPageName())) {
                onScrollChanged((View) scrollView, 0);
                int offset = chase.getScrollOffset();
                if (offset != 0) {
                    if (scrollBounds != null) {
                        scrollBounds[0] = 0;
                        scrollBounds[1] = offset;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("getCurrentScrollY", e);
        }

    }

    /**
     * For a target of the given page it clears started and sends code 12291 with the last recorded
     * offset. The current view and target are cleared whatever the page, so any page change ends
     * tracking.
     */
    public void saveLastScrollY(String pageName) {
        try {
            if (currentChase != null && currentChase.getPageName().equals(pageName)) {
                currentChase.setStarted(false);
                EventTask baseEvent = new EventTask(12291, new Payload(currentChase.getId(), currentChase.getType(), 0, currentChase.getLastScroll()));
                EventDispatcher.getInstance().dispatch(baseEvent);
                String content = String.valueOf(currentChase.getLastScroll());
                Tracker.getInstance().recordEvent("마지막 스크롤 좌표", content);
            }

            this.currentScrollView = null;
            this.currentChase = null;
        } catch (Exception e) {
            ErrorReporter.reportError("saveLastScrollY", e);
        }

    }

    /**
     * Passing no array only triggers a measurement.
     */
    public void checkScrollView(Object scrollView) {
        this.getCurrentScrollY(scrollView, null);
    }

    /**
     * True as soon as any registered target's page matches the current one; whether its view is
     * still on screen is not checked.
     */
    public boolean isScrollInScreen() {
        try {
            String pageName = ConfigHelper.getInstance().getSettings().getPageName();
            Iterator<ScrollTarget> iterator = chases.values().iterator();

            while (iterator.hasNext()) {
                ScrollTarget chase = iterator.next();
                if (chase.getPageName().equals(pageName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("isContainScrollInScreen", e);
        }

        return false;
    }

    /**
     * Walks the view tree from the configured root; each registered ListView or RecyclerView of
     * the current page becomes currentScrollView, so the last one visited wins. currentChase is
     * left unchanged.
     */
    public void findCurrentScroll() {
        try {
            ViewTreeWalker walker = ViewTreeWalker.of(new ViewTreeWalker.ViewVisitor() {
                @Override
                public void visit(View v, int level) {
                    try {
                        if (v instanceof ListView || v instanceof RecyclerView) {
                            int scrollViewCode = System.identityHashCode(v);
                            if (chases.containsKey(scrollViewCode)) {
                                ScrollTarget chase = chases.get(scrollViewCode);
                                if (chase.getPageName().equals(ConfigHelper.getInstance().getSettings().getPageName())) {
                                    currentScrollView = v;
                                }
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.reportError("findCurrentScroll", e);
                    }

                }
            });
            // No walk happens without a root view.
            if (ConfigHelper.getInstance().getSettings().getRootView() != null) {
                walker.walk(ConfigHelper.getInstance().getSettings().getRootView(), 0);
            }
        } catch (Exception e) {
            ErrorReporter.reportError("findCurrentScroll", e);
        }

    }

    public Object getCurrentScrollView() {
        return this.currentScrollView;
    }

    public ScrollTarget getCurrentChase() {
        return this.currentChase;
    }

    /**
     * Holds the single instance created when this class is first loaded.
     */
    private static class InstanceHolder {
        private static final ScrollTracker instance = new ScrollTracker();
    }
}
