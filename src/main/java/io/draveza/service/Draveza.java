/*
 * Static entry that ties the SDK's singletons together. Call start once from the Application,
 * before the other methods: it sets up storage, the session, the screen collector and the
 * dispatcher, wraps the default crash handler and registers lifecycle callbacks. Screen changes
 * come from an activity resuming, from setScreen or from a pager page being selected, and all go
 * through changeScreen. changeScreen updates ConfigHelper's current screen, records and dispatches
 * a screen event, then schedules trackScreen. trackScreen runs on a later UI loop pass, only if
 * that screen is still current, and registers the shown lists and web views before handing the
 * tree to the auto tracker.
 */
package io.draveza.service;

import android.app.Activity;
import android.app.Application;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import io.draveza.service.main.ScreenCollector;
import io.draveza.service.main.Tracker;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ListenerReflector;
import io.draveza.service.main.capture.ScreenShot;
import io.draveza.service.main.capture.ViewTreeWalker;
import io.draveza.service.main.data.WebViewInfo;
import io.draveza.service.main.event.RegistrationEvent;
import io.draveza.service.main.helper.AutoTracker;
import io.draveza.service.main.helper.ConfigHelper;
import io.draveza.service.main.helper.DebugManager;
import io.draveza.service.main.helper.ScrollTracker;
import io.draveza.service.main.helper.StorageManager;
import io.draveza.service.main.helper.TouchTracker;
import io.draveza.service.main.helper.WebViewManager;
import io.draveza.service.main.model.EventTask;
import io.draveza.service.main.model.payload.Payload;
import io.draveza.service.main.service.dispatch.EventDispatcher;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The analytics SDK's entry. start() begins the session and follows the app's activities; each
 * screen change names the current screen, saves the last scroll of the screen left and registers
 * the lists and web views on the new one.
 */
public class Draveza {
    /**
     * Name under which WebViewManager is exposed to JavaScript in every registered web view.
     */
    public static final String JS_BRIDGE = "DravezaBridge";
    /**
     * Event type for screen changes, used both as the task's type and inside its payload.
     */
    public static final int SCREEN_EVENT = 4096;

