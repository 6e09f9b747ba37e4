/*
 * Floating debug overlay singleton: a draggable icon window (debugView) opens a three-item submenu
 * window that toggles a screen-info text panel, requests a normal screenshot collection and
 * requests a scroll-screen collection. showDebugScreen must come first, since it runs init, which
 * needs API 16 and the overlay permission and builds every view; until then the view fields are
 * null. The menuListener callbacks from DebugLayout open, close, move and remove the overlay, and
 * showSubMenu places the submenu above or below the icon from the icon's on-screen position.
 * updateDebugStatus resyncs the panel text and item colours with the current screen, and
 * hideDebugScreen takes the overlay down without clearing initialized, so a later show reuses the
 * same views.
 */
package io.draveza.service.main.helper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.draveza.service.main.ScreenCollector;
import io.draveza.service.main.Tracker;
import io.draveza.service.main.capture.ErrorReporter;
import io.draveza.service.main.capture.ListenerReflector;
import io.draveza.service.main.model.ScreenInfo;
import io.draveza.service.main.view.DebugLayout;
import io.draveza.service.main.view.ShapeView;
import io.draveza.service.main.view.TextSpaceView;

public class DebugManager{
    private WindowManager windowManager;
    private DebugLayout debugView;
    private ShapeView shapeIcon;
    private LinearLayout debugItem;
    private LinearLayout collectLayout;
    private LinearLayout scrollLayout;
    private ShapeView scrollIcon;
    private TextView scrollText;
    private ShapeView collectIcon;
    private TextView collectText;
    /**
     * Set only at the end of a build in init; once true, init skips building and the same views
     * are reused.
     */
    private boolean initialized =false;
    private TextSpaceView textSpaceView;
    private LinearLayout subMenu;
    /**
     * Icon position on screen as x, y, written by isViewBelowMenu and read right after by
     * showSubMenu; it is null until the first check.
     */
    private int[] location;
    /**
     * Window parameters of the submenu; x and y are absolute pixels from the top-left because
     * gravity is TOP | LEFT.
     */
    WindowManager.LayoutParams menuParams;
    private DisplayMetrics metrics;

    private DebugManager(){}

