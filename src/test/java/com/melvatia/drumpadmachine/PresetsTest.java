/*
 * Robolectric tests drive the app from MainActivityClubDPM through the side menu into the
 * sound-packs list, the preview screen with its dialog, and the download screen, against a test
 * server started by TestSupport. Each test gets a fresh process and a unique gms.account value,
 * then waits until the start-up config check has stored its two prefs keys. The helpers keep the
 * chain of screen requests in fields: openSoundPacks sets listRequest and list, preview sets
 * screenRequest, screen, dialogRequest and dialog, and answer hands results back down that chain.
 * So preview needs openSoundPacks first, and answer needs preview first.
 */
package com.melvatia.drumpadmachine;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sound packs: catalogue, list, preview, and opening a preset, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    /**
     * The launched main activity; its shadow records the activities started from it, which
     * startedIntent drains.
     */
    private MainActivity main;
    /**
     * The intents each screen was started with, kept so answer can return each result against the
     * same request.
     */
    private IntentForResult listRequest, screenRequest, dialogRequest;
    /**
     * list is the sound-packs screen and screen the preview screen; both are InnerScreenActivity
     * instances built from their own requests.
     */
    private InnerScreenActivity list, screen;
    private InfoDialogActivity dialog;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the activity starts, since setUp waits for the config fetch
        // to reach prefs.
        TestSupport.startServer();
        // A value unique to each test, cleared again in tearDown.
        System.setProperty("gms.account", "presets-" + System.nanoTime());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.newProcess();
        // Every data source gets a MediaInfo, so a media player given any preview source has the
        // info the shadow needs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        main = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        // setUp returns only after the start-up check has stored both keys, so each test can rely
        // on the fetched config and its etag being present.
        TestSupport.waitFor(() -> prefs().contains("presets-config-last-check") && prefs().contains("has_presets_banner"));
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("gms.account");
    }

    @Test
    public void startFetchesTheConfigAndShowsTheNewPresetsCount() throws Exception {
        // The etag's pref key is the full path of an etag file under the files dir.
        assertTrue(prefs().contains(main.getFilesDir() + "/presets_config_etag"));
        // The count arrives after start, so it is polled for rather than asserted once.
        TestSupport.waitFor(() -> "3".equals(label(main.findViewById(R.id.newPresetsMarker))));
        main.openMenu(null);
        // A condition that is true at once, used here only as a pause so the opened menu has its
        // rows before they are read.
        TestSupport.waitFor(() -> true);
        assertEquals("3", label(sideMenu().getChildAt(0).findViewById(R.id.newIndicator)));
    }

    @Test
    public void soundPacksListShowsTheServersPresetsWithPricesCountsIconsAndBanners() throws Exception {
        ListView rows = openSoundPacks();
        // Rows appear in the order of the served config.
        assertEquals(Arrays.asList("Trap Lab", "Deep House", "Club Basics"), names(rows));
        assertEquals("150", label(rows.getChildAt(0).findViewById(R.id.priceIndicator)));
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.newIndicator).getVisibility());
        // Open counts arrive from a separate request, so they are polled for; the pattern allows
        // thousands separators, as in "1,234 opens".
        TestSupport.waitFor(() -> label(rows.getChildAt(2).findViewById(R.id.preset_opens)).matches("[\\d,]+ opens"));
        // Row 0 is preset 3; its icon is cached in the files dir as presetIcon3.jpg and then shown
        // as a bitmap.
        TestSupport.waitFor(() -> new File(main.getFilesDir(), "presetIcon3.jpg").exists()
                && ((ImageView) rows.getChildAt(0).findViewById(R.id.pic)).getDrawable() instanceof BitmapDrawable);
        // Below the rows the list also has a closing item with the "more presets are coming" text
        // and a banner pager with two pages.
        assertEquals(main.getString(R.string.more_presets_are_coming), label(list.findViewById(R.id.itemName)));
        assertEquals(2, ((ViewPager) list.findViewById(R.id.view_pager)).getAdapter().getCount());

        // Previewing row 1 and closing it marks that preset as seen, so on reopening only its
        // badge is gone and row 0, never previewed, keeps its badge.
        preview(1);
        answer(R.id.buttonNegative);
        ListView again = openSoundPacks();
        assertEquals(View.GONE, again.getChildAt(1).findViewById(R.id.newIndicator).getVisibility());
        assertEquals(View.VISIBLE, again.getChildAt(0).findViewById(R.id.newIndicator).getVisibility());
    }

    @Test
    public void previewShowsThePresetAndCloseReturnsToTheList() throws Exception {
        openSoundPacks();
        preview(0);
        // Row 0 is a paid preset, so the button carries the same price, 150, as the list row.
        assertTrue(label(dialog.findViewById(R.id.buttonPositive)).startsWith("Buy for 150"));
        assertEquals("More trap kits", label(dialog.findViewById(R.id.actionButton)));
        // the row of image buttons after the button holds its own two
        assertEquals(2, ((ViewGroup) ((ViewGroup) dialog.findViewById(R.id.preset_description)).getChildAt(1)).getChildCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.audioPreview2).getVisibility());
        ImageView image = dialog.findViewById(R.id.imagePreview);
        // The preview image loads asynchronously.
        TestSupport.waitFor(() -> image.getDrawable() != null);
        answer(R.id.buttonNegative);
        // Close finishes the preview screen but leaves the list open, so another row can be
        // previewed from it.
        assertTrue(screen.isFinishing());
        assertFalse(list.isFinishing());

        preview(1);
        // Row 1 is free, so its button reads "Get" rather than a price.
        assertEquals("Get", label(dialog.findViewById(R.id.buttonPositive)));
    }

    @Test
    public void openingAFreePresetDownloadsUnpacksAndLoadsItThenOpensItAgainAtOnce() throws Exception {
        // The stats body before any open, compared at the end to see the open counted.
        String stats = stats();
        openSoundPacks();
        preview(1);
        // Get on a free preset finishes dialog, preview and list in turn, and main then starts the
        // download screen, which is built by hand from that intent.
        answer(R.id.buttonPositive);
        PresetDownloadActivity download = Robolectric.buildActivity(PresetDownloadActivity.class,
                startedIntent(PresetDownloadActivity.class)).setup().get();
        // The download screen finishes once extraction is done; its header is left on the
        // extracting text.
        TestSupport.waitFor(download::isFinishing);
        assertEquals(main.getString(R.string.extracting_preset), label(download.findViewById(R.id.header)));
        String dir = PresetUtils.getPresetDirectory(main, "2");
        // The version file in the preset directory holds the config's version, "1".
        assertEquals(Arrays.asList("1"), Files.readAllLines(new File(dir, "version").toPath()));
        pad(0);
        // Pad 0 now plays the downloaded sample; the directory path already ends with a separator,
        // since the file name is appended directly.
        assertTrue(pool().wasPathPlayed(dir + "dh_kick.wav"));
        TestSupport.waitFor(() -> !stats().equals(stats)); // the open is counted

        openSoundPacks();
        // Row 2 is the built-in preset: opening it starts no download, and pad 0 plays a raw
        // resource.
        preview(2);
        answer(R.id.buttonPositive);
        pad(0);
        assertTrue(pool().wasResourcePlayed(R.raw.preset1_pad01));

        openSoundPacks();
        preview(1);
        // Once downloaded, the button reads Open and loads from disk with no download screen.
        assertEquals("Open", label(dialog.findViewById(R.id.buttonPositive)));
        answer(R.id.buttonPositive);
        assertNull(startedIntent(PresetDownloadActivity.class));
        pad(0);
        assertTrue(pool().wasPathPlayed(dir + "dh_kick.wav"));

        // a newer version in the config downloads again
        JSONObject preset = PresetUtils.getPreset(main, "2").put("version", "2");
        // A list result as if preset 2 were chosen with version 2 in its description; -1 is
        // RESULT_OK. The stored version is 1, so main starts a download carrying the new
        // description.
        shadowOf(main).receiveResult(listRequest.intent, -1, new Intent().putExtra("presetId", "2")
                .putExtra("presetDescr", preset.toString()));
        assertEquals(preset.toString(), startedIntent(PresetDownloadActivity.class).getStringExtra("preset"));
    }

    @Test
    public void downloadProblemsShowTheirWarningAndLoadNothing() throws Exception {
        // Preset 2's description as held in the fetched config.
        JSONObject preset = PresetUtils.getPreset(main, "2");
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the download ends with the check-connection warning; the network
        // is restored afterwards.
        shadowOf(network).setActiveNetworkInfo(null);
        assertEquals(main.getString(R.string.check_connection), download(preset));
        shadowOf(network).setActiveNetworkInfo(online);

        // Pointing the zip at a name the server lacks gives the general download warning.
        JSONObject missing = new JSONObject(preset.toString().replace("2.zip", "missing.zip"));
        assertEquals(main.getString(R.string.problem_during_download), download(missing));

        // an interrupted extraction resumes from the kept zip; a broken one is not loaded
        File dir = new File(PresetUtils.getPresetDirectory(main, "2"));
        dir.mkdirs();
        byte[] zip = Files.readAllBytes(new File("stubs/server/content/presets/2.zip").toPath());
        // Only the first half of the real zip is kept, with the marker saying extraction is
        // pending, so the download goes straight to extracting and fails on the cut archive.
        Files.write(new File(dir, "preset.zip").toPath(), Arrays.copyOf(zip, zip.length / 2));
        new File(dir, "preset_need_to_extract").createNewFile();
        assertEquals(main.getString(R.string.problem_during_download), download(preset));
        // No downloaded marker is written, and the current preset stays the built-in "1".
        assertFalse(new File(dir, "preset_downloaded").exists());
        assertEquals("1", SoundManager.getCurrentPresetId());
    }

    @Test
    public void hiddenPresetsShowOnlyWhenUnlockedAndAnUnreadableConfigGivesTheBuiltInLists() throws Exception {
        File config = new File(main.getFilesDir(), "presets_config");
        // The config saved by setUp's fetch is edited in place; the list reads it again each time
        // it opens.
        JSONObject presets = new JSONObject(new String(Files.readAllBytes(config.toPath())));
        presets.getJSONObject("presets").getJSONObject("3").put("hidden", true);
        Files.write(config.toPath(), presets.toString().getBytes());
        assertEquals(Arrays.asList("Deep House", "Club Basics"), names(openSoundPacks()));
        // unlocked_presets holds a JSON array of preset ids; listing "3" shows the hidden preset
        // again.
        prefs().edit().putString("unlocked_presets", "[\"3\"]").commit();
        assertEquals(Arrays.asList("Trap Lab", "Deep House", "Club Basics"), names(openSoundPacks()));
        // a name in non-ASCII text reads back whole, wherever the 1024-byte reads split it
        String name = "Trap " + "\u20ac".repeat(700);
        presets.getJSONObject("presets").getJSONObject("3").put("name", name);
        Files.write(config.toPath(), presets.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(name, names(openSoundPacks()).get(0));

        // A body that is not JSON makes the list fall back to its built-in entries, all three.
        Files.write(config.toPath(), "<html>down</html>".getBytes());
        prefs().edit().remove("unlocked_presets").commit();
        assertEquals(Arrays.asList("Trap Lab", "Deep House", "Club Basics"), names(openSoundPacks()));
        // Readable JSON whose only preset is a bare unknown id leaves just Club Basics.
        Files.write(config.toPath(), "{\"presets\": {\"9\": {\"id\": \"9\"}}}".getBytes());
        assertEquals(Arrays.asList("Club Basics"), names(openSoundPacks()));
    }

    /** Side menu, Sound packs: the list screen, once its rows are there. */
    private ListView openSoundPacks() throws Exception {
        main.openMenu(null);
        TestSupport.waitFor(() -> true);
        // The first side-menu row is Sound packs.
        sideMenu().performItemClick(sideMenu().getChildAt(0), 0, 0);
        // Main starts the list for a result; the request is kept so answer can return the list's
        // result.
        listRequest = shadowOf(main).getNextStartedActivityForResult();
        list = Robolectric.buildActivity(InnerScreenActivity.class, listRequest.intent).setup().get();
        ListView rows = list.findViewById(R.id.list);
        // Rows are built asynchronously; this waits until every adapter item has a child view,
        // since names reads children, not adapter items.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getChildCount() == rows.getCount());
        return rows;
    }

    /** Taps a row: the preview screen and its dialog. */
    private void preview(int row) {
        ListView rows = list.findViewById(R.id.list);
        // The list starts the preview screen, which at once starts its dialog; both are built from
        // the recorded requests.
        rows.performItemClick(rows.getChildAt(row), row, row);
        screenRequest = shadowOf(list).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(InnerScreenActivity.class, screenRequest.intent).setup().get();
        dialogRequest = shadowOf(screen).getNextStartedActivityForResult();
        dialog = Robolectric.buildActivity(InfoDialogActivity.class, dialogRequest.intent).setup().get();
    }

    /** Taps a dialog button; each screen that closes hands its result to the one below. */
    private void answer(int button) {
        dialog.findViewById(button).performClick();
        // Results travel dialog to preview screen, then preview screen to list, since each screen
        // sets its own result only after getting the one above.
        shadowOf(screen).receiveResult(dialogRequest.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(list).receiveResult(screenRequest.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Main gets a result only when the list has finished too; Close leaves the list open.
        if (list.isFinishing()) {
            shadowOf(main).receiveResult(listRequest.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        }
    }

    /** The download screen for a preset, as opening it starts it; the warning it ends with. */
    private String download(JSONObject preset) throws Exception {
        // Started directly with the description as main would pass it, bypassing the list.
        PresetDownloadActivity screen = Robolectric.buildActivity(PresetDownloadActivity.class,
                new Intent(main, PresetDownloadActivity.class).putExtra("preset", preset.toString())).setup().get();
        TestSupport.waitFor(screen::isFinishing);
        // The warning is the message extra of the PopupMessage screen that was started.
        return startedIntent(PopupMessage.class).getStringExtra("message");
    }

    /** The latest started screen of that class, if any. */
    private Intent startedIntent(Class<?> type) {
        Intent intent;
        // Reads started intents in order and returns the first of that type; every intent read
        // before it is consumed, so later calls will not see them.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private void pad(int index) throws Exception {
        // The pool's history is cleared first so a play check sees only this press.
        pool().clearPlayed();
        SoundManager.getPadButton(index).onPress();
        SoundManager.getPadButton(index).onRelease();
    }

    private static ShadowSoundPool pool() throws Exception {
        return shadowOf(TestSupport.soundPool());
    }

    private static String stats() {
        // Raw body from the stats preset endpoint, compared as a string, so any change counts.
        return PresetUtils.httpGet("http://stats.example:3560/api/v1/app/preset");
    }

    private ListView sideMenu() {
        // The side menu's list view sits inside the sideMenuList container.
        return main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
    }

    private static List<String> names(ListView rows) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) names.add(label(rows.getChildAt(i).findViewById(R.id.name)));
        return names;
    }

    private static String label(View view) {
        return ((TextView) view).getText().toString();
    }

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return main.getSharedPreferences("prefs", 0);
    }
}
