/*
 * Tests the analytics SDK inside the app's Robolectric sandbox against the shared server's
 * collector, which keeps each accepted batch body in collected and each refused one in refused.
 * Each test notes the size of collected, then acts by launching screens, scrolling lists,
 * dispatching touches or calling Draveza.setScreen. It then flushes the event dispatcher until the
 * expected JSON fragment appears after that mark. The w400dp-h900dp qualifier fixes the window
 * size in which touch points and scroll offsets are measured.
 */
package io.draveza.service;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.settle;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.torveza.nineloop.AppTest;
import co.torveza.nineloop.GuideActivity;
import co.torveza.nineloop.MainActivity;
import co.torveza.nineloop.R;
import co.torveza.nineloop.TestSupport;
import co.torveza.nineloop.domain.Account;
import co.torveza.nineloop.domain.Group;

import io.draveza.service.main.Tracker;
import io.draveza.service.main.helper.ConfigHelper;
import io.draveza.service.main.helper.ScrollTracker;
import io.draveza.service.main.helper.WebViewManager;
import io.draveza.service.main.service.dispatch.EventDispatcher;
import io.draveza.service.main.view.DebugLayout;
import io.draveza.service.main.view.TextSpaceView;

import java.io.File;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/** The analytics SDK, as the app starts and calls it. */
@Config(qualifiers = "w400dp-h900dp")
public class DravezaTest extends AppTest {
    /**
     * Joins the batches taken since index from, one per line, so events from earlier tests stay
     * out of every contains check.
     */
    private static String sent(int from) {
        return String.join("\n", server().collected.subList(from, server().collected.size()));
    }

    /** Sends what is queued and waits until the collector has taken text. */
    private static void waitSent(int from, String text) {
        waitFor(() -> {
            // Queued events reach the collector only when flushed, so each poll flushes and then
            // lets the looper run for 50 ms.
            EventDispatcher.getInstance().flush();
            settle(50);
            return sent(from).contains(text);
        });
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // The event goes through the window callback, which is the activity unless something
        // replaced it, so the touch enters where a real one does and is routed down from the root.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void startBeginsASessionFollowsActivitiesAndReportsCrashes() {
        int from = server().collected.size();
        // Both of these hold before any activity is built, so the SDK has already started with the
        // application.
        assertNotNull(ConfigHelper.getInstance().getSessionId());
        assertTrue(Tracker.getInstance().screenHeight > 0);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertSame(guide, ConfigHelper.getInstance().getCurrentContext());
        assertEquals("GuideActivity", ConfigHelper.getInstance().getCurrentScreenName());
        try {
            // The handler is called directly rather than by throwing, so the test thread goes on
            // to the checks.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom-crash"));
        } catch (Throwable rethrown) {
            // the handler before the SDK's may rethrow
        }
        // on a phone the process ends here, so the report has to be out already
        assertTrue(sent(from), sent(from).contains("CRITICAL_ERROR"));
        assertTrue(sent(from).contains("boom-crash"));
        // The report carries the same session id the SDK has held since start.
        assertTrue(sent(from).contains("\"session\":\"" + ConfigHelper.getInstance().getSessionId() + "\""));
    }