    public static DebugManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * True when there is room above the icon for the menu: the icon's top must lie below the 50dp
     * icon height plus the menu height plus a 10dp gap. With density 2 and an unmeasured menu that
     * limit is 100 + 328 + 20 = 448 px, so an icon at y 500 gives true and one at y 300 gives
     * false. Errors give false.
     */
    private boolean isViewBelowMenu(View view){
        try {
            // Before the first measure the height is 0, so 164dp stands in, as in showSubMenu.
            int menuHeight = subMenu.getMeasuredHeight() == 0 ? (int)(metrics.density * 164) : subMenu.getMeasuredHeight();
            int subItemHeight = (int) (metrics.density * 50) + menuHeight + (int)(metrics.density * 10);
            // A new array each call, filled here and left in the location field for showSubMenu.
            location = new int[2];
            view.getLocationOnScreen(location);
            if(location[1] > subItemHeight){
                return true;
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager checkDirActionIcon",e);
        }
        return false;
    }

    /**
     * Returns whether the overlay is built. On API 15 and lower it only logs; without the overlay
     * permission it returns false after the settings screen is opened, and a later call checks
     * again. Debug mode is started on the Tracker before any view is created.
     */
    private boolean init(Context context){
        try{
            if(Build.VERSION.SDK_INT > 15) {
                if (!initialized) {
                    if (checkDrawOverlayPermission(context)) {
                        Tracker.getInstance().startDebugMode();
                        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        metrics = context.getResources().getDisplayMetrics();
                        // The listener is a field set when the singleton is constructed, so it
                        // already exists here.
                        debugView = new DebugLayout(context, menuListener);
                        LinearLayout.LayoutParams layoutparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        debugView.setLayoutParams(layoutparam);
                        debugView.setOrientation(LinearLayout.VERTICAL);

                        subMenu = new LinearLayout(context);
                        GradientDrawable shape = new GradientDrawable();
                        shape.setCornerRadius(20);
                        shape.setColor(Color.WHITE);
                        subMenu.setBackground(shape);
                        subMenu.setLayoutParams(layoutparam);
                        subMenu.setOrientation(LinearLayout.VERTICAL);
                        subMenu.setGravity(Gravity.CENTER);
                        // initMenu uses windowManager, metrics, debugView and subMenu, so it must
                        // stay after they are set.
                        initMenu(context);

                        initialized = true;
                    }
                }
            }else{
                Log.e("AnalyticsLog", "You can use the feature when API level is 16 or higher.");
            }
        } catch (Exception e) {
            ErrorReporter.reportError("debugManager init",e);
        }
        return initialized;
    }

    /**
     * Removes the info panel only when it is attached, since WindowManager throws when asked to
     * remove a view it does not hold.
     */
    private void hideTextSpace(){
        try{
            if(ViewCompat.isAttachedToWindow(textSpaceView)){
                windowManager.removeView(textSpaceView);
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager hideTextSpace",e);
        }
    }

    /**
     * Builds the icon and the three submenu items, then adds the hidden submenu to its window; the
     * icon window itself is added later by showDebugScreen. The items stack vertically in
     * debugItem, collectLayout, scrollLayout order.
     */
    private void initMenu(final Context context){
        try{
            shapeIcon = new ShapeView(context);
            shapeIcon.setShapeType(1);
            shapeIcon.setSize(50);
            shapeIcon.setColor(Color.BLACK);
            LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            iconParam.gravity = Gravity.CENTER;
            shapeIcon.setLayoutParams(iconParam);

            LinearLayout.LayoutParams textLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParam.gravity = Gravity.CENTER;
            debugItem = new LinearLayout(context);
            debugItem.setOrientation(LinearLayout.VERTICAL);
            debugItem.setLayoutParams(iconParam);

            // 화면 debug 기능
            final ShapeView debugIcon = new ShapeView(context);
            debugIcon.setLayoutParams(textLayoutParam);
            debugIcon.setShapeType(3);
            debugIcon.setColor(Color.parseColor("#bebebe"));
            debugIcon.setSize(40);
            final TextView debugText = new TextView(context);
            debugText.setText("정보 Off");
            debugItem.addView(debugIcon);
            debugItem.addView(debugText);
            debugText.setGravity(Gravity.CENTER);
            debugText.setTextColor(Color.BLACK);
            debugText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            // Toggles the info panel by its attachment: attached means on, so a click removes it
            // and greys the item; otherwise the panel is filled with the current screen text,
            // added with its own params and the item turns blue.
            debugItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ViewCompat.isAttachedToWindow(textSpaceView)) {
                        windowManager.removeViewImmediate(textSpaceView);
                        debugText.setText("정보 Off");
                        debugIcon.setColor(Color.parseColor("#bebebe"));
                        debugText.setTextColor(Color.BLACK);
                        debugIcon.invalidate();
                    }else{
                        textSpaceView.updateInfo(ConfigHelper.getInstance().getScreenText());
                        windowManager.addView(textSpaceView, textSpaceView.getParams());
                        debugText.setText("정보 On");
                        debugText.setTextColor(Color.parseColor("#30A0ff"));
                        debugIcon.setColor(Color.parseColor("#30A0ff"));
                        debugIcon.invalidate();
                    }
                }
            });

