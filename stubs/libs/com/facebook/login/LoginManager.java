/*
 * Stand-in for the Facebook SDK's LoginManager (Facebook Login is not served here).
 *
 * logInWithReadPermissions starts, for result with REQUEST_CODE (the SDK's 0xface), an Intent with
 * action ACTION_LOGIN that no app answers; the host (a test) hands the result back through the
 * activity's onActivityResult, which forwards it to the CallbackManager. The result Intent carries
 * the account in these String extras:
 *   "facebook_id"     the user id (required for a login)
 *   "facebook_name"   the display name
 *   "facebook_email"  the e-mail
 * RESULT_OK with "facebook_id" reaches FacebookCallback.onSuccess, and the "me" GraphRequest then
 * answers these values; RESULT_CANCELED reaches onCancel; RESULT_OK without an id reaches onError.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stand_in.LOGIN";
    public static final int REQUEST_CODE = 0xface;

    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /** The stand-in keeps no session between logins, so there is nothing to clear. */
    public void logOut() {
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else if (data == null || data.getStringExtra("facebook_id") == null) {
                callback.onError(new FacebookException("Login do Facebook sem conta"));
            } else {
                callback.onSuccess(new LoginResult(new AccessToken(data.getStringExtra("facebook_id"),
                        data.getStringExtra("facebook_name"), data.getStringExtra("facebook_email"))));
            }
        });
    }
}
