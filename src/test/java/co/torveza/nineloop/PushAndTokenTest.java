/*
 * Runs the two Firebase services and the access-token refresh under Robolectric. A message with a
 * notification title and body posts a notification that opens SplashActivity and starts a
 * vibration, while a data-only message adds none. A refreshed FCM token is stored in the app and
 * reaches the server for a member who has a group. An expired access token is renewed on the next
 * request, and the member is still served after the server revokes refresh tokens and when four
 * requests find the token expired at once.
 */
package co.torveza.nineloop;

import static co.torveza.nineloop.TestSupport.app;
import static co.torveza.nineloop.TestSupport.server;
import static co.torveza.nineloop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;

import co.torveza.nineloop.domain.Member;
import co.torveza.nineloop.service.MyFirebaseInstanceIDService;
import co.torveza.nineloop.service.MyFirebaseMessagingService;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages, the FCM token and the access-token refresh. */
public class PushAndTokenTest extends AppTest {
    @Test
    public void pushMessagePostsANotificationThatOpensTheSplash() {
        // These keys are what the RemoteMessage built from this Bundle reads as its notification
        // title and body.
        Bundle data = new Bundle();
        data.putString("gcm.notification.title", "딜 도착");
        data.putString("gcm.notification.body", "한우마을이 30% 딜을 보냈습니다");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("딜 도착", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("한우마을이 30% 딜을 보냈습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // a data-only message has nothing to show
        Bundle dataOnly = new Bundle();
        dataOnly.putString("dealUid", "7");
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(dataOnly));
        // Still one: the data-only message posted nothing.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void refreshedFcmTokenIsKeptAndSentForAMemberWithAGroup() throws Exception {
        String memberUid = TestSupport.logIn("01040000001");
        // A group is created first, because the token is sent only for a member who has one.
        TestSupport.createGroup(memberUid, "회사", "개발팀");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotNull(token);
        assertEquals(token, app().getFcmToken());
        // The server keeps the token per member, and the upload is asynchronous, hence the wait.
        waitFor(() -> server().fcmToken(memberUid) != null && token.equals(server().fcmToken(memberUid).getFcmToken()));
    }

    @Test
    public void expiredTokenIsRefreshedOrTheMemberLogsInAgain() throws Exception {
        String memberUid = TestSupport.logIn("01040000002");
        String first = app().getToken().getAccess_token();
        // An expire time of 0 marks the token expired, so the next request first gets a new access
        // token and saves it under the "token" preferences.
        app().getToken().setExpireTime(0);
        assertEquals(memberUid, app().getMemberService().getMember().execute().body().getMemberUid());
        String refreshed = app().getToken().getAccess_token();
        assertNotEquals(first, refreshed);
        assertTrue(app().getSharedPreferences("token", 0).getString("token", "").contains(refreshed));

        // With refresh tokens revoked, the request still returns the member under yet another new
        // access token.
        server().revokeRefreshTokens();
        app().getToken().setExpireTime(0);
        assertEquals(memberUid, app().getMemberService().getMember().execute().body().getMemberUid());
        assertNotEquals(refreshed, app().getToken().getAccess_token());

        // requests that find the token expired together share one refresh
        app().getSharedPreferences("idpw", 0).edit().clear().commit();
        app().getToken().setExpireTime(0);
        // Four threads make the same request at once against the single expired token, and each
        // must get back the same member.
        ExecutorService requests = Executors.newFixedThreadPool(4);
        List<Future<Member>> members = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            members.add(requests.submit(() -> app().getMemberService().getMember().execute().body()));
        }
        for (Future<Member> member : members) {
            assertEquals(memberUid, member.get().getMemberUid());
        }
        requests.shutdown();
    }
}