            // 스크린샷 수집 기능
            collectLayout = new LinearLayout(context);
            collectLayout.setOrientation(LinearLayout.VERTICAL);
            collectLayout.setLayoutParams(iconParam);
            collectIcon = new ShapeView(context);
            collectIcon.setLayoutParams(textLayoutParam);
            collectIcon.setShapeType(4);
            collectIcon.setSize(40);
            collectIcon.setColor(Color.parseColor("#30A0ff"));
            collectText = new TextView(context);
            collectText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            collectText.setText("일반화면\n수집");
            collectText.setTextColor(Color.BLACK);
            collectText.setGravity(Gravity.CENTER);
            collectLayout.addView(collectIcon);
            collectLayout.addView(collectText);
            // The collect listener is attached only when screen collection is enabled at build
            // time; otherwise the item is grey, shows the collecting label and has no click
            // action.
            if(Tracker.getInstance().isScreenCollectionEnabled()) {
                collectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Turning clickability off stops further clicks until updateDebugStatus
                        // turns it back on.
                        collectLayout.setClickable(false);
                        // The grey look is posted to the item's queue and applied after this
                        // handler returns, while the request goes out at once.
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                collectIcon.setColor(Color.parseColor("#bebebe"));
                                collectText.setText("스크린샷\n수집중");
                                collectIcon.invalidate();
                            }
                        });

                        ScreenCollector.getInstance().requestCollection(ScreenCollector.COLLECT_SCREEN);
                    }
                });
            }else{
                collectIcon.setColor(Color.parseColor("#bebebe"));
                collectText.setText("스크린샷\n수집중");
            }


            // 스크롤 화면 수집 기능
            scrollLayout = new LinearLayout(context);
            scrollLayout.setOrientation(LinearLayout.VERTICAL);
            scrollLayout.setLayoutParams(iconParam);
            scrollIcon = new ShapeView(context);
            scrollIcon.setLayoutParams(textLayoutParam);
            scrollIcon.setShapeType(4);
            scrollIcon.setSize(40);
            scrollText = new TextView(context);
            scrollText.setText("스크롤\n화면 수집");
            scrollText.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            scrollText.setTextColor(Color.BLACK);
            scrollText.setGravity(Gravity.CENTER);
            scrollLayout.addView(scrollIcon);
            scrollLayout.addView(scrollText);
            scrollLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click acts only when RecyclerView support exists and a scrollable view is
                    // in the current screen; then the item greys out and a scroll collection is
                    // requested.
                    if (ListenerReflector.isRecyclerViewAvailable() && ScrollTracker.getInstance().isScrollInScreen()) {
                        v.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollIcon.setColor(Color.parseColor("#bebebe"));
                                scrollText.setTextColor(Color.parseColor("#bebebe"));
                                scrollIcon.invalidate();
                            }
                        });

                        ScreenCollector.getInstance().requestCollection(ScreenCollector.COLLECT_SCROLL);
                    }
                }
            });

            // The starting colour uses the same check: blue when a scroll collection is possible,
            // grey when not; updateDebugStatus repeats it later.
            if(ListenerReflector.isRecyclerViewAvailable() && ScrollTracker.getInstance().isScrollInScreen()) {
                scrollIcon.setColor(Color.parseColor("#30A0ff"));
                scrollText.setTextColor(Color.parseColor("#30A0ff"));
            }else{
                scrollIcon.setColor(Color.parseColor("#bebebe"));
                scrollText.setTextColor(Color.parseColor("#bebebe"));
            }




            // The info panel is only created here; the info item and updateDebugStatus attach and
            // fill it.
            textSpaceView = new TextSpaceView(context);

            subMenu.addView(debugItem);
            subMenu.addView(collectLayout);
            subMenu.addView(scrollLayout);
            // Hidden until onShowSubItem; it stays in its window even while hidden.
            subMenu.setVisibility(View.GONE);

            debugView.addView(shapeIcon);



            // A system-alert overlay that never takes focus, so key input keeps going to the app
            // below.
            menuParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            menuParams.gravity = Gravity.TOP | Gravity.LEFT;
            // Width is fixed at 55dp; height follows the content.
            menuParams.width = ((int) (metrics.density * 55));
            windowManager.addView(subMenu,menuParams);
        }catch (Exception e){
            ErrorReporter.reportError("debugManager initMenu",e);
        }
    }

    /**
     * Callbacks from DebugLayout: show and hide switch the icon between shape 2 and shape 1, move
     * pushes the icon window's current params, and remove takes the icon window out at once.
     */
    private DebugLayout.DebugLayoutListener menuListener = new DebugLayout.DebugLayoutListener() {
        @Override
        public void onShowSubItem() {
            try{
                showSubMenu();
                shapeIcon.setShapeType(2);
                shapeIcon.invalidate();
            }catch (Exception e){
                ErrorReporter.reportError("debugManager onShowSubItem",e);
            }
        }

        @Override
        public void onHideSubItem() {
            try{
                // Null checks let this run before init has built the views.
                if(subMenu != null){
                    subMenu.setVisibility(View.GONE);
                }

                if(shapeIcon != null) {
                    shapeIcon.setShapeType(1);
                    shapeIcon.invalidate();
                }
            }catch (Exception e){
                ErrorReporter.reportError("debugManager onHideSubItem",e);
            }
        }

        @Override
        public void onMoveLayout() {
            windowManager.updateViewLayout(debugView,debugView.getParams());
        }

        @Override
        public void onRemoveLayout() {
            windowManager.removeViewImmediate(debugView);
        }
    };

    /**
     * Uses the position isViewBelowMenu leaves in location, so that call must come first. Without
     * room above, the menu goes 10dp below the icon; with room, it is set above. With density 2,
     * the icon at y 500 and an unmeasured menu: 500 - 328 - 100 - 20 = 52 px.
     */
    private void showSubMenu(){
        try{
            int iconHegith = (int) (metrics.density * 50);
            if(!isViewBelowMenu(shapeIcon)){
                // The menu shares the icon window's x.
                menuParams.x = debugView.getParams().x;
                menuParams.y = iconHegith + location[1] + (int)(metrics.density * 10);

            }else{
                menuParams.x = debugView.getParams().x;
                if(subMenu.getMeasuredHeight() == 0){
                    menuParams.y = location[1] - (int)(metrics.density * 164) - iconHegith - (int)(metrics.density * 10);
                }else{
                    menuParams.y = location[1] - subMenu.getMeasuredHeight() - iconHegith - (int)(metrics.density * 10);
                }

            }
            subMenu.setVisibility(View.VISIBLE);
            windowManager.updateViewLayout(subMenu,menuParams);
        }catch (Exception e){
            ErrorReporter.reportError("debugManager showSubMenu",e);
        }
    }


    /**
     * Builds the overlay on first use and adds the icon window only when it is not already
     * attached, since adding an attached view again throws; repeated calls only reset the icon
     * shape.
     */
    public void showDebugScreen(Context context){
        try{
            if(ListenerReflector.checkViewCompat() && init(context)) {
                if (debugView != null && !ViewCompat.isAttachedToWindow(debugView))
                    windowManager.addView(debugView, debugView.getParams());

                // The submenu is hidden here, so the icon shows its closed shape.
                shapeIcon.setShapeType(1);
                shapeIcon.invalidate();
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager showDebugScreen",e);
        }
    }

    /**
     * Does nothing before init succeeds. The icon window is removed at once, while the submenu is
     * only hidden and keeps its window.
     */
    public void hideDebugScreen(){
        try{
            if(initialized) {
                if (debugView != null && ViewCompat.isAttachedToWindow(debugView)) {
                    windowManager.removeViewImmediate(debugView);
                }

                if(subMenu != null){
                    subMenu.setVisibility(View.GONE);
                }

                // Remove the debug text space
                hideTextSpace();
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager hideDebugScreen",e);
        }
    }

    /**
     * True below API 23, where overlays need no runtime grant. On API 23 and up without the grant
     * it opens the system settings page for this package and returns false; the grant is only seen
     * on a later call. Any error also gives false.
     */
    public boolean checkDrawOverlayPermission(Context context) {
        /** check if we already  have permission to draw over other apps */
        boolean flag = true;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    /** if not construct intent to request permission */
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName()));
                    context.startActivity(intent);
                    flag = false;
                }
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager checkDrawOverlayPer",e);
            flag = false;
        }
        return flag;
    }

    /**
     * Resyncs the overlay with the current screen and does nothing when there is none. Each change
     * is posted to its target view, so it runs on that view's UI thread; views not attached to a
     * window are skipped.
     */
    public void updateDebugStatus(){
        try{
            final ScreenInfo screenInfo = ConfigHelper.getInstance().getCurrentScreen();
            if(screenInfo != null){
                if(textSpaceView != null && ViewCompat.isAttachedToWindow(textSpaceView)){
                    textSpaceView.post(new Runnable() {
                        @Override
                        public void run() {
                            textSpaceView.updateInfo(screenInfo.getText());
                            // The panel's collection flag is the inverse of whether this screen id
                            // is already collected: collected gives false.
                            if(ConfigHelper.getInstance().isScreenCollected(screenInfo.getScreenId())){
                                textSpaceView.setIsScreenCollection(false);
                            }else{
                                textSpaceView.setIsScreenCollection(true);
                            }
                        }
                    });
                }

                if(subMenu != null && ViewCompat.isAttachedToWindow(subMenu)) {
                    subMenu.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ListenerReflector.isRecyclerViewAvailable() && ScrollTracker.getInstance().isScrollInScreen()) {
                                scrollIcon.setColor(Color.parseColor("#30A0ff"));
                                scrollText.setTextColor(Color.parseColor("#30A0ff"));
                                scrollIcon.invalidate();
                            } else {
                                scrollIcon.setColor(Color.parseColor("#bebebe"));
                                scrollText.setTextColor(Color.parseColor("#bebebe"));
                                scrollIcon.invalidate();
                            }


                            // Re-enables the collect item that was disabled on click. With
                            // screen collection disabled it stays grey.
                            if (Tracker.getInstance().isScreenCollectionEnabled()) {
                                collectLayout.setClickable(true);
                                collectIcon.setColor(Color.parseColor("#30A0ff"));
                                collectText.setText("일반화면\n수집");
                                collectIcon.invalidate();
                            }
                        }
                    });
                }
            }
        }catch (Exception e){
            ErrorReporter.reportError("debugManager updateDebugStatus",e);
        }
    }

    /**
     * Holder class: the single instance is created on the first getInstance call, and JVM class
     * initialization makes that happen once.
     */
    private static class InstanceHolder {
        private static final DebugManager INSTANCE = new DebugManager();
    }
}
