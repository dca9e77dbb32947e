/*
 * Receives Firebase token refreshes, stores the current token in the static field
 * Xidstory_main.did and logs the refresh.
 */
package com.midador.bsks_abookn;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CustomFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh(){
        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        sendRegistrationToServer(deviceToken);

    }

    private void sendRegistrationToServer(String refreshToken){
        // Only the static field is updated; no network request is made here, so later readers see
        // the newest token.
        Xidstory_main.did = refreshToken;
        Log.e("token", "token refreshed");
    }

}
