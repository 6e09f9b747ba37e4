/*
 * Walks the app from its launcher screen onward and prints what it shows. main runs Host through
 * JUnitCore, prints any failure's trace and exits with 0 or 1. Host builds the activity the
 * current intent names, settles the looper, prints the class and shown texts, then polls up to
 * five seconds for the next explicit intent that activity starts. The walk ends when none comes,
 * and then the server is stopped.
 */
package co.torveza.nineloop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.Robolectric;

/**
 * The start: README's start command runs this. It starts the stub server, launches the manifest's
 * launcher activity on the Robolectric phone, lets the app route, and prints each screen it reaches
 * with its visible texts.
 */
public class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public static class Host extends AppTest {
        @Test
        public void run() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.app().getPackageName());
            List<ResolveInfo> found = TestSupport.app().getPackageManager().queryIntentActivities(launcher, 0);
            // An empty query result throws here; setClassName turns the query intent into the
            // explicit one the loop follows.
            Intent next = launcher.setClassName(TestSupport.app(), found.get(0).activityInfo.name);
            while (next != null) {
                Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                TestSupport.settle(300);
                System.out.println("== " + activity.getClass().getSimpleName());
                printTexts(activity.getWindow().getDecorView());
                next = null;
                // The bound is wall-clock time, and each settle also moves the looper's clock on,
                // so delayed work the activity posted can run.
                for (long end = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < end; ) {
                    TestSupport.settle(100);
                    for (Intent intent; next == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                        // Intents without a component are skipped, not followed.
                        next = intent.getComponent() != null ? intent : null;
                    }
                }
            }
            TestSupport.server().stop();
        }

        private static void printTexts(View view) {
            // isShown is false when the view or any ancestor is not visible, so hidden subtrees
            // print nothing.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
