/*
 * Captures a scrolling ListView or RecyclerView page by page as image files in the app's cache
 * directory. startCapture starts a ScrollCaptureThread, which asks ScrollTracker for the current
 * scroll view and its ScrollTarget and blocks touches on the current Activity. The thread then
 * loops: it posts a runnable that grabs the view's drawing cache, scrolls one page, crops the last
 * page to its new part and saves the bitmap, then sleeps and moves to the next page. The loop ends
 * at the end of the list, at the page limit or, for lists, on a screen change. The UI runnable and
 * the worker share pageIndex, capturing and the position arrays, and their order depends only on
 * the sleeps. getDialogRoot and getContextRoot return window decor views.
 */
package io.draveza.service.main.capture;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.model.ScrollTarget;
import io.draveza.service.main.helper.ConfigHelper;
import io.draveza.service.main.helper.ScrollTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ScreenShot {
    private ScrollCaptureThread captureThread;
    private ScreenShot() {
    }

    /**
     * The image is always written as JPEG at quality 100, whatever extension the path has. Errors
     * are printed, not rethrown, and the path is returned even if writing failed.
     */
    private static String saveBitmap(Bitmap bitmap, String filepath) {
        File file = new File(filepath);
        FileOutputStream fos = null;
        try {
            file.createNewFile();
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file.getPath();
    }


    public static ViewGroup getDialogRoot(Dialog dialog) {
        ViewGroup v = null;
        try {
            // A dialog without a window, or any other failure, is reported and gives null.
            v = (ViewGroup) dialog.getWindow().getDecorView();
        } catch (Exception e) {
            ErrorReporter.reportError("setViewGroup", e);
        }
        return v;
    }

    public static ViewGroup getContextRoot(Context context) {
        ViewGroup v = null;
        try {
            if (context instanceof Activity) {
                Activity act = (Activity) context;
                // peekDecorView returns null while the decor has not been created yet, and unlike
                // getDecorView it does not create it. That case is reported and returns null. A
                // context that is not an Activity gives null without a report.
                if (act.getWindow().peekDecorView() != null){
                    v = (ViewGroup) act.getWindow().getDecorView();
                } else {
                    ErrorReporter.reportError("decorView null case", new Exception("activity : " + act.getClass().getSimpleName()));
                    return null;
                }

                if (v == null) {
                    v = (ViewGroup) act.findViewById(android.R.id.content).getRootView();
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("getViewGroup", e);
        }
        return v;
    }

    /**
     * The instance is created when InstanceHolder is first loaded, which happens on the first
     * getInstance call.
     */
    public static ScreenShot getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class ScrollCaptureThread extends Thread {
        private final int initialDelayMs = 1000;
        /**
         * After posting each page's runnable, the worker waits this long for the grab and the
         * smooth scroll to finish before starting the next page.
         */
        private final int waitMs = 3000;
        /**
         * This is the time allowed for the scroll back to the top before the first page is
         * grabbed.
         */
        private final int startDelayMs = 5000;
        /**
         * With these values, a full capture takes at most about 5 + 10 × 3 = 35 seconds of sleeps.
         */
        private final int maxPages = 10;
        private int pageIndex = 0;
        /**
         * The flag is volatile because the UI-thread runnable, the worker loop and startCapture on
         * another thread all write it.
         */
        private volatile boolean capturing = true;

        /**
         * Window flags have to be changed on the UI thread, so the change is posted and this
         * method returns before it takes effect. Nothing happens when the current context is not
         * an Activity.
         */
        private void setTouchLocked(final boolean locked) {
            try {
                final Context context = ConfigHelper.getInstance().getCurrentContext();
                if (context != null && context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (locked) {
                                ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            } else {
                                ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ErrorReporter.reportError("setUserTouchControl", e);
            }
        }

        public void captureRecyclerView(ScrollTarget target, final RecyclerView recyclerView) {
            try {
                final ArrayList<String> scrollCaptures = new ArrayList<>();
                // topInfo holds the view's on-screen x and y. bottomInfo[0] holds the adapter
                // position of the last child seen on the previous page. bottomInfo[1] holds how
                // much of that child was visible, or 0 when it was fully shown.
                final int[] topInfo = new int[2];
                final int[] bottomInfo = new int[2];
                final int paddingTop = recyclerView.getPaddingTop();
                // The layout params must be MarginLayoutParams; any other type throws, which the
                // outer catch reports, and no pages are captured.
                int marginTop = ((ViewGroup.MarginLayoutParams)recyclerView.getLayoutParams()).topMargin;
                final int maxHeight = Tracker.getInstance().screenHeight;
                recyclerView.getLocationOnScreen(topInfo);
                // These are reset for each capture, because one thread object may capture only
                // once but the fields belong to the thread.
                pageIndex = 0;
                capturing = true;
                // Views are scrolled on their UI thread only.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.smoothScrollToPosition(0);
                    }
                });
                sleep(startDelayMs);
                while(capturing) {
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap is taken before the scroll starts, so it shows the page
                            // as currently drawn. The cache is disabled again after saving.
                            recyclerView.setDrawingCacheEnabled(true);
                            recyclerView.buildDrawingCache();
                            Bitmap bitmap = recyclerView.getDrawingCache();
                            // The scroll moves by the view height less its top padding, so a
                            // 1600-pixel view with 40 padding moves 1560 pixels toward the next
                            // page.
                            recyclerView.smoothScrollBy(0, recyclerView.getHeight()-paddingTop);
                            // On the last page only the part not shown on the previous page is
                            // kept, cropped from the bottom. It uses the bottom child saved by the
                            // previous page. For example, with maxHeight 1920, view top 200, that
                            // child's top 1500, leftover 0 and margin 0, the result is 220 rows.
                            // When that child is no longer shown, or the offset is not positive
                            // (a list that fits on one page), the full bitmap is kept.
                            if (recyclerView.getAdapter().getItemCount()-1 == ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()) {
                                View previousBottom = recyclerView.getLayoutManager().findViewByPosition(bottomInfo[0]);
                                if (previousBottom != null) {
                                    int remainingHeight = maxHeight - topInfo[1] - previousBottom.getTop() - bottomInfo[1] + marginTop;
                                    if (recyclerView.getHeight() - remainingHeight > 0) {
                                        bitmap = Bitmap.createBitmap(bitmap, 0, recyclerView.getHeight() - remainingHeight, recyclerView.getWidth(), remainingHeight);
                                    }
                                }
                                // This ends the worker loop after the current sleep, so the last
                                // page is the one saved just below.
                                capturing = false;
                            } else {
                                // Only pages before the last one record their bottom child, and
                                // the next page's crop reads it.
                                View bottom = recyclerView.getChildAt(recyclerView.getChildCount()-1);
                                bottom.getLocationOnScreen(bottomInfo);
                                // This changes the child's screen top into its visible height. For
                                // example, view top 200, height 1600 and child top 1500 give 300;
                                // if the child is 300 tall, it was fully shown and the value
                                // becomes 0.
                                bottomInfo[1] = topInfo[1] + recyclerView.getHeight() - bottomInfo[1];
                                if (bottomInfo[1] == bottom.getHeight()) {
                                    bottomInfo[1] = 0;
                                }
                                bottomInfo[0] = recyclerView.getLayoutManager().getPosition(bottom);
                            }

                            // pageIndex is read when the runnable runs, before the worker
                            // increments it after its sleep, so each page keeps its own index. A
                            // new capture overwrites files of the same index.
                            String path = ScreenShot.saveBitmap(bitmap, recyclerView.getContext().getCacheDir().getPath() + "/temp"+pageIndex+".png");
                            scrollCaptures.add(path);
                            recyclerView.setDrawingCacheEnabled(false);
                            // The count is 1-based, so the first page logs 1.
                            Tracker.getInstance().debugLog("SCROLL_SCREEN", ""+(pageIndex+1)+"장 수집 완료!");
                        }
                    });
                    sleep(waitMs);
                    pageIndex++;
                    // This page limit is checked only by the worker; the runnable stops the loop
                    // at the end of the list.
                    if(pageIndex == maxPages) {
                        capturing = false;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.reportError("getListViewScreenShot", e);
            }
        }

        /**
         * Works the same way as captureRecyclerView, but for ListView. It also stops when the
         * current screen name changes, and it uses a timed smooth scroll.
         */
        public void captureListView(ScrollTarget target, final ListView listView) {
            try {
                Tracker.getInstance().debugLog("SCROLL_SCREEN","START");
                final ArrayList<String> scrollCaptures = new ArrayList<>();
                final int[] topInfo = new int[2];
                final int[] bottomInfo = new int[2];
                final int paddingTop = listView.getPaddingTop();
                int marginTop = ((ViewGroup.MarginLayoutParams)listView.getLayoutParams()).topMargin;
                final int maxHeight = Tracker.getInstance().screenHeight;
                listView.getLocationOnScreen(topInfo);
                pageIndex = 0;
                capturing = true;
                // The screen name at the start is compared on every loop pass, so switching
                // screens ends the capture before the next page.
                String trackId = ConfigHelper.getInstance().getCurrentScreenName();
                // smoothScrollToPositionFromTop needs Honeycomb or later. On older versions there
                // is no scroll to the top and no start delay, so pages begin from the current
                // position.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.smoothScrollToPositionFromTop(0, 0);
                        }
                    });
                    sleep(startDelayMs);
                }
                while(capturing) {
                    // stop once the user has moved to another screen
                    if  (!(trackId).equals(ConfigHelper.getInstance().getCurrentScreenName())) {
                        capturing = false;
                        break;
                    }
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setDrawingCacheEnabled(true);
                            listView.buildDrawingCache();
                            Bitmap bitmap = listView.getDrawingCache();
                            // The scroll lasts 1000 ms, well inside the 3000 ms wait, so it
                            // settles before the next grab.
                            listView.smoothScrollBy(listView.getHeight()-paddingTop, 1000);
                            if (listView.getAdapter().getCount()-1 == listView.getLastVisiblePosition()) {
                                // This uses the same crop formula as the RecyclerView path; the
                                // previous bottom child is found with
                                // StringUtil.getViewByPosition.
                                int remainingHeight = maxHeight - topInfo[1] - StringUtil.getViewByPosition(bottomInfo[0], listView).getTop() - bottomInfo[1] + marginTop;
                                if (listView.getHeight() - remainingHeight > 0) {
                                    bitmap = Bitmap.createBitmap(bitmap, 0, listView.getHeight() - remainingHeight, listView.getWidth(), remainingHeight);
                                }
                                capturing = false;
                            } else {
                                View bottom = listView.getChildAt(listView.getChildCount()-1);
                                bottom.getLocationOnScreen(bottomInfo);
                                bottomInfo[1] = topInfo[1] + listView.getHeight() - bottomInfo[1];
                                if (bottomInfo[1] == bottom.getHeight()) {
                                    bottomInfo[1] = 0;
                                }
                                // getPositionForView gives the adapter position of the child,
                                // which the last-page crop uses to find it again.
                                bottomInfo[0] = listView.getPositionForView(bottom);
                            }

                            // ListView pages are saved as "test" files, while RecyclerView pages
                            // use "temp", so the two sets of files do not overwrite each other.
                            String path = ScreenShot.saveBitmap(bitmap, listView.getContext().getCacheDir().getPath() + "/test"+pageIndex+".png");
                            scrollCaptures.add(path);
                            listView.setDrawingCacheEnabled(false);
                            Tracker.getInstance().debugLog("SCROLL_SCREEN", ""+(pageIndex+1)+"장 수집 완료!");

                        }
                    });
                    sleep(waitMs);
                    pageIndex++;
                    if(pageIndex == maxPages) {
                        capturing = false;
                    }
                }
            } catch (Exception e) {
                ErrorReporter.reportError("getListViewScreenShot", e);
            }
        }

        @Override
        public void run() {
            super.run();
            try {
                // Capture runs only when the support RecyclerView class loads, even when the view
                // being scrolled is a ListView.
                if (ListenerReflector.isRecyclerViewAvailable()){
                    ScrollTracker.getInstance().findCurrentScroll();
                    Object scrollView = ScrollTracker.getInstance().getCurrentScrollView();
                    // The target is looked up by the view's identity hash, so it matches only the
                    // exact view object ScrollTracker reported.
                    ScrollTarget scrollTarget = ScrollTracker.getInstance().getScrollChase(System.identityHashCode(scrollView));

                    // Both the view and its target must exist; otherwise touches are never locked
                    // and nothing is captured.
                    if (scrollTarget != null && scrollView != null) {
                        // block user touches while the view is scrolled and captured
                        setTouchLocked(true);
                        // A scroll view of any other type gets locked and then unlocked at once,
                        // with no capture.
                        if (scrollView instanceof ListView) {
                            captureListView(scrollTarget, (ListView) scrollView);
                        } else if (scrollView instanceof RecyclerView) {
                            captureRecyclerView(scrollTarget, (RecyclerView) scrollView);
                        }
                        // Both capture methods catch their own exceptions, so this unlock is
                        // reached after either of them returns.
                        setTouchLocked(false);
                    }
                }
            } catch (Exception e) {
                ErrorReporter.reportError("getScrollScreenShot", e);
            }
        }
    }

    /**
     * The old thread is told to stop through its flag but is not waited for, so it can still
     * finish its current sleep and page while the new thread starts.
     */
    public void startCapture() {
        if (captureThread != null) {
            captureThread.capturing = false;
        }
        captureThread = new ScrollCaptureThread();
        captureThread.start();
    }

    private static class InstanceHolder {
        private static final ScreenShot INSTANCE = new ScreenShot();
    }
}
