/*
 * Keeps one static Google API client for the Games API and lets the rest of the package connect,
 * sign out and query the current player or account through it. connectGames first checks that Play
 * services are usable. It then builds and connects a new client only when none exists or the old
 * one is neither connected nor connecting, and answers through the given SignInCallback. On a
 * failed connection with showError set, it starts the service's resolution screen once, guarded by
 * UserManager.loginInProgress, and stores the callback in DrumPadMachineApplication. The query and
 * event methods use the client as it stands, so connectGames must have created it.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

class GooglePlayGamesBase {
    /**
     * Replaced by each new client that connectGames builds; the other methods read whichever one
     * is current.
     */
    private static GoogleApiClient apiClient;

    static void connectGames(final Activity activity, final boolean showError, final UserManager.SignInCallback callback) {

        final Application application = activity.getApplication();

        final int errorCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(application);
        if (errorCode == ConnectionResult.SUCCESS) {

            if (apiClient == null || !(apiClient.isConnected() || apiClient.isConnecting())) {

                GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle bundle) {
                        if (callback != null) {
                            callback.onSignedIn();
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        if (callback != null) {
                            callback.onSignInFailed();
                        }
                    }
                };

                GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {

                        // Without showError, the failure is reported quietly and no dialog or
                        // resolution is started.
                        if (!showError) {
                            if (callback != null) callback.onSignInFailed();
                            return;
                        }

                        // While a resolution is already under way, a further failure returns
                        // without calling the callback.
                        if (UserManager.loginInProgress) return;

                        if (connectionResult.hasResolution()) {
                            try {
                                // The flag is set before launching so that a second failure cannot
                                // start another resolution. The outcome comes back as an activity
                                // result with request code 7517.
                                UserManager.loginInProgress = true;
                                DrumPadMachineApplication.setSignInCallback(callback);
                                connectionResult.startResolutionForResult(activity, 7517);
                            } catch (IntentSender.SendIntentException e) {
                                // If the resolution screen cannot be launched, the same client
                                // simply tries to connect again.
                                apiClient.connect();
                            }
                        } else {
                            // With no resolution available, a Play services error dialog (request
                            // code 1594) is shown and the failure is reported.
                            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), activity, 1594).show();
                            if (callback != null) callback.onSignInFailed();
                        }
                    }
                };

                apiClient = new GoogleApiClient.Builder(application)
                        .addApi(Games.API)
                        .build();

                apiClient.registerConnectionCallbacks(connectionCallbacks);
                apiClient.registerConnectionFailedListener(connectionFailedListener);
                apiClient.connect();
            } else if (apiClient != null && apiClient.isConnected()) {
                if (callback != null) callback.onSignedIn();
            }
        } else {
            // When Play services are unusable, failure is always reported, but the error dialog
            // appears only with showError.
            if (callback != null) callback.onSignInFailed();
            if (showError) {
                GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, 1594).show();
            }
        }
    }

    static void disconnectGames(final Context context) {
        if (apiClient != null && apiClient.isConnected()) {
            // Sign-out goes through the client, so it is issued before disconnect. Nothing happens
            // when the client is not connected.
            Games.signOut(apiClient);
            apiClient.disconnect();
        }
    }

    static String getAccountName() {
        String accountName = null;
        try {
            // A SecurityException leaves the name null.
            accountName = Games.getCurrentAccountName(apiClient);
        } catch (SecurityException ignored) {
        }
        return accountName;
    }

    static String getPlayerName() {
        Player currentPlayer = Games.Players.getCurrentPlayer(apiClient);
        String name = currentPlayer.getName();
        // Falls back to the display name when getName returns null.
        if (name == null) name = currentPlayer.getDisplayName();
        return name;
    }

    static boolean isGameConnected() {
        // False before the first connectGames call, and also while a connection is still in
        // progress.
        return apiClient != null && apiClient.isConnected();
    }

    static void incrementEvent(final String id, final int delta) {
        Games.Events.increment(apiClient, id, delta);
    }

}
