/*
 * Gathers the app's fixed tables and the Google Mobile Ads plumbing behind one static helper. The
 * preset and app arrays feed the list builders. Each builder fills rows through
 * PresetUtils.addListItem and wraps them in MainMenuAdapter with a type byte: 0 for the side menu,
 * 5 for the store, 6 for more apps. handleMenuItem answers taps for the store type. The ad state
 * sits in three static fields shared by every screen. initAds or showInterstitial creates the
 * interstitial, and onActivityEvent with a listener must run before a rewarded video can be loaded
 * or shown. A reward is parked in DrumPadMachineApplication through setAdResult.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.Kit;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Ads (banner, interstitial, rewarded video), the built-in presets, the server addresses and the
 * lists of the side menu, the store and more apps.
 */
public class AdHelper {

    /**
     * isDefaultPresetId checks ids against this array, and UserManager never sends an id found
     * here to the download screen.
     */
    private static final String[] PRESET_IDS = {"1"};
    private static final String[] PRESET_NAMES = {"Club Basics"};

    /**
     * Rows are added from APP_NAMES and installOrOpenApp is called from this array, both in index
     * order, so a name and its package share an index; keep both arrays the same length and order.
     */
    private static final String[] APP_PACKAGES = {"com.melvatia.drumpadmachine",
            "com.melvatia.clubdrumpadmachine", "com.melvatia.dubstepdrumpadmachine",
            "com.melvatia.trapdrumpadmachine", "com.melvatia.pianovoice", "com.melvatia.drumpadmachinepro"};
    private static final String[] APP_NAMES = {"Drum Pad Machine", "Club Drum Pad Machine",
            "Dubstep Drum Pad Machine", "Trap Drum Pad Machine", "Piano Voice", "Drum Pad Machine Pro"};

    /**
     * The app id goes to MobileAds.initialize; the three unit ids select the banner, interstitial
     * and rewarded slots.
     */
    private static final String ADS_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String BANNER_UNIT = "ca-app-pub-0000000000000000/0000000001";
    private static final String INTERSTITIAL_UNIT = "ca-app-pub-0000000000000000/0000000002";
    private static final String REWARDED_UNIT = "ca-app-pub-0000000000000000/0000000003";

    /**
     * Shared by all screens; null until initAds runs, and afterwards reused and reloaded rather
     * than recreated.
     */
    private static InterstitialAd interstitialAd;
    /**
     * Created once by onActivityEvent. It stays null, and every rewarded call does nothing, until
     * a listener has been given there.
     */
    private static RewardedVideoAd rewardedVideoAd;
    /**
     * Receives the load results of the rewarded video. Each onActivityEvent call with a listener
     * replaces it, so only the latest caller hears about loads and failures.
     */
    private static PresetUtils.Listener rewardedListener;

    public static String[] getPresetIds() {
        return PRESET_IDS;
    }

    public static String[] getPresetNames() {
        return PRESET_NAMES;
    }

    /**
     * A null presetId gives false, since String.equals(null) is false.
     */
    public static boolean isDefaultPresetId(String presetId) {
        for (String id : PRESET_IDS) {
            if (id.equals(presetId)) return true;
        }
        return false;
    }

    /**
     * A built-in preset: its pads as described in the bundled config, each playing the raw
     * sample named like its file.
     */
    public static Kit loadPreset(String presetId) {
        // getJSONObject throws for an id that is not a key of the bundled config. An unknown id
        // therefore ends in the IllegalStateException below rather than a null kit.
        try {
            return SoundManager.kitFromJson(PresetUtils.loadPresetsFromRaw(DrumPadMachineApplication.getInstance())
                    .getJSONObject(presetId), null);
        } catch (JSONException e) {
            throw new IllegalStateException("bundled preset " + presetId + " is unreadable", e);
        }
    }

    static String getPresetsConfigUrl() {
        // Reads string resources through the application object, so it must not run before
        // DrumPadMachineApplication.onCreate has set the instance.
        return DrumPadMachineApplication.getInstance().getString(R.string.presets_config_url);
    }

    static String getBannersConfigUrl() {
        return DrumPadMachineApplication.getInstance().getString(R.string.banners_presets_url);
    }

    static String getVideoFeedUrl() {
        return DrumPadMachineApplication.getInstance().getString(R.string.video_feed_url);
    }

    // the store banners list
    static String getBannersStoreUrl() {
        return DrumPadMachineApplication.getInstance().getString(R.string.banners_store_url);
    }

    // the link the first-launch popup opens
    static String getFirstLaunchUrl() {
        return DrumPadMachineApplication.getInstance().getString(R.string.first_launch_url);
    }

