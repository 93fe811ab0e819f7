/*
 * Keeps the Firebase registration token in a private SharedPreferences file named after
 * ConfigureGcm. When Firebase issues a new token and a different one was stored before, it posts
 * two EventBus requests for the logged-in user: first dismiss the old device token, then bind the
 * new one. getRegistrationId lets other code read the token, falling back to Firebase when nothing
 * is stored.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.ConfigureGcm;
import com.dalmeria.inevent.service.PersonService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.greenrobot.eventbus.EventBus;

/**
 * Este serviço deve ser chamado quando as credenciais do firebase para o app
 * renovarem. Este servidor deve atualizar estas credenciais em nossos servidores
 */
public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "2";

    public static final String TAG = "FCMID";
    /**
     * Device model codes sent with the bind and dismiss requests; only the Android code is used
     * here.
     */
    public static final String MODEL_ANDROID = "0";
    public static final String MODEL_IOS = "1";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        if (token == null) {
            return;
        }

        Log.d(TAG, "Refreshed token");
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                ConfigureGcm.class.getSimpleName(), Context.MODE_PRIVATE);
        String oldToken = prefs.getString(PROPERTY_REG_ID, "");
        // The new token is saved before the comparison, so it is stored even when no server update
        // follows.
        prefs.edit().putString(PROPERTY_REG_ID, token).apply();

        // No earlier token (first registration) or an unchanged token means nothing needs
        // rebinding.
        if (oldToken.equals("") || token.equals(oldToken)) {
            return;
        }

        Person user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();
        // Without a logged-in user, nothing is posted, but the new token has already been saved.
        if (user != null) {
            EventBus.getDefault().post(new PersonService.DismissDeviceEvent(user.getTokenID(), MODEL_ANDROID, oldToken));
            EventBus.getDefault().post(new PersonService.BindDeviceEvent(user.getTokenID(), MODEL_ANDROID, token));
        }
    }

    /**
     * Returns the stored token, else the current Firebase token, else an empty string; it never
     * returns null.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                ConfigureGcm.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals(""))
            registrationId = FirebaseInstanceId.getInstance().getToken();
        return registrationId != null ? registrationId : "";
    }
}
