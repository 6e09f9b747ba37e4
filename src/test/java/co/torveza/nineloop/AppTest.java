package co.torveza.nineloop;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.CustomEventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the stub server and points the app at it before the sandbox makes the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @BeforeClass
    public static void startServer() {
        TestSupport.server();
    }

    /** Each test starts with an event bus of its own, so screens of earlier tests hear nothing. */
    @Before
    public void freshEventBus() throws Exception {
        Field instance = CustomEventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