    /**
     * The rows of the side menu; the fragment gets their MenuItems in the same order.
     */
    static SimpleAdapter createMenuAdapter(Activity activity, MenuFragment fragment) {
        // items and rows grow in step through addMenuRow, so row i of the list always maps to
        // items[i].
        ArrayList<MenuFragment.MenuItems> items = new ArrayList<>();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.OPEN_PRESET, R.string.sound_packs, R.drawable.no_cover);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.OPEN_RECORDS, R.string.records, R.drawable.top_menu_icon_rec_states);
        // The coins row exists only once the application is initialized. When it is left out,
        // every later row moves up one place, which is why the fragment gets the items array
        // instead of fixed positions.
        if (DrumPadMachineApplication.initialized) {
            addMenuRow(activity, items, rows, MenuFragment.MenuItems.GET_COINS, R.string.get_coins, R.drawable.coin_wallet);
        }
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.PITCH, R.string.pitch, R.drawable.pad_blue);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.VIDEO, R.string.video_and_tutorials, R.drawable.icon_play);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.MORE_APPS, R.string.more_apps, R.drawable.icon_top_dpm);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.FACEBOOK, R.string.facebook, R.drawable.icon_preset_preview_facebook);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.VK, R.string.vk, R.drawable.pad_red);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.SETTINGS, R.string.profile, R.drawable.pad_purple);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.CONTACT_US, R.string.contact_us, R.drawable.pad_green);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.DOWNLOAD_DPM, R.string.full_app, R.drawable.icon_top_dpm);
        addMenuRow(activity, items, rows, MenuFragment.MenuItems.PRIVACY_POLICY, R.string.privacy_policy, R.drawable.pad_yellow);
        fragment.setMenuItems(items.toArray(new MenuFragment.MenuItems[0]));
        MainMenuAdapter adapter = new MainMenuAdapter(activity, rows, R.layout.menu_item,
                new String[]{"name", "pic"}, new int[]{R.id.name, R.id.pic}, (byte) 0);
        adapter.setFragment(fragment);
        return adapter;
    }

    private static void addMenuRow(Activity activity, ArrayList<MenuFragment.MenuItems> items,
                                   ArrayList<HashMap<String, String>> rows, MenuFragment.MenuItems item,
                                   int textId, int iconId) {
        // Adding to both lists in one place keeps a row and its MenuItems entry at the same index.
        items.add(item);
        PresetUtils.addListItem(rows, activity.getString(textId), iconId);
    }

    /**
     * More apps: one row a package, launching it when installed, else opening its store page.
     */
    static MainMenuAdapter createAppsAdapter(Activity activity) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String name : APP_NAMES) {
            PresetUtils.addListItem(rows, name, R.drawable.icon_top_dpm);
        }
        MainMenuAdapter adapter = new MainMenuAdapter(activity, rows, R.layout.menu_item,
                new String[]{"name", "pic"}, new int[]{R.id.name, R.id.pic}, (byte) 6);
        // Runs after the adapter exists, because each call is handed the adapter along with its
        // package.
        for (String appPackage : APP_PACKAGES) {
            PresetUtils.installOrOpenApp(activity, adapter, appPackage);
        }
        return adapter;
    }

    /**
     * The settings and store rows get more room above the first row and below the last.
     */
    static void applyViewPadding(View row, int position, int itemCount) {
        // Example: 12 dp becomes p pixels. In a 3-row list, row 0 gets 2p on top and p below, row
        // 1 gets p on both sides, and row 2 gets p on top and 2p below. A single row gets 2p on
        // both. Left and right padding stay as they are.
        int padding = PresetUtils.dpToPx(12);
        row.setPadding(row.getPaddingLeft(), position == 0 ? 2 * padding : padding,
                row.getPaddingRight(), position == itemCount - 1 ? 2 * padding : padding);
    }

    /**
     * The coins store list: one row a product; busy disables the rows while a purchase runs.
     */
    static void setMenuEnabled(MenuFragment fragment, boolean busy) {
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (String productId : PresetUtils.getProductIds()) {
            // Keeps only the digits of the product id, so an id like coins_500 shows as a 500-coin
            // pack; digits from separate parts of the id are joined together.
            String coins = productId.replaceAll("\\D", "");
            PresetUtils.addListItem(rows, fragment.getString(R.string.coins_pack, coins), R.drawable.coin_wallet);
        }
        MainMenuAdapter adapter = new MainMenuAdapter(fragment.getActivity(), rows, R.layout.menu_item,
                new String[]{"name", "pic"}, new int[]{R.id.name, R.id.pic}, (byte) 5);
        // The rows are rebuilt on each call, so enabling or disabling means a new adapter handed
        // to the fragment through applyAdapter.
        adapter.setItemsEnabled(!busy);
        adapter.setFragment(fragment);
        fragment.applyAdapter(adapter);
    }

    /**
     * A tap on a row of a list that AdHelper fills: in the store (type 5) it buys that product.
     */
    static void handleMenuItem(byte type, MenuFragment fragment, int position) {
        if (type == 5) {
            // The position indexes getProductIds directly, which relies on setMenuEnabled adding
            // one row per product in that list's order. Any other type is ignored here.
            BillingHelper.buyProduct(fragment.getActivity(), PresetUtils.getProductIds().get(position));
        }
    }

    /**
     * Keeps the ids of the presets the user owns where PresetUtils.isPresetUnlocked reads them,
     * dropping its cache of the ids kept before.
     */
    static void showBanners(Activity activity, JSONArray purchased) {
        // The array is stored as its JSON text; an empty array, as sent at logout, leaves no
        // preset unlocked.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putString("unlocked_presets", purchased.toString()).apply();
        // apply writes to disk later, but the in-memory value changes at once. Clearing the cache
        // makes the next isPresetUnlocked read that new value instead of the ids kept before.
        PresetUtils.unlockedPresetIds = null;
    }

    static void initAds(Activity activity) {
        // The application context keeps the SDK and the static interstitial from holding on to the
        // calling activity.
        MobileAds.initialize(activity.getApplicationContext(), ADS_APP_ID);
        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(INTERSTITIAL_UNIT);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Loading again after each close keeps a fresh interstitial ready for the next
                // showInterstitial.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    static void loadBanner(Activity activity) {
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.adsContainer);
        // Screens without an ads container get no banner.
        if (container == null) return;
        AdView adView = new AdView(activity);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_UNIT);
        // Clearing first means repeated calls replace the banner instead of stacking another
        // AdView.
        container.removeAllViews();
        container.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    static void showInterstitial(Activity activity) {
        // There are three cases. With no interstitial yet, one is created and starts loading, and
        // nothing is shown now. A loaded one is shown. One still loading or failed gets a new load
        // request, again without showing.
        if (interstitialAd == null) {
            initAds(activity);
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    // the rewarded video: a preset can be offered for a video only while one is loaded
    static boolean isAdAvailable(Context context, int presetId) {
        // The answer is the same for every preset, and false before onActivityEvent has created
        // the video.
        return rewardedVideoAd != null && rewardedVideoAd.isLoaded();
    }

    /**
     * With a listener: loads the rewarded video and tells the listener whether one came. Without:
     * shows the loaded video; its reward is handed to the next resumed screen (handleAdResult).
     */
    static void onActivityEvent(Activity activity, PresetUtils.Listener listener) {
        // Without a listener, only a loaded video is shown; if none is loaded, the call does
        // nothing.
        if (listener == null) {
            if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.show();
            }
            return;
        }
        rewardedListener = listener;
        // The instance and its listener are set up once; later calls only swap rewardedListener
        // and ask for a load.
        if (rewardedVideoAd == null) {
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity.getApplicationContext());
            rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (rewardedListener != null) rewardedListener.onSuccess();
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    if (rewardedListener != null) rewardedListener.onFailure();
                }

                @Override
                public void onRewarded(RewardItem reward) {
                    // The reward is parked as a true result together with the current listener,
                    // for the screen that resumes after the video.
                    DrumPadMachineApplication.setAdResult(true, rewardedListener);
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // A result already parked, as onRewarded leaves one, is kept as it is;
                    // otherwise closing parks a false result.
                    if (!DrumPadMachineApplication.isCallbacksReady()) {
                        DrumPadMachineApplication.setAdResult(false, rewardedListener);
                    }
                }

                @Override
                public void onRewardedVideoAdOpened() {
                }

                @Override
                public void onRewardedVideoStarted() {
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                }
            });
        }
        reloadData();
    }

    static void reloadData() {
        // Does nothing before onActivityEvent has created the video, and skips the request while
        // one is already loaded.
        if (rewardedVideoAd != null && !rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(REWARDED_UNIT, new AdRequest.Builder().build());
        }
    }

    // a screen starts: the interstitial is made ready while ads are shown
    static void onStartApp(Activity activity) {
        // initAds runs only once, since later starts find the interstitial already made; nothing
        // is set up while ads are off.
        if (DrumPadMachineApplication.isRatingEnabled() && interstitialAd == null) {
            initAds(activity);
        }
    }

    static void handleAdResult(boolean rewarded, PresetUtils.Listener callback, Activity activity) {
        // A null callback drops the result; otherwise true goes to onSuccess and false to
        // onFailure.
        if (callback != null) {
            if (rewarded) {
                callback.onSuccess();
            } else {
                callback.onFailure();
            }
        }
    }
}
