/*
 * Talks to the wallet server through HttpURLConnection on short-lived worker threads. Each answer
 * comes back to the main thread through mainHandler before any state or UI is touched. Sign-in
 * goes through GooglePlayGamesBase; on success, fetchUserData resends purchases saved in the prefs
 * file and then reads the user. Successful answers are stored in the static userData through
 * setUserData, whose version counter lets an older fetch lose to a newer unlock or purchase.
 * openPreset ties these together by choosing between loading, signing in, the coins store and a
 * server unlock.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The wallet: sign-in through Play Games, the user's coins, unlocked presets and ads flag kept on
 * the wallet server, and the purchases sent to it.
 */
public class UserManager {

    /**
     * Handed to GooglePlayGamesBase.connectGames by requestSignIn.
     */
    interface SignInCallback {
        void onSignedIn();

        void onSignInFailed();
    }

    /**
     * onSuccess receives the user JSON text. onFailure covers failed sign-in, no account, and any
     * fetch that did not return 200.
     */
    abstract static class RetryCallback {
        abstract void onSuccess(String result);

        abstract void onFailure();
    }

    /**
     * onError gets the HTTP code, or 0 when nothing was sent or the server could not be reached.
     */
    interface CompletionCallback {
        void onSuccess();

        void onError(int code);
    }

    /**
     * Cleared here when sign-in succeeds and whenever a sign-in resolution result arrives.
     */
    static boolean loginInProgress = false;

    // the last user JSON the wallet server gave, null until then; its version counts the answers
    // taken, so that a fetch answered after an unlock or purchase does not undo it
    static String userData;
    private static int userDataVersion = 0;

    /**
     * Bound to the main looper, so worker-thread results reach callbacks, broadcasts and views on
     * the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    static boolean isUserDataLoaded() {
        return userData != null;
    }

    /**
     * Set to true after a successful sign-in; nothing in this class sets it back.
     */
    static boolean hasLoggedIn(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("has_logged_in", false);
    }

