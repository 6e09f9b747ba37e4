/*
 * Walks a screen's view tree once per context and hooks list and web views into their trackers:
 * applyFlags picks which kinds to hook, trackViews walks the root it is given, and changeContext
 * re-arms the walk when the screen name changes. The viewsTracked flag is the state shared by
 * trackViews and changeContext, so calls for the same context after the first walk do nothing.
 */
package io.draveza.service.main.helper;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ListenerReflector;
import io.draveza.service.main.capture.ViewTreeWalker;

public class AutoTracker {
    /**
     * Set after a walk returns without error and cleared only by changeContext when the name
     * differs.
     */
    private boolean viewsTracked = false;

    private boolean trackDebug;
    private boolean trackList;
    private boolean trackWebView;
    private String contextName;

    public void applyFlags(int flags){
        // Bit 1 asks for debug tracking and bit 2 for list tracking; each is kept only when its
        // support check passes, and no call turns a flag back off.
        if ((flags & 1) != 0 && ListenerReflector.checkDrawerLayout()) trackDebug = true;
        if ((flags & 2) != 0 && ListenerReflector.checkRecyclerViewSupport()) trackList = true;
        if ((flags & 3) != 0 ) trackWebView = true;
    }

    public void trackViews(final ViewGroup root) {
            // The visitor runs once per view; any exception is reported inside visit, so it does
            // not reach the walker.
            ViewTreeWalker walker = ViewTreeWalker.of(new ViewTreeWalker.ViewVisitor() {
                @Override
                public void visit(View view, int childIndex) {
                    try {
                        if(trackDebug) {
                        }
                        if(trackList) {
                            // ListView and RecyclerView both go to the same scroll check, which is
                            // passed the plain view.
                            if (view instanceof ListView) {
                                ScrollTracker.getInstance().checkInScroll(view);
                            }else if(view instanceof RecyclerView ){
                                ScrollTracker.getInstance().checkInScroll(view);
                            }
                        }
                        if(trackWebView) {
                            if (view instanceof WebView) {
                                WebViewManager.getInstance().checkInWebView((WebView) view);
                            }
                        }
                    } catch (Exception e) {
                        ErrorReporter.reportError("addViewAutoTracker1", e);
                    }
                }


            });
        try {
            if(root != null) {
                // The flag is set only after walk returns, so a walk that throws leaves it clear
                // and the next call tries again.
                if (!viewsTracked) {
                    walker.walk(root, 0);
                    viewsTracked = true;
                }
            }else{
                ErrorReporter.reportError("addViewAutoTracker3", new Exception("view is null"));
            }
        } catch (Exception e) {
            ErrorReporter.reportError("addViewAutoTracker2", e);
        }
    }

    /**
     * Repeating the same name, null included, keeps viewsTracked, so one screen is not walked
     * twice. A null name after a non-null one resets once.
     */
    public void changeContext(String context){
        try {
            if (!TextUtils.equals(contextName, context)) {
                contextName = context;
                viewsTracked = false;
            }
        }catch (Exception e){
            ErrorReporter.reportError("changeContext",e);
        }
    }
}
