/*
 * Hosts one menu screen, chosen by the byte "type" extra (default 7). Presets, store and inner
 * presets use MenuFragment, the profile uses SettingsFragment, and a preset preview uses
 * PresetInfoFragment. The fragment is added only on first creation. The type is saved and
 * restored, so the banner flipper and back behaviour survive recreation. When the application is
 * initialized, onStart fills the coin indicator and refreshes any unsaved purchases. A store
 * opened from the indicator returns its OK result, which this screen forwards to its own caller
 * before finishing.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.view.View;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;

import java.lang.ref.WeakReference;

public class InnerScreenActivity extends BaseCoinsActivity {
  // 1: presets, 3: profile, 5: store, 7: inner presets, 10: preset preview
  byte screenType;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_inner_screen);
    // Cancel is the default, unless a forwarded store result replaces it.
    setResult(Activity.RESULT_CANCELED);
    // On recreation the fragment manager restores the fragment itself, so only the type is read
    // back.
    if (savedInstanceState == null) {
      screenType = getIntent().getByteExtra("type", (byte) 7);
      switch (screenType) {
        case 5:
        case 1:
          // The store and presets screens share this branch. setViewType is called before commit,
          // so the fragment has its type before it is attached.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.getWindow().setAllowReturnTransitionOverlap(true);
          MenuFragment presetsFragment = new MenuFragment();
          FragmentManager fragmentManager = getSupportFragmentManager();
          FragmentTransaction transaction = fragmentManager.beginTransaction();
          transaction.add(R.id.menuContentParent, presetsFragment);
          presetsFragment.setViewType(screenType);
          transaction.commit();
          break;
        case 7:
          // Inner presets use the same fragment on a dark background, using the theme-aware
          // getColor on API 23 and up.
          View topLevel = findViewById(R.id.menuContentParent);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            topLevel.setBackgroundColor(getResources().getColor(R.color.main_bg_dark, null));
          else
            //noinspection deprecation
            topLevel.setBackgroundColor(getResources().getColor(R.color.main_bg_dark));
          MenuFragment presetsInnerFragment = new MenuFragment();
          FragmentManager fragmentManagerInner = getSupportFragmentManager();
          FragmentTransaction transactionInner = fragmentManagerInner.beginTransaction();
          transactionInner.add(R.id.menuContentParent, presetsInnerFragment);
          presetsInnerFragment.setViewType(screenType);
          transactionInner.commit();
          break;
        case 3:
          SettingsFragment settingsFragment = new SettingsFragment();
          FragmentManager fragmentManagerProfile = getSupportFragmentManager();
          FragmentTransaction transactionProfile = fragmentManagerProfile.beginTransaction();
          transactionProfile.add(R.id.menuContentParent, settingsFragment);
          transactionProfile.commit();
          // Only the profile screen sets its own title.
          TextView title = (TextView) findViewById(R.id.menuTitle);
          title.setText(R.string.profile);
          break;
        case 10:
          // The preset preview fades in on API 21 and up. Its fragment is built from the "data"
          // bundle.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.getWindow().setAllowEnterTransitionOverlap(true);
            this.getWindow().setEnterTransition(new Fade(Fade.IN));
          }
          View topLevelInner = findViewById(R.id.menuContentParent);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            topLevelInner.setBackgroundColor(getResources().getColor(R.color.main_bg_dark, null));
          else
            //noinspection deprecation
            topLevelInner.setBackgroundColor(getResources().getColor(R.color.main_bg_dark));
          PresetInfoFragment presetInfoFragmentInner = PresetInfoFragment.newInstance(getIntent().getBundleExtra("data"));
          FragmentManager fragmentManagerPresetInfoInner = getSupportFragmentManager();
          FragmentTransaction transactionPresetInfoInner = fragmentManagerPresetInfoInner.beginTransaction();
          transactionPresetInfoInner.add(R.id.menuContentParent, presetInfoFragmentInner);
          transactionPresetInfoInner.commit();
          break;
      }
      // The screen is tracked only on first creation, not after recreation.
      PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), MainActivity.getScreenName(screenType));
    } else {
      // A missing key gives 0, which matches no banner case below.
      screenType = savedInstanceState.getByte("type", (byte) 0);
    }
    // Runs after both branches, so the banners are rebuilt after recreation too.
    switch (screenType) {
      case 1:
        PresetUtils.createTopBannersFlipper(this, "banners_presets.json");
        break;
      case 5:
        PresetUtils.createTopBannersFlipper(this, "banners_store.json");
        break;
    }
    // An initialized app shows the wallet back button and the coin indicator. Otherwise only the
    // plain back button stays.
    if (DrumPadMachineApplication.initialized) {
      findViewById(R.id.button_back_no_wallet).setVisibility(View.GONE);
    } else {
      findViewById(R.id.coins_indicator).setVisibility(View.GONE);
      findViewById(R.id.button_back_wallet).setVisibility(View.GONE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (DrumPadMachineApplication.initialized) {
      // When user data is loaded, the indicator text is filled right away, before any refresh.
      if (UserManager.isUserDataLoaded()) {
        showCoinsIndicator(this);
        TextView coinsCount = (TextView) findViewById(R.id.coinsCount);
        coinsCount.setText(Integer.toString(DrumPadMachineApplication.getSessionCount()));
        SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A pending "unsaved_purchases" entry in "prefs" starts the coin animation and a refetch.
        // On success the data is applied and the count is updated; a failure changes nothing here.
        if (settings.contains("unsaved_purchases")) {
          UserManager.showCoinsAnimation(true, this);
          UserManager.fetchUserData(new UserManager.RetryCallback() {
            @Override
            void onSuccess(String response) {
              applyUserData(response, InnerScreenActivity.this);
              updateCoinsCount(InnerScreenActivity.this);
            }

            @Override
            void onFailure() {
            }
          }, new WeakReference<Activity>(this));
        }
      } else {
        // Without loaded user data, the login prompt is shown instead of the coins.
        showLoginPrompt(this);
      }
      AdHelper.onStartApp(this);
    }
  }

  public void backPressed(View v) {
    onBackPressed();
  }

  @Override
  public void onBackPressed() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and up, the preview screen fades out and finishes after its transition, skipping
      // the slide animation below.
      if (screenType == 10) {
        getWindow().setReturnTransition(new Fade(Fade.OUT));
        DrumPadMachineApplication.setActive(false);
        finishAfterTransition();
        return;
      }
    }
    super.onBackPressed();
    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (DrumPadMachineApplication.initialized) {
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that onCreate can restore the banners and back behaviour after recreation.
    outState.putByte("type", screenType);
  }

  /**
   * Opens another instance of this screen with the given type. A negative requestCode starts it
   * without expecting a result.
   */
  void launchScreen(byte type, int requestCode) {
    DrumPadMachineApplication.setActive(false);
    Intent intent = new Intent(this, InnerScreenActivity.class);
    intent.putExtra("type", type);
    if (requestCode >= 0) {
      startActivityForResult(intent, requestCode);
    } else {
      startActivity(intent);
    }
    overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // The store launched from the coin indicator uses this code. Only an OK result is forwarded,
      // and this screen closes too, so the result passes up the chain.
      case 7861:
        if (resultCode == Activity.RESULT_OK) {
          setResult(Activity.RESULT_OK, data);
          DrumPadMachineApplication.setActive(false);
          finish();
        }
        break;
      case 24861:
        // Purchase results under this code are handed to BaseDrumPadActivity only when they are
        // OK.
        if (resultCode == RESULT_OK)
          BaseDrumPadActivity.handlePurchaseResult(data, this);
        break;
    }
  }

  /**
   * Without user data, it shows the offline popup or starts sign-in. With data, it opens the
   * store, unless this screen was itself launched as the store.
   */
  public void coinsIndicatorClick(View view) {
    if (!UserManager.isUserDataLoaded()) {
      if (!PresetUtils.isNetworkAvailable(this)) {
        PresetUtils.showPopupFull(this, R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
      } else {
        showCoinsLoading(this);
        restorePurchases(this, null);
      }
    } else {
      if (getIntent().getByteExtra("type", (byte) 7) != 5) {
        launchScreen((byte) 5, 7861);
      }
    }
  }

  /**
   * Static so that other activities can reuse it. On success it applies the user data and updates
   * the count, then calls the optional callback, which may be null. On failure it shows the login
   * prompt.
   */
  static void restorePurchases(final Activity activity, final UserManager.RetryCallback callback) {
    UserManager.requestSignIn(activity, true, new UserManager.RetryCallback() {
      @Override
      public void onSuccess(String response) {
        applyUserData(response, activity);
        updateCoinsCount(activity);
        if (callback != null) callback.onSuccess(response);
      }

      @Override
      public void onFailure() {
        showLoginPrompt(activity);
      }
    });
  }
}