    /**
     * Signs in and fetches the user data. With showError the accounts permission is asked for first
     * (request 57, the callback parked meanwhile) and sign-in problems are shown.
     */
    static void requestSignIn(final Activity activity, boolean showError, final RetryCallback callback) {
        // The permission check runs only when showError is set; silent sign-ins go straight to
        // connectGames.
        if (showError && ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            // The callback is parked before asking, because this call returns without signing in;
            // whoever handles request 57 can pick it up to retry.
            DrumPadMachineApplication.setSignInRetryCallback(callback);
            // A popup with the same request code explains the permission first when the system
            // says a rationale is due; otherwise the system dialog is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
                PresetUtils.showPopupFull(activity, R.string.attention, R.string.permission_request_accounts,
                        -1, R.string.allow, R.string.deny, true, 57);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, 57);
            }
            return;
        }
        GooglePlayGamesBase.connectGames(activity, showError, new SignInCallback() {
            @Override
            public void onSignedIn() {
                loginInProgress = false;
                // Remembering the login lets hasLoggedIn tell later launches that this user has
                // signed in before.
                activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("has_logged_in", true).apply();
                // A weak reference keeps the background fetch from holding the activity alive.
                fetchUserData(callback, new WeakReference<>(activity));
            }

            @Override
            public void onSignInFailed() {
                // callback may be null here, as in fetchUserData.
                if (callback != null) callback.onFailure();
            }
        });
    }

    /**
     * The result of the sign-in resolution (request 7517): on OK the sign-in is tried again.
     */
    static void handleGoogleLoginResult(int resultCode, Activity activity, final RetryCallback callback) {
        loginInProgress = false;
        if (resultCode == Activity.RESULT_OK) {
            // The retry passes showError false, so the permission check does not run again.
            requestSignIn(activity, false, callback);
        } else {
            // No null check here, so callback must not be null when the result is not OK.
            callback.onFailure();
        }
    }

    /**
     * Sends the purchases kept in "unsaved_purchases" again, then reads the user from the wallet
     * server and broadcasts it as "got_user_data".
     */
    static void fetchUserData(final RetryCallback callback, final WeakReference<Activity> activityRef) {
        final Context context = DrumPadMachineApplication.getInstance();
        // Read on the calling thread before the worker starts; with no connected account, the
        // worker skips the network and reports failure.
        final String account = GooglePlayGamesBase.isGameConnected() ? GooglePlayGamesBase.getAccountName() : null;
        // Captured now, so the answer can tell whether userData changed while the request was in
        // flight.
        final int version = userDataVersion;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fetched = account == null ? null : syncAndFetch(context, account);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fetched == null) {
                            if (callback != null) callback.onFailure();
                            return;
                        }
                        // Example: a fetch starts at version 3, and an unlock lands meanwhile,
                        // moving the version to 4. The fetch answer then finds 3 != 4 and is
                        // dropped, and the callback and broadcast get the newer unlock data
                        // instead.
                        String user = version == userDataVersion ? setUserData(fetched) : userData;
                        if (callback != null) callback.onSuccess(user);
                        // Listeners get the same text as the callback, which is the kept data and
                        // not necessarily the fetched one.
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent("got_user_data").putExtra("data", user));
                    }
                });
            }
        }).start();
    }

    private static String setUserData(String user) {
        // Each store bumps the version, which makes every fetch started before it discard its own
        // answer.
        userDataVersion++;
        return userData = user;
    }

    private static String syncAndFetch(Context context, String account) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Runs on the worker thread. Each saved purchase is sent again, and only those answered
        // with something other than 200 are written back. The key is removed once none are left.
        if (prefs.contains("unsaved_purchases")) {
            try {
                JSONArray unsaved = new JSONArray(prefs.getString("unsaved_purchases", "[]"));
                JSONArray left = new JSONArray();
                for (int i = 0; i < unsaved.length(); i++) {
                    JSONObject purchase = unsaved.getJSONObject(i);
                    if ((Integer) sendPurchase(account, purchase.getString("purchaseData"),
                            purchase.getString("dataSignature"), purchase.optBoolean("removeAds"))[0] != 200) {
                        left.put(purchase);
                    }
                }
                if (left.length() == 0) {
                    prefs.edit().remove("unsaved_purchases").apply();
                } else {
                    prefs.edit().putString("unsaved_purchases", left.toString()).apply();
                }
            } catch (JSONException e) {
                // Unreadable saved purchases are dropped by removing the key, so a bad entry
                // cannot block later fetches.
                prefs.edit().remove("unsaved_purchases").apply();
            }
        }
        StringBuilder body = new StringBuilder();
        // Only a 200 answer returns the body; any other code, including 0 for no connection, gives
        // null and so onFailure.
        return request("GET", walletUrl("/user?account=" + Uri.encode(account)), null, body) == HttpURLConnection.HTTP_OK
                ? body.toString() : null;
    }

    /**
     * Adds the coins of a store purchase on the wallet server; the codes given to onError are HTTP
     * codes, or 0 when the server could not be reached or nobody is signed in.
     */
    static void addCoinsByGoogle(final Activity activity, final String purchaseData, final String dataSignature,
                                 final boolean removeAds, final boolean updateCoins,
                                 final CompletionCallback callback) {
        // With no connected account, the worker gives code 0 and a null body without contacting
        // the server.
        final String account = GooglePlayGamesBase.isGameConnected() ? GooglePlayGamesBase.getAccountName() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Object[] result = account == null ? new Object[]{0, null}
                        : sendPurchase(account, purchaseData, dataSignature, removeAds);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((Integer) result[0] == 200) {
                            // Storing the 200 body bumps the version, so a fetch already in flight
                            // cannot undo the coins just added.
                            setUserData((String) result[1]);
                            if (updateCoins) {
                                BaseCoinsActivity.applyUserData(userData, activity);
                                BaseCoinsActivity.updateCoinsCount(activity);
                            }
                            // callback is required, since both outcomes call it without a null
                            // check.
                            callback.onSuccess();
                        } else {
                            callback.onError((Integer) result[0]);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns two elements: the Integer HTTP code (0 when unreachable) and the response body,
     * empty when nothing was read.
     */
    private static Object[] sendPurchase(String account, String purchaseData, String dataSignature, boolean removeAds) {
        StringBuilder body = new StringBuilder();
        // Each value is percent-encoded with Uri.encode, and removeAds goes as 1 or 0, forming an
        // x-www-form-urlencoded body.
        int code = request("POST", walletUrl("/purchase"), "account=" + Uri.encode(account)
                + "&purchaseData=" + Uri.encode(purchaseData) + "&dataSignature=" + Uri.encode(dataSignature)
                + "&removeAds=" + (removeAds ? 1 : 0), body);
        return new Object[]{code, body.toString()};
    }

    /**
     * Shows the loading state of the coins indicator while purchases are being fixed, else the
     * coins.
     */
    static void showCoinsAnimation(boolean isFixing, Activity activity) {
        // Screens without a coins indicator are left alone.
        if (activity.findViewById(R.id.coins_indicator) == null) return;
        if (isFixing) {
            BaseCoinsActivity.showCoinsLoading(activity);
        } else {
            BaseCoinsActivity.showCoinsIndicator(activity);
            BaseCoinsActivity.updateCoinsCount(activity);
        }
    }

    /**
     * Opens a preset from the list: a paid one is unlocked with coins first (signing in if need
     * be), then it is loaded, or downloaded when its files are not there yet.
     */
    public static void openPreset(final Activity activity, final JSONObject preset,
                                  boolean openForSingleSession, final boolean shouldLogOpen) {
        // A missing price counts as free. A paid preset's id must be numeric, because
        // Integer.parseInt runs once the first two checks fail and throws otherwise.
        final String presetId = preset.optString("id");
        final int price = preset.optInt("price", 0);
        // an open waiting for sign-in is taken up here (BaseCoinsActivity opens it after request 7517)
        MainActivity.setCurrentIndex(-1);
        // Example: a preset priced at 50, not single-session and not unlocked, with user data
        // loaded. With 30 coins it goes to the coins store; with 80 it asks the server to unlock
        // it.
        if (price == 0 || openForSingleSession || PresetUtils.isPresetUnlocked(activity, Integer.parseInt(presetId))) {
            loadOrDownload(activity, preset, shouldLogOpen);
        } else if (!isUserDataLoaded()) {
            // The remembered index marks this open as pending; if something resets the index
            // before sign-in ends, the reopen below is skipped.
            MainActivity.setCurrentIndex(Integer.parseInt(presetId));
            requestSignIn(activity, true, new RetryCallback() {
                @Override
                void onSuccess(String result) {
                    BaseCoinsActivity.applyUserData(result, activity);
                    BaseCoinsActivity.updateCoinsCount(activity);
                    if (MainActivity.getCurrentIndex() == Integer.parseInt(presetId)) {
                        MainActivity.setCurrentIndex(-1);
                        // Reopening with openForSingleSession false runs the price checks again,
                        // now with user data loaded.
                        openPreset(activity, preset, false, shouldLogOpen);
                    }
                }

                @Override
                void onFailure() {
                    MainActivity.setCurrentIndex(-1);
                }
            });
        } else if (DrumPadMachineApplication.getSessionCount() < price) {
            offerCoinsStore(activity);
        } else {
            final String account = GooglePlayGamesBase.getAccountName();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final StringBuilder body = new StringBuilder();
                    final int code = request("POST", walletUrl("/unlock"), "account=" + Uri.encode(account)
                            + "&presetId=" + Uri.encode(presetId), body);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 402 means the server found too few coins and leads to the store; any
                            // other code, including 0 for no connection, shows the connection
                            // error.
                            if (code == 200) {
                                // Storing the unlock answer bumps the version, so a fetch started
                                // earlier cannot bring back the locked state.
                                setUserData(body.toString());
                                BaseCoinsActivity.applyUserData(userData, activity);
                                BaseCoinsActivity.updateCoinsCount(activity);
                                loadOrDownload(activity, preset, shouldLogOpen);
                            } else if (code == 402) {
                                offerCoinsStore(activity);
                            } else {
                                PresetUtils.showPopupFull(activity, R.string.error, R.string.check_connection,
                                        -1, R.string.ok, -1, false, -1);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private static void offerCoinsStore(Activity activity) {
        Toast.makeText(activity, R.string.not_enough_coins, Toast.LENGTH_LONG).show();
        // Opens inner screen 5 with no preset index (-1).
        MainActivity.openInnerScreen((byte) 5, -1, activity);
    }

    private static void loadOrDownload(Activity activity, JSONObject preset, boolean shouldLogOpen) {
        String presetId = preset.optString("id");
        // Built-in presets are never downloaded. Any other preset whose files are missing goes to
        // PresetDownloadActivity with its JSON and the log flag.
        if (!AdHelper.isDefaultPresetId(presetId) && !PresetUtils.isPresetDownloaded(activity, preset)) {
            activity.startActivity(new Intent(activity, PresetDownloadActivity.class)
                    .putExtra("preset", preset.toString()).putExtra("logOpen", shouldLogOpen));
        } else if (shouldLogOpen) {
            SoundManager.reportPresetOpened(activity, presetId, preset.optString("name"));
        } else {
            SoundManager.loadPreset(activity, presetId);
        }
    }

    /**
     * Counts an open of the preset on the stats server, in the background.
     */
    public static void reportPresetOpen(final String presetId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fire and forget: the code and body are ignored, and the empty form still sends
                // the POST with a body.
                request("POST", "http://stats.example:3560/api/v1/app/preset/" + presetId + "/open", "", new StringBuilder());
            }
        }).start();
    }

    private static String walletUrl(String path) {
        // The base address comes from string resources, so the application instance must already
        // exist.
        return DrumPadMachineApplication.getInstance().getString(R.string.wallet_url) + path;
    }

    /**
     * One HTTP request with an optional form body; the answer goes into response. Returns the HTTP
     * code, or 0 when the server could not be reached.
     */
    private static int request(String method, String address, String form, StringBuilder response) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            // Connecting and each read give up after 15 s, which ends in the exception path and
            // code 0.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A null form sends no body, which is how the GET requests are made; an empty string
            // still turns output on.
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream output = connection.getOutputStream();
                output.write(form.getBytes("UTF-8"));
                output.close();
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up are read from the error stream, so response holds the server's
            // error text too; getErrorStream may return null, which the next line allows for.
            InputStream input = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The text is appended, so callers pass a fresh StringBuilder; surrounding whitespace
            // is trimmed.
            if (input != null) response.append(PresetUtils.readStream(input).trim());
            connection.disconnect();
            return code;
        } catch (Exception e) {
            // Any failure, from a malformed address to a timeout or read error, becomes code 0.
            return 0;
        }
    }
}
