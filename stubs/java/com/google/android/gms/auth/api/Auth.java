/*
 * Stand-in for Google sign-in (play-services-auth), a sign-in service that is not rebuilt. The
 * sign-in screen is an activity started with ACTION_SIGN_IN; its result intent carries the
 * account as the extras "email" and "idToken", or no account at all.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The key under which a client's sign-in options are added. */
    public static final Object GOOGLE_SIGN_IN_API = "Auth.GOOGLE_SIGN_IN_API";

    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        /** Asks the sign-in screen for what the client's options request. */
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getOptions(GOOGLE_SIGN_IN_API);
            // Only the server client id and the email request are passed on, as plain extras.
            return new Intent(ACTION_SIGN_IN)
                    .putExtra("serverClientId", options.getServerClientId())
                    .putExtra("requestEmail", options.isEmailRequested());
        }

        /** Null without a result intent; a failed result when it carries no account. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null)
                return null;
            String email = data.getStringExtra("email");
            if (email == null)
                return new GoogleSignInResult(null);
            return new GoogleSignInResult(new GoogleSignInAccount(email, data.getStringExtra("idToken")));
        }

        /** Signs out the client's account; it succeeds while the client is connected. */
        public SignOutResult signOut(GoogleApiClient client) {
            return new SignOutResult(new Status(client.isConnected() ? Status.SUCCESS : Status.SIGN_IN_REQUIRED));
        }
    }

    public static final class SignOutResult {
        private final Status mStatus;

        SignOutResult(Status status) {
            mStatus = status;
        }

        /** The callback runs on the main thread, as the service's answers do. */
        public void setResultCallback(final ResultCallback<Status> callback) {
            // The status was fixed when signOut was called, not when the callback runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(mStatus);
                }
            });
        }
    }
}