    @Test
    public void pagesNameTheScreenAndListScrollsAreRecorded() throws Exception {
        String memberUid = TestSupport.logIn("01050000001");
        Group group = TestSupport.createGroup(memberUid, "회사", "개발팀");
        // Twenty entries in the group give the manage list enough rows to scroll.
        for (int i = 0; i < 20; i++) {
            app().getManageService().accountBook(new Account(group.getGroupUid(), "식당", "가게" + i, 1000, new Date())).execute();
        }
        int from = server().collected.size();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(500);
        assertEquals("딜 받기", ConfigHelper.getInstance().getCurrentScreenName());
        ViewPager pager = main.findViewById(R.id.vp9Loop);
        // Without smooth scrolling the page changes at once, so one settle is enough for the
        // page's screen name.
        pager.setCurrentItem(1, false);
        settle(500);
        assertEquals("1/n 계산", ConfigHelper.getInstance().getCurrentScreenName());
        RecyclerView list = main.findViewById(R.id.manage_list);
        // The rows come in only as the looper runs, so the test waits for more than five before
        // looking the list up in the tracker.
        waitFor(() -> list.getChildCount() > 5);
        settle(300);
        // The tracker keys each scroll state by System.identityHashCode of the list, so the same
        // key finds it.
        assertEquals("1/n 계산", ScrollTracker.getInstance().getScrollChase(System.identityHashCode(list)).getPageName());

        list.scrollBy(0, 300);
        settle(300);
        pager.setCurrentItem(0, false);
        settle(300);
        // Going back to page 0 brings a t 12291 event. By then the batches must hold a 12290 event
        // with m 3 ending at [0,300], the 300 px just scrolled, and a 4096 event naming the
        // scrolled page at [0,0].
        waitSent(from, "{\"t\":12291,");
        String json = sent(from);
        assertTrue(json, json.contains("{\"t\":12290,\"payload\":{\"m\":3,"));
        assertTrue(json, json.contains(",\"p\":[0,300]}}"));
        assertTrue(json, json.contains("{\"t\":4096,\"payload\":{\"m\":4096,\"c\":\"1/n 계산\",\"p\":[0,0]}}"));
    }

