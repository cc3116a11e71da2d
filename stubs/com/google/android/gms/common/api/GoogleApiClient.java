// Stand-in for Google Play services' GoogleApiClient. connect() answers on the main looper with
// one local player, whose account name is the system property "gms.account" (default
// "player@local.example"); set to "" it fails with SIGN_IN_REQUIRED and a resolution.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    /** The action of the sign-in screen that a failed connection's resolution starts. */
    public static final String SIGN_IN_ACTION = "com.google.android.gms.stand_in.SIGN_IN";

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The real build() throws when no API was added.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
    private boolean connecting;
    private String accountName;

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        // Duplicates are kept; the real client registers a listener once.
        connectionCallbacks.add(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    public boolean isConnected() {
        return accountName != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void connect() {
        if (connecting || isConnected()) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!connecting) return;
            connecting = false;
            String name = System.getProperty("gms.account", "player@local.example");
            if (name.isEmpty()) {
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(SIGN_IN_ACTION));
                for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) l.onConnectionFailed(result);
            } else {
                accountName = name;
                for (ConnectionCallbacks c : new ArrayList<>(connectionCallbacks)) c.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connecting = false;
        accountName = null;
    }

    /** The signed-in player's account name, or null when not connected. */
    public String getAccountName() {
        return accountName;
    }
}
