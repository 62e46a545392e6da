/*
 * Stand-in for Google Play services' client, a sign-in service that is not rebuilt: connect()
 * always succeeds and reports it on the main thread, as the service does.
 */
package com.google.android.gms.common.api;

import android.content.Context;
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

    private final Map<Object, GoogleSignInOptions> mApis;
    private final ConnectionCallbacks mCallbacks;
    private boolean mConnected;
    private boolean mConnecting;

    private GoogleApiClient(Map<Object, GoogleSignInOptions> apis, ConnectionCallbacks callbacks) {
        mApis = apis;
        mCallbacks = callbacks;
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
                mConnected = true;
                if (mCallbacks != null)
                    mCallbacks.onConnected(null);
            }
        });
    }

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
        private final Map<Object, GoogleSignInOptions> mApis = new HashMap<>();
        private ConnectionCallbacks mCallbacks;

        public Builder(Context context) {
        }

        public Builder addApi(Object api, GoogleSignInOptions options) {
            mApis.put(api, options);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        /** No connection fails here, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis, mCallbacks);
        }
    }
}
