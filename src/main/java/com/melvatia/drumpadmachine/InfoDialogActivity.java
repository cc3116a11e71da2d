/*
 * A dialog-style screen previews one of three kinds of content, chosen in onCreate from the "type"
 * extra: a preset preview, a generic info dialog, or an app promotion. onCreate reads the preview
 * sources, loads the preview image on a worker thread through a cache file, builds description
 * buttons from JSON and labels the two dialog buttons. Audio preview players are rebuilt in every
 * onResume and released in every onPause. The result starts as RESULT_CANCELED. Only the positive
 * button on a preset preview replaces it with RESULT_OK and the preset extras; the other two types
 * open a link instead.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.PreviewPlayer;
import com.melvatia.drumpadmachine.ui.ScaleImageView;
import com.melvatia.drumpadmachine.ui.WeakDrawableSpan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoDialogActivity extends BaseCoinsActivity {

  /**
   * This one Intent is registered as the cancel result in onCreate and later filled with preset
   * extras. Whichever result is returned, it carries this object.
   */
  private Intent resultIntent = new Intent();
  /**
   * True when the preset is already downloaded. It picks the "open" label over "get", and it lets
   * the positive button work offline.
   */
  private boolean presetPurchased;
  // 0: preset preview, 1: info dialog, 2: app promotion
  private int previewType;
  /**
   * Read only for preset previews. It is parsed as an int for the unlock and ad checks.
   */
  private String presetId;
  /**
   * Becomes "" when a paid preset is already unlocked. It is returned to the caller as
   * "presetCost".
   */
  private String presetPrice;
  /**
   * Holds one or two players, rebuilt on every resume. It stays null while no audio URL has been
   * given.
   */
  private ArrayList<PreviewPlayer> audioPlayers;
  /**
   * Set when a player's playback ends. The other player's onPlayBegin stops this one.
   */
  private PreviewPlayer activeAudioPlayer;

  @SuppressWarnings("ResourceType")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Makes the hardware volume keys adjust the music stream while this dialog has focus.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    setContentView(R.layout.activity_info_dialog);
    // When offline, the spinner is hidden from the start. The image can still come from the cache
    // file.
    if (!PresetUtils.isNetworkAvailable(this)) {
      findViewById(R.id.imagePreviewProgressBar).setVisibility(View.GONE);
    }
    ScaleImageView imagePreview = (ScaleImageView) findViewById(R.id.imagePreview);
    imagePreview.setScales(1, 1);
    // The default result, so back, close and the early finish on bad preset JSON all report
    // RESULT_CANCELED.
    setResult(Activity.RESULT_CANCELED, resultIntent);
    final Intent intent = this.getIntent();
    // The "type" extra must be present, since switching on a null String throws. An unrecognised
    // value leaves previewType at 0, the preset-preview path.
    switch (intent.getStringExtra("type")) {
      case "presetPreview":
        previewType = 0;
        break;
      case "showInfoDialog":
        previewType = 1;
        break;
      case "promoteApp":
        previewType = 2;
        break;
    }
    String imageSource = null;
    String videoSource = null;
    Bundle previewBundle = null;
    if (previewType == 0) {
      presetId = intent.getStringExtra("id");
      presetPrice = intent.getStringExtra("price");
      imageSource = intent.getStringExtra("imagePreview1");
      videoSource = intent.getStringExtra("videoPreview1");
      try {
        // If "jPreset" cannot be parsed, the screen closes with the cancel result, and the return
        // skips all further setup.
        presetPurchased = PresetUtils.isPresetDownloaded(this, new JSONObject(intent.getStringExtra("jPreset")));
      } catch (JSONException x) {
        finish();
        return;
      }
    } else {
      // Types 1 and 2 read everything from the "previewParams" bundle. It is used without a null
      // check, so it must be supplied.
      previewBundle = intent.getBundleExtra("previewParams");
      imageSource = previewBundle.getString("image1");
      videoSource = previewBundle.getString("video1");
    }
    if (imageSource != null) {
      final String finalImageSrc = imageSource;
      final String finalVideoSrc = videoSource;
      // Network and disk work run off the UI thread. Every view change is posted back to it.
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            URL url = new URL(finalImageSrc);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The cache file is named by the MD5 of the URL, so a repeat visit to the same image
            // URL reads the file instead of downloading.
            String fileName = PresetUtils.md5(finalImageSrc);
            File file = new File(getCacheDir(), fileName);
            final Bitmap bitmap;
            // A cached copy is decoded as stored. A fresh download is scaled to the screen's width
            // in pixels, then saved as PNG.
            if (file.exists()) {
              bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            } else {
              bitmap = PresetUtils.downloadScaledBitmap(url, metrics.widthPixels);
              // Only a successfully downloaded bitmap is cached. A failed write still shows the
              // image.
              if (bitmap != null) {
                try {
                  FileOutputStream fos = new FileOutputStream(file);
                  bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                  fos.close();
                } catch (IOException e) {
                }

              }
            }
            // This runs even if the bitmap is null, so the spinner is always removed once the
            // attempt completes without a malformed URL.
            imagePreview.post(new Runnable() {
              @Override
              public void run() {
                imagePreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imagePreview.setImageBitmap(bitmap);
                View progress = findViewById(R.id.imagePreviewProgressBar);
                ViewGroup container = (ViewGroup) findViewById(R.id.imagePreviewContainer);
                container.removeView(progress);
              }
            });
            final View view = findViewById(R.id.playVideoIcon);
            // The play icon appears only after the image attempt, and only when a video URL
            // exists.
            if (finalVideoSrc != null) {
              view.post(new Runnable() {
                @Override
                public void run() {
                  view.setVisibility(View.VISIBLE);
                }
              });
            }
          } catch (MalformedURLException m) {
          }

        }
      }).start();
    }
    // The tap-to-play listener depends only on the video URL, not on whether an image was given.
    if (videoSource != null) {
      final String finalVideoSource = videoSource;
      imagePreview.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // When offline, a popup is shown instead of launching the video viewer.
          if (!PresetUtils.isNetworkAvailable(v.getContext())) {
            PresetUtils.showPopupFull(v.getContext(), R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
          } else {
            Intent vIntent = new Intent(Intent.ACTION_VIEW);
            vIntent.setData(Uri.parse(finalVideoSource));
            startActivity(vIntent);
            overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
          }
        }
      });
    }
    Button buttonOK = (Button) findViewById(R.id.buttonPositive);
    Button buttonCancel = (Button) findViewById(R.id.buttonNegative);
    if (previewType == 0) {
      PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), "Preset Info");
      try {
        // If the description JSON fails to parse, the remaining description items and the unlock
        // check are skipped. The buttons are still labelled below.
        JSONObject presetDescription = new JSONObject(intent.getStringExtra("presetDescr"));
        if (presetDescription.has("extraDescription")) {
          addDescriptionItems(presetDescription.getJSONArray("extraDescription"), (ViewGroup) findViewById(R.id.preset_description));
        }
        if (presetDescription.has("middleDescription")) {
          JSONArray items = presetDescription.getJSONArray("middleDescription");
          ViewGroup descriptionParent = (ViewGroup) findViewById(R.id.middle_description_parent);
          addDescriptionItems(items, descriptionParent);
        }
        // An unlocked paid preset is offered like a free one.
        if (presetPrice != null && !presetPrice.isEmpty()) {
          // Example: price "150" for an unlocked preset becomes "". A price of "0" is never
          // altered.
          if (!presetPrice.equals("0") && PresetUtils.isPresetUnlocked(this, Integer.parseInt(presetId)))
            presetPrice = "";
        }
      } catch (JSONException e) {
      }
      // presetPrice must be non-null here. Any one of these conditions gives the free-style
      // labels: an empty price, an available ad for the preset, or an option-name id.
      if (presetPrice.isEmpty() || AdHelper.isAdAvailable(this, Integer.parseInt(presetId)) || PresetUtils.isOptionName(presetId)) {
        if (presetPurchased || PresetUtils.isOptionName(presetId))
          buttonOK.setText(R.string.open);
        else
          buttonOK.setText(R.string.get);
        buttonCancel.setText(R.string.close);
      } else {
        // The text ends in two spaces, and the coin span covers only the last one. Example: price
        // "150" gives "<buy_for> 150" followed by a space and then the icon.
        String buyText = getResources().getString(R.string.buy_for) + " " + presetPrice + "  ";
        SpannableStringBuilder buyLabel = new SpannableStringBuilder(buyText);
        buyLabel.setSpan(new WeakDrawableSpan(this, R.drawable.coin_wallet),
            buyText.length() - 1, buyText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        buttonOK.setText(buyLabel, TextView.BufferType.SPANNABLE);
        buttonCancel.setText(R.string.no_thanks);
      }
    } else {
      // The layout's default labels stay unless the bundle supplies its own.
      if (previewBundle.containsKey("okButtonText"))
        buttonOK.setText(previewBundle.getString("okButtonText"));
      if (previewBundle.containsKey("cancelButtonText"))
        buttonCancel.setText(previewBundle.getString("cancelButtonText"));
      PresetUtils.trackScreen(DrumPadMachineApplication.getInstance(), "Info Dialog");
    }
    // Touching outside no longer closes the dialog (API 11 and up), so it ends only through a
    // button or back.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      setFinishOnTouchOutside(false);
    }
  }

  /**
   * Appends one view per JSON item to the parent. Only "Button" and "ButtonsRow" types produce
   * views. A malformed item is skipped without stopping the loop.
   */
  private void addDescriptionItems(JSONArray items, ViewGroup descriptionParent) {
    JSONObject item;
    for (int i = 0; i < items.length(); i++) {
      try {
        item = items.getJSONObject(i);
        LayoutInflater inflater = getLayoutInflater();
        switch (item.getString("type")) {
          case "Button":
            final String actionId = item.getString("action");
            // Because && binds tighter than ||, two cases are skipped on a preset preview: a
            // "getApp" button once the preset is unlocked, and a "Tutorial" "openLink" button
            // while it is still locked and the list has more than one item.
            if (previewType == 0 && (actionId.equals("getApp") && PresetUtils.isPresetUnlocked(descriptionParent.getContext(), Integer.parseInt(presetId)) ||
                    actionId.equals("openLink") && item.getString("text").equalsIgnoreCase("Tutorial") && items.length() > 1 &&
                            !PresetUtils.isPresetUnlocked(descriptionParent.getContext(), Integer.parseInt(presetId)))) {
              continue;
            }
            // Inflating with a root attaches the view and returns the root, so the new view is
            // fetched as the parent's last child.
            inflater.inflate(R.layout.preset_preview_action_button, descriptionParent);
            View buttonParent = descriptionParent.getChildAt(descriptionParent.getChildCount() - 1);
            Button button = (Button) buttonParent.findViewById(R.id.actionButton);
            button.setText(item.getString("text"));
            PresetUtils.setBannerAction(this, button, item);
            break;
          case "ButtonsRow":
            inflater.inflate(R.layout.preset_preview_row, descriptionParent);
            // The new row is the last child, as for "Button".
            ViewGroup parent = (ViewGroup) descriptionParent.getChildAt(descriptionParent.getChildCount() - 1);
            final JSONArray buttons = item.getJSONArray("buttons");
            for (int j = 0; j < buttons.length(); j++) {
              // Reuses the item variable for each row entry. Only "ImageButton" entries produce
              // views.
              item = buttons.getJSONObject(j);
              switch (item.getString("type")) {
                case "ImageButton":
                  inflater.inflate(R.layout.preset_preview_action_image_button, parent);
                  ImageButton btn = (ImageButton) parent.getChildAt(parent.getChildCount() - 1);
                  // These choose the segment shape: the first entry gets the left background, the
                  // last the right, and the rest the centre. A single-button row gets the left
                  // one, because j == 0 is checked first.
                  if (j == 0) btn.setBackgroundResource(R.drawable.button_left_bg);
                  else if (j == buttons.length() - 1)
                    btn.setBackgroundResource(R.drawable.button_right_bg);
                  else btn.setBackgroundResource(R.drawable.button_center_hor_bg);
                  setSocialIcon(btn, item.getString("icon"));
                  PresetUtils.setBannerAction(this, btn, item);
                  break;
              }
            }
            break;
        }
      } catch (JSONException x) {
      }
    }
  }

  /**
   * Maps an icon name to its drawable. An unknown name leaves the layout's default image.
   */
  private void setSocialIcon(ImageButton button, String iconName) {
    switch (iconName) {
      case "facebook":
        button.setImageResource(R.drawable.icon_preset_preview_facebook);
        break;
      case "soundcloud":
        button.setImageResource(R.drawable.icon_preset_preview_soundcloud);
        break;
      case "twitter":
        button.setImageResource(R.drawable.icon_preset_preview_twitter);
        break;
      case "beatport":
        button.setImageResource(R.drawable.icon_preset_preview_beatport);
        break;
      case "mattaofficial":
        button.setImageResource(R.drawable.icon_preset_preview_mattaofficial);
        break;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Players are rebuilt on every resume because onPause released them.
    startAudioPreviews();
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (audioPlayers != null) {
      for (PreviewPlayer player : audioPlayers) {
        // Releases each player against this window. This pairs with the rebuild in onResume.
        player.release(getWindow());
      }
    }
  }

  /**
   * Reads one or two URLs and titles, from intent extras for a preset preview or from
   * "previewParams" otherwise, and binds each player to its layout slot.
   */
  private void startAudioPreviews() {
    Intent intent = getIntent();
    String url1, url2;
    Bundle previewParams = null;
    if (previewType == 0) {
      url1 = intent.getStringExtra("audioPreview1URL");
    } else {
      previewParams = intent.getBundleExtra("previewParams");
      url1 = previewParams.getString("audio1URL");
    }
    // With no first URL, both player views are hidden; a second URL is ignored without a first.
    if (url1 != null) {
      if (previewType == 0)
        url2 = intent.getStringExtra("audioPreview2URL");
      else
        url2 = previewParams.getString("audio2URL");
      if (url2 != null) {
        // The list is sized to the number of URLs, one or two.
        audioPlayers = new ArrayList<>(2);
      } else {
        audioPlayers = new ArrayList<>(1);
      }
      ViewGroup container = (ViewGroup) findViewById(R.id.audioPreview1);
      String title1;
      if (previewType == 0)
        title1 = intent.getStringExtra("audioPreview1Name");
      else
        title1 = previewParams.getString("audio1Name");
      audioPlayers.add(new PreviewPlayer(url1, title1, container, getWindow()));
      if (url2 != null) {
        container = (ViewGroup) findViewById(R.id.audioPreview2);
        String title2;
        if (previewType == 0)
          title2 = intent.getStringExtra("audioPreview2Name");
        else
          title2 = previewParams.getString("audio2Name");
        audioPlayers.add(new PreviewPlayer(url2, title2, container, getWindow()));
        // With two players, each one's listener stops the last-finished player when a different
        // player starts.
        for (final PreviewPlayer player : audioPlayers) {
          player.setListener(new PreviewPlayer.PlaybackListener() {
            @Override
            public void onPlayBegin() {
              if (activeAudioPlayer != null && !player.equals(activeAudioPlayer)) {
                activeAudioPlayer.stop(getWindow());
              }
            }

            @Override
            public void onPlayEnd() {
              activeAudioPlayer = player;
            }
          });
        }
        // Each player is given the other as its next player.
        audioPlayers.get(0).setNextPlayer(audioPlayers.get(1));
        audioPlayers.get(1).setNextPlayer(audioPlayers.get(0));
      } else {
        // A single player loops, and the unused second slot is hidden (kept for the next resume).
        audioPlayers.get(0).setLooping(true);
        ViewGroup content = (ViewGroup) findViewById(R.id.preview_preset_content);
        View extraPlayer = content.findViewById(R.id.audioPreview2);
        extraPlayer.setVisibility(View.GONE);
      }
    } else {
      // No first URL, so both player slots are hidden.
      ViewGroup content = (ViewGroup) findViewById(R.id.preview_preset_content);
      View audioPlayer1 = content.findViewById(R.id.audioPreview1);
      View audioPlayer2 = content.findViewById(R.id.audioPreview2);
      audioPlayer1.setVisibility(View.GONE);
      audioPlayer2.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // A recreated dialog closes at once instead of rebuilding its state.
    finish();
  }

  public void positiveButtonClick(View view) {
    // Every path finishes the screen, except the offline return for a preset that still needs
    // downloading.
    switch (previewType) {
      case 0:
        // Going offline blocks only presets that are neither downloaded nor option names.
        if (!PresetUtils.isNetworkAvailable(this) && !presetPurchased && !PresetUtils.isOptionName(presetId)) {
          PresetUtils.showPopupFull(this, R.string.no_connection, R.string.check_connection, -1, R.string.ok, -1, false, -1);
          return;
        }
        // The caller receives the id, the possibly cleared price, and the name and description
        // from the original intent.
        resultIntent.putExtra("presetId", presetId);
        resultIntent.putExtra("presetCost", presetPrice);
        resultIntent.putExtra("presetName", getIntent().getStringExtra("presetName"));
        resultIntent.putExtra("presetDescr", getIntent().getStringExtra("presetDescr"));
        setResult(Activity.RESULT_OK, resultIntent);
        break;
      case 1:
        String url;
        url = getIntent().getBundleExtra("previewParams").getString("okButtonLink");
        Intent vIntent = new Intent(Intent.ACTION_VIEW);
        vIntent.setData(Uri.parse(url));
        // The link opens in a separate new task.
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(vIntent);
        break;
      case 2:
        Bundle extras = getIntent().getBundleExtra("previewParams");
        // store-specific links; the store index is fixed, so the default link is used
        switch (0) {
          case 1:
            url = extras.getString("okButtonLinkAmazon");
            break;
          case 2:
            url = extras.getString("okButtonLinkYandex");
            break;
          case 3:
            url = extras.getString("okButtonLinkAptoide");
            break;
          default:
            url = extras.getString("okButtonLink");
        }
        // Falls back to the default link when the store-specific key is absent.
        if (url == null) {
          url = extras.getString("okButtonLink");
        }
        vIntent = new Intent(Intent.ACTION_VIEW);
        vIntent.setData(Uri.parse(url));
        vIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(vIntent);
        break;
    }
    finish();
  }

  public void cancel(View view) {
    // The screen finishes first. The interstitial is then requested with this activity as context,
    // but only when rating is enabled.
    finish();
    if (DrumPadMachineApplication.isRatingEnabled())
      AdHelper.showInterstitial(this);
  }

  @Override
  public void onBackPressed() {
    // Back behaves exactly like the cancel button, including the interstitial.
    cancel(null);
  }

}
