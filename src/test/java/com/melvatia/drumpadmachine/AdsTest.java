/*
 * Checks the ad containers, interstitial requests, push-payload actions, banner pagers, info and
 * promotion dialogs and the first-launch popup by driving the real activities under Robolectric
 * against the stub content and wallet servers. Before each test, newUser starts the server, sets a
 * fresh account name and resets the process through TestSupport, so purchases and preferences from
 * earlier tests are not seen. Most tests enter through start or pushed: the main screen is set up
 * with an optional push bundle built by push, the main looper is idled so posted work runs, and
 * next reads the started-activity queue while skipping the first-launch popup. Inner screens are
 * opened by screen with a type byte, which is 1 for the presets list and 5 for the coins store as
 * used here.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.TopBannerViewPager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Ads, banners, push actions, info and promotion dialogs, first-launch popup. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    // the content server; info_dialog.json and promote_app.json are in stubs/server/content
    private static final String CONTENT = "http://content.example:3560/content/";

    @Before
    public void newUser() throws Exception {
        // The server comes up before the new process so that the first requests of the fresh
        // process can reach it.
        TestSupport.startServer();
        // A new account name for each test. The wallet test posts its removeAds purchase under
        // this same name, read back from the property.
        System.setProperty("gms.account", "ads-" + System.nanoTime());
        TestSupport.newProcess();
    }

    @Test
    public void withAdsOnTheMainScreenAsksForABannerAndEverySecondInterstitial() throws Exception {
        MainActivity main = start(new Intent());
        ViewGroup ads = main.findViewById(R.id.adsContainer);
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(0, ads.getChildAt(0).getHeight());   // never filled: nothing shows
        // Baseline count. The first call after start must leave it unchanged and the second must
        // add one: with n requests before, the counts are n and then n + 1.
        int requests = InterstitialAd.getLoadRequests();
        main.showInterstitialIfDue();
        // Idling lets any load the call posted reach the counter before the comparison.
        ShadowLooper.idleMainLooper();
        assertEquals(requests, InterstitialAd.getLoadRequests());
        main.showInterstitialIfDue();
        ShadowLooper.idleMainLooper();
        assertEquals(requests + 1, InterstitialAd.getLoadRequests());
        // Apart from the first-launch popup, which next skips, showing interstitials starts no
        // other screen.
        assertNull(next(main));
    }

    @Test
    public void aCoinsPurchaseOnTheStoreScreenRemovesTheContainerOnReturn() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The store is opened only after the user data has loaded, because the coins count it
        // shows comes from that data.
        TestSupport.waitFor(UserManager::isUserDataLoaded);
        // Type 5 opens the coins store screen.
        InnerScreenActivity store = (InnerScreenActivity) screen(main.get(), (byte) 5);
        // The main screen is paused and stopped as if the store were on top, so the later restart
        // runs its return path.
        main.pause().stop();
        String product = "drumpadmachine.get600coins";
        // The billing result is fed straight into the store with the extras the purchase flow
        // reads. The developer payload is PresetUtils.md5 of the product id, and the token is
        // unique per run so it is not treated as a duplicate.
        store.onActivityResult(24861, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_DATA_SIGNATURE", "s").putExtra("INAPP_PURCHASE_DATA", new JSONObject()
                        .put("productId", product).put("purchaseToken", "t-" + System.nanoTime())
                        .put("developerPayload", PresetUtils.md5(product)).toString()));
        // The coins label is updated off the main thread, so the test polls until it reads 600.
        TestSupport.waitFor(() -> "600".equals(((TextView) store.findViewById(R.id.coinsCount)).getText().toString()));
        // While main is stopped the container is still there; it goes away only when the screen
        // comes back.
        assertNotNull(main.get().findViewById(R.id.adsContainer));
        main.restart().start().resume();
        assertNull(main.get().findViewById(R.id.adsContainer));
    }

    @Test
    public void theWalletsAdsRemovedFlagRemovesTheContainerAndStopsTheRequests() throws Exception {
        String account = System.getProperty("gms.account");
        // A purchase with removeAds=1 is posted to the stub wallet server for this test's account
        // before the app starts.
        HttpURLConnection wallet = (HttpURLConnection) new URL("http://wallet.example:3560/wallet/purchase").openConnection();
        wallet.setDoOutput(true);
        try (OutputStream out = wallet.getOutputStream()) {
            out.write(("account=" + account + "&dataSignature=s&removeAds=1&purchaseData=" + Uri.encode(
                    "{\"productId\":\"drumpadmachine.get600coins\",\"purchaseToken\":\"t-" + account + "\"}")).getBytes());
        }
        // The check for 200 confirms the wallet recorded the purchase, so a later failure points
        // at the app and not at the setup.
        assertEquals(200, wallet.getResponseCode());
        MainActivity main = start(new Intent());
        // The container is removed only after the wallet answer arrives, hence the wait instead of
        // a direct assert.
        TestSupport.waitFor(() -> main.findViewById(R.id.adsContainer) == null);
        int requests = InterstitialAd.getLoadRequests();
        // Two calls would load one interstitial with ads on, as the first test shows. Here the
        // count must stay unchanged.
        main.showInterstitialIfDue();
        main.showInterstitialIfDue();
        assertEquals(requests, InterstitialAd.getLoadRequests());
    }

    @Test
    public void noPresetIsOfferedForAnAdAndAPendingAdResultReachesTheNextScreen() throws Exception {
        MainActivity main = start(new Intent());
        // Type 1 opens the presets list.
        Activity presets = screen(main, (byte) 1);
        ListView list = presets.findViewById(R.id.list);
        // The adapter is set asynchronously once the three presets are known.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        View trapLab = list.getAdapter().getView(0, null, list);   // the paid preset orders first
        assertEquals("Trap Lab", ((TextView) trapLab.findViewById(R.id.name)).getText().toString());
        // The paid preset shows its coin price as a visible indicator, with no ad option offered
        // in its place.
        assertEquals("150", ((TextView) trapLab.findViewById(R.id.priceIndicator)).getText().toString());
        assertEquals(View.VISIBLE, trapLab.findViewById(R.id.priceIndicator).getVisibility());
        // a rewarded video's result is handed to the next resumed screen, once
        int[] results = new int[2];
        // A successful pending ad result is stored together with the listener that should hear it.
        DrumPadMachineApplication.setAdResult(true, new PresetUtils.Listener() {
            @Override public void onSuccess() { results[0]++; }
            @Override public void onFailure() { results[1]++; }
        });
        // A new main screen is set up, which resumes it once, then paused and resumed again. With
        // two resumes the success count is still 1, so the result is delivered a single time and
        // onFailure is never called.
        Robolectric.buildActivity(MainActivity.class).setup().pause().resume();
        assertEquals(1, results[0]);
        assertEquals(0, results[1]);
    }

    @Test
    public void pushActionsRunOnceAndLeadWhereTheBannerActionSays() throws Exception {
        // Each pushed call starts its own main screen and returns the first non-popup intent it
        // starts.
        assertEquals("market://details?id=com.melvatia.clubdrumpadmachine",
                pushed("{\"action\":\"openAppStorePage\"}").getDataString());
        // Type bytes 1, 7 and 5 name the inner screens for the presets list, the video feed and
        // the coins store.
        assertEquals(1, pushed("{\"action\":\"showPresetsList\"}").getByteExtra("type", (byte) 0));
        assertEquals(7, pushed("{\"action\":\"showVideoFeed\"}").getByteExtra("type", (byte) 0));
        assertEquals(5, pushed("{\"action\":\"openCoinsStore\"}").getByteExtra("type", (byte) 0));
        // The preset preview is type 10, and the preset travels as a JSON string under jPreset
        // inside the data bundle.
        Intent preview = pushed("{\"action\":\"openPresetPreview\",\"presetId\":2}");
        assertEquals(10, preview.getByteExtra("type", (byte) 0));
        assertEquals("2", new JSONObject(preview.getBundleExtra("data").getString("jPreset")).getString("id"));
        assertEquals(CONTENT + "first_launch.html",
                pushed("{\"action\":\"openLink\",\"link\":\"" + CONTENT + "first_launch.html\"}").getDataString());

        // The logIn action asks for a permission instead of starting a screen; the test expects
        // request code 57.
        MainActivity main = start(push("{\"action\":\"logIn\"}"));
        assertEquals(57, shadowOf(main).getLastRequestedPermission().requestCode);
        // once: a later start of the same screen does not run it again
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // The same intent, push payload included, is used again. A second run of the action would
        // start a screen.
        Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup();
        ShadowLooper.idleMainLooper();
        assertNull(next(main));
    }

    @Test
    public void aFailingInfoDialogDownloadIsTriedOnceAndOfflineTheDialogSaysNoConnection() throws Exception {
        // Port 1 gives a connection failure, so the download fails at once.
        String url = "http://content.example:1/info_dialog.json";   // nothing listens there
        MainActivity main = start(push("{\"action\":\"showInfoDialog\",\"infoDialogURL\":\"" + url + "\"}"));
        // Each failed download is logged with its URL; the helper downloadFailures counts those
        // lines.
        TestSupport.waitFor(() -> downloadFailures(url) > 0);
        // Gives about half a second with the looper idled for a retry to happen before the count
        // is checked.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, downloadFailures(url));
        assertNull(next(main));

        // With no active network the info dialog action opens a message popup and does not
        // download.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Intent popup = pushed("{\"action\":\"showInfoDialog\",\"infoDialogURL\":\"" + CONTENT + "info_dialog.json\"}");
        assertEquals(PopupMessage.class.getName(), popup.getComponent().getClassName());
        assertEquals("No connection", popup.getStringExtra("header"));
    }

    @Test
    public void bannerPagersShowTheirListsLoadTheImagesScrollAndActOnATap() throws Exception {
        MainActivity main = start(new Intent());
        SharedPreferences prefs = main.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Both flags are set once the banner lists for the presets and store screens have been
        // fetched. Opening the screens earlier would find empty pagers.
        TestSupport.waitFor(() -> prefs.getBoolean("has_presets_banner", false) && prefs.getBoolean("has_store_banner", false));

        Activity presets = screen(main, (byte) 1);
        TopBannerViewPager pager = presets.findViewById(R.id.view_pager);
        // Two banners come from the server list, and each page must show a decoded bitmap before
        // scrolling is timed.
        assertEquals(2, pager.getAdapter().getCount());
        TestSupport.waitFor(() -> shownBitmap(pager, 0) && shownBitmap(pager, 1));
        // the auto-scroll is due 7 s after the pager got its banners: watched in 10 ms steps
        for (int ms = 0; ms < 7000 && pager.getCurrentItem() == 0; ms += 10) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        }
        assertEquals(1, pager.getCurrentItem());
        // Page 0's banner opens the preview of preset 2, the same type 10 intent as the push
        // action.
        pager.getChildAt(0).performClick();
        Intent preview = shadowOf(presets).getNextStartedActivity();
        assertEquals(10, preview.getByteExtra("type", (byte) 0));
        assertEquals("2", new JSONObject(preview.getBundleExtra("data").getString("jPreset")).getString("id"));

        Activity store = screen(main, (byte) 5);
        TopBannerViewPager storePager = store.findViewById(R.id.view_pager);
        // The store pager's second page carries a link action, which opens the first-launch page.
        TestSupport.waitFor(() -> shownBitmap(storePager, 1));
        storePager.getChildAt(1).performClick();
        assertEquals(CONTENT + "first_launch.html", shadowOf(store).getNextStartedActivity().getDataString());

        // a banner of a bundled image; one that offers an installed app is left out
        try (OutputStream out = main.openFileOutput("banners_presets.json", Context.MODE_PRIVATE)) {
            out.write(("[{\"imageId\":\"no_cover\",\"action\":\"showVideoFeed\"},{\"action\":\"getApp\","
                    + "\"appPackageName\":\"" + main.getPackageName() + "\",\"url\":\"" + CONTENT + "previews/banner1.png\"}]").getBytes());
        }
        presets = screen(main, (byte) 1);
        TopBannerViewPager local = presets.findViewById(R.id.view_pager);
        // Only one page is left, because the getApp banner names this app's own package, which is
        // installed.
        assertEquals(1, local.getAdapter().getCount());
        // The no_cover image is bundled, so its bitmap is there without waiting on a download.
        assertTrue(shownBitmap(local, 0));
        local.getChildAt(0).performClick();
        assertEquals(7, shadowOf(presets).getNextStartedActivity().getByteExtra("type", (byte) 0));
    }

    @Test
    public void infoDialogShowsItsPartsPlaysItsPreviewAndItsButtonsAct() throws Exception {
        // Registers a 1000 ms duration for the preview URL so the shadow media player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CONTENT + "previews/demo.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = pushed("{\"action\":\"showInfoDialog\",\"infoDialogURL\":\"" + CONTENT + "info_dialog.json\"}");
        // The showInfoDialog push is resolved into an InfoDialogActivity intent carrying the
        // dialog URL.
        assertEquals(InfoDialogActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<InfoDialogActivity> controller = Robolectric.buildActivity(InfoDialogActivity.class, intent).setup();
        Activity dialog = controller.get();
        ImageView image = dialog.findViewById(R.id.imagePreview);
        View playVideo = dialog.findViewById(R.id.playVideoIcon);
        // the image, then the play icon, are posted by the loading thread
        TestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable && playVideo.getVisibility() == View.VISIBLE);
        image.performClick();
        // Tapping the image opens the video link from the dialog's JSON.
        assertEquals("https://www.youtube.com/watch?v=dpmDemo0001", shadowOf(dialog).getNextStartedActivity().getDataString());

        ViewGroup player = dialog.findViewById(R.id.audioPreview1);
        assertEquals("Demo loop", ((TextView) player.findViewById(R.id.previewName)).getText().toString());
        // Only the first audio preview slot is filled, so the second is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.audioPreview2).getVisibility());
        controller.pause().resume();   // screen off and on: the previews are made again
        // After the previews are rebuilt, the unused slot must still be hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.audioPreview2).getVisibility());
        ProgressBar progress = player.findViewById(R.id.progressBar);
        player.findViewById(R.id.playButton).performClick();
        assertTrue(progress.isIndeterminate());   // loading
        // Idling completes the player's asynchronous prepare, so the bar stops spinning and the
        // button turns to pause.
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isIndeterminate());
        assertEquals(R.drawable.icon_pause, icon(player));
        // A second tap pauses the preview, and the icon goes back to play.
        player.findViewById(R.id.playButton).performClick();
        assertEquals(R.drawable.icon_play, icon(player));

        assertEquals("Not now", ((Button) dialog.findViewById(R.id.buttonNegative)).getText().toString());
        assertEquals("Read more", ((Button) dialog.findViewById(R.id.buttonPositive)).getText().toString());
        dialog.findViewById(R.id.buttonPositive).performClick();
        assertEquals(CONTENT + "first_launch.html", shadowOf(dialog).getNextStartedActivity().getDataString());
        // The positive button opens its link and closes the dialog.
        assertTrue(dialog.isFinishing());
        // A fresh dialog is built from the same intent so that the negative button can be tested
        // on an open dialog.
        dialog = Robolectric.buildActivity(InfoDialogActivity.class, intent).setup().get();
        int requests = InterstitialAd.getLoadRequests();
        dialog.findViewById(R.id.buttonNegative).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(requests + 1, InterstitialAd.getLoadRequests());   // ads are on
    }

    @Test
    public void appPromotionAlternatesItsTwoPreviewsAndOkOpensTheStoreLink() throws Exception {
        // The same 1000 ms duration is used, so 1100 ms of looper time lets one preview finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CONTENT + "previews/demo.wav"),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent intent = pushed("{\"action\":\"promoteApp\",\"infoDialogURL\":\"" + CONTENT + "promote_app.json\"}");
        // The promotion push opens the same dialog activity, told apart by the type extra.
        assertEquals("promoteApp", intent.getStringExtra("type"));
        Activity dialog = Robolectric.buildActivity(InfoDialogActivity.class, intent).setup().get();
        ViewGroup first = dialog.findViewById(R.id.audioPreview1);
        ViewGroup second = dialog.findViewById(R.id.audioPreview2);
        // The promotion fills both preview slots, and the second one is named separately.
        assertEquals("Beat two", ((TextView) second.findViewById(R.id.previewName)).getText().toString());
        first.findViewById(R.id.playButton).performClick();
        ShadowLooper.idleMainLooper();
        // The first preview is playing and the second waits.
        assertEquals(R.drawable.icon_pause, icon(first));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);   // the first ends, the second plays
        assertEquals(R.drawable.icon_play, icon(first));
        assertEquals(R.drawable.icon_pause, icon(second));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);   // and then the first again
        assertEquals(R.drawable.icon_pause, icon(first));
        assertEquals(R.drawable.icon_play, icon(second));

        dialog.findViewById(R.id.buttonPositive).performClick();
        // The OK button links to the store page of another package, which differs from the store
        // link the openAppStorePage push gives.
        assertEquals("market://details?id=com.melvatia.drumpadmachinepro",
                shadowOf(dialog).getNextStartedActivity().getDataString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // legacy BitmapFactory throws for the popup's resource id -1
    public void firstLaunchPopupComesOnceAndItsButtonsAct() throws Exception {
        MainActivity main = start(new Intent());
        // On a first launch the popup is the first screen the main screen starts.
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(PopupFirstLaunch.class.getName(), popup.getComponent().getClassName());
        Activity first = Robolectric.buildActivity(PopupFirstLaunch.class, popup).setup().get();
        // Tapping the video preview opens the first-launch page and closes the popup.
        first.findViewById(R.id.video_preview).performClick();
        Intent link = shadowOf(first).getNextStartedActivity();
        assertEquals(CONTENT + "first_launch.html", link.getDataString());
        assertTrue(first.isFinishing());
        // A new popup from the same intent, used for the Close button.
        first = Robolectric.buildActivity(PopupFirstLaunch.class, popup).setup().get();
        clickButton(first, "Close");
        assertTrue(first.isFinishing());
        // A new main screen in the same process starts nothing but the popup, and next skips that,
        // so a null result shows nothing else was started.
        assertNull(next(start(new Intent())));   // the second launch
    }

    private static MainActivity start(Intent intent) {
        // setup runs create, start and resume; the idle afterwards runs what those posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static int downloadFailures(String url) {
        int count = 0;
        // Counts exact matches of the failure message for this URL. Failures for other URLs are
        // not counted.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            if (("IOException while downloading " + url).equals(item.msg)) count++;
        }
        return count;
    }

    private static boolean shownBitmap(TopBannerViewPager pager, int page) {
        // Page index equals child index here. A missing child or a drawable without a bitmap
        // counts as not shown yet.
        ImageView view = (ImageView) pager.getChildAt(page);
        return view != null && view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static int icon(ViewGroup player) {
        // Reads back the resource id the play button's drawable was made from, to tell the play
        // icon from the pause icon.
        return shadowOf(((ImageView) player.findViewById(R.id.playButton)).getDrawable()).getCreatedFromResId();
    }

    private static void clickButton(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Finds views whose text contains the given text and clicks the first one. If nothing
        // matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static Intent push(String json) {
        Bundle payload = new Bundle();
        // The push JSON is placed under pushData inside the batchPushPayload bundle, the extras
        // the main screen reads a push from.
        payload.putString("pushData", json);
        return new Intent().putExtra("batchPushPayload", payload);
    }

    private static Intent pushed(String json) throws Exception {
        MainActivity main = start(push(json));
        // A one-element array lets the lambda store the intent it found while it polls.
        Intent[] started = new Intent[1];
        TestSupport.waitFor(() -> (started[0] = next(main)) != null);
        return started[0];
    }

    // the next screen started, leaving out the first-launch popup
    private static Intent next(Activity activity) {
        Intent intent;
        // Pops started intents until one is not the first-launch popup or the queue is empty.
        // Intents without a component, such as link views, are returned as they are.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(PopupFirstLaunch.class.getName()));
        return intent;
    }

    private static Activity screen(Context from, byte type) {
        // The type byte picks which inner screen the activity shows.
        Activity screen = Robolectric.buildActivity(InnerScreenActivity.class,
                new Intent(from, InnerScreenActivity.class).putExtra("type", type)).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }
}
