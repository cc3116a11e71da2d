/*
 * Base activity that keeps a coin indicator, the sign-in flow and the shared sound engine in step
 * with the activity lifecycle. A local "got_user_data" broadcast carries a user JSON record.
 * applyUserData writes its coin count into the application's session count, passes its purchased
 * preset ids to AdHelper.showBanners and stores its ads-removed flag in the "ads_disabled"
 * preference. updateCoinsCount then shows the count. The static indicator helpers are called from
 * other classes too. The activity-result and permission callbacks chain the sign-in steps. onStart
 * loads sound, and onStop releases it unless onBackPressed has cleared the application's active
 * flag.
 */
package com.melvatia.drumpadmachine;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.batch.android.Batch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Activity class for all Activities with coins indicator
 *
 */
public class BaseCoinsActivity extends FragmentActivity {
    /**
     * Set true in onResume and false in onPause, so it tells whether the activity is currently in
     * the foreground.
     */
    private boolean isResumed = false;

    /**
     * Registered in onCreate for "got_user_data" only when the application is initialized. The
     * intent's "data" extra holds the user JSON.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            // Resets the indicator to the static coin icon with empty text first, so the two calls
            // below can fill in the new count.
            showCoinsIndicator(BaseCoinsActivity.this);
            String str = data.getStringExtra("data");
            applyUserData(str, BaseCoinsActivity.this);
            updateCoinsCount(BaseCoinsActivity.this);
            // Only an InnerScreenActivity with screenType 1 refreshes its menu list. Both the
            // fragment in menuContentParent and its adapter may be missing, and each case is
            // skipped.
            if (BaseCoinsActivity.this instanceof InnerScreenActivity) {
                InnerScreenActivity activity = (InnerScreenActivity) BaseCoinsActivity.this;
                if (activity.screenType == 1) {
                    MenuFragment fragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.menuContentParent);
                    if (fragment != null) {
                        BaseAdapter adapter = (BaseAdapter)fragment.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    /**
     * "current_coins" must be an int. A missing or bad field raises JSONException, which ends the
     * method silently. Steps already done stay applied, so coins can be updated while banners and
     * the ads preference are not.
     */
    static void applyUserData(String str, Activity activity) {
        try {
            JSONObject user = new JSONObject(str);
            int coins = user.getInt("current_coins");
            DrumPadMachineApplication.setSessionCount(coins);
            JSONArray purchased;
            // "presetIds" may be an array or an object. For an object, its values are taken in the
            // order of names(), e.g. {"a":5,"b":7} becomes [5,7].
            try {
                purchased = user.getJSONArray("presetIds");
            } catch (JSONException e) {
                JSONObject ids = user.getJSONObject("presetIds");
                purchased = ids.toJSONArray(ids.names());
            }
            // optString turns a numeric 1 into "1", so both 1 and "1" count as ads removed. A
            // missing field defaults to "0".
            boolean noAds = "1".equals(user.optString("is_ads_removed", "0"));
            if (noAds) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).checkAdsDisabled();
                }
            }
            // Banners are refreshed with the purchased ids whether or not ads were removed.
            AdHelper.showBanners(activity, purchased);
            SharedPreferences preferences = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            boolean noAdsSetting = preferences.getBoolean("ads_disabled", false);
            // The preference is written only when it differs from the server value, which avoids
            // needless editor commits.
            if (noAdsSetting != noAds) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ads_disabled", noAds);
                editor.apply();
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Does nothing when the current layout has no coinsCount view. Otherwise it shows the
     * application's session count.
     */
    static void updateCoinsCount(Activity activity) {
        TextView coinsCount = (TextView) activity.findViewById(R.id.coinsCount);
        if (coinsCount != null) {
            int count = DrumPadMachineApplication.getSessionCount();
            coinsCount.setText(Integer.toString(count));
        }
    }

    /**
     * Unlike the next two helpers, this one does not check for null, so the layout must contain
     * coins_indicator. It swaps in a rotating loading icon and hides the count.
     */
    static void showCoinsLoading(Activity activity) {
        ViewGroup viewGroup = (ViewGroup)activity.findViewById(R.id.coins_indicator);
        ImageView imageViewCoins = (ImageView) viewGroup.findViewById(R.id.imageViewCoins);
        imageViewCoins.setVisibility(View.VISIBLE);
        imageViewCoins.setImageResource(R.drawable.wallet_loading_icon);
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.rotation_clockwise);
        imageViewCoins.startAnimation(animation);
        TextView coinsCount = (TextView) viewGroup.findViewById(R.id.coinsCount);
        coinsCount.setVisibility(View.GONE);
    }

    static void showCoinsIndicator(Activity activity) {
        ViewGroup viewGroup = (ViewGroup)activity.findViewById(R.id.coins_indicator);
        if (viewGroup != null) { // if it was inflated
            ImageView imageViewCoins = (ImageView) viewGroup.findViewById(R.id.imageViewCoins);
            imageViewCoins.setVisibility(View.VISIBLE);
            imageViewCoins.setImageResource(R.drawable.coin_wallet);
            // Clears the rotation that showCoinsLoading may have started, so the coin icon stops
            // spinning.
            imageViewCoins.setAnimation(null);
            TextView coinsCount = (TextView) viewGroup.findViewById(R.id.coinsCount);
            coinsCount.setVisibility(View.VISIBLE);
            coinsCount.setText(null);
        }
    }

    /**
     * Hides the icon and reuses the count view to show the log-in text.
     */
    static void showLoginPrompt(Activity activity) {
        ViewGroup viewGroup = (ViewGroup)activity.findViewById(R.id.coins_indicator);
        if (viewGroup != null) { // if it was inflated
            ImageView imageViewCoins = (ImageView) viewGroup.findViewById(R.id.imageViewCoins);
            imageViewCoins.setVisibility(View.GONE);
            imageViewCoins.setAnimation(null);
            TextView coinsCount = (TextView) viewGroup.findViewById(R.id.coinsCount);
            coinsCount.setVisibility(View.VISIBLE);
            coinsCount.setText(R.string.log_in);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code is handled separately, and codes not listed here fall through to super
        // only.
        switch (requestCode) {
            case 57:
                if (resultCode == RESULT_OK) {
                    // ask for the accounts permission; sign-in continues in onRequestPermissionsResult
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, 57);
                } else {
                    // If the first step is cancelled or fails, sign-in stops and the indicator
                    // goes back to the log-in prompt.
                    showLoginPrompt(this);
                }
                break;

            case 7517:
                // Both outcomes read the application's one-shot sign-in callback and clear it
                // before calling it, so it fires at most once per attempt.
                UserManager.handleGoogleLoginResult(resultCode, this, new UserManager.RetryCallback() {
                    @Override
                    void onFailure() {
                        UserManager.SignInCallback callback = DrumPadMachineApplication.getSignInCallback();
                        DrumPadMachineApplication.setSignInCallback(null);
                        if (callback != null) {
                            callback.onSignInFailed();
                        }
                        showLoginPrompt(BaseCoinsActivity.this);
                    }

                    @Override
                    void onSuccess(String result) {
                        BaseCoinsActivity.applyUserData(result, BaseCoinsActivity.this);
                        UserManager.SignInCallback callback = DrumPadMachineApplication.getSignInCallback();
                        DrumPadMachineApplication.setSignInCallback(null);
                        if (callback != null) {
                            callback.onSignedIn();
                        }
                        // A current index of -1 means no preset is waiting. When the preset lookup
                        // throws, the index is reset to -1 so it is not tried again.
                        if (BaseCoinsActivity.this instanceof MainActivity) {
                            // if a preset index is pending, try to open that preset
                            MainActivity mainActivity = (MainActivity)BaseCoinsActivity.this;
                            int currentIndex = MainActivity.getCurrentIndex();
                            if (currentIndex != -1) {
                                try {
                                    SoundManager.tryOpenPreset(mainActivity, PresetUtils.getPreset(mainActivity, Integer.toString(currentIndex)), false, true);
                                } catch (JSONException e) {
                                    MainActivity.setCurrentIndex(-1);
                                }
                            }
                        }
                    }
                });
                break;

            case 3421:
                if (resultCode == RESULT_OK) {
                    // Only a successful 3421 result is passed to AdHelper, with no intent.
                    AdHelper.onActivityEvent(this, null);
                }
                break;
        }
        // super runs for every request code, so attached fragments still receive their results.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 57: {
                // The retry callback is taken and cleared before the grant check, so a denial also
                // consumes it.
                UserManager.RetryCallback callback = DrumPadMachineApplication.getSignInRetryCallback();
                DrumPadMachineApplication.setSignInRetryCallback(null);
                // An empty grantResults array, as returned for an interrupted request, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UserManager.requestSignIn(this, true, callback);
                } else {
                    showLoginPrompt(this);
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStop may call SoundManager.release, so onStart repeats this check before sound is used
        // again.
        if (!SoundManager.isSoundPoolReady()) {
            SoundManager.initialize(this, 12);
        }

        // This uses the same guard as the unregister call in onDestroy, so each registration is
        // paired with its removal.
        if (DrumPadMachineApplication.initialized) {
            LocalBroadcastManager.getInstance(this).registerReceiver(dataReceiver, new IntentFilter("got_user_data"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!SoundManager.isSoundPoolReady()) {
            SoundManager.initialize(this, 12);
        }
        // If a preset is loaded but its streams are not, the preset is reapplied. If no preset is
        // loaded, the one saved under "cur_preset_id" is loaded, defaulting to "1".
        if (SoundManager.isPresetLoaded()) {
            if (!SoundManager.hasLoadedStreams()) {
                SoundManager.applyCurrentPreset(this);
            }
        } else {
            SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String currentPresetId = prefs.getString("cur_preset_id", "1");
            SoundManager.loadPreset(this, currentPresetId);
        }

        // Batch lifecycle calls are forwarded from onStart, onStop, onDestroy and onNewIntent.
        Batch.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;

        // A pending ad result is handled once on resume, and then the stored callbacks are
        // cleared.
        if (DrumPadMachineApplication.isCallbacksReady()) {
            AdHelper.handleAdResult(DrumPadMachineApplication.isPremium(), DrumPadMachineApplication.getPresetCallback(), this);
            DrumPadMachineApplication.clearCallbacks();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;
    }

    @Override
    protected void onStop() {
        Batch.onStop(this);
        super.onStop();

        // The active flag is false only after onBackPressed. In that case sound is kept and the
        // flag is restored for the next stop.
        if (DrumPadMachineApplication.isActive()) {
            if (SoundManager.isRecording()) {
                // stopped first, so the reset button reads "not recording"
                SoundManager.stopRecording();

                if (this instanceof MainActivity) {
                    ((MainActivity)this).resetRecordButton();
                }
            }

            SoundManager.scheduleAllVoiceFades();
            SoundManager.release();
        } else {
            DrumPadMachineApplication.setActive(true);
        }
    }

    @Override
    protected void onDestroy() {
        Batch.onDestroy(this);
        super.onDestroy();
        if (DrumPadMachineApplication.initialized) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(dataReceiver);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag before finish makes the coming onStop skip releasing sound.
        DrumPadMachineApplication.setActive(false);
        finish();
    }
}
