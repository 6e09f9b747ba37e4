/*
 * Reads private fields of Android framework views by reflection and checks whether support library
 * classes can be loaded by name. getViewField reads fields declared on android.view.View, and
 * getField reads fields declared on an object's own class. hasAnyListener and hasTouchListener
 * chain the two to reach a View's listener holder and test whether click, touch or long-click
 * listeners are set. The check methods load a support class with Class.forName and log a setup
 * hint when it is missing. Failed lookups are reported through ErrorReporter and give null, false
 * or an empty string rather than throwing.
 */
package io.draveza.service.main.capture;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ListenerReflector {
    /**
     * hasAnyListener tries these names in this order and stops at the first one that holds a
     * non-null listener.
     */
    private static String[] listenerFieldNames = {"mOnClickListener", "mOnTouchListener", "mOnLongClickListener"};

    private static String touchListenerField = "mOnTouchListener";

    private static String[] itemDataFields = {"mItemData"};

    /**
     * The field is looked up on AbsListView itself, so this works for ListView and any other
     * subclass passed in. If the field is missing or cannot be read, the error is reported and
     * null is returned.
     */
    public static AbsListView.OnScrollListener getScrollChangeListener(Object viewObject) {
        AbsListView.OnScrollListener listener = null;
        try {
            Class cs = Class.forName("android.widget.AbsListView");
            Field field = cs.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            listener = (AbsListView.OnScrollListener) field.get(viewObject);
        } catch (NoSuchFieldException e) {
            ErrorReporter.reportError("getScrollChangeListener no such", e);
        } catch (Exception e) {
            ErrorReporter.reportError("getScrollChangeListener", e);
        }
        return listener;
    }

    /**
     * The field is taken from View rather than from the runtime class, because getDeclaredField on
     * a subclass does not see fields declared by its superclasses.
     */
    private static Object getViewField(View view, String fieldName) {
        Object result = null;
        try {
            String viewClass = "android.view.View";
            Class cs = Class.forName(viewClass);
            Field field = cs.getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(view);
        } catch (Exception e) {
            ErrorReporter.reportError("getViewFieldObject", e);
        }
        return result;
    }

    /**
     * Looks only at the object's own runtime class, not its superclasses.
     */
    private static Object getField(Object viewObject, String fieldName) {
        Object result = null;
        try {
            Field field = viewObject.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            result = field.get(viewObject);
        } catch (Exception e) {
            ErrorReporter.reportError("getFieldObject", e);
        }
        return result;
    }

    /**
     * Class.forName throws when the class cannot be loaded, so the result is true only when the
     * support RecyclerView class loads. The check is silent, unlike checkRecyclerViewSupport.
     */
    public static boolean isRecyclerViewAvailable(){
        try {
            Class c = Class.forName("android.support.v7.widget.RecyclerView");
            if (c != null ) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * This runs the same load test as isRecyclerViewAvailable, but it also logs a setup hint when
     * the class is missing.
     */
    public static boolean checkRecyclerViewSupport(){
        try {
            Class c = Class.forName("android.support.v7.widget.RecyclerView");
            if (c != null ) {
                return true;
            }
        } catch (Exception e) {
        }
        Log.e("DravezaLog", "You need v7 support library or proGuard exception setting in order to use Draveza's getScroll function");
        return false;
    }

    public static boolean checkViewCompat(){
        try {
            Class c = Class.forName("android.support.v4.view.ViewCompat");
            if (c != null ) {
                return true;
            }
        } catch (Exception e) {
        }
        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's getManualScreenMode function");
        return false;
    }

    public static boolean checkDrawerLayout(){
        try {
            Class c = Class.forName("android.support.v4.widget.DrawerLayout");
            if (c != null ) {
                return true;
            }
        } catch (Exception e) {
        }
        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's Auto drawerLayout function");
        return false;

    }

    /**
     * The class has to load and also expose a public addOnPageChangeListener; getMethods includes
     * inherited public methods. The hint is logged only when the class loads without that method.
     * A missing class returns false through the catch without logging.
     */
    public static boolean checkViewPager(){
        try {
            Class cs = Class.forName("android.support.v4.view.ViewPager");

            Method[] methods = cs.getMethods();

            for(int methodId = 0 ; methodId < methods.length ; methodId++) {
                Method method = methods[methodId];

                if(method.getName().equals("addOnPageChangeListener")) {

                    return true;
                }
            }

        } catch (Exception e) {
            return false;
        }
        Log.e("DravezaLog", "You need v4 support library or proGuard exception setting in order to use Draveza's ViewPager");

        return false;

    }

    public static boolean hasAnyListener(View view) {
        boolean hasListener = false;
        try {
            // When the field is null, the loop is skipped and false is returned.
            Object listnerInfo = getViewField(view, "mListenerInfo");
            if (listnerInfo != null) {
                for (int i = 0; i < listenerFieldNames.length; i++) {
                    // getField reports an error for each name it cannot find, so one call can send
                    // up to three reports.
                    Object listener = getField(listnerInfo, listenerFieldNames[i]);
                    if (listener != null) {
                        hasListener = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("checkListener", e);
        }
        return hasListener;
    }

    public static boolean hasTouchListener(View view) {
        boolean hasListener = false;
        try {
            Object listnerInfo = getViewField(view, "mListenerInfo");
            if (listnerInfo != null) {
                Object listener = getField(listnerInfo, touchListenerField);
                if (listener != null) {
                    hasListener = true;
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("checkListener", e);
        }
        return hasListener;
    }

    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        View.AccessibilityDelegate accessibilityDelegate = null;
        try {
            // getMethod finds public methods, including inherited ones. If none exists or the call
            // fails, the exception is swallowed and null is returned without a report.
            Method method = view.getClass().getMethod("getAccessibilityDelegate");
            accessibilityDelegate = (View.AccessibilityDelegate) method.invoke(view);

        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {

        }
        return accessibilityDelegate;
    }

    public static String getMenuItemTitle(Object menuItem) {
        String title = "";
        try {
            // Every name is tried, and a later non-null value replaces an earlier one. With the
            // single entry, the title is mItemData's toString(), or "" when the field is absent or
            // null.
            for (int i = 0; i < itemDataFields.length; i++) {
                Object itemData = getField(menuItem, itemDataFields[i]);
                if (itemData != null) {
                    title = itemData.toString();
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportError("getMenuItemTitle", e);
        }
        return title;
    }
}
