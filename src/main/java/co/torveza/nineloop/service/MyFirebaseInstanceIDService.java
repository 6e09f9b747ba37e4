/*
 * Receives Firebase token refreshes and stores each new token on the application object. When a
 * group and a member id are already known, it also registers the token with the server through
 * MemberService. The application state is read at each refresh, so a token that arrives earlier is
 * stored but not sent here.
 */
package co.torveza.nineloop.service;

import android.os.Build;
import android.util.Log;

import co.torveza.nineloop.GlobalApplication;
import co.torveza.nineloop.domain.MemberFcmToken;
import co.torveza.nineloop.util.AES;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import retrofit2.Call;
import retrofit2.Response;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";

    GlobalApplication globalApplication;

    @Override
    public void onTokenRefresh() {
        // The cast expects the application context to be a GlobalApplication and throws
        // ClassCastException if it is not.
        globalApplication = (GlobalApplication) getApplicationContext();

        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Displaying token on logcat
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // The token is stored before the check below, so it is kept even when it cannot be sent
        // yet.
        globalApplication.setFcmToken(refreshedToken);

        // The member id is passed to Integer.parseInt below, so it must be numeric text; otherwise
        // NumberFormatException is thrown.
        if (globalApplication.getGroup() != null && globalApplication.getGroup().getGroupUid() != null && globalApplication.getMemberUid() != null) {

            // The first field is "0" followed by the encrypted device serial. Both callbacks are
            // empty, so the outcome of the upload is not used.
            globalApplication.getMemberService().memberFcmToken(new MemberFcmToken("0" + AES.encrypt(Build.SERIAL), Integer.parseInt(globalApplication.getMemberUid()), refreshedToken, null)).enqueue(new retrofit2.Callback<MemberFcmToken>() {
                @Override
                public void onResponse(Call<MemberFcmToken> call, Response<MemberFcmToken> response) {}
                @Override
                public void onFailure(Call<MemberFcmToken> call, Throwable t) {}
            });
        }
    }
}
