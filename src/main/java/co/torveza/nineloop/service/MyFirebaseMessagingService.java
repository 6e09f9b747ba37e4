/*
 * Turns each incoming Firebase message that has a notification part into a status bar
 * notification. Tapping the notification opens SplashActivity. Each such message also makes the
 * device vibrate for three seconds. A static counter gives every notification its own id, so new
 * messages add entries instead of replacing the last one while the process lives.
 */
package co.torveza.nineloop.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.torveza.nineloop.R;
import co.torveza.nineloop.SplashActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMsgService";

    /**
     * The counter is shared by all messages in the process and starts again at 0 after a restart.
     * Ids 1, 2 and so on then repeat and can replace older notifications that are still shown.
     */
    private static int count = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Receive message: " + remoteMessage.toString());
        // A data-only message has no notification part to show.
        if (remoteMessage.getNotification() == null) {
            return;
        }

        // Casting the milliseconds to int keeps only the low 32 bits, which can be negative. The
        // value only has to differ between messages so that each PendingIntent gets its own
        // request code.
        int requestID = (int) System.currentTimeMillis();   // 각 알림별 고유값 설정

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);   //핸드폰 상태바의 알림을 눌렀을 때 이동하려는 액티비티
        // If SplashActivity is already in the task, the activities above it are closed and it
        // receives this intent rather than a new instance being started.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, but with a fresh
        // request code each time a match is unlikely.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setVibrate(new long[]{1, 1000})
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setContentIntent(pendingIntent);
        // This vibration is separate from the notification's own vibration settings and runs for
        // 3000 ms on every shown message.
        Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE) ;

        vibe.vibrate(3000) ;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The pre-increment makes the first id 1, and ids keep rising while the process lives.
        notificationManager.notify(++count, notificationBuilder.build());
    }
}
