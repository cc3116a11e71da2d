/*
 * Shared static helpers for a drum-pad app. They load the preset catalogue as JSON, preferring a
 * saved file in internal storage and falling back to a bundled raw resource. They track which
 * presets are new, opened, unlocked, purchased or downloaded through the "prefs" SharedPreferences
 * file, and they launch popups, wait dialogs, store pages and links through Intents. Banner JSON
 * objects reach createBannerAction from createTopBannersFlipper's adapter or from setBannerAction;
 * createBannerAction turns each "action" key into an Action, and bindBannerAction runs that Action
 * on click. The static unlockedPresetIds list is a cache that every caller of isPresetUnlocked
 * shares, including the background thread started by updateNewPresetsAmount.
 */
package com.melvatia.drumpadmachine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.ui.BannerPagerAdapter;
import com.melvatia.drumpadmachine.ui.TopBannerViewPager;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members and nested types, so it is used through its
 * static methods and is not instantiated directly.
 */
public abstract class PresetUtils {
    /**
     * Log tag for the stream-close and parsing errors reported below.
     */
    private static final String TAG = PresetUtils.class.getSimpleName();

    /**
     * Passed to the wait dialog. onConfirm runs after the dialog's cancel button has cancelled the
     * dialog.
     */
    public interface Callback {

        void onConfirm();
    }

    interface Listener {

        void onSuccess();

        void onFailure();
    }

    /**
     * Returns a fresh list on every call, so callers may change it freely. The four ids are in
     * ascending coin amount.
     */
    static ArrayList<String> getProductIds() {
        ArrayList<String> productIds = new ArrayList<>(4);
        productIds.add("drumpadmachine.get200coins");
        productIds.add("drumpadmachine.get600coins");
        productIds.add("drumpadmachine.get2500coins");
        productIds.add("drumpadmachine.get6500coins");
        return productIds;
    }

    static String[] getOptionNames() {
        return AdHelper.getPresetIds();
    }

    public static String[] getAllOptionNames() {
        return AdHelper.getPresetNames();
    }

    public static boolean isOptionName(String str) {
        return AdHelper.isDefaultPresetId(str);
    }

