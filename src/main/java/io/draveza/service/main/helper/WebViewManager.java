/*
 * Tracks touches inside registered WebViews and turns them into tap or swipe events. addWebView
 * wraps a view's client so each page start makes that view current through checkInWebView, and
 * records the view's on-screen origin after its first layout. The JavaScript-facing methods read
 * the current origin, convert page dp values to screen pixels and dispatch events. The current
 * view and origin are volatile because page-start callbacks and view walks write them while bridge
 * calls, which Android runs on a separate thread, read them.
 */
package io.draveza.service.main.helper;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.StringUtil;
import io.draveza.service.main.data.Event;
import io.draveza.service.main.data.WebViewInfo;
import io.draveza.service.main.model.EventTask;
import io.draveza.service.main.model.ObjectInfo;
import io.draveza.service.main.model.ScreenPosition;
import io.draveza.service.main.service.dispatch.EventDispatcher;
import io.draveza.service.main.view.WebViewClientWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewManager {
    /**
     * Scratch array shared by every layout listener to read a view's position before it goes to
     * ScreenPosition.
     */
    private int[] location = new int[2];
    private volatile ScreenPosition currentInfo;
    /**
     * Registered WebViews keyed by identity hash; only views in this map can become current.
     */
    private Map<Integer, ScreenPosition> webViewInfos = new ConcurrentHashMap<>();
    /**
     * The tap distance limit, 10dp passed through dpToPx.
     */
    private int touchSlop = StringUtil.dpToPx(10);
    private volatile WebView webView;

    /**
     * Distance between the points, cut to an int, must be under touchSlop. With touchSlop 20,
     * (100,100) to (112,116) gives sqrt(144 + 256) = 20, which is not under 20, so that is a
     * swipe.
     */
    private boolean isWithinTouchSlop(int x1, int y1, int x2, int y2){
        float diffX = Math.abs(x1 - x2);
        float diffY = Math.abs(y1 - y2);
        return ((int)Math.sqrt((diffX * diffX) + (diffY * diffY))  < touchSlop);
    }

    public static WebViewManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final WebViewManager INSTANCE = new WebViewManager();
    }

    /**
     * A view already in the map is skipped entirely. A client that is already a wrapper is kept as
     * is, so no wrapper is nested in another; otherwise the new wrapper is set through post, on
     * the view's thread.
     */
    public void addWebView(WebViewInfo information){
        final WebView webView = information.getWebView();
        final WebViewClient client = information.getWebViewClient();

        int hashCode = System.identityHashCode(webView);
        if(!webViewInfos.containsKey(hashCode)){
            if(!(client instanceof WebViewClientWrapper)) {
                final WebViewClientWrapper wrapper = new WebViewClientWrapper(client, new WebViewClientWrapper.WebViewListener() {
                    @Override
                    public void onPageStarted(WebView view) {
                        checkInWebView(view);
                    }

                    @Override
                    public void onPageFinished(WebView view) {
                    }
                });
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.setWebViewClient(wrapper);
                    }
                });
            }

            // The entry is stored now, but its location is filled in only when the first global
            // layout happens.
            final ScreenPosition position = new ScreenPosition(System.identityHashCode(webView), webView.getContext().getClass().getCanonicalName());
            webViewInfos.put(hashCode, position);
            ViewTreeObserver vto = webView.getViewTreeObserver();
            // The listener removes itself after the first layout, so later moves of the view do
            // not update the stored origin; the old removal method name is used below API 16.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    webView.getLocationOnScreen(location);
                    position.setLocation(location);

                    if (Build.VERSION.SDK_INT < 16) {
                        webView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        webView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * True only when a WebView is current, its context is the same object as the current context,
     * and the point lies inside it; errors give false.
     */
    public boolean checkInPosition(float x, float y){
        try{
            if(webView != null && ConfigHelper.getInstance().getCurrentContext() == webView.getContext()) {
                if (StringUtil.isInView(x, y, webView)) {
                    return true;
                }
            }
        }catch (Exception e){
            ErrorReporter.reportError("checkInPosition",e);
        }
        return false;
    }


    /**
     * Both fields are cleared first, so a view not registered leaves no current WebView and later
     * bridge calls log an error instead of using an old origin.
     */
    public void checkInWebView(WebView view){
        try{
            this.webView = null;
            currentInfo = null;

            int hashCode = System.identityHashCode(view);
            if(webViewInfos.containsKey(hashCode)){
                webView = view;
                currentInfo = webViewInfos.get(hashCode);
            }
        }catch (Exception e){
            ErrorReporter.reportError("checkInScroll",e);
        }
    }


    /**
     * Start and end come in dp relative to the page; each is converted and offset by the stored
     * origin. If dpToPx turns 10 and 20 into 20 and 40 and the origin is (0, 200), the start is
     * (20, 240).
     */
    @android.webkit.JavascriptInterface
    public void clickNoObject(int sX, int sY, int eX, int eY) {
        // Read once: a page start on the UI thread may replace it meanwhile.
        ScreenPosition info = currentInfo;
        if(info != null) {
            int startX = StringUtil.dpToPx(sX) + info.getX();
            int startY = StringUtil.dpToPx(sY) + info.getY();
            int endX = StringUtil.dpToPx(eX) + info.getX();
            int endY = StringUtil.dpToPx(eY) + info.getY();
            // A start and end closer than touchSlop is sent as a tap with the start point only.
            // Otherwise it is sent as a swipe with both points.
            if (isWithinTouchSlop(startX, startY, endX, endY)) {
                Event event = new Event(TouchTracker.TAP, Tracker.getInstance().getSessionTime(), startX, startY);
                EventTask eventTask = new EventTask(event);
                EventDispatcher.getInstance().dispatch(eventTask);
            } else {
                Event event = new Event(TouchTracker.SWIPE, Tracker.getInstance().getSessionTime(), startX, startY, endX, endY);
                EventTask eventTask = new EventTask(event);
                EventDispatcher.getInstance().dispatch(eventTask);
            }
        }else{
            Tracker.getInstance().logError("WebViewBug","no currrent info");
        }
    }

    /**
     * Same conversion and tap test as clickNoObject, but it also needs a current view. A tap
     * carries an ObjectInfo with the current screen name, the element id, type WebView and the
     * element box exactly as passed, unconverted; a swipe carries no object.
     */
    @android.webkit.JavascriptInterface
    public void clickObject(String id, int sX, int sY, int eX, int eY, int x, int y, int width, int height) {
        // Both fields are read once into locals so a page start during this call cannot mix two
        // views.
        ScreenPosition info = currentInfo;
        WebView view = webView;
        if(info == null || view == null) {
            Tracker.getInstance().logError("WebViewBug","no currrent info");
            return;
        }
        int startX = StringUtil.dpToPx(sX) + info.getX();
        int startY = StringUtil.dpToPx(sY) + info.getY();
        int endX = StringUtil.dpToPx(eX) + info.getX();
        int endY = StringUtil.dpToPx(eY) + info.getY();
        if(isWithinTouchSlop(startX, startY, endX, endY)){
            Event event = new Event(TouchTracker.TAP, Tracker.getInstance().getSessionTime(), startX, startY);
            ObjectInfo objectInfo = new ObjectInfo(
                    ConfigHelper.getInstance().getCurrentScreenName()
                    ,id
                    ,"WebView"
                    ,x
                    ,y
                    ,width
                    ,height
            );
            EventTask eventTask = new EventTask(objectInfo, event);
            EventDispatcher.getInstance().dispatch(eventTask);
        }else{
            Event event = new Event(TouchTracker.SWIPE, Tracker.getInstance().getSessionTime(), startX, startY, endX, endY);
            EventTask eventTask = new EventTask(event);
            EventDispatcher.getInstance().dispatch(eventTask);
        }

        view.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void test(String intent){

    }

    @android.webkit.JavascriptInterface
    public void getScreenSize(int width, int height) {
    }

    @android.webkit.JavascriptInterface
    public void getObjectList(String[] id) {

    }

    @android.webkit.JavascriptInterface
    public void setMessage(String message) {
    }

    @android.webkit.JavascriptInterface
    public void getObject(String id, int x, int y, int width, int height, String text) {

    }
}
