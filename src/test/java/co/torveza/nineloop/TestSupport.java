package co.torveza.nineloop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.torveza.nineloop.domain.Group;
import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.domain.Tag;
import co.torveza.nineloop.domain.Token;
import co.torveza.nineloop.server.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The stub server shared by the tests of one sandbox, and waiting the way the phone does. */
public final class TestSupport {
    private static StubServer server;
    private static int phones;

    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start().setProperties();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public static GlobalApplication app() {
        return (GlobalApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (its clock moving on) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits until the activity starts another screen of the app, and answers which. */
    public static String nextScreen(android.app.Activity activity) {
        String[] started = new String[1];
        waitFor(() -> {
            for (Intent intent; started[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (intent.getComponent() != null) {
                    started[0] = intent.getComponent().getShortClassName();
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** The fragment of that type the activity holds. */
    public static <T extends android.support.v4.app.Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the group switcher and picks the group of that name. */
    public static void pickGroup(MainActivity activity, String groupName) {
        activity.findViewById(R.id.rlToSwitcher).performClick();
        settle(300);
        android.support.v7.widget.RecyclerView groups = activity.findViewById(R.id.gvGroupList);
        waitFor(() -> groups.getChildCount() > 1 && groups.getChildCount() == groups.getAdapter().getItemCount());
        for (int i = 0; i < groups.getChildCount() - 1; i++) {
            android.widget.TextView name = groups.getChildAt(i).findViewById(R.id.tvGroupName);
            if (groupName.equals(name.getText().toString())) {
                groups.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no group " + groupName);
    }

    /** Lets the main looper run for a while, its clock moving on. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A phone number no test has used. */
    public static synchronized String newPhone() {
        return String.format("0109%07d", ++phones);
    }

    /** Logs a new member in as CertificationActivity does, and stores the token and member. */
    public static String logIn(String phone) throws Exception {
        GlobalApplication app = app();
        app.getLoginService().sendSms(phone).execute();
        String code = server().smsCodes.get(phone);
        app.getSharedPreferences("idpw", 0).edit().putString("id", phone).putString("pw", code).commit();
        Token token = app.getLoginService().login("password", phone, code).execute().body();
        token.setExpireTime(new Date().getTime() + token.getExpires_in() * 1000);
        app.setToken(token);
        String memberUid = app.getMemberService().getMember().execute().body().getMemberUid();
        app.setMemberUid(memberUid);
        return memberUid;
    }

    /** Logs a new member in with a current group, 개발팀 of class 회사. */
    public static Group newMemberWithGroup() throws Exception {
        return createGroup(logIn(newPhone()), "회사", "개발팀");
    }

    /** Creates a group of the member on the server and makes it current. */
    public static Group createGroup(String memberUid, String groupClass, String name) throws Exception {
        Group group = app().getGroupService().group(new Group(null, groupClass, name,
                new ArrayList<>(Collections.singletonList(new Member(memberUid))),
                new ArrayList<>(Collections.singletonList(new Tag(groupClass))))).execute().body();
        app().setGroup(group);
        return group;
    }
}