    @Test
    public void listViewScrollsAreRecordedThroughItsOwnListener() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ListView list = new ListView(host);
        String[] rows = new String[80];
        java.util.Arrays.fill(rows, "행");
        list.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                // Every row is 150 px tall, so offsets come out exact: 600 px of scrolling is four
                // rows.
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
                return row;
            }
        });
        // Counts calls to the list's own scroll listener, which must keep firing once the SDK
        // tracks the list.
        int[] scrolls = {0};
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                scrolls[0]++;
            }
        });
        host.setContentView(list);
        settle(300);
        int from = server().collected.size();
        Draveza.setScreen(host, "목록");
        settle(300);
        waitSent(from, "\"c\":\"목록\"");
        // Nothing has scrolled yet, so no 12290 event may be among the batches.
        assertFalse(sent(from), sent(from).contains("\"t\":12290,"));

        int before = scrolls[0];
        list.scrollListBy(600);
        settle(300);
        assertTrue(scrolls[0] > before);
        waitSent(from, "{\"t\":12290,\"payload\":{\"m\":0,");
        java.util.regex.Pattern recorded = java.util.regex.Pattern.compile("\"t\":12290,[^}]*\"p\":\\[0,(\\d+)\\]");
        java.util.regex.Matcher offset = recorded.matcher(sent(from));
        assertTrue(offset.find());
        // The first recorded offset must be 600, give or take 3 px.
        assertEquals(600, Integer.parseInt(offset.group(1)), 3);

        // back up, over rows already measured; offsets are recorded at most once a second
        Thread.sleep(1100);
        // Moving back 300 from 600 leaves the list at 300. Both the second 12290 event and the
        // 12291 event sent on changing screen must carry that offset.
        list.scrollListBy(-300);
        settle(300);
        Draveza.setScreen(host, "다른 화면");
        waitSent(from, "{\"t\":12291,");
        offset = recorded.matcher(sent(from));
        // The second find skips past the 600 to the newer offset.
        assertTrue(sent(from), offset.find() && offset.find());
        assertEquals(300, Integer.parseInt(offset.group(1)), 3);
        // The (?s) flag lets .* cross the newlines that join the batches.
        assertTrue(sent(from), sent(from).matches("(?s).*\"t\":12291,[^}]*\"p\":\\[0," + offset.group(1) + "\\].*"));
    }

    @Test
    public void refusedSendIsReported() {
        // While 503 is set, the collector answers with that status and files bodies under refused.
        server().collectorStatus = 503;
        int refused = server().refused.size();
        Draveza.setScreen(Robolectric.buildActivity(Activity.class).setup().get(), "거절될 화면");
        waitFor(() -> {
            EventDispatcher.getInstance().flush();
            settle(50);
            return server().refused.size() > refused;
        });
        server().collectorStatus = 200;
        int from = server().collected.size();
        // Once the collector accepts again, the SDK sends a SEND_FAIL_TYPE report whose text holds
        // the refused status as ::503.
        waitSent(from, "SEND_FAIL_TYPE");
        assertTrue(sent(from).contains("::503"));
    }

    /** Robolectric's WebView hands its frame to a browser it doesn't have, so the host sets it. */
    private static void frame(View view, int left, int top, int right, int bottom) throws Exception {
        // Writes View's private mLeft, mTop, mRight and mBottom by reflection, so the bounds
        // change without a layout pass.
        String[] names = {"mLeft", "mTop", "mRight", "mBottom"};
        int[] values = {left, top, right, bottom};
        for (int i = 0; i < 4; i++) {
            java.lang.reflect.Field field = View.class.getDeclaredField(names[i]);
            field.setAccessible(true);
            field.setInt(view, values[i]);
        }
    }

    @Test
    public void webViewClicksAndTouchesBecomeEvents() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity host = controller.get();
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        View button = new View(host);
        // A click listener makes the plain view clickable, so a tap on it counts as a click.
        button.setOnClickListener(v -> { });
        page.addView(button, new LinearLayout.LayoutParams(200, 100));
        WebView webView = new WebView(host);
        page.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        host.setContentView(page);
        settle(300);
        // The web view sits under the 100 px tall button, so its top is 100, its bottom is 100 +
        // 400, and it is 400 wide.
        frame(webView, 0, 100, 400, 500);
        Draveza.setScreen(host, "웹 화면");
        settle(300);
        page.requestLayout();
        settle(100);

        int from = server().collected.size();
        int[] web = new int[2];
        webView.getLocationOnScreen(web);
        touch(host, MotionEvent.ACTION_DOWN, web[0] + 50, web[1] + 50);
        touch(host, MotionEvent.ACTION_UP, web[0] + 50, web[1] + 50);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        touch(host, MotionEvent.ACTION_DOWN, at[0] + 20, at[1] + 20);
        touch(host, MotionEvent.ACTION_UP, at[0] + 20, at[1] + 20);
        touch(host, MotionEvent.ACTION_DOWN, 10, 10);
        touch(host, MotionEvent.ACTION_UP, 300, 400);
        waitSent(from, "{\"t\":8195,");
        String touches = sent(from);
        // Of the three gestures (the tap inside the web view, the button tap, and the far-apart
        // down and up), exactly one yields a t 8192 event.
        assertEquals(1, touches.split("\"t\":8192,").length - 1);
        // The button tap is reported at its screen point, 20 px in from its top-left corner, with
        // the current screen name.
        assertTrue(touches, touches.contains("\"points\":[" + (at[0] + 20) + "," + (at[1] + 20) + "]},\"object\":{\"screenName\":\"웹 화면\""));
        // A down and an up far apart keep both points, down first.
        assertTrue(touches, touches.contains("\"points\":[10,10,300,400]"));

        from = server().collected.size();
        // Points from the page are shifted by the web view's screen position, so 10,20 in the page
        // is expected at web[0] + 10, web[1] + 20, tagged with id buy and type WebView.
        WebViewManager.getInstance().clickObject("buy", 10, 20, 10, 20, 5, 5, 50, 20);
        // Both points of clickNoObject are shifted the same way into screen coordinates.
        WebViewManager.getInstance().clickNoObject(10, 20, 100, 200);
        waitSent(from, "{\"t\":8195,");
        String clicks = sent(from);
        assertTrue(clicks, clicks.contains("\"points\":[" + (web[0] + 10) + "," + (web[1] + 20) + "]},\"object\":{\"screenName\":\"웹 화면\",\"id\":\"buy\",\"type\":\"WebView\""));
        assertTrue(clicks, clicks.contains("\"points\":[" + (web[0] + 10) + "," + (web[1] + 20) + "," + (web[0] + 100) + "," + (web[1] + 200) + "]"));

        // on a screen whose web view is not shown no page is current, and a reported tap is dropped
        WebView hidden = new WebView(host);
        hidden.setVisibility(View.GONE);
        host.setContentView(hidden);
        Draveza.setScreen(host, "숨은 웹 화면");
        settle(300);
        // No check follows; the call only has to complete without throwing.
        WebViewManager.getInstance().clickObject("buy", 10, 20, 10, 20, 5, 5, 50, 20);
    }

    private static <T extends View> T window(Class<T> type) {
        // Searches every root view in Robolectric's window manager, including windows added
        // outside the activity such as the overlay. Returns null if no root has the type.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            if (type.isInstance(root)) {
                return type.cast(root);
            }
        }
        return null;
    }

    /** Taps the overlay's icon and answers the menu it opens. */
    private static LinearLayout openMenu() {
        DebugLayout icon = window(DebugLayout.class);
        assertTrue(ViewCompat.isAttachedToWindow(icon));
        // A down and an up at the same point, both at time 0, make a tap.
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        icon.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        settle(100);
        LinearLayout menu = null;
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // The menu is taken to be the LinearLayout root, other than the icon, with exactly
            // three children. The last such root wins, and if none matches, the next line throws a
            // NullPointerException.
            if (root instanceof LinearLayout && !(root instanceof DebugLayout) && ((LinearLayout) root).getChildCount() == 3) {
                menu = (LinearLayout) root;
            }
        }
        assertEquals(View.VISIBLE, menu.getVisibility());
        return menu;
    }

    @Test
    public void debugOverlayShowsItsMenuPanelAndCollectsTheScreen() {
        // Overlay drawing is allowed, and under that setting the SDK's icon window is expected on
        // screen.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<GuideActivity> controller = Robolectric.buildActivity(GuideActivity.class).setup();
        settle(300);
        DebugLayout icon = window(DebugLayout.class);
        LinearLayout menu = openMenu();

        // Child 0 toggles the text panel: the first click shows it, starting with the screen name,
        // and the second removes it from its window.
        menu.getChildAt(0).performClick();
        settle(100);
        TextSpaceView panel = window(TextSpaceView.class);
        assertTrue(panel.getText().toString(), panel.getText().toString().startsWith("화면 : GuideActivity"));
        menu.getChildAt(0).performClick();
        settle(100);
        assertFalse(ViewCompat.isAttachedToWindow(panel));

        int from = server().collected.size();
        // Child 1 makes the SDK send a t 21 event naming GuideActivity.
        menu.getChildAt(1).performClick();
        waitSent(from, "{\"t\":21,\"payload\":{\"m\":21,\"c\":\"GuideActivity\"");

        controller.pause().stop();
        assertFalse(ViewCompat.isAttachedToWindow(icon));

        // a list shorter than the screen is collected page by page
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // Three rows of 100 px fill only 300 of the list's 400 px.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("행" + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        LinearLayout page = new LinearLayout(host);
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        host.setContentView(page);
        settle(300);
        Draveza.setScreen(host, "짧은 목록");
        settle(300);
        File first = new File(host.getCacheDir(), "temp0.png");
        // The file is deleted first, so waiting for it proves that this click on child 2 wrote it.
        first.delete();
        openMenu().getChildAt(2).performClick();
        waitFor(first::exists);
        from = server().collected.size();
        // Changing screen after collecting must still bring a t 12291 event.
        Draveza.setScreen(host, "수집 끝");
        waitSent(from, "{\"t\":12291,");
    }
}
