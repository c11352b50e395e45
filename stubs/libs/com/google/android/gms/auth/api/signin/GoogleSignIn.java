/*
 * Stand-in for play-services-auth's GoogleSignIn (Google Sign-In is not served here).
 *
 * The result Intent of the sign-in (see GoogleSignInClient) carries the account in these String
 * extras:
 *   "google_id"     the account id (required for a sign-in)
 *   "google_name"   the display name
 *   "google_email"  the e-mail
 * With "google_id" the task holds the account; otherwise (cancelled: no Intent or no id) it fails
 * with ApiException status 12501, the SDK's SIGN_IN_CANCELLED.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private static final int SIGN_IN_CANCELLED = 12501;

    /** The account of the last successful sign-in, until signOut. */
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra("google_id") == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra("google_id"),
                data.getStringExtra("google_name"), data.getStringExtra("google_email"));
        return Tasks.forResult(lastAccount);
    }
}
