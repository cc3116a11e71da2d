// Stand-in for Google Play games' Games: the player and account of a connected GoogleApiClient;
// events are logged only.
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api API = new Api();

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return client == null ? null : client.getAccountName();
    }

    public static final class Players {
        /** The player named by the account's local part, or null when not connected. */
        public static Player getCurrentPlayer(GoogleApiClient client) {
            String account = getCurrentAccountName(client);
            return account == null ? null : new Player(account.split("@")[0]);
        }
    }

    public static final class Events {
        public static void increment(GoogleApiClient client, String eventId, int delta) {
            Log.i("Games", "event " + eventId + " += " + delta);
        }
    }
}