    /**
     * Returns the "presets" object of the saved config when it parses. If the saved file is
     * missing or unreadable (an exception) or lacks a "presets" object (parsePresets gives null),
     * it returns the bundled raw config instead. The result is null only when the raw copy also
     * fails to parse.
     */
    public static JSONObject loadPresetsConfig(Context ctx) {
        JSONObject presets;
        FileInputStream fis = null;
        try {
            //try to read file
            fis = new FileInputStream(new File(ctx.getFilesDir() + "/presets_config"));
            //try to parse json
            presets = parsePresets(fis);
            //if this file was corrupted
            if (presets == null) {
                // Corrupted or incomplete saved data is replaced by the bundled copy for this call
                // only; the file on disk is left as it is.
                presets = loadPresetsFromRaw(ctx);
            }
        } catch (Exception e) {
            // This also covers the usual first-run case, where the saved file does not exist yet
            // and the FileInputStream constructor throws FileNotFoundException.
            presets = loadPresetsFromRaw(ctx);
        } finally {
            // fis stays null when the constructor threw, so only a stream that was really opened
            // gets closed, on both the success and fallback paths.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Log.e(TAG, "getJSONPresets() close stream error" + e.toString());
                }
            }
        }
        return presets;
    }

    static JSONObject loadPresetsFromRaw(Context ctx) {
        // The bundled raw resource ships with the app, so it can serve as the last fallback.
        InputStream is = ctx.getResources().openRawResource(R.raw.presets_config_v7);
        // parsePresets never throws; a bad resource shows up as a null return passed straight to
        // the caller.
        JSONObject json = parsePresets(is);
        try {
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "getJSONPresetsFromAssets() close stream error" + e.toString());
        }
        return json;
    }

    /**
     * Reads the whole stream into memory in 1 KB chunks, decodes it as UTF-8 and returns only its
     * "presets" sub-object. Any read error, invalid JSON or missing "presets" key gives null
     * instead of an exception. The stream is not closed here, so each caller closes its own.
     */
    private static JSONObject parsePresets(InputStream input) {
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            // read returns -1 at end of stream and may fill less than the whole buffer, so only
            // count bytes are copied each time.
            while ((count = input.read(buffer)) != -1) {
                builder.write(buffer, 0, count);
            }
            // Decoding the full byte buffer at once avoids splitting a multi-byte UTF-8 character
            // across two 1 KB chunks.
            JSONObject json = new JSONObject(builder.toString("UTF-8"));
            return json.getJSONObject("presets");
        } catch (Exception e) {
            return null;
        }
    }

    //@return JSONObject with preset structure, throws JSONException if there is no preset with such id
    public static JSONObject getPreset(Context ctx, String presetId) throws JSONException {
        // Reads and parses the whole config again on every call, so callers that need many presets
        // should load the config once and look ids up in it.
        JSONObject presets = loadPresetsConfig(ctx);
        return presets.getJSONObject(presetId);
    }

    /**
     * Maps names to ids: blue 0, purple 1, green 2, yellow 3, red 4. Any other name, including a
     * different case such as "Red", keeps the starting value 0, so it counts as blue.
     */
    public static byte colorNameToId(String color) {
        byte colorId = 0;
        if (color.equals("blue")) {
            colorId = 0;
        } else if (color.equals("green")) {
            colorId = 2;
        } else if (color.equals("yellow")) {
            colorId = 3;
        } else if (color.equals("purple")) {
            colorId = 1;
        } else if (color.equals("red")) {
            colorId = 4;
        }
        return colorId;
    }

    /**
     * Inverse of colorNameToId. The default label shares the blue branch, so any byte outside 0 to
     * 4, for example 7 or -1, also gives "blue".
     */
    public static String colorIdToName(byte colorId) {
        String color;
        switch (colorId) {
            case 0:
            default:
                color = "blue";
                break;
            case 1:
                color = "purple";
                break;
            case 2:
                color = "green";
                break;
            case 3:
                color = "yellow";
                break;
            case 4:
                color = "red";
                break;
        }
        return color;
    }

    //method to identify and return absolute path to preset directory if it's external storage
    static public String getPresetDirectory(Context context, String presetId) {
        // App-specific external directory under Downloads. The platform returns null when shared
        // storage is not available, and that null is passed on to the caller.
        File file = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // The trailing slash lets callers append a file name directly. Preset id "12" gives
        // ".../12/".
        return (file == null) ? null : file.getAbsolutePath() + "/" + presetId + "/";
    }

    /**
     * Returns true whenever the system reports an active default network; the NetworkInfo's
     * connected state is not inspected. A null context gives false without querying the service.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Parses the first line as an int. Any failure gives 1: a missing file, an empty file
     * (readLine returns null, so parseInt throws), or text that is not a plain integer such as "
     * 3". A file holding "3" gives 3. isPresetDownloaded compares this against the config version.
     */
    public static int readVersionFile(File versionFile) {
        int versionFromFile;
        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(versionFile));
            String line = bufferedReader.readLine();
            bufferedReader.close();
            versionFromFile = Integer.parseInt(line);
        } catch (Exception e) {
            versionFromFile = 1;
        }
        return versionFromFile;
    }

    /**
     * Returns the lowercase hex MD5 of the string's default-charset bytes, or "" if hashing fails.
     * BigInteger with signum 1 treats the digest as positive, so no minus sign appears.
     */
    static String md5(String in) {
        String digest = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(in.getBytes());
            digest = new BigInteger(1, digester.digest()).toString(16);
            // toString(16) drops leading zero digits. A digest whose first byte is 0x0a yields 31
            // characters, and one "0" is prepended to restore the fixed 32-character width.
            while (digest.length() < 32) {
                digest = "0" + digest;
            }
        } catch (Exception e) {
            Log.e(TAG, "generateMD5() error" + e.toString());
        }
        return digest;
    }

    /**
     * Single-button, non-cancelable popup. The first -1 marks no additional text, the second -1
     * marks no negative button, and the last -1 is the request code, so the popup is started
     * without expecting a result.
     */
    static void showPopupSimple(Context context, int titleStringId, int textStringId, int positiveButtonTextId) {
        showPopupFull(context, titleStringId, textStringId,
                -1, positiveButtonTextId, -1,
                false, -1);
    }

    /**
     * Context-only entry point; it forwards with no extra Bundle, so the popup's "extraValues"
     * extra is null.
     */
    public static void showPopupFull(Context context, int titleId,
                                     int mainTextId, int additionalTextId,
                                     int positiveButtonTextId, int negativeButtonTextId,
                                     boolean cancelable, int requestCode) {
        showPopupForTarget(context, titleId, mainTextId, additionalTextId,
                positiveButtonTextId, negativeButtonTextId,
                cancelable, requestCode, null);
    }

    /**
     * With an Activity target, any requestCode other than -1 delivers the popup's result to that
     * activity's onActivityResult.
     */
    static void showActivityPopup(Activity activity, int titleId,
                                  int mainTextId, int additionalTextId,
                                  int positiveButtonTextId, int negativeButtonTextId,
                                  boolean cancelable, int requestCode) {
        showPopupForTarget(activity, titleId, mainTextId, additionalTextId,
                positiveButtonTextId, negativeButtonTextId,
                cancelable, requestCode, null);
    }

    /**
     * With a Fragment target, the result for a requestCode other than -1 goes to the fragment's
     * onActivityResult, and the fragment's host activity supplies the Context.
     */
    static void showFragmentPopup(Fragment fragment, int titleId,
                                  int mainTextId, int additionalTextId,
                                  int positiveButtonTextId, int negativeButtonTextId,
                                  boolean cancelable, int requestCode) {
        showPopupForTarget(fragment, titleId, mainTextId, additionalTextId,
                positiveButtonTextId, negativeButtonTextId,
                cancelable, requestCode, null);
    }

    /**
     * Resolves a Context from the target, turns the resource ids into strings, then hands off to
     * showPopupMessage with the fixed popup layout. The title and main text are always looked up,
     * so they must be valid string ids. For the three optional texts, 0 or -1 means none.
     */
    static void showPopupForTarget(Object targetObject, int titleId,
             int mainTextId, int additionalTextId,
             int positiveButtonTextId, int negativeButtonTextId,
             boolean cancelable, int requestCode, Bundle extraValues) {

        Context context;
        if (targetObject instanceof Context) {
            context = (Context) targetObject;
        } else if (targetObject instanceof Fragment) {
            // A Fragment is not a Context, so its host activity is used for resources and for
            // building the Intent.
            context = ((Fragment) targetObject).getActivity();
        } else {
            // Any target other than a Context or a Fragment is silently ignored.
            return;
        }
        String title = context.getResources().getString(titleId);
        String mainText = context.getResources().getString(mainTextId);
        // Both 0 and -1 are treated as no resource, so callers may use either to omit the extra
        // line.
        String additionalText = (additionalTextId == 0 || additionalTextId == -1) ?
                null : context.getResources().getString(additionalTextId);
        String positiveButtonText = (positiveButtonTextId == 0 || positiveButtonTextId == -1) ?
                null : context.getResources().getString(positiveButtonTextId);
        String negativeButtonText = (negativeButtonTextId == 0 || negativeButtonTextId == -1) ?
                null : context.getResources().getString(negativeButtonTextId);

        int layoutId = R.layout.popup_message;
        showPopupMessage(targetObject, title, mainText, additionalText,
                positiveButtonText, negativeButtonText,
                cancelable, requestCode, extraValues, layoutId);
    }

    /**
     * Packs the texts, layout id, cancel flag and extra Bundle into an Intent for PopupMessage. It
     * chooses how to start it from the target's type and from whether a result is wanted.
     */
    static void showPopupMessage(Object targetObject, String title, String mainText,
             String additionalText, String positiveButtonText, String negativeButtonText,
             boolean cancelable, int requestCode, Bundle extraValues, int layoutId) {

        Context context;
        if (targetObject instanceof Context) {
            context = (Context) targetObject;
        } else if (targetObject instanceof Fragment) {
            context = ((Fragment) targetObject).getActivity();
        } else {
            return;
        }

        Intent intent = new Intent(context, PopupMessage.class);
        intent.putExtra("layout", layoutId);
        intent.putExtra("header", title);
        intent.putExtra("message", mainText);
        // Null or empty optional texts are left out of the Intent entirely, so the receiving
        // screen finds those extras absent rather than empty.
        if (additionalText != null && !additionalText.isEmpty())
            intent.putExtra("clarificationMessage", additionalText);
        if (positiveButtonText != null && !positiveButtonText.isEmpty())
            intent.putExtra("okButtonText", positiveButtonText);
        if (negativeButtonText != null && !negativeButtonText.isEmpty())
            intent.putExtra("cancelButtonText", negativeButtonText);
        // The cancelable argument becomes the "showCancelButton" flag rather than a dialog-level
        // setting.
        intent.putExtra("showCancelButton", cancelable);
        intent.putExtra("extraValues", extraValues);

        // -1 is the "no result wanted" marker used by every wrapper above.
        if (requestCode != -1) {
            // Activity is tested before falling back to a plain Context, because an Activity is
            // also a Context. Only an Activity or a Fragment can receive onActivityResult.
            if (targetObject instanceof Activity) {
                ((Activity) targetObject).startActivityForResult(intent, requestCode);
            } else if (targetObject instanceof Fragment) {
                ((Fragment) targetObject).startActivityForResult(intent, requestCode);
            } else {
                // A non-Activity Context, such as the application, cannot start an activity
                // outside a task, so NEW_TASK is added. The request code is dropped on this path
                // and no result comes back.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            // The same NEW_TASK rule applies to launches that do not expect a result.
            if (!(targetObject instanceof Activity || targetObject instanceof Fragment))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Looks up the message text, then builds and shows the dialog through
     * showWaitStatusDialogWithMessage. The returned dialog is the caller's to dismiss when its
     * work ends.
     */
    public static AlertDialog showCancelableWaitStatusDialog(Activity context, int messageStringId, boolean cancelable, final Callback callback) {
        String message = context.getResources().getString(messageStringId);
        return showWaitStatusDialogWithMessage(context, message, cancelable, callback);
    }

    /**
     * Inflates the wait layout into an AlertDialog, shows it at once and returns it. The header is
     * replaced only when a message is given. When the dialog is cancelable its own cancel button
     * cancels it; when it is not, the button is taken out of the layout.
     */
    static AlertDialog showWaitStatusDialogWithMessage(Activity context, String message, boolean cancelable, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = context.getLayoutInflater();
        // Inflated with a null parent because the AlertDialog, not a ViewGroup here, becomes the
        // owner of this view.
        final ViewGroup mainView = (ViewGroup) inflater.inflate(R.layout.dialog_wait_status, null);
        builder.setView(mainView);
        // A null message keeps whatever header text the layout defines.
        if (message != null) {
            ((TextView) mainView.findViewById(R.id.header)).setText(message);
        }

        // With false, the back key and touches outside the dialog do not dismiss it.
        builder.setCancelable(cancelable);

        final View cancelButton = mainView.findViewById(R.id.cancel);

        // The dialog is created before the listener is attached, because the click handler needs
        // the final alertDialog reference.
        final AlertDialog alertDialog = builder.create();

        // This line removes the default window background drawable.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        if (cancelable) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is cancelled before the callback runs, so onConfirm never sees it
                    // still on screen.
                    alertDialog.cancel();
                    if (callback != null) {
                        callback.onConfirm();
                    }
                }
            });
        } else {
            // The button is taken out of the hierarchy rather than hidden, so it neither shows nor
            // takes layout space.
            mainView.removeView(cancelButton);
        }
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Number of new presets, found as a difference of two counters. presets_total is written by
     * updateNewPresetsAmount and presets_opened is raised by markPresetOpened. With 30 visible and
     * 27 opened it returns 3; before either is stored it returns 0.
     */
    static int getNewPresetsCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        return (prefs.getInt("presets_total", 0) - prefs.getInt("presets_opened", 0));
    }

    /**
     * Counts visible presets on a new thread, since it reads and parses the config file. A preset
     * that is not hidden always counts; a hidden one counts only when isPresetUnlocked finds its
     * id. The count is saved as presets_total and the local broadcast "new-presets-updated" tells
     * listeners to re-read it.
     */
    static void updateNewPresetsAmount(final Context context) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int activePresets = 0;
                SharedPreferences prefs = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
                JSONObject presetsConfig = loadPresetsConfig(context);
                try {
                    // If anything fails inside the loop, such as a null config or a bad entry, the
                    // catch below still lets the count reached so far be saved and broadcast.
                    Iterator<String> presetKeys = presetsConfig.keys();
                    while (presetKeys.hasNext()) {
                        JSONObject currentPreset = presetsConfig.getJSONObject(presetKeys.next());
                        if (currentPreset.optBoolean("hidden")) {
                            // Ids are strings in the config but ints in the unlocked list, so a
                            // hidden preset with a non-numeric id throws and ends the count at
                            // that point.
                            String presetId = currentPreset.getString("id");
                            if (isPresetUnlocked(context, Integer.parseInt(presetId))) {
                                activePresets++;
                            }
                        } else {
                            activePresets++;
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "updateNewPresetsAmount() error", e);
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("presets_total", activePresets);
                // apply updates the in-memory preferences at once and writes to disk later, so
                // receivers of the broadcast already read the new total.
                editor.apply();
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("new-presets-updated"));
            }
        });
        thread.start();
    }

    /**
     * Per-preset flag stored under "opened " plus the id, for example "opened 12"; it is false
     * until markPresetOpened runs for that id.
     */
    public static boolean isPresetOpened(Context context, String id) {
        return (context.getSharedPreferences("prefs", Activity.MODE_PRIVATE)
                .getBoolean("opened " + id, false));
    }

    /**
     * Sets the per-preset flag and raises the shared presets_opened counter, which
     * getNewPresetsCount subtracts from presets_total. Both changes go through one editor and are
     * applied together.
     */
    public static void markPresetOpened(Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("opened " + id, true);
        int openedAmount = prefs.getInt("presets_opened", 0);
        openedAmount++;
        editor.putInt("presets_opened", openedAmount);
        editor.apply();
    }

    /**
     * Joins the path of the shared external storage root and the given relative path with a slash.
     */
    public static String getExternalPath(String filePath) {
        return Environment.getExternalStorageDirectory().getPath() + "/" + filePath;
    }

    /**
     * Decodes in two passes. The first, with inJustDecodeBounds, only fills outWidth and outHeight
     * and returns null. The second decodes with a power-of-two sample size so the width stays at
     * least maxWidth. It returns null if the file cannot be decoded.
     */
    static Bitmap decodeScaledFile(String pathName, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(pathName, options);

        // Only the width limits the sample size; height is not considered.
        options.inSampleSize = calculateInSampleSize(options, maxWidth);
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeFile(pathName, options);

        return bmp;
    }

    /**
     * Same two-pass scheme as decodeScaledFile, applied to a drawable or raw resource id.
     */
    public static Bitmap decodeScaledResource(Resources res, int resourceId, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeResource(res, resourceId, options);

        options.inSampleSize = calculateInSampleSize(options, maxWidth);
        options.inJustDecodeBounds = false;
        bmp = BitmapFactory.decodeResource(res, resourceId, options);

        return bmp;
    }

    /**
     * Downloads with the same two-pass scheme. A stream consumed by the bounds pass cannot be
     * rewound, so the URL is opened a second time, which makes two network requests. Any exception
     * on either pass gives null.
     */
    public static Bitmap downloadScaledBitmap(URL url, int maxWidth) {
        Bitmap bmp;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream is = url.openConnection().getInputStream();
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();

            options.inSampleSize = calculateInSampleSize(options, maxWidth);
            options.inJustDecodeBounds = false;
            is = url.openConnection().getInputStream();
            bmp = BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            bmp = null;
        }
        return bmp;
    }

    /**
     * Doubles the sample size while half the source width divided by it is still at least
     * reqWidth, so the decoded width never falls below reqWidth. Example: outWidth 2000, reqWidth
     * 300, half 1000: 1000≥300 gives 2, 500≥300 gives 4, 250<300 stops, so 4 and a decoded width
     * of 500. A width at or below reqWidth, including the -1 left by a failed bounds pass, gives
     * 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth) {
        int inSampleSize = 1;
        if (options.outWidth > reqWidth) {
            int halfWidth = options.outWidth / 2;
            while ((halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Plain GET with default connection settings. It returns the body only on HTTP 200; any other
     * status or any exception gives "", so an empty result covers both an empty body and a
     * failure.
     */
    static String httpGet(String address) {
        String res;
        try {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                // readStream closes the reader and with it the connection's input stream.
                res = readStream(is);
            } else {
                res = "";
            }
        } catch (Exception e) {
            res = "";
        }
        return res;
    }

    /**
     * Returns the stream's text decoded with the default charset. Each line ends with "\n",
     * including the last one, so "\r\n" line endings come out as "\n". The reader, and through it
     * the given stream, is closed before returning.
     */
    public static String readStream(InputStream is) throws IOException {
        //Here we read data from InputStream line by line and return the String with all this data
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String s;
        try {
            while ((s = br.readLine()) != null) {
                sb.append(s).append("\n");
            }
            br.close();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            // Closing the BufferedReader again after the close in the loop block has no effect, so
            // the finally block is harmless on the success path and still closes on failure.
            br.close();
        }
        return sb.toString();
    }

    /**
     * Without a network the user gets a toast and no mail app is opened.
     */
    static void sendFeedbackEmail(Context context) {
        if (!PresetUtils.isNetworkAvailable(context)) {
            Toast.makeText(context, R.string.check_connection, Toast.LENGTH_LONG).show();
            return;
        }
        // ACTION_SENDTO with a mailto URI limits the handlers to email apps.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@app.example", null));
        Resources res = context.getResources();
        // The subject joins the localised letter title, version "1.1.0" and the market name for id
        // 0.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.letter_from_drumpad_machine)
                + " " + "v." + "1.1.0" + ", " + DrumPadMachineApplication.getMarketName((byte) 0));
        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append(res.getString(R.string.app_name)).append(' ')
                .append("v.").append("1.1.0").append(", ")
                .append(DrumPadMachineApplication.getMarketName((byte) 0)).append('\n');
        // The body starts with app, API level, OS release and device details, so replies show the
        // sender's setup.
        messageBuilder.append("API ").append(Build.VERSION.SDK_INT).append(", v. ")
                .append(Build.VERSION.RELEASE).append('\n');
        messageBuilder.append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("; ")
                .append(Build.PRODUCT).append('\n');
        // Three blank lines leave room for the user's own text below the device details.
        messageBuilder.append('\n').append('\n').append('\n');
        // The StringBuilder is passed as a CharSequence, so no toString copy is made.
        emailIntent.putExtra(Intent.EXTRA_TEXT, (CharSequence) messageBuilder);
        try {
            // The chooser lets the user pick a mail app. With no mail app installed, startActivity
            // throws and a toast explains it.
            context.startActivity(Intent.createChooser(emailIntent, "Send email"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_clients, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks a store URI and a web fallback for this app's package, then opens them through
     * openUrlOrFallback.
     */
    static void openStorePage(Context context) {
        String uriString;
        String fallbackUriString;

        // market id 0 is Google Play
        switch (0) {
            case 1:
                uriString = "amzn://apps/android?p=" + context.getPackageName();
                fallbackUriString = "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
                break;
            case 2:
                uriString = "yastore://details?id=" + context.getPackageName();
                fallbackUriString = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
                break;
            case 3:
                uriString = fallbackUriString = "http://vendor-store.example/";
                break;
            case 0:
            default:
                uriString = "market://details?id=" + context.getPackageName();
                fallbackUriString = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
                break;
        }

        openUrlOrFallback(uriString, fallbackUriString, context);
    }

    /**
     * Tries the primary URI, then the fallback, and if no app handles either shows a warning
     * popup. NEW_TASK allows a non-Activity Context, and MULTIPLE_TASK lets the target open in a
     * task of its own.
     */
    static void openUrlOrFallback(String uriString, String fallbackUriString, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uriString));
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            try {
                // if market app is not installed, open link in a browser
                intent.setData(Uri.parse(fallbackUriString));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showPopupFull(context, R.string.warning, R.string.can_not_open_link,
                        -1, R.string.ok,
                        -1, false, -1);
            }
        }
    }

    /**
     * Sends one named event to the app-events logger and the same event to the analytics tracker.
     * The tracker hit has the screen name as category and custom dimension 1 set to "connected" or
     * "not_connected", checked at the moment of logging.
     */
    public static void logEvent(String eventName, String screenName) {
        boolean isNetworkAvailable = isNetworkAvailable(DrumPadMachineApplication.getInstance());
        String networkAvailableString = (isNetworkAvailable ? "connected" : "not_connected");

        // Log the event
        AppEventsLogger logger = AppEventsLogger.newLogger(DrumPadMachineApplication.getInstance());
        logger.logEvent(eventName);

        // Send the event to the tracker
        DrumPadMachineApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(eventName)
                .setCustomDimension(1, networkAvailableString)
                .build());
    }

    /**
     * Like logEvent, but it also carries a label and a numeric value. The app-events logger gets
     * them as a one-entry Bundle keyed by the label; the tracker gets the label and value as
     * separate fields.
     */
    public static void logEventWithValue(String event, String label, long value, String screenName) {
        boolean isNetworkAvailable = isNetworkAvailable(DrumPadMachineApplication.getInstance());
        String networkAvailableString = (isNetworkAvailable ? "connected" : "not_connected");

        // Log the event
        AppEventsLogger logger = AppEventsLogger.newLogger(DrumPadMachineApplication.getInstance());
        Bundle params = new Bundle();
        // The Bundle stores the value as an int, while the tracker below receives the full long.
        params.putInt(label, (int) value);
        logger.logEvent(event, params);

        // Send the event to the tracker
        DrumPadMachineApplication.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(screenName)
                .setAction(event)
                .setLabel(label)
                .setValue(value)
                .setCustomDimension(1, networkAvailableString)
                .build());
    }

    /**
     * setScreenName stays set on the tracker, so later hits from this tracker carry the same
     * screen name until it is changed again.
     */
    static void trackScreen(final DrumPadMachineApplication app, String screenName) {
        Tracker tracker = app.getTracker();

        // Set screen name.
        tracker.setScreenName(screenName);

        // Send a screen view.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is the only signal used here.
     */
    static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Binds the banner's action with no source, so clicks run the action but log nothing.
     */
    public static void setBannerAction(final Activity activity, View view, JSONObject banner) {
        bindBannerAction(activity, view, banner, null);
    }

    /**
     * Builds the click Action for a banner from its "action" key. Everything the Action needs
     * (store link, package name, preset JSON, link, dialog Bundle) is read now rather than on
     * click. A missing required field throws JSONException and gives a no-op Action. The
     * info-dialog keys return null when their cached JSON cannot be read, and bindBannerAction
     * allows for that.
     */
    static Action createBannerAction(final JSONObject banner, final Activity activity) {
        Action action;
        // A banner with no "action" gets "" and reaches the no-op default branch.
        final String actionKey = banner.optString("action", "");
        try {
            switch (actionKey) {
                case "getApp": {
                    // "storeLinks" and "appPackageName" are both required; if either is missing,
                    // the catch at the end makes this a no-op banner.
                    final JSONObject links = banner.getJSONObject("storeLinks");
                    final String appPackageName = banner.getString("appPackageName");
                    String installLink;
                    // market id 0 is Google Play
                    switch (0) {
                        case 1:
                            installLink = links.getString("amazon");
                            break;
                        case 2:
                            installLink = links.getString("yandex");
                            break;
                        case 3:
                            installLink = links.getString("aptoide");
                            break;
                        default:
                            installLink = links.getString("google");
                            break;
                    }
                    if (installLink == null) {
                        installLink = links.getString("google");
                    }
                    final String fallbackLink = installLink;

                    action = new Action() {
                        @Override
                        public void run() {
                            // Whether the app is installed is checked at click time, so an app
                            // installed after the banner was bound is launched rather than offered
                            // again.
                            if (PresetUtils.isPackageInstalled(activity, appPackageName)) {
                                Intent launchIntent = activity.getPackageManager()
                                        .getLaunchIntentForPackage(appPackageName);
                                activity.startActivity(launchIntent);
                            } else {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(fallbackLink));
                                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                            }
                        }
                    };
                    break;
                }
                // Both keys open this app's own store page.
                case "openAppStorePage":
                case "updateApp": {
                    action = new Action() {
                        @Override
                        public void run() {
                            PresetUtils.openStorePage(activity);
                        }
                    };
                    break;
                }
                case "logIn": {
                    action = new Action() {
                        @Override
                        public void run() {
                            UserManager.requestSignIn(activity, true, null);
                        }
                    };
                    break;
                }
                case "showVideoFeed": {
                    action = new Action() {
                        @Override
                        public void run() {
                            MainActivity.openInnerScreen((byte) 7, -1, activity);
                        }
                    };
                    break;
                }
                case "showPresetsList": {
                    action = new Action() {
                        @Override
                        public void run() {
                            MainActivity.openInnerScreen((byte) 1, -1, activity);
                        }
                    };
                    break;
                }
                case "openPresetPreview": {
                    // The numeric "presetId" becomes the string key of the presets object, for
                    // example 12 becomes "12". An unknown id throws JSONException, so the banner
                    // gets a no-op action.
                    final JSONObject preset = getPreset(activity, Integer.toString(banner.getInt("presetId")));
                    action = new Action() {
                        @Override
                        public void run() {
                            PresetUtils.openPresetPreview(preset, activity, null);
                        }
                    };
                    break;
                }
                case "openCoinsStore": {
                    action = new Action() {
                        @Override
                        public void run() {
                            MainActivity.openInnerScreen((byte) 5, -1, activity);
                        }
                    };
                    break;
                }
                case "showRewardedVideo": {
                    action = new Action() {
                        @Override
                        public void run() {
                            AdHelper.onActivityEvent(activity, null);
                        }
                    };
                    break;
                }
                case "openLink": {
                    // The link is required; without it the whole banner falls to the no-op action.
                    final String link = banner.getString("link");
                    action = new Action() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            // Started from an Activity, so no NEW_TASK flag is needed. A URI that
                            // no app can open shows an error popup instead of crashing.
                            try {
                                activity.startActivity(intent);
                            } catch (ActivityNotFoundException anfe) {
                                PresetUtils.showPopupSimple(activity, R.string.error,
                                        R.string. can_not_open_link, R.string.ok);
                            }
                        }
                    };
                    break;
                }
                case "showInfoDialog":
                case "promoteApp": {
                    // The dialog config is read from a file in internal storage named by the MD5
                    // of "infoDialogURL", a fixed 32-hex-character name that is valid on any file
                    // system. An absent URL hashes "" to one fixed name.
                    String infoDialogURL = banner.optString("infoDialogURL", "");
                    final String fileName = PresetUtils.md5(infoDialogURL);
                    File file = new File(activity.getFilesDir() + "/" + fileName);
                    final Bundle bundle = new Bundle();
                    InputStream openFileStream = null;
                    try {
                        // openFileInput reads from the same files directory as the File built
                        // above, so the delete calls below remove the file just read.
                        openFileStream = activity.openFileInput(fileName);
                        JSONObject jConfig = new JSONObject(PresetUtils.readStream(openFileStream));
                        if (jConfig.has("image1")) {
                            bundle.putString("image1", jConfig.getString("image1"));
                        }
                        if (jConfig.has("video1")) {
                            bundle.putString("video1", jConfig.getString("video1"));
                        }
                        // The audio name and the second audio entries are copied only when a first
                        // audio URL exists.
                        if (jConfig.has("audio1URL")) {
                            bundle.putString("audio1URL", jConfig.getString("audio1URL"));
                            if (jConfig.has("audio1Name")) {
                                bundle.putString("audio1Name", jConfig.getString("audio1Name"));
                            }
                            if (jConfig.has("audio2URL")) {
                                bundle.putString("audio2URL", jConfig.getString("audio2URL"));
                            }
                            if (jConfig.has("audio2Name")) {
                                bundle.putString("audio2Name", jConfig.getString("audio2Name"));
                            }
                        }
                        if (jConfig.has("okButtonText")) {
                            bundle.putString("okButtonText", jConfig.getString("okButtonText"));
                        }
                        if (jConfig.has("okButtonLink")) {
                            bundle.putString("okButtonLink", jConfig.getString("okButtonLink"));
                        }
                        if (jConfig.has("okButtonLinkAmazon")) {
                            bundle.putString("okButtonLinkAmazon", jConfig.getString("okButtonLinkAmazon"));
                        }
                        if (jConfig.has("okButtonLinkAptoide")) {
                            bundle.putString("okButtonLinkAptoide", jConfig.getString("okButtonLinkAptoide"));
                        }
                        if (jConfig.has("okButtonLinkSlideme")) {
                            bundle.putString("okButtonLinkSlideme", jConfig.getString("okButtonLinkSlideme"));
                        }
                        if (jConfig.has("okButtonLinkYandex")) {
                            bundle.putString("okButtonLinkYandex", jConfig.getString("okButtonLinkYandex"));
                        }
                        if (jConfig.has("cancelButtonText")) {
                            bundle.putString("cancelButtonText", jConfig.getString("cancelButtonText"));
                        }
                        // The file is deleted after a successful read as well, so each cached
                        // config is used once. A later bind with the same URL finds no file and
                        // returns null.
                        file.delete();
                    } catch (FileNotFoundException e) {
                        file.delete();
                        return null;
                    } catch (IOException e) {
                        file.delete();
                        return null;
                    } catch (JSONException e) {
                        file.delete();
                        return null;
                    }

                    action = new Action() {
                        @Override
                        public void run() {
                            showInfoDialog(activity, bundle, actionKey);
                        }
                    };
                    break;
                }
                // Unknown action keys get an empty Action, so clicks still pass through logging
                // without doing anything else.
                default: {
                    action = new Action() {
                        @Override
                        public void run() {

                        }
                    };
                    break;
                }
            }
        } catch (JSONException jsone) {
            action = new Action() {
                @Override
                public void run() {

                }
            };
        }
        return action;
    }

    /**
     * Creates the Action once, when binding, and on each click runs it. When source is non-empty
     * it also logs an event named by source, with label "banner_action_" plus the action and one
     * identifying field. Example: action "openLink" with link "x" logs label
     * "banner_action_openLink_x", value 0 and screen "user_action".
     */
    public static void bindBannerAction(final Activity activity, View view, final JSONObject banner, final String source) {
        final Action action = createBannerAction(banner, activity);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Action is null only for info-dialog banners whose cached config could not be
                // read; those clicks still log.
                if (action != null) {
                    action.run();
                }
                // Log event
                if (source != null && !source.isEmpty()) {
                    String event;
                    // The action key is read from the banner again at click time only to build the
                    // log label.
                    String actionString = banner.optString("action", "");
                    switch (actionString) {
                        case "getApp":
                            event = actionString + "_" + banner.optString("appPackageName");
                            break;
                        case "openLink":
                            event = actionString + "_" + banner.optString("link");
                            break;
                        case "openPresetPreview":
                            // optString turns the numeric presetId into its decimal text, so 12
                            // gives "openPresetPreview_12".
                            event = actionString + "_" + banner.optString("presetId");
                            break;
                        default:
                            event = actionString;
                            break;
                    }
                    PresetUtils.logEventWithValue(source, "banner_action_" + event, 0, "user_action");
                }
            }
        });
    }

    /**
     * A Bundle cannot hold a JSONObject, so the preset travels as its JSON string under "jPreset"
     * and must be parsed again by the receiving screen.
     */
    static void openPresetPreview(JSONObject preset, Activity activity, View view) {
        Bundle arguments = new Bundle();
        arguments.putString("jPreset", preset.toString());
        MainActivity.startInnerScreen((byte) 10,
                7861, activity, arguments, view);
    }

    /**
     * Looks for "presetIcon<id>.jpg" in internal storage, for example presetIcon12.jpg. It decodes
     * the file scaled so the width stays at least the list item height. It returns null when the
     * file is absent or cannot be decoded.
     */
    static Bitmap loadPresetIcon(int presetId, Context context) {
        String iconFileName = "presetIcon" + presetId + ".jpg";
        // Try to retrieve presets list item icon image from internal storage
        File iconFile = new File(context.getFilesDir(), iconFileName);
        if (iconFile.exists()) {
            // getDimension returns pixels as a float; the cast truncates it, for example 72.75
            // becomes 72.
            int cellHeight = (int) context.getResources().getDimension(R.dimen.presets_list_item_height);
            return decodeScaledFile(context.getFilesDir() + "/" + iconFileName, cellHeight);
        } else {
            // Can't display icon
            return null;
        }
    }

    /**
     * The info dialog is not opened without a network; a "no connection" popup is shown instead.
     * Otherwise the Bundle built by createBannerAction and the action key are passed to
     * InfoDialogActivity.
     */
    static void showInfoDialog(Activity activity, Bundle previewParams, String type) {
        boolean networkAvailable = isNetworkAvailable(activity);
        if (!networkAvailable) {
            PresetUtils.showPopupFull(activity, R.string.no_connection, R.string.check_connection,
                    -1, R.string.ok,
                    -1, false, -1);
            return;
        }

        Intent intent = new Intent(activity, InfoDialogActivity.class);
        intent.putExtra("previewParams", previewParams);
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * A hit in the cached list returns true at once. On a miss the cache is rebuilt from the
     * "unlocked_presets" JSON array. If the id is still absent, ids from
     * "unlocked_presets_unsynced" are appended and the result is whether the id is now in the
     * list. Unparsable JSON in either key gives false.
     */
    static boolean isPresetUnlocked(Context context, int presetId) {
        if (unlockedPresetIds == null || !unlockedPresetIds.contains(presetId)) {
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String unlockedPresetsStr = prefs.getString("unlocked_presets", "[]");
            try {
                JSONArray jUnlocked = new JSONArray(unlockedPresetsStr);
                // The list is replaced on every miss, so ids unlocked since the last miss are
                // picked up. An id found in the cache returns true without re-reading prefs.
                unlockedPresetIds = new ArrayList<>(jUnlocked.length());
                for (int i = 0; i < jUnlocked.length(); i++) {
                    unlockedPresetIds.add(jUnlocked.getInt(i));
                }
                // When the id is in the synced list, this block is skipped and control reaches the
                // final return true.
                if (!unlockedPresetIds.contains(presetId)) {
                    String unlockedPresetsUnsynced = prefs.getString("unlocked_presets_unsynced", "[]");
                    jUnlocked = new JSONArray(unlockedPresetsUnsynced);
                    for (int i = 0; i < jUnlocked.length(); i++) {
                        unlockedPresetIds.add(jUnlocked.getInt(i));
                    }
                    return unlockedPresetIds.contains(presetId);
                }
            } catch (JSONException jsone) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null until the first isPresetUnlocked call. Every caller shares it, including the background
     * thread started by updateNewPresetsAmount.
     */
    static ArrayList<Integer> unlockedPresetIds;

    /**
     * Sets the window width to the smaller of 90% of the display width and a cap of 960 dp in
     * landscape or 480 dp in portrait, converted to pixels. The height wraps its content. Example:
     * a 1080 px portrait screen at density 3 gives 972 px against a 1440 px cap, so 972.
     */
    static void resizeDialogWindow(Activity activity) {
        //find out the maximum width of the dialog (in dp) depending on its orientation
        int maxWidthDp;
        Configuration configuration = activity.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            maxWidthDp = 960;
        } else {
            maxWidthDp = 480;
        }

        //recalculate 90% of the display width to pixels
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast truncates, so 1081 px gives 972 rather than 972.9.
        int minScreenWidthPx = (int) (metrics.widthPixels * 0.9);

        //convert the maximum width of the dialog to pixels
        int maxWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                maxWidthDp, activity.getResources().getDisplayMetrics());

        //set the real dialog size
        activity.getWindow().setLayout(Math.min(minScreenWidthPx, maxWidthPx), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds one map with keys "name" and "pic". The icon resource id is stored as decimal text
     * because the map holds only strings.
     */
    static void addListItem(ArrayList<HashMap<String, String>> list, String itemText, int iconId) {
        HashMap<String, String> item = new HashMap<>(2);
        item.put("name", itemText);
        item.put("pic", Integer.toString(iconId));
        list.add(item);
    }

    /**
     * Registers a click handler on the adapter instead of acting now. On click it launches the app
     * if it is installed, or otherwise opens the store page of one of six known packages. A
     * package name outside that list does nothing when the app is not installed.
     */
    static void installOrOpenApp(final Activity activity, final MainMenuAdapter adapter, final String appLink) {
        adapter.addClickHandler(new MainMenuAdapter.ClickHandler() {
            @Override
            public void run() {
                if (PresetUtils.isPackageInstalled(activity, appLink)) {
                    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(appLink);
                    activity.startActivity(intent);
                } else {
                    switch (appLink) {
                        case "com.melvatia.drumpadmachine":
                            StoreLinks.openDpmStore(activity);
                            break;
                        case "com.melvatia.clubdrumpadmachine":
                            StoreLinks.openClubStore(activity);
                            break;
                        case "com.melvatia.dubstepdrumpadmachine":
                            StoreLinks.openDubstepStore(activity);
                            break;
                        case "com.melvatia.trapdrumpadmachine":
                            StoreLinks.openTrapStore(activity);
                            break;
                        case "com.melvatia.pianovoice":
                            StoreLinks.openPianoVoiceStore(activity);
                            break;
                        case "com.melvatia.drumpadmachinepro":
                            StoreLinks.openProStore(activity);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Reads a JSON array of banners from internal storage, drops "getApp" banners whose app is
     * installed and "logIn" banners once the user has signed in, and shows the rest. They appear
     * in a pager inflated into menuContentParent, with an adapter sized to the screen width. With
     * nothing left to show, no layout is inflated. Any exception deletes the file and removes its
     * "<path>_etag" preference.
     */
    static void createTopBannersFlipper(final InnerScreenActivity context, String fileName) {
        InputStream openFileStream = null;
        try {
            String pathName = context.getFilesDir() + "/" + fileName;
            openFileStream = new FileInputStream(pathName);
            // readStream closes the stream; the close in the finally block then has no effect on a
            // stream that is already closed.
            JSONArray jBanners = new JSONArray(readStream(openFileStream));
            ArrayList<JSONObject> banners = new ArrayList<>(jBanners.length());
            for (int i = 0; i < jBanners.length(); i++) {
                JSONObject banner = jBanners.getJSONObject(i);
                //check if the banner has to be shown
                boolean shouldShow = true;
                switch (banner.optString("action", "")) {
                    case "getApp":
                        // A "getApp" banner without "appPackageName" throws here, which sends the
                        // whole method to the catch block and deletes the file.
                        String packageName = banner.getString("appPackageName");
                        if (PresetUtils.isPackageInstalled(context, packageName)) {
                            shouldShow = false;
                        }
                        break;
                    case "logIn":
                        if (UserManager.hasLoggedIn(context)) {
                            shouldShow = false;
                        }
                        break;
                }
                if (!shouldShow) {
                    continue;
                }
                banners.add(banner);
            }
            // Returning before inflation means no empty banner area is added to the screen.
            if (banners.size() == 0) {
                return;
            }
            ViewGroup parentLayout = (ViewGroup) context.findViewById(R.id.menuContentParent);
            context.getLayoutInflater().inflate(R.layout.inner_screen_banner, parentLayout);
            TopBannerViewPager flipper = (TopBannerViewPager) parentLayout.findViewById(R.id.view_pager);

            // remove unused places
            banners.trimToSize();

            Display display = context.getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            // The adapter gets the screen width in pixels from the current display metrics.
            BannerPagerAdapter adapter = new BannerPagerAdapter(banners, metrics.widthPixels, context);
            flipper.setAdapter(adapter);
        } catch (Exception e) {
            String pathName = context.getFilesDir() + "/" + fileName;
            File file = new File(pathName);
            if (file.exists()) {
                file.delete();
            }
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            // The preference key is the file's full path plus "_etag", so the stored ETag for this
            // file is removed along with the file.
            String key = pathName + "_etag";
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        } finally {
            if (openFileStream != null) {
                try {
                    openFileStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "createTopBannersFlipper() close stream error " + e.toString());
                }
            }
        }
    }

    /**
     * Reads the "preset_unlocked_<id>" boolean, a separate store from the JSON id lists that
     * isPresetUnlocked checks.
     */
    public static boolean isPresetPurchased(Context context, String presetId) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("preset_unlocked_" + presetId, false);
    }

    /**
     * Single-method click action produced by createBannerAction and run by bindBannerAction.
     */
    public abstract static class Action {

        public abstract void run();
    }

    /**
     * Returns true only when external storage is mounted, read-write or read-only, and the preset
     * directory path can be resolved. The config version must not exceed the number in the
     * directory's "version" file, and the "preset_downloaded" marker plus every listed file must
     * exist. Example: config version 3 with a version file of "2" gives false.
     */
    static boolean isPresetDownloaded(Context ctx, JSONObject jPreset) {
        boolean loaded = false;
        String state = Environment.getExternalStorageState();
        boolean rwMode = Environment.MEDIA_MOUNTED.equals(state);
        boolean roMode = Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
        if (rwMode || roMode) {
            try {
                String id = jPreset.getString("id");
                JSONObject jFiles = jPreset.getJSONObject("files");
                String pathname = getPresetDirectory(ctx, id);
                if (pathname != null) {
                    File presetDir = new File(pathname);
                    int dbVersion;
                    try {
                        // A missing or non-numeric "version" counts as 1, as does a missing
                        // version file, so with both absent 1 ≤ 1 passes the check.
                        dbVersion = Integer.parseInt(jPreset.getString("version"));
                    } catch (JSONException | NumberFormatException e) {
                        dbVersion = 1;
                    }
                    if (dbVersion <= PresetUtils.readVersionFile(new File(presetDir, "version"))) {
                        File downloaded = new File(presetDir, "preset_downloaded");
                        if (downloaded.exists()) {
                            loaded = true;
                            for (int i = 0; i < jFiles.length(); i++) {
                                // "files" must be keyed "1" to n with no gaps. A missing key
                                // throws JSONException, which makes the result false.
                                String filename = jFiles.getJSONObject(Integer.toString(i + 1)).getString("filename");
                                File file = new File(presetDir, filename);
                                if (!file.exists()) {
                                    loaded = false;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (JSONException jsone) {
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * A null or empty URL gives null. Only the first "v=" in the URL is used.
     */
    static String extractYoutubeId(String url) {
        String youtubeId;
        if (url == null || url.isEmpty()) {
            youtubeId = null;
        } else {
            // Takes the text after "v=" up to the next '&'. Example: "watch?v=abc&t=5" gives
            // "abc".
            // A short link with no "v=" ("youtu.be/abc") gives the text after the last '/'.
            youtubeId = url.contains("v=") ? url.substring(url.indexOf("v=") + 2) : url.substring(url.lastIndexOf('/') + 1);
            int ampIndex = youtubeId.indexOf('&');
            if (ampIndex != -1) {
                youtubeId = youtubeId.substring(0, ampIndex);
            }
        }
        return youtubeId;
    }

    /**
     * Picks a thumbnail size from the display width in dp: at least 600 dp uses sddefault, at
     * least 480 dp uses 0.jpg, anything narrower uses mqdefault. Example: 1080 px at density 2.625
     * is about 411 dp, so mqdefault.
     */
    static String getYoutubeThumbnailUrl(Context context, String youtubeId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Dividing pixels by density converts to dp, for example 1200 px at density 2 is 600 dp.
        float dpWidth = metrics.widthPixels / metrics.density;
        String postfix;
        if (dpWidth >= 600) {
            postfix = "/sddefault.jpg";
        } else if (dpWidth >= 480) {
            postfix = "/0.jpg";
        } else {
            postfix = "/mqdefault.jpg";
        }
        return "http://img.youtube.com/vi/" + youtubeId + postfix;
    }

    /**
     * Returns the ratio as {width, height}: 16:9 below 480 dp and 4:3 from 480 dp. The thumbnail
     * choice above uses the same 480 dp threshold.
     */
    static int[] getPreviewAspectRatio(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float dpWidth = metrics.widthPixels / metrics.density;
        return dpWidth < 480 ? new int[] {16, 9} : new int[] {4, 3};
    }

    /**
     * Uses the system display density rather than a particular Context's. Adding 0.5 before
     * truncating rounds positive results to the nearest pixel: 10 dp at density 2.625 is 26.25 +
     * 0.5, which gives 26.
     */
    static int dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
