/*
 * Runs the drum pad screen. setupLayout builds one or two scenes of PadButtons inside a
 * ViewFlipper and numbers every pad in one combined list, which is handed to SoundManager in
 * onStart and again after each configuration change. onCreate and onDestroy register and remove
 * the preset-update and tempo receivers for the activity's whole life; the preset-load receiver is
 * active only between onStart and onStop, and onStop saves the scene state. A locked side drawer
 * holds a MenuFragment that is swapped between menu screens, and menuState switches the top bar
 * between control buttons and the pitch header. Inner screens, sample picking, recording with its
 * storage permission, ads and the coins wallet are started from here, and their results come back
 * through onActivityResult and onRequestPermissionsResult.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.DrumpadLayout;
import com.melvatia.drumpadmachine.ui.PadButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseCoinsActivity {

    /**
     * Static, so it is shared by every instance and outlives a rebuilt activity; it holds -1 until
     * setCurrentIndex is called.
     */
    private static int currentIndex = -1;

    /**
     * Scene A's pad grid, taken from the first container that setupLayout inflates into
     * sceneFlipper.
     */
    public DrumpadLayout primaryDrumpadLayout;
    /**
     * Scene B's pad grid, assigned only when sceneCount > 1, so every use of it is guarded by that
     * same check.
     */
    public DrumpadLayout secondaryDrumpadLayout;
    /**
     * Holds one scene container per scene: child 0 is scene A and child 1 is scene B. switchScene
     * changes which one is shown.
     */
    ViewFlipper sceneFlipper;

    /**
     * Scene A's pads followed by scene B's pads. A pad's position in this list equals the pad
     * number setupLayout gives it, and onActivityResult and showChokeDialog rely on that when they
     * index by padNum.
     */
    private ArrayList<PadButton> padButtons;

    /**
     * Flipped only together with sequenceController.toggleSequenceMode(), so the two stay in step.
     */
    private boolean sequenceMode = false;

    /**
     * These three bitmaps are decoded once in onCreate and then only handed out through their
     * getters.
     */
    private Bitmap sequenceIcon;
    private Bitmap pausedSequenceIcon;
    private Bitmap padSelectionBitmap;

    /**
     * Number of scenes. Any value above 1 makes setupLayout inflate the second container, and
     * makes onStop, the drawer listener and setMenuState act on scene B.
     */
    byte sceneCount = 2;

    /**
     * Static switch read by onStart; the whole coins sign-in flow runs only while it is true.
     */
    static boolean walletEnabled = true;

    /**
     * Either MENU_STATE_CONTROL_BUTTONS or MENU_STATE_PITCH. onBackPressed and finish read it to
     * decide whether to leave pitch mode or close the activity.
     */
    private byte menuState = MENU_STATE_CONTROL_BUTTONS;

    private TextPaint indicatorPaint;
    /**
     * Half the dimension that indicatorPaint is sized with; for example, a 24px dimension gives a
     * paint size of 24 and this value 12.
     */
    private float indicatorTextSize;

    /**
     * Static and replaced by each setupLayout call, so the static getSequencer always answers from
     * the most recently built layout.
     */
    private static SceneSwitcher sequenceController;

    /**
     * The fragment currently shown in the side menu. showMenuScreen and resetSideMenu replace it,
     * and onBackPressed reads its view type to choose between going back and closing.
     */
    private MenuFragment menuFragment;

    /**
     * Used both as the permission request code and as the request code of the rationale popup, so
     * onActivityResult and onRequestPermissionsResult each have a case for it.
     */
    private final int storagePermissionRequest = 143;

    /**
     * The button handlers below flip these flags, and the matching is*Mode getters expose them.
     */
    private boolean sampleMode = false;

    private boolean touchMode = false;
    private boolean loopMode = false;
    private boolean pickColorMode = false;
    private boolean chokeMode = false;

    /**
     * Registered in onCreate for "new-presets-updated" and removed in onDestroy, so the marker is
     * refreshed even while another screen covers this one.
     */
    private BroadcastReceiver presetsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNewPresetsMarker();
        }
    };

    /**
     * Active only while started. An intent without a presetId is ignored. When logOpen is set, the
     * preset's name is looked up and the open is reported through SoundManager; otherwise the
     * preset is loaded directly.
     */
    private BroadcastReceiver loadPresetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String presetId = intent.getStringExtra("presetId");
            boolean logOpen = intent.getBooleanExtra("logOpen", false);
            if (presetId != null) {
                if (logOpen) {
                    try {
                        // If the preset's name cannot be read from its JSON, the catch falls back
                        // to a plain load, so the preset still opens but the open is not reported.
                        SoundManager.reportPresetOpened(MainActivity.this, presetId, PresetUtils
                                .getPreset(MainActivity.this, presetId).getString("name"));
                    } catch (JSONException e) {
                        SoundManager.loadPreset(MainActivity.this, presetId);
                    }
                } else {
                    SoundManager.loadPreset(MainActivity.this, presetId);
                }
            }
        }
    };

    /**
     * Holds the activity only through a WeakReference, so the receiver does not keep a finished
     * activity reachable. Broadcasts that arrive after the activity is gone are dropped.
     */
    static class FixingReceiver extends BroadcastReceiver {
        WeakReference<Activity> activityRef;
        public FixingReceiver(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (activityRef.get() != null) {
                UserManager.showCoinsAnimation(intent.getBooleanExtra("isFixing", false), activityRef.get());
            }
        }
    }

    /**
     * Falls back to 120 when the intent has no "bpm" extra. The tempo is applied first and then
     * saved under "BPM" in "prefs", so the value survives restarts.
     */
    private BroadcastReceiver bpmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int bpm = intent.getIntExtra("bpm", 120);
            SoundManager.setTempo(bpm);
            SharedPreferences.Editor editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
            editor.putInt("BPM", bpm);
            editor.apply();
        }
    };

    /**
     * Stays null unless onCreate registers it.
     */
    private FixingReceiver fixingReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run first: setMenuState looks up controlButtonsParent and passes padButtons to
        // SoundManager, and setupLayout creates both.
        setupLayout(getResources().getConfiguration());
        menuState = MENU_STATE_CONTROL_BUTTONS;
        setMenuState(menuState);

        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Ads and this rating flag are one switch: the flag is on exactly when "prefs" does not
        // mark ads as disabled, and only then are ads set up and a banner loaded.
        DrumPadMachineApplication.setRatingEnabled(!DrumPadMachineApplication.areAdsDisabled(
                getSharedPreferences("prefs", Context.MODE_PRIVATE)));

        if (DrumPadMachineApplication.isRatingEnabled()) {
            AdHelper.initAds(this);
            AdHelper.loadBanner(this);
        }

        //update presets_config every launch
        new DownloadTask(getApplicationContext(), AdHelper.getPresetsConfigUrl(),
                getFilesDir() + "/presets_config", true,
                new DownloadTask.DownloadCallback() {
                    @Override
                    public void onDownloadFinished(int resultCode) {
                        // Runs for every result code, so the new-presets count is recomputed even
                        // when the download did not succeed.
                        PresetUtils.updateNewPresetsAmount(MainActivity.this);
                    }
                }).execute();

        // The stored count starts at 0, so the first launch writes 1.
        int launchNum = prefs.getInt("launch_num", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launch_num", launchNum);
        editor.apply();

        LocalBroadcastManager.getInstance(this).registerReceiver(presetsUpdatedReceiver,
                new IntentFilter("new-presets-updated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(bpmReceiver,
                new IntentFilter("BROADCAST_EVENT_BPM_CHANGED"));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        sequenceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pad_sequence);
        pausedSequenceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pad_paused_sequence);
        padSelectionBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pad_selection);

        // For example, launches 5, 10 and 15 open the rating prompt unless "do_not_rate" has been
        // stored; launch 1 opens the first-launch popup instead.
        if (launchNum != 0 && launchNum % 5 == 0 &&
                !prefs.getBoolean("do_not_rate", false)) {
            Intent intent = new Intent(this, AskForRatingActivity.class);
            startActivity(intent);
        }
        if (launchNum == 1) {
            startActivity(new Intent(this, PopupFirstLaunch.class));
        }

        // The text-size dimension is shared by indicatorPaint and by indicatorTextSize, which is
        // half of it.
        indicatorPaint = new TextPaint();
        indicatorPaint.setColor(Color.WHITE);
        indicatorPaint.setTextSize(getResources().getDimension(R.dimen.new_presets_indicator_text_size));
        indicatorTextSize = 0.5f * getResources().getDimension(R.dimen.new_presets_indicator_text_size);

        if (DrumPadMachineApplication.initialized) {
            switch (0) {
                case 1:
                    fixingReceiver = new FixingReceiver(this);
                    LocalBroadcastManager.getInstance(this).registerReceiver(fixingReceiver,
                            new IntentFilter("set_state_fixing"));
                    break;
                default:
                    break;
            }
            // The store banner list is fetched only when the application is initialized, while the
            // presets banner list below is fetched on every create.
            downloadAndFlagBanner(AdHelper.getBannersStoreUrl(), "banners_store.json", "has_store_banner");
        }
        downloadAndFlagBanner(AdHelper.getBannersConfigUrl(), "banners_presets.json", "has_presets_banner");
    }

    /**
     * Re-reads the new-presets count so the marker matches when the user comes back from another
     * activity.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        updateNewPresetsMarker();
    }

    /**
     * Sound pool readiness is read before super.onStart(). The saved scene state is restored only
     * if the pool was not ready at that moment, and only after the current pad list has been
     * handed to SoundManager.
     */
    @Override
    protected void onStart() {
        final boolean restoreState = !SoundManager.isSoundPoolReady();
        super.onStart();
        SoundManager.setPadButtons(padButtons);
        if (restoreState) {
            SoundManager.restoreSceneState();
        }
        // Paired with the unregister call in onStop, so preset loads are handled only while this
        // screen is started.
        LocalBroadcastManager.getInstance(this).registerReceiver(loadPresetReceiver,
                new IntentFilter("load-preset"));

        // Preset id "-1" gets the extra control row, placed at index 1 of main_content. The check
        // for an existing dev_preset_control keeps repeated starts from adding it twice.
        if (SoundManager.getCurrentPresetId() != null &&
                SoundManager.getCurrentPresetId().equals("-1") &&
                findViewById(R.id.dev_preset_control) == null) {
            View devButtonsView = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
            ((ViewGroup) findViewById(R.id.main_content)).addView(devButtonsView, 1);
        }

        final SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Ads disabled in "prefs" while the rating flag is still on: setAdsEnabled(false) clears
        // the flag and removes the ad container.
        if (DrumPadMachineApplication.isRatingEnabled() && prefs.getBoolean("ads_disabled", false)) {
            setAdsEnabled(false);
        }

        // Three coins paths: with user data already loaded, the count is shown and then refreshed;
        // with a network, a sign-in is attempted behind a loading state; with neither, the login
        // prompt is shown.
        if (DrumPadMachineApplication.initialized) {
            if (walletEnabled) {
                if (UserManager.isUserDataLoaded()) {
                    showCoinsIndicator(this);
                    TextView coinsView = (TextView) findViewById(R.id.coinsCount);
                    // The indicator first shows the application's session count; updateCoinsCount
                    // replaces it after the refresh succeeds.
                    coinsView.setText(Integer.toString(DrumPadMachineApplication.getSessionCount()));
                    // Unsaved purchases still exist in "prefs", so the coins animation is played
                    // again.
                    if (prefs.contains("unsaved_purchases")) {
                        UserManager.showCoinsAnimation(true, this);
                    }
                    //refresh userData and local storage
                    UserManager.fetchUserData(new UserManager.RetryCallback() {
                        @Override
                        public void onSuccess(String userData) {
                            applyUserData(userData, MainActivity.this);
                            updateCoinsCount(MainActivity.this);
                        }

                        @Override
                        public void onFailure() {

                        }
                    }, new WeakReference<Activity>(this));
                } else if (PresetUtils.isNetworkAvailable(this)) {
                    // Sign-in failure and having no network both end at the same login prompt.
                    showCoinsLoading(this);
                    UserManager.requestSignIn(this, false, new UserManager.RetryCallback() {
                        @Override
                        public void onSuccess(String userData) {
                            applyUserData(userData, MainActivity.this);
                            updateCoinsCount(MainActivity.this);
                        }

                        @Override
                        public void onFailure() {
                            showLoginPrompt(MainActivity.this);
                        }
                    });
                } else {
                    showLoginPrompt(this);
                }
            }

            if (!"google".contains("amazon")) {
                AdHelper.onActivityEvent(this, new PresetUtils.Listener() {
                    @Override
                    public void onSuccess() {
                        AdHelper.reloadData();
                        AdHelper.onStartApp(MainActivity.this);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
        }

        //download presets config if more than 30 min after last successful check
        long prevCheckTime = prefs.getLong("presets-config-last-check", 0);
        // The first run reads 0 as the last check time, so the download always runs then. After
        // that it runs only once more than 1800000 ms have passed.
        if (System.currentTimeMillis() - prevCheckTime > 1800000) {
            new DownloadTask(getApplicationContext(), AdHelper.getPresetsConfigUrl(),
                    getFilesDir() + "/presets_config", true,
                    new DownloadTask.DownloadCallback() {
                        @Override
                        public void onDownloadFinished(int resultCode) {
                            // Stored for every result code, so the window restarts when the
                            // download finishes, whether or not it succeeded.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("presets-config-last-check", System.currentTimeMillis());
                            editor.apply();
                            PresetUtils.updateNewPresetsAmount(MainActivity.this);
                        }
                    }).execute();
        }

        // A push payload arrives as a JSON string under "pushData" inside the "batchPushPayload"
        // bundle of the launch intent's extras.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            Bundle pushBundle = extras.getBundle("batchPushPayload");
            if (pushBundle != null && pushBundle.containsKey("pushData")) {
                final String data = pushBundle.getString("pushData");
                if (data != null && !data.equals("")) {
                    try {
                        final JSONObject payload = new JSONObject(data);
                        handlePushPayload(payload);
                        // The bundle is removed and the intent is replaced after handling, so a
                        // later onStart with the same intent does not handle the payload again.
                        extras.remove("batchPushPayload");
                        intent.replaceExtras(extras);
                        setIntent(intent);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // clear the log buffer
        try {
            Runtime.getRuntime().exec("logcat -c");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scene state is saved before the pads are released, and scene B is released only when it
     * exists.
     */
    @Override
    protected void onStop() {
        SoundManager.saveSceneState();
        primaryDrumpadLayout.releaseAll();
        if (sceneCount > 1) {
            secondaryDrumpadLayout.releaseAll();
        }
        super.onStop();
        // Undoes the registration made in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loadPresetReceiver);
        // A dev preset is written out on every stop, so its edits persist.
        if (SoundManager.isDevPresetLoaded()) {
            SoundManager.saveDevPreset(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy() while the view hierarchy is still reachable through
        // findViewById.
        removeAdsContainer();
        super.onDestroy();
        // Paired with the registrations in onCreate(), so these receivers live for the whole
        // activity lifetime rather than only while it is visible (a tempo picked in Profile).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(presetsUpdatedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bpmReceiver);
        // Billing is unbound only when the application is initialized.
        if (DrumPadMachineApplication.initialized) {
            BaseDrumPadActivity.unbindBillingService(getApplicationContext());
        }
    }

    /**
     * Rebuilds the whole view tree. Each scene container's first child must be a DrumpadLayout,
     * and each one's pads are collected in order. For example, with 16 pads per scene, scene A
     * gets pad numbers 0–15 and scene B gets 16–31. It also adds the main side menu, sets up the
     * drawer and creates a new SceneSwitcher.
     */
    private void setupLayout(Configuration configuration) {
        setContentView(R.layout.activity_main);
        sceneFlipper = (ViewFlipper) findViewById(R.id.scenes_container);

        getLayoutInflater().inflate(R.layout.drumpad_scene_container, sceneFlipper);
        primaryDrumpadLayout = (DrumpadLayout) ((ViewGroup) sceneFlipper.getChildAt(0)).getChildAt(0);

        if (sceneCount > 1) {
            getLayoutInflater().inflate(R.layout.drumpad_scene_container, sceneFlipper);
            secondaryDrumpadLayout = (DrumpadLayout) ((ViewGroup) sceneFlipper.getChildAt(1)).getChildAt(0);
        }

        ArrayList<PadButton> sceneButtons;
        padButtons = collectPadButtons(primaryDrumpadLayout);
        primaryDrumpadLayout.setPadButtons(padButtons);
        if (sceneCount > 1) {
            sceneButtons = collectPadButtons(secondaryDrumpadLayout);
            secondaryDrumpadLayout.setPadButtons(sceneButtons);
            padButtons.addAll(sceneButtons);
        }

        // The pad number is the index in the combined list, which is the index SoundManager and
        // onActivityResult use.
        for (int i = 0; i < padButtons.size(); i++) {
            PadButton button = padButtons.get(i);
            button.setPadNum(i);
        }

        // View type 0 is the main menu screen, the one getScreenName calls "Menu Main".
        menuFragment = new MenuFragment();
        menuFragment.setViewType((byte) 0);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.sideMenuList, menuFragment);
        // commitAllowingStateLoss lets the transaction go through even after the activity's state
        // has been saved, which can happen when setupLayout runs from onConfigurationChanged.
        transaction.commitAllowingStateLoss();

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be swiped open and only openMenu opens it. It is
        // unlocked while open so a swipe can close it, then locked again on close, when the menu
        // is also reset to its main screen.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                resetSideMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Pads are released via releaseAll as soon as a drag starts, because the drawer
                // takes over the touch gesture.
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    primaryDrumpadLayout.releaseAll();
                    if (sceneCount > 1) {
                        secondaryDrumpadLayout.releaseAll();
                    }
                }
            }
        });

        // Shows exactly one of the two back buttons depending on whether the application is
        // initialized; the coins indicator is hidden when it is not.
        if (DrumPadMachineApplication.initialized) {
            findViewById(R.id.button_back_no_wallet).setVisibility(View.GONE);
        } else {
            findViewById(R.id.coins_indicator).setVisibility(View.GONE);
            findViewById(R.id.button_back_wallet).setVisibility(View.GONE);
        }

        // A new switcher for each layout, tied to the views that were just built.
        sequenceController = new SceneSwitcher(this);
    }

    /**
     * Downloads a banner list to the files directory, but only when the network is available. On
     * HTTP 200 the file is parsed as a JSON array: a non-empty array sets prefKey to true and an
     * empty one removes it, so "[]" clears the flag. Any other result code, or a read or parse
     * error, leaves the flag as it was.
     */
    private void downloadAndFlagBanner(String bannerUrl, final String fileName, final String prefKey) {
        DownloadTask.DownloadCallback downloadCallback = new DownloadTask.DownloadCallback() {
            @Override
            public void onDownloadFinished(final int resultCode) {
                // The file is read and parsed on a separate thread rather than inside the download
                // callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (resultCode == HttpURLConnection.HTTP_OK) {
                                FileInputStream istream = new FileInputStream(new File(getFilesDir() +
                                        "/" + fileName));
                                JSONArray banners = new JSONArray(PresetUtils.readStream(istream));
                                istream.close();
                                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                if (banners.length() > 0) {
                                    editor.putBoolean(prefKey, true);
                                } else {
                                    editor.remove(prefKey);
                                }
                                editor.apply();
                            }
                        } catch (JSONException | IOException ignored) {
                        }
                    }
                }).start();
            }
        };
        if (PresetUtils.isNetworkAvailable(this)) {
            new DownloadTask(getApplicationContext(), bannerUrl, getFilesDir() + "/" + fileName,
                    true, downloadCallback).execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The full layout rebuild replaces every view reference, so menu state, the shown scene and
        // pad buttons are re-applied below.
        setupLayout(newConfig);
        setMenuState(menuState);
        // The new layout shows scene A. Setting currentScene to 0 first makes the toggling
        // switchScene move to scene B and set the B icon, so the scene the user was on is
        // restored.
        if (currentScene == 1) {
            currentScene = 0;
            switchScene(null);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        }
        // The rebuilt layout created new PadButtons, so SoundManager gets the new list.
        SoundManager.setPadButtons(padButtons);
    }

    /**
     * The action defaults to "openApp". For "promoteApp", "showInfoDialog" or a true
     * "downloadPresetsConfig", the file at infoDialogURL is needed first. It is cached in the
     * files directory under the MD5 of that URL, downloaded when missing, and then the payload is
     * handled again, which finds the file and runs the banner action. Every other action runs its
     * banner action at once.
     */
    private void handlePushPayload(final JSONObject payload) {
        String action = payload.optString("action", "openApp");
        if (action.equals("promoteApp") || action.equals("showInfoDialog") ||
                payload.optBoolean("downloadPresetsConfig", false)) {
            final String infoDialogURL = payload.optString("infoDialogURL", "");
            final String infoDialogFile = PresetUtils.md5(infoDialogURL);
            if (!new File(getFilesDir() + "/" + infoDialogFile).exists()) {
                new DownloadTask(this, infoDialogURL,
                        getFilesDir() + "/" + infoDialogFile, false,
                        new DownloadTask.DownloadCallback() {
                            @Override
                            public void onDownloadFinished(int resultCode) {
                                // Re-enters only when the file was downloaded, so a failing
                                // URL is tried once.
                                if (resultCode == HttpURLConnection.HTTP_OK) {
                                    handlePushPayload(payload);
                                }
                            }
                        }).execute();
            } else {
                PresetUtils.createBannerAction(payload, this).run();
            }
        } else {
            PresetUtils.createBannerAction(payload, this).run();
        }
    }

    /**
     * Does nothing while ads are off. The counter starts at 1: a call that reads 1 only stores 2,
     * and the next call reads 2, shows an interstitial and stores 1 again. So every second call
     * shows an ad.
     */
    void showInterstitialIfDue() {
        if (DrumPadMachineApplication.isRatingEnabled()) {
            SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
            int count = prefs.getInt("interstitial_request_count", 1);
            if (count >= 2) {
                AdHelper.showInterstitial(this);
                count = 1;
            } else {
                count++;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("interstitial_request_count", count);
            editor.apply();
        }
    }

    public TextPaint getIndicatorPaint() {
        return indicatorPaint;
    }

    public float getIndicatorTextSize() {
        return indicatorTextSize;
    }

    /**
     * Click handler for views whose onClick is set in a layout; it behaves exactly like the system
     * back key.
     */
    public void backPressed(View view) {
        onBackPressed();
    }

    /**
     * With the drawer open, sub-screens of types 1, 2, 5 and 6 slide back to the main menu screen
     * and any other type closes the drawer. With the drawer closed, the pitch state returns to the
     * control buttons and the control-button state finishes the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            if (menuFragment == null) {
                closeMenu();
            } else switch (menuFragment.getViewType()) {
                case 1:
                case 2:
                case 5:
                case 6:
                    showMenuScreen((byte) 0, false);
                    break;
                default:
                    closeMenu();
                    break;
            }
        } else {
            if (menuState == MENU_STATE_CONTROL_BUTTONS) {
                finish();
            } else {
                setMenuState(MENU_STATE_CONTROL_BUTTONS);
            }
        }
    }

    /**
     * In landscape the drawer's width is set to half the screen width before it opens; for
     * example, a 1920px-wide display gives 960px.
     */
    public void openMenu(View view) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            View sideMenu = findViewById(R.id.menuContainer);
            int width = getResources().getDisplayMetrics().widthPixels / 2;
            DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) sideMenu.getLayoutParams();
            layoutParams.width = width;
            sideMenu.setLayoutParams(layoutParams);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), getScreenName((byte) 0));
    }

    /**
     * Maps a menu view type to the name used for screen tracking. Types 0, 1, 2, 3, 5, 6, 7 and 10
     * have names, and every other value, 4, 8 and 9 included, gets "<unknown screen>".
     */
    static String getScreenName(byte menuFragmentType) {
        String screenName;
        switch (menuFragmentType) {
            case 1:
                screenName = "Menu Presets";
                break;
            case 2:
                screenName = "Menu Records";
                break;
            case 0:
                screenName = "Menu Main";
                break;
            case 3:
                screenName = "Settings";
                break;
            case 7:
                screenName = "Video Feed";
                break;
            case 5:
                screenName = "Store";
                break;
            case 6:
                screenName = "More Apps";
                break;
            case 10:
                screenName = "Info Dialog";
                break;
            default:
                screenName = "<unknown screen>";
                break;
        }
        return screenName;
    }

    /**
     * Closing the menu records "Main Activity" as the current screen for tracking.
     */
    void closeMenu() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
        PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), "Main Activity");
    }

    /**
     * A new fragment replaces the current one each time. With left false it slides in from the
     * right, as used for going forward, and with left true it slides in from the left, as used for
     * going back.
     */
    void showMenuScreen(byte menuFragmentType, boolean left) {
        menuFragment = new MenuFragment();
        menuFragment.setViewType(menuFragmentType);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (!left) {
            transaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
        } else {
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right);
        }
        transaction.replace(R.id.sideMenuList, menuFragment);
        transaction.commitAllowingStateLoss();

        findViewById(R.id.sideMenuList).invalidate();
    }

    /**
     * Called when the drawer closes, so it always reopens on a new main-menu fragment instead of
     * the last sub-screen. The view type is set before the commit, so the fragment has it when the
     * transaction runs.
     */
    private void resetSideMenu() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(fragmentManager.findFragmentById(R.id.sideMenuList));
        menuFragment = new MenuFragment();
        transaction.add(R.id.sideMenuList, menuFragment);
        menuFragment.setViewType((byte) 0);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Returns true only on the call that changes the stored value: the first call on a fresh
     * "prefs" stores true and returns true, and any later call returns false.
     */
    static boolean markAdsDisabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", MODE_PRIVATE);
        if (!prefs.getBoolean("ads_disabled", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ads_disabled", true);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the ad views only when ads have just been marked disabled, so repeated calls do
     * nothing.
     */
    void checkAdsDisabled() {
        if (markAdsDisabled(this)) {
            setAdsEnabled(false);
        }
    }

    /**
     * Enabling also turns the rating flag on and loads a banner; disabling turns it off and
     * removes the ad container.
     */
    void setAdsEnabled(boolean enabled) {
        if (enabled) {
            DrumPadMachineApplication.setRatingEnabled(true);
            AdHelper.loadBanner(this);
        } else {
            DrumPadMachineApplication.setRatingEnabled(false);
            removeAdsContainer();
        }
    }

    /**
     * After the first removal findViewById no longer finds the container, so the null check makes
     * later calls, such as the one in onDestroy, do nothing.
     */
    private void removeAdsContainer() {
        ViewGroup adsContainer = (ViewGroup) findViewById(R.id.adsContainer);
        if (adsContainer != null) {
            adsContainer.removeAllViews();
            ((ViewGroup) findViewById(R.id.bottomPanel)).removeView(adsContainer);
        }
    }

    /**
     * Clears the top bar and inflates the views for the given state. The control-button state
     * restores the pressed record button while recording, turns pitch mode off on the pads and
     * refreshes the marker. The pitch state shows the pitch header, updates pitch labels and
     * resets the sequencer; when the application is not initialized it also hides the scene
     * button.
     */
    void setMenuState(byte state) {
        menuState = state;
        SoundManager.scheduleAllVoiceFades();
        ViewGroup parentLayout = (ViewGroup) findViewById(R.id.controlButtonsParent);
        // The old buttons are removed first, so only one set of views exists under the parent at a
        // time.
        parentLayout.removeAllViews();

        switch (state) {
            case MENU_STATE_CONTROL_BUTTONS:
                getLayoutInflater().inflate(R.layout.main_activity_control_buttons,
                        (ViewGroup) findViewById(R.id.controlButtonsParent));

                if (SoundManager.isRecording()) {
                    ImageButton recordButton = (ImageButton) findViewById(R.id.toggleButtonRecord);
                    recordButton.setImageResource(R.drawable.top_menu_icon_rec_pressed);
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        recordButton.setBackgroundResource(R.drawable.button_center_hor_pressed);
                    } else {
                        recordButton.setBackgroundResource(R.drawable.button_center_ver_pressed);
                    }
                }

                SoundManager.disablePitchModeOnPads(padButtons);
                updateNewPresetsMarker();
                PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), "Main Activity");
                break;

            //Pitch Mode
            case MENU_STATE_PITCH:
                getLayoutInflater().inflate(R.layout.menu_header_pitch, (ViewGroup)
                        findViewById(R.id.controlButtonsParent));
                ((TextView) findViewById(R.id.text_menu_header)).setText(R.string.pitch);
                SoundManager.updatePitchLabels(padButtons);
                SoundManager.resetSequencer();

                if (!DrumPadMachineApplication.initialized) {
                    parentLayout.findViewById(R.id.btn_change_scene).setVisibility(View.GONE);
                    parentLayout.findViewById(R.id.text_menu_header).setBackgroundResource(
                            R.drawable.button_right_bg);
                }
                PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), "Pitch Activity");
                break;
        }

        // The scene button was just inflated, so when the flipper already shows scene B its icon
        // is set to B here.
        if (sceneCount > 1 && sceneFlipper != null && sceneFlipper.getDisplayedChild() == 1) {
            ImageButton sceneButton = (ImageButton) findViewById(R.id.btn_change_scene);
            sceneButton.setImageResource(R.drawable.top_menu_icon_scene_b_states);
        }
    }

    /**
     * Shows the new-presets count on the marker, or hides the marker when the count is 0 or less.
     * Nothing happens when the current layout has no marker view.
     */
    private void updateNewPresetsMarker() {
        int newPresets = PresetUtils.getNewPresetsCount(getApplicationContext());
        TextView indicator = (TextView) findViewById(R.id.newPresetsMarker);
        if (indicator != null) {
            if (newPresets > 0) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setText(Integer.toString(newPresets));
            } else {
                indicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * While pitch mode is active, finish leaves pitch mode instead of closing the activity. Any
     * call to finish, including the one from onBackPressed, therefore ends pitch mode first.
     */
    @Override
    public void finish() {
        if (menuState == MENU_STATE_PITCH) {
            setMenuState(MENU_STATE_CONTROL_BUTTONS);
        } else {
            super.finish();
        }
    }

    //view is needed to emulate an OnClick object
    public void switchScene(View view) {
        // Toggles between the two flipper children, showing B when the current scene is A and A
        // when it is B. B slides in from the right and A from the left, and the toggle icon is
        // updated to match.
        ImageButton sceneToggle = (ImageButton) findViewById(R.id.btn_change_scene);
        if (currentScene == 0) {
            currentScene = 1;
            sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.enter_from_right));
            sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.exit_to_left));
            sceneFlipper.setDisplayedChild(1);
            sceneToggle.setImageResource(R.drawable.top_menu_icon_scene_b_states);
        } else {
            currentScene = 0;
            sceneFlipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.enter_from_left));
            sceneFlipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.exit_to_right));
            sceneFlipper.setDisplayedChild(0);
            sceneToggle.setImageResource(R.drawable.top_menu_icon_scene_a_states);
        }
    }

    /**
     * 0 for scene A and 1 for scene B. It starts at 0 and is changed only by switchScene and
     * onConfigurationChanged.
     */
    private int currentScene;

    public int getCurrentScene() {
        return currentScene;
    }

    /**
     * Expects rows of slots, each slot holding its PadButton as the first child, and returns them
     * row by row; in a 4x4 grid the pad at row 2, column 1 ends up at index 9. Any child that is
     * not of the expected type makes the casts throw.
     */
    private ArrayList<PadButton> collectPadButtons(ViewGroup drumpadLayout) {
        ArrayList<PadButton> drumpadButtons = new ArrayList<>();
        ViewGroup padRow;
        ViewGroup padSlot;
        for (int row = 0; row < drumpadLayout.getChildCount(); row++) {
            padRow = (ViewGroup) drumpadLayout.getChildAt(row);
            for (int col = 0; col < padRow.getChildCount(); col++) {
                padSlot = (ViewGroup) padRow.getChildAt(col);
                drumpadButtons.add((PadButton) padSlot.getChildAt(0));
            }
        }
        return drumpadButtons;
    }

    /**
     * Closes the drawer first, so the menu is shut when the user returns.
     */
    void openInnerScreen(byte type, int requestCode) {
        closeMenu();
        openInnerScreen(type, requestCode, this);
    }

    static void openInnerScreen(final byte type, int requestCode, Activity parentActivity) {
        startInnerScreen(type, requestCode, parentActivity, null, null);
    }

    /**
     * The only two values menuState takes.
     */
    static final byte MENU_STATE_CONTROL_BUTTONS = 0;
    static final byte MENU_STATE_PITCH = 1;

    /**
     * When started from this activity, the scene state is saved and the sequencer reset before
     * leaving. On Lollipop and later, type 10 with a preview view uses a shared-element transition
     * named "presetImage"; every other case uses a right-to-left slide instead. A negative
     * requestCode starts the screen without expecting a result.
     */
    static void startInnerScreen(final byte type, final int requestCode, Activity parentActivity,
                                 Bundle screenData, View preview) {
        if (parentActivity instanceof MainActivity) {
            SoundManager.saveSceneState();
            SoundManager.resetSequencer();
        }
        DrumPadMachineApplication.setActive(false);
        Intent intent = new Intent(parentActivity, InnerScreenActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("data", screenData);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && type == 10 && preview != null) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(
                    parentActivity, preview, "presetImage");
            if (requestCode >= 0) {
                parentActivity.startActivityForResult(intent, requestCode, options.toBundle());
            } else {
                parentActivity.startActivity(intent, options.toBundle());
            }
        } else {
            if (requestCode >= 0) {
                parentActivity.startActivityForResult(intent, requestCode);
            } else {
                parentActivity.startActivity(intent);
            }
            parentActivity.overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }
    }

    /**
     * The last parent in which updateRecordButtonBackground found the record button; null means
     * the activity's own views.
     */
    View recordButtonParent = null;

    /**
     * Acts on SoundManager's result code. Codes 0 and 1 both redraw the record button. Code 2 asks
     * for storage permission, through the rationale popup first when the system says to show one.
     * Code 3 shows a toast and redraws the button, and code 4 shows a popup. Any other code does
     * nothing.
     */
    @SuppressWarnings("unused")
    public void toggleRecord(View view) {
        switch (SoundManager.toggleRecord(this)) {
            case 0:
                updateRecordButtonBackground(null);
                break;
            case 1:
                resetRecordButton();
                break;
            case 2:
                // The popup reports back through onActivityResult with storagePermissionRequest,
                // which then makes the real permission request.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PresetUtils.showPopupFull(this, R.string.attention,
                            R.string.permission_request_save_records, -1, R.string.allow,
                            R.string.deny, true, storagePermissionRequest);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                            WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                }
                break;
            case 3:
                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().
                                getString(R.string.ext_storage_not_available),
                        Toast.LENGTH_LONG).show();
                updateRecordButtonBackground(null);
                break;
            case 4:
                PresetUtils.showPopupFull(this, R.string.warning, R.string.not_enough_space_to_record,
                        -1, R.string.ok, -1, false, -1);
                break;
        }
    }

    public void resetRecordButton() {
        updateRecordButtonBackground(null);
    }

    /**
     * Without a parent it reuses the last remembered one, or the activity's own views if none was
     * found yet. The icon follows the recording state. The background is reset to its normal look
     * only when the parent has no sequencer header buttons, so in the sequencer header only the
     * icon changes.
     */
    public void updateRecordButtonBackground(View viewParent) {
        if (viewParent == null) {
            viewParent = recordButtonParent;
        }
        ImageButton recordButton = (ImageButton) findViewByIdOrRoot(viewParent, R.id.toggleButtonRecord);
        if (recordButton != null) {
            recordButton.setImageResource(SoundManager.isRecording() ?
                    R.drawable.top_menu_icon_rec_pressed : R.drawable.top_menu_icon_rec_states);
            View controlButtons = findViewByIdOrRoot(viewParent, R.id.sequencer_header_buttons);
            // Remembered only once the button was found, so a parent that lacks the button never
            // replaces a good one.
            recordButtonParent = viewParent;
            if (controlButtons == null) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    recordButton.setBackgroundResource(R.drawable.button_center_hor_bg);
                } else {
                    recordButton.setBackgroundResource(R.drawable.button_center_ver_bg);
                }
            }
        }
    }

    /**
     * A null parent means the activity's own view hierarchy.
     */
    protected View findViewByIdOrRoot(View parent, int id) {
        if (parent != null) {
            return parent.findViewById(id);
        } else {
            return findViewById(id);
        }
    }

    /**
     * Requests made while the sequence controller is not idle are ignored, and the flag is flipped
     * only when the toggle is actually passed on.
     */
    public void toggleSequenceMode(View view) {
        if(sequenceController.isIdle()) {
            sequenceController.toggleSequenceMode();
            sequenceMode = !sequenceMode;
        }
    }

    public boolean isSequenceMode() {
        return sequenceMode;
    }

    public Bitmap getPausedSequenceIcon() {
        return pausedSequenceIcon;
    }

    public Bitmap getSequenceIcon() {
        return sequenceIcon;
    }

    public Bitmap getPadSelectionBitmap() {
        return padSelectionBitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 48652 is the sample picker, 7861 is a preset chosen on an inner screen, and
        // storagePermissionRequest is the rationale popup being confirmed.
        switch (requestCode) {
            case storagePermissionRequest:
                if (resultCode == RESULT_OK) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.
                            WRITE_EXTERNAL_STORAGE}, storagePermissionRequest);
                }
                break;
            case 48652:
                if (resultCode == RESULT_OK) {
                    int padNum = data.getIntExtra("padNum", -1);
                    if (padNum != -1) {
                        // The old sample is unloaded before the new one is loaded into the same
                        // pad. The preset and the pad label are then updated so they match the
                        // loaded file.
                        SoundManager.unloadPad(padNum);
                        String filename = data.getStringExtra("samplePath");
                        SoundManager.loadSample(padNum, filename);
                        SoundManager.getCurrentPreset().setFileName(padNum, filename);
                        // Only the file's name is shown; for example, "samples/kick.wav" is shown
                        // as "kick.wav".
                        padButtons.get(padNum).setSampleName(new File(filename).getName());
                    }
                }
                break;
            case 7861:
                if (resultCode == RESULT_OK) {
                    // The scene state and sequences are cleared before any preset opens, so
                    // nothing carries over from the previous preset.
                    SoundManager.clearSceneState();
                    SoundManager.resetSequences();
                    String presetId = data.getStringExtra("presetId");
                    // The dev preset gets its extra control row here, then loads directly and
                    // skips the reporting paths below.
                    if (presetId.equals("-1")) {
                        View devButtonsView = getLayoutInflater().inflate(R.layout.main_activity_dev_buttons, null);
                        ((ViewGroup) findViewById(R.id.main_content)).addView(devButtonsView, 1);
                        SoundManager.loadPreset(this, presetId);
                        break;
                    }
                    // Option names are reported as opened by id and name. Any other id is opened
                    // from its JSON description, and a description that does not parse is skipped.
                    if (PresetUtils.isOptionName(presetId)) {
                        SoundManager.reportPresetOpened(this,
                                presetId, data.getStringExtra("presetName"));
                    } else {
                        try {
                            SoundManager.tryOpenPreset(this,
                                    new JSONObject(data.getStringExtra("presetDescr")),
                                    data.getBooleanExtra("openForSingleSession", false),
                                    true);
                        } catch (JSONException ignored) {
                        }
                    }
                }
                break;
        }
    }

    /**
     * Click handler that stops every running sequence in SoundManager.
     */
    public void stopAllSequences(View view) {
        SoundManager.stopAllSequences();
    }

    /**
     * Each tap flips the flag and shows the tapped button as pressed or normal to match. The other
     * mode toggles below follow the same pattern, each with its own background.
     */
    public void setSample(View view) {
        sampleMode = !sampleMode;
        if (sampleMode) {
            view.setBackgroundResource(R.drawable.button_left_pressed);
        } else {
            view.setBackgroundResource(R.drawable.button_left_bg);
        }
    }

    public void toggleTouchMode(View view) {
        touchMode = !touchMode;
        if (touchMode) {
            view.setBackgroundResource(R.drawable.button_center_hor_pressed);
        } else {
            view.setBackgroundResource(R.drawable.button_center_hor_bg);
        }
    }

    public void loggleLoopMode(View view) {
        loopMode = !loopMode;
        if (loopMode) {
            view.setBackgroundResource(R.drawable.button_center_hor_pressed);
        } else {
            view.setBackgroundResource(R.drawable.button_center_hor_bg);
        }
    }

    public void toggleChokeMode(View view) {
        chokeMode = !chokeMode;
        if (chokeMode) {
            view.setBackgroundResource(R.drawable.button_right_pressed);
        } else {
            view.setBackgroundResource(R.drawable.button_right_bg);
        }
    }

    /**
     * Writes the current preset's JSON to "dev_preset.json" in the external cache and offers it as
     * an attachment through a send chooser. If the file cannot be written, the method returns
     * without opening the chooser.
     */
    public void exportPresetToJSON(View view) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Preset JSON");
            try {
                File file = new File(getExternalCacheDir(), "dev_preset.json");

                FileOutputStream fout = new FileOutputStream(file);
                fout.write(SoundManager.getCurrentPreset().toJson(true).toString().getBytes());
                fout.close();

                Uri uri = Uri.fromFile(file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            } catch (IOException ignored) {
                return;
            }
            startActivity(Intent.createChooser(emailIntent, "Send preset"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker covers choke groups 0 to 12 and starts at the pad's current group. OK stores the
     * choice both in SoundManager and in the current preset, then redraws the pad; Cancel changes
     * nothing.
     */
    @SuppressLint("NewApi")
    public void showChokeDialog(final int padNum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater)
                getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.set_choke, null);
        final NumberPicker picker = (NumberPicker) dialogView.findViewById(R.id.numberPicker);
        // The range is set before the value: NumberPicker clamps values to its range.
        picker.setMinValue(0);
        picker.setMaxValue(12);
        picker.setValue(SoundManager.getPadChokeGroup(padNum));

        builder.setTitle("Set choke. 0 - no choke").
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                int chokeGroup = picker.getValue();
                SoundManager.setPadChokeGroup(padNum, chokeGroup);
                SoundManager.getCurrentPreset().setChokeGroup(padNum, chokeGroup);
                padButtons.get(padNum).invalidate();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }).setView(dialogView);

        final AlertDialog dialog = builder.create();
        // Keeps the soft keyboard hidden when the dialog opens, even though the picker can take
        // text input.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
    }

    public boolean isSampleMode() {
        return sampleMode;
    }

    public boolean isTouchMode() {
        return touchMode;
    }

    public boolean isLoopMode() {
        return loopMode;
    }

    public boolean isPickColorMode() {
        return pickColorMode;
    }

    public boolean isChokeMode() {
        return chokeMode;
    }
    /**
     * The result returns under request code 48652, and onActivityResult reads "padNum" from the
     * returned intent to know which pad to update.
     */
    public void openPickSample(int padNum) {
        Intent intent = new Intent(this, PickSampleActivity.class);
        intent.putExtra("padNum", padNum);
        startActivityForResult(intent, 48652);
    }

    public void pickPadColor(View view) {
        pickColorMode = !pickColorMode;
        if (pickColorMode) {
            view.setBackgroundResource(R.drawable.button_center_hor_pressed);
        } else {
            view.setBackgroundResource(R.drawable.button_center_hor_bg);
        }
    }

    /**
     * Writes the static index that getCurrentIndex returns.
     */
    public static void setCurrentIndex(int index) {
        currentIndex = index;
    }

    static int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Without loaded user data, the user gets a no-connection popup or a sign-in attempt. With
     * data loaded, view type 5 opens, which getScreenName calls "Store", using request 7861 so a
     * preset picked there opens through onActivityResult.
     */
    public void coinsIndicatorClick(View view) {
        if (!UserManager.isUserDataLoaded()) {
            if (!PresetUtils.isNetworkAvailable(this)) {
                PresetUtils.showPopupFull(this, R.string.no_connection, R.string.check_connection, -1,
                        R.string.ok, -1, false, -1);
            } else {
                showCoinsLoading(this);
                UserManager.requestSignIn(this, true, new UserManager.RetryCallback() {
                    @Override
                    public void onSuccess(String userData) {
                        applyUserData(userData, MainActivity.this);
                        updateCoinsCount(MainActivity.this);
                    }

                    @Override
                    public void onFailure() {
                        showLoginPrompt(MainActivity.this);
                    }
                });
            }
        } else {
            openInnerScreen((byte) 5, 7861);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant repeats the record toggle that asked for it. For request 176, the
        // records list is rebuilt only if the menu still shows the records screen (type 2).
        // Denials change nothing.
        switch (requestCode) {
            case storagePermissionRequest:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleRecord(findViewById(R.id.toggleButtonRecord));
                }
                break;
            case 176:
                if (menuFragment.getViewType() == 2 && grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    menuFragment.applyAdapter(menuFragment.createRecordsAdapter());
                }
                break;
        }
    }

    /**
     * Static, so other classes can reach the sequencer of the switcher created by the last
     * setupLayout.
     */
    public static SequencerFragment getSequencer() {
        return sequenceController.getSequencerFragment();
    }
}
