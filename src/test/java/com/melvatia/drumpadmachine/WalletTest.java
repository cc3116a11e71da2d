/*
 * Drives the app's wallet end to end under Robolectric: each test seeds the wallet service over
 * HTTP for its own account, starts the main screen, then checks the coins indicator, saved
 * preferences and which screens get started. The signed-in account comes from the gms.account
 * system property, which setUp sets and tearDown clears, and which some tests empty or switch to
 * act out signing in and picking an account. Screens that would run elsewhere are played by hand:
 * results are fed back with receiveResult, and started intents are taken from the shadow's queues
 * by requested, downloadScreens and popup. Asynchronous updates are awaited through
 * TestSupport.waitFor with a condition.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The wallet: sign-in, coins indicator, user data, unlocking a paid preset, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Made unique with System.nanoTime, so each test seeds and reads its own wallet entry on the
     * server.
     */
    private String account;
    private MainActivity main;
    private TextView coins;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        account = "wallet-" + System.nanoTime();
        System.setProperty("gms.account", account);
        TestSupport.newProcess();
    }

    @After
    public void tearDown() {
        System.clearProperty("gms.account");
    }

    @Test
    public void startSignsInQuietlyAndAppliesTheUserDataTheServerHolds() throws Exception {
        // Here 600 coins are bought and preset 3 unlocked before the app starts; the expected 450
        // means the unlock costs 150, as in the buy test where 200 becomes 50.
        wallet("purchase", "removeAds=1&" + purchase("drumpadmachine.get600coins"));
        wallet("unlock", "presetId=3");
        start();
        shows("450");
        assertTrue(PresetUtils.isPresetUnlocked(main, 3));
        // ads_disabled comes from removeAds=1, and the main screen then has no ads container.
        assertTrue(prefs().getBoolean("ads_disabled", false));
        assertNull(main.findViewById(R.id.adsContainer));
    }

    @Test
    public void offlineTheIndicatorSaysLogInAndATapSaysNoConnection() throws Exception {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network makes the app see itself offline.
        shadowOf(network).setActiveNetworkInfo(null);
        start();
        assertEquals("Log in", coins.getText().toString());
        main.findViewById(R.id.coins_indicator).performClick();
        assertEquals(main.getString(R.string.no_connection), popup().getStringExtra("header"));
    }

    @Test
    public void logInAsksForAccountsThenSignsInThroughTheResolution() throws Exception {
        // An empty account name leaves the app signed out, so the indicator reads Log in.
        System.setProperty("gms.account", "");
        start();
        shows("Log in");
        // With the rationale flag set, the tap first starts the explanation screen, and its OK
        // result leads to the permission request with code 57.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        main.findViewById(R.id.coins_indicator).performClick();
        IntentForResult rationale = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(main.getString(R.string.permission_request_accounts), rationale.intent.getStringExtra("message"));
        shadowOf(main).receiveResult(rationale.intent, Activity.RESULT_OK, null);
        assertEquals(57, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The grant is delivered by hand, after which the app starts the sign-in screen for
        // request code 7517.
        main.onRequestPermissionsResult(57, new String[]{Manifest.permission.GET_ACCOUNTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        IntentForResult signIn = requested(7517);

        // This is seeded before the sign-in result arrives, so the 200 coins are what the app
        // loads for the chosen account.
        wallet("purchase", purchase("drumpadmachine.get200coins"));
        System.setProperty("gms.account", account); // the user picks the account
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        shows("200");
        assertTrue(UserManager.hasLoggedIn(main));
    }

    @Test
    public void aRefreshSendsTheUnsavedPurchasesAgain() throws Exception {
        start();
        shows("0");
        // One purchase is valid, and the other's purchaseData is not JSON.
        JSONArray unsaved = new JSONArray()
                .put(new JSONObject().put("purchaseData", purchaseData("drumpadmachine.get600coins")).put("dataSignature", "s"))
                .put(new JSONObject().put("purchaseData", "not json").put("dataSignature", "s"));
        prefs().edit().putString("unsaved_purchases", unsaved.toString()).commit();
        // The tap starts the store for a result, and that intent is used to build the store screen
        // whose coin count the refresh updates.
        main.findViewById(R.id.coins_indicator).performClick();
        InnerScreenActivity store = Robolectric.buildActivity(InnerScreenActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        TextView storeCoins = store.findViewById(R.id.coinsCount);
        TestSupport.waitFor(() -> "600".equals(storeCoins.getText().toString()));
        // Two entries go in, and one is left after the 600 are credited.
        assertEquals(1, new JSONArray(prefs().getString("unsaved_purchases", "[]")).length());
    }

    @Test
    public void buyForItsPriceUnlocksAPaidPresetOnlyWithEnoughCoins() throws Exception {
        start();
        shows("0");
        // With 0 coins, preset 3 is refused with a toast and the store (type 5) is started
        // instead.
        pick("3");
        assertEquals(main.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
        assertEquals(5, shadowOf(main).getNextStartedActivity().getByteExtra("type", (byte) 0)); // the store
        // This must come after the store check, since downloadScreens drains every started intent
        // from the queue.
        assertEquals(0, downloadScreens());
        assertFalse(PresetUtils.isPresetUnlocked(main, 3));

        wallet("purchase", purchase("drumpadmachine.get200coins"));
        // A fresh main activity loads the wallet again, which now holds 200 coins.
        start(); // back on the main screen
        shows("200");
        pick("3");
        // 200 minus the 150 for the preset leaves 50, and exactly one download screen opens.
        shows("50");
        assertTrue(PresetUtils.isPresetUnlocked(main, 3));
        assertEquals(1, downloadScreens());

        // log out, then log in as another user: the preset is that user's to buy
        Activity profile = Robolectric.buildActivity(InnerScreenActivity.class,
                new Intent(main, InnerScreenActivity.class).putExtra("type", (byte) 3)).setup().get();
        ListView rows = profile.findViewById(R.id.list);
        rows.performItemClick(null, 3, 3);   // Log out
        assertFalse(PresetUtils.isPresetUnlocked(main, 3));
        System.setProperty("gms.account", account + "-other");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        rows.performItemClick(null, 0, 0);   // Log in
        // The list growing to 4 rows marks the new login as done.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 4);
        // The other account's wallet was never seeded, so preset 3 is locked for it and the
        // purchase is refused.
        assertFalse(PresetUtils.isPresetUnlocked(main, 3));
        pick("3");
        assertEquals(main.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLockedPaidPresetOpensOnlyOnceSignedInWithEnoughCoins() throws Exception {
        wallet("purchase", purchase("drumpadmachine.get200coins"));
        // Coins are on the server but the app starts signed out, so picking the preset asks for
        // sign-in (7517) rather than opening the store.
        System.setProperty("gms.account", "");
        start();
        shows("Log in");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        pick("3");
        IntentForResult signIn = requested(7517);
        System.setProperty("gms.account", account);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        // A one-element array, because the lambda can only change captured state through an
        // effectively final reference.
        int[] opened = {0};
        // Download screens are counted while waiting, since each downloadScreens call empties the
        // queue.
        TestSupport.waitFor(() -> (opened[0] += downloadScreens()) > 0);
        assertEquals(50, user().getInt("current_coins"));
        assertEquals("[\"3\"]", user().getJSONArray("presetIds").toString());
        // After one more looper pass the total must still be 1, so the preset is opened only once.
        TestSupport.waitFor(() -> true);
        assertEquals(1, opened[0] + downloadScreens());
    }

    private void shows(String text) throws Exception {
        TestSupport.waitFor(() -> text.equals(coins.getText().toString()));
    }

    private void start() {
        // Each call makes a new activity, and coins is rebound to its view so later shows checks
        // read the current screen.
        main = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        coins = main.findViewById(R.id.coinsCount);
    }

    /** The preview's OK for a preset, as it reaches the main screen. */
    private void pick(String presetId) throws Exception {
        // Acts out the preset list screen: its request (7861) is started, then answered with the
        // chosen preset's id and description.
        main.startActivityForResult(new Intent(main, InnerScreenActivity.class), 7861);
        IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(list.intent, Activity.RESULT_OK, new Intent().putExtra("presetId", presetId)
                .putExtra("presetDescr", PresetUtils.getPreset(main, presetId).toString()));
    }

    /** The screen last started for that request, once the looper has run. */
    private IntentForResult requested(int requestCode) throws Exception {
        // Lets pending main-thread work start its screens before the queue is read.
        TestSupport.waitFor(() -> true);
        IntentForResult started;
        // Skips started-for-result intents with other codes, and gives null when none matches.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null && started.requestCode != requestCode) {
        }
        return started;
    }

    private int downloadScreens() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (String.valueOf(intent.getComponent()).contains("PresetDownloadActivity")) count++;
        }
        return count;
    }

    private Intent popup() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupMessage.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String purchase(String product) throws Exception {
        // purchaseData is JSON, so it is URL-encoded to fit in the form body.
        return "dataSignature=s&purchaseData=" + URLEncoder.encode(purchaseData(product), "UTF-8");
    }

    private static String purchaseData(String product) throws Exception {
        // Each call gets a fresh token, so repeated purchases of one product differ.
        return new JSONObject().put("productId", product).put("purchaseToken", "t" + System.nanoTime()).toString();
    }

    private void wallet(String call, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://wallet.example:3560/wallet/" + call).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("account=" + account + "&" + form).getBytes("UTF-8"));
        }
        // Any status other than 200 fails the test at the seeding step.
        assertEquals(200, connection.getResponseCode());
    }

    private JSONObject user() throws Exception {
        // Reads the wallet over HTTP as the server holds it for this account.
        return new JSONObject(PresetUtils.httpGet("http://wallet.example:3560/wallet/user?account=" + account));
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }
}
