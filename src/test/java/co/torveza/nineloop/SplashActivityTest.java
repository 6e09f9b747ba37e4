/*
 * Checks where the splash screen routes by launching it under Robolectric against the shared
 * server and reading the next screen, toast or dialog it produces. Each test sets the app's state
 * and the server's state first. tearDown restores the store version and the down switch because
 * TestSupport keeps one server for the whole sandbox.
 */
package co.torveza.nineloop;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.nextScreen;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import co.torveza.nineloop.domain.Group;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {
    @After
    public void tearDown() {
        server().storeVersion = "1.0.0";
        server().down = false;
    }

    private void notFirstLaunch() {
        app().getSharedPreferences("member", 0).edit().putInt("first_user", 1).commit();
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    @Test
    public void firstLaunchOpensTheGuideOnce() {
        // The first launch must reach the guide and the second the terms screen, so the first
        // launch has to leave a mark that the guide was seen.
        assertEquals(".GuideActivity", nextScreen(launch()));
        assertEquals(".TermsActivity", nextScreen(launch()));
    }

    @Test
    public void newerStoreVersionShowsTheUpdateDialog() {
        // versions compare part by part as numbers
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "1.10.0";
        // Installed 1.10.0 against store 1.9.0: compared part by part, 10 beats 9, so the store is
        // older even though the text "1.9.0" sorts after "1.10.0". No dialog appears and routing
        // goes on to the guide.
        server().storeVersion = "1.9.0";
        assertEquals(".GuideActivity", nextScreen(launch()));

        server().storeVersion = "1.10.1";
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Play Store로 이동하기", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void memberWithGroupsGoesToMainWithTheFirstGroupCurrent() throws Exception {
        notFirstLaunch();
        String memberUid = TestSupport.logIn("01011112222");
        Group first = TestSupport.createGroup(memberUid, "회사", "개발팀");
        TestSupport.createGroup(memberUid, "친구", "동창");
        // With no current group the splash picks one, and the first group created is expected, not
        // the last one createGroup made current.
        app().setGroup(null);
        assertEquals(".MainActivity", nextScreen(launch()));
        assertEquals(first.getGroupUid(), app().getGroup().getGroupUid());
    }

    @Test
    public void memberWithoutGroupsCreatesTheFirstOne() throws Exception {
        notFirstLaunch();
        TestSupport.logIn("01033334444");
        assertEquals(".CreateFirstGroup", nextScreen(launch()));
    }

    @Test
    public void refusedLoginAndServerTroubleShowTheirToasts() throws Exception {
        notFirstLaunch();
        TestSupport.logIn("01055556666");
        // The phone's token and every access token on the server both expire, so a new token is
        // needed, and the queued 503 answers that next call.
        app().getToken().setExpireTime(0);
        server().expireAccessTokens();
        server().failNext(503);
        SplashActivity activity = launch();
        waitFor(activity::isFinishing);
        assertEquals("서버와의 통신이 원활하지 않습니다. 잠시후 다시 시도해주세요", ShadowToast.getTextOfLatestToast());

        app().setErrCode(null);
        app().getToken().setExpireTime(0);
        server().revokeRefreshTokens();
        app().getSharedPreferences("idpw", 0).edit().clear().commit();
        activity = launch();
        waitFor(activity::isFinishing);
        assertEquals("로그인 인증에 실패하였습니다.\n 앱을 재설치 해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkFailureShowsTheErrorToast() throws Exception {
        notFirstLaunch();
        TestSupport.logIn("01077778888");
        // While down is set the server closes each connection without answering, so the launch
        // meets a network failure rather than an HTTP status.
        server().down = true;
        SplashActivity activity = launch();
        waitFor(activity::isFinishing);
        assertEquals("에러가 발생했습니다. 관리자에게 문의해주세요.", ShadowToast.getTextOfLatestToast());
    }
}
