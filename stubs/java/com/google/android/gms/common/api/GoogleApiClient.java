/*
 * Stand-in for Google Play services' client, a sign-in service that is not rebuilt: connect()
 * succeeds when Play services are on the phone, and otherwise fails with the store's page for
 * them as the resolution. Either is reported on the main thread, as the service does.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private static final String PLAY_SERVICES = "com.google.android.gms";

    private final Context mContext;
    private final Map<Object, GoogleSignInOptions> mApis;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mApis = builder.mApis;
        mCallbacks = builder.mCallbacks;
        mFailedListener = builder.mFailedListener;
    }

    public GoogleSignInOptions getOptions(Object api) {
        return mApis.get(api);
    }

    /** Does nothing while connected or connecting. */
    public void connect() {
        if (mConnected || mConnecting)
            return;
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mConnecting = false;
                try {
                    mContext.getPackageManager().getPackageInfo(PLAY_SERVICES, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES));
                    mFailedListener.onConnectionFailed(new ConnectionResult(
                            PendingIntent.getActivity(mContext, 0, store, PendingIntent.FLAG_IMMUTABLE)));
                    return;
                }
                mConnected = true;
                if (mCallbacks != null)
                    mCallbacks.onConnected(null);
            }
        });
    }

    /**
     * Only clears the flag, so a connect still pending on the main thread goes on to report
     * onConnected, whereas Play services' client drops a connection in progress.
     */
    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public static final class Builder {
        private final Context mContext;
        private final Map<Object, GoogleSignInOptions> mApis = new HashMap<>();
        private ConnectionCallbacks mCallbacks;
        private OnConnectionFailedListener mFailedListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addApi(Object api, GoogleSignInOptions options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
