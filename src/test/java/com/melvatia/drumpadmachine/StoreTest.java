/*
 * Tests the coins store reached from the side menu of the Club activity, against a local server. A
 * test opens the store from the intent the main activity started, taps a pack row, builds the
 * purchase screen from the intent the store started for a result, and feeds that screen's result
 * back to the store. Each test uses its own account name, passed through a system property, and
 * resets process-wide static state, so wallet and billing state do not carry over. Outcomes are
 * checked on screen, in the user record read from the server, and through the "prefs" preferences,
 * toasts and popup starts.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingStandIn;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The coins store: its list, buying a pack through the store, and each answer of the store. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Also used by user() to read this test's record from the server.
     */
    private String account;
    private ActivityController<MainActivityClubDPM> app;
    private MainActivity main;
    private InnerScreenActivity store;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        account = "store-" + System.nanoTime();
        System.setProperty("gms.account", account);
        TestSupport.newProcess();
        // Clears any purchase answer left by an earlier test, so each buy sets its own.
        StoreBillingStandIn.setNextPurchaseResult(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("gms.account");
    }

    @Test
    public void theStoreListsTheFourPacksUnderGetCoinsWithItsBanners() throws Exception {
        openStore();
        assertEquals("Get coins", coins(store.findViewById(R.id.menuTitle)));
        ListView rows = store.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) names.add(coins(rows.getChildAt(i).findViewById(R.id.name)));
        // Four packs, in the row order that buy() indexes by.
        assertEquals(Arrays.asList("200 coins", "600 coins", "2500 coins", "6500 coins"), names);
        assertEquals(2, ((ViewPager) store.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void aTapWithTheStandInAsItIsEndsUnpaid() throws Exception {
        openStore();
        // With a null answer, the purchase ends with no toast, no popup and no coins.
        buy(1, null);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("0", coins(store.findViewById(R.id.coinsCount)));
        assertEquals(0, user().getInt("current_coins"));
        app.pause().stop().destroy();
        // After teardown, one unbound service connection shows that the store's service binding
        // was released.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void aPaidPackAddsItsCoinsAndEachOtherAnswerShowsItsOwn() throws Exception {
        openStore();
        buy(0, purchase("drumpadmachine.get200coins", null));
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(prefs().getBoolean("ads_disabled", false)); // the first pack keeps the ads
        buy(1, purchase("drumpadmachine.get600coins", null));
        // 200 + 600 = 800 is shown once both packs are credited; only then does the ads flag turn
        // on.
        TestSupport.waitFor(() -> "800".equals(coins(store.findViewById(R.id.coinsCount))));
        assertEquals(main.getString(R.string.coins_purchased), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("ads_disabled", false));
        assertEquals("1", user().getString("is_ads_removed"));

        // A payload other than the md5 of the product id is rejected with a security error and
        // adds no coins.
        buy(2, purchase("drumpadmachine.get2500coins", "forged"));
        assertEquals(main.getString(R.string.security_error), ShadowToast.getTextOfLatestToast());
        // Response code 3 shows the cannot-process popup, and the server total stays at 800.
        buy(3, new Intent().putExtra("RESPONSE_CODE", 3));
        assertEquals(main.getString(R.string.cannot_process_purchase), popup());
        assertEquals(800, user().getInt("current_coins"));
    }

    @Test
    public void withoutSignInAPaidPackIsKeptToBeSentLater() throws Exception {
        // An empty account value means the start never signs in.
        System.setProperty("gms.account", "");
        openStore();
        buy(1, purchase("drumpadmachine.get600coins", null));
        TestSupport.waitFor(() -> prefs().contains("unsaved_purchases"));
        assertEquals(main.getString(R.string.error_during_request_will_sync_later), popup());
        // One kept entry for the single unsent purchase.
        assertEquals(1, new JSONArray(prefs().getString("unsaved_purchases", "[]")).length());

        // signed in at the next start, it is sent again with the remove-ads it was bought with
        System.setProperty("gms.account", account);
        // A new main activity plays the part of the next start: it sends the kept purchase, the
        // server credits 600, and the key is removed.
        main = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        TestSupport.waitFor(() -> "600".equals(coins(main.findViewById(R.id.coinsCount))));
        assertFalse(prefs().contains("unsaved_purchases"));
        assertEquals("1", user().getString("is_ads_removed"));
        assertTrue(prefs().getBoolean("ads_disabled", false));
    }

    /** The side menu's Get coins opens the store, once the start has signed in or failed to. */
    private void openStore() throws Exception {
        app = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        main = app.get();
        // Waits until start-up has stored the banner flag and either loaded the user data or shown
        // "Log in" in place of the coin count.
        TestSupport.waitFor(() -> prefs().contains("has_store_banner")
                && (UserManager.isUserDataLoaded() || "Log in".equals(coins(main.findViewById(R.id.coinsCount)))));
        main.openMenu(null);
        // The condition holds at once, so this only idles the main looper one more time.
        TestSupport.waitFor(() -> true);
        ListView menu = main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        // Row 2 of the side menu is the one that opens the store.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        store = Robolectric.buildActivity(InnerScreenActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(() -> true);
    }

    /** Taps a pack; the store's purchase screen answers, and its result comes back to the store. */
    private void buy(int row, Intent answer) throws Exception {
        StoreBillingStandIn.setNextPurchaseResult(answer);
        ListView list = store.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(row), row, row);
        IntentForResult[] started = new IntentForResult[1]; // the latest comes first
        // Polls the store's started-for-result intents until one carries the purchase request
        // code.
        TestSupport.waitFor(() -> (started[0] = shadowOf(store).getNextStartedActivityForResult()) != null
                && started[0].requestCode == 24861);
        IntentForResult request = started[0];
        // Drains the main activity's started intents, so popup() later sees only starts that come
        // after this buy.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        Activity screen = Robolectric.buildActivity(StoreBillingStandIn.PurchaseScreen.class, request.intent).setup().get();
        // The purchase screen's result code and data go back to the store the way onActivityResult
        // would deliver them.
        shadowOf(store).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        TestSupport.waitFor(() -> true);
    }

    private Intent purchase(String product, String payload) throws Exception {
        // Each call gets a new purchase token from nanoTime; the payload defaults to the md5 of
        // the product id, which the store accepts in the tests above.
        String data = new JSONObject().put("productId", product).put("purchaseToken", "t" + System.nanoTime())
                .put("developerPayload", payload != null ? payload : PresetUtils.md5(product)).toString();
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", "signature");
    }

    /** The message of the popup shown last. */
    private String popup() {
        // The next start must be the popup activity, and its "message" extra is returned.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupMessage.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("message");
    }

    private static String coins(Object text) {
        return ((TextView) text).getText().toString();
    }

    private JSONObject user() throws Exception {
        // Fetches this account's user record from the local server and parses it as JSON.
        return new JSONObject(PresetUtils.httpGet("http://wallet.example:3560/wallet/user?account=" + account));
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, the app's own preferences file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }
}