    /**
     * Read in start and on each resume, so setDebug must come before start for the session to be
     * started in debug mode.
     */
    private static boolean debug;
    /**
     * Set by the first debug-screen attempt. After that the debug screen is shown only while
     * overlay drawing is allowed.
     */
    private static boolean overlayAsked;
    /**
     * One tracker serves all screens; trackScreen switches its context to the current name before
     * each walk.
     */
    private static final AutoTracker autoTracker = new AutoTracker();
    /**
     * Names from setScreen, kept per activity so that a resume restores the name instead of the
     * class name. Weak keys let destroyed activities be collected.
     */
    private static final Map<Activity, String> screenNames = new WeakHashMap<>();

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void start(Application application) {
        StorageManager.getInstance().init(application);
        Tracker.getInstance().startSession(application, debug);
        ScreenCollector.getInstance().start();
        EventDispatcher.getInstance().start();
        autoTracker.applyFlags(3);

        // Captured before being replaced, so the earlier handler still runs after the report.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Installed process-wide, so an uncaught exception on any thread comes here first.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                ErrorReporter.reportCriticalError(e);
                // The next handler may end the process, so the report's send is waited for, no
                // longer than its connect and read timeouts.
                try {
                    EventDispatcher.getInstance().flush().get(10, TimeUnit.SECONDS);
                } catch (Exception sendNotEnded) {
                }
                // Handing on to the earlier handler keeps its behaviour, such as ending the
                // process, once the report has had its chance to go out.
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Counts started minus stopped activities. For example, A starts (1), B starts (2), A
            // stops (1), B stops (0), and only that last stop hides the debug screen and flushes.
            private int startedActivities;

            @Override
            public void onActivityResumed(Activity activity) {
                TouchTracker.attach(activity);
                // A name set through setScreen for this activity wins. Otherwise the class's
                // simple name, such as "ImageActivity", names the screen.
                String name = screenNames.get(activity);
                changeScreen(activity, name != null ? name : activity.getClass().getSimpleName());
                if (debug && (!overlayAsked || canDrawOverlays(activity))) {
                    overlayAsked = true;
                    DebugManager.getInstance().showDebugScreen(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The pre-decrement makes the test see the count after this stop.
                if (--startedActivities == 0) {
                    DebugManager.getInstance().hideDebugScreen();
                    // Queued events are sent once no activity is started, and the returned future
                    // is not waited on here.
                    EventDispatcher.getInstance().flush();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The reference is dropped only if the destroyed activity is still current, so a
                // newer activity's context is kept.
                if (ConfigHelper.getInstance().getCurrentContext() == activity) {
                    ConfigHelper.getInstance().setCurrentContext(null);
                }
            }
        });
    }

    private static boolean canDrawOverlays(Activity activity) {
        // Before Android M overlay drawing needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity);
    }

    /**
     * Each page the pager selects becomes the screen, named by its title. Once a scroll settles,
     * the lists the page shows are registered.
     */
    public static void setViewPager(final ViewPager viewPager) {
        // Returns without adding a listener when ListenerReflector.checkViewPager answers false.
        if (!ListenerReflector.checkViewPager()) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                nameCurrentPage(viewPager);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Waiting for the idle state means the new page is laid out and on screen before
                // its views are registered. The screen name used is the one onPageSelected set.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    ConfigHelper config = ConfigHelper.getInstance();
                    trackScreen(config.getSettings().getRootView(), config.getCurrentScreenName());
                }
            }
        });
        // Names the page already shown, since onPageSelected fires only for later changes.
        nameCurrentPage(viewPager);
    }

    private static void nameCurrentPage(ViewPager viewPager) {
        // An activity context and an adapter are both needed, or the page stays unnamed. A null
        // page title becomes the string "null" through String.valueOf.
        if (viewPager.getContext() instanceof Activity && viewPager.getAdapter() != null) {
            setScreen((Activity) viewPager.getContext(), String.valueOf(viewPager.getAdapter().getPageTitle(viewPager.getCurrentItem())));
        }
    }

    public static void setScreen(Activity activity, String name) {
        // Stored first so that a later resume of this activity comes back under the same name.
        screenNames.put(activity, name);
        changeScreen(activity, name);
    }

    private static void changeScreen(final Activity activity, final String name) {
        try {
            ConfigHelper config = ConfigHelper.getInstance();
            String previous = config.getCurrentScreenName();
            // The scroll of the screen being left is saved only on a real change of name. Entering
            // the same name again, as on a resume, saves nothing.
            if (previous != null && !previous.equals(name)) {
                ScrollTracker.getInstance().saveLastScrollY(previous);
            }
            final ViewGroup root = ScreenShot.getContextRoot(activity);
            // Context, name and root are set together, so that trackScreen's later check compares
            // against this screen.
            config.setCurrentContext(activity);
            config.setCurrentScreen(name, root);
            Tracker.getInstance().recordEvent("화면", name);
            // Besides being recorded through Tracker, the change is queued to EventDispatcher as
            // its own task.
            EventDispatcher.getInstance().dispatch(new EventTask(SCREEN_EVENT, new Payload(name, SCREEN_EVENT, 0, 0)));
            trackScreen(root, name);
        } catch (Exception e) {
            ErrorReporter.reportError("changeScreen", e);
        }
    }

    /** Once the screen is laid out, registers what it shows and walks it for the trackers. */
    private static void trackScreen(final ViewGroup root, final String name) {
        // A null root or name stops here, before anything is posted.
        if (root == null || name == null) {
            return;
        }
        // Posting runs the walk on a later pass of the UI loop, after the pending layout, when
        // sizes and visibility are settled.
        root.post(new Runnable() {
            @Override
            public void run() {
                // If another screen became current before this ran, for example after a quick page
                // swipe, the outdated walk is skipped.
                if (name.equals(ConfigHelper.getInstance().getCurrentScreenName())) {
                    registerViews(root, name);
                    autoTracker.changeContext(name);
                    autoTracker.trackViews(root);
                    if (Tracker.getInstance().isDebugMode()) {
                        DebugManager.getInstance().updateDebugStatus();
                    }
                }
            }
        });
    }

    /** Registers the lists and web views shown on the screen. */
    private static void registerViews(ViewGroup root, final String name) {
        ViewTreeWalker.of(new ViewTreeWalker.ViewVisitor() {
            @Override
            public void visit(View view, int depth) {
                // Skips views that are hidden themselves or through an ancestor, and views wholly
                // off screen, such as pager pages out of view.
                if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
                    return;
                }
                // Both list types go to ScrollTracker, tagged with the screen name they were found
                // on.
                if (view instanceof ListView || view instanceof RecyclerView) {
                    ScrollTracker.getInstance().registerScrollView(new RegistrationEvent(view, name));
                } else if (view instanceof WebView) {
                    WebView webView = (WebView) view;
                    // An interface added this way reaches a page's JavaScript only after the web
                    // view's next load.
                    webView.addJavascriptInterface(WebViewManager.getInstance(), JS_BRIDGE);
                    // getWebViewClient exists only from API 26 (O). Earlier versions pass null for
                    // the client.
                    WebViewManager.getInstance().addWebView(new WebViewInfo(webView,
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? webView.getWebViewClient() : null));
                }
            }
        }).walk(root, 0);
    }
}
