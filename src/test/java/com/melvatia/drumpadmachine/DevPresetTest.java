/*
 * Exercises the editable dev preset with id -1 through the launcher activity. The activity is
 * paired with the sample picker activity and with PadsTest's StreamPool shadow, which records each
 * playback and each stopped stream. Samples are copied into an external folder that the picker
 * lists. The dev buttons are toggles: a test turns a mode on, taps a pad, and turns it off again.
 * Pad state is read back from the captions the pad draws, from the recorded playbacks and from the
 * JSON file the JSON button exports. DevPresetTest also checks that the preset is saved when the
 * activity is destroyed and loaded again in a new process.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.melvatia.drumpadmachine.PadsTest.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.PadButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The editable dev preset "-1".
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PadsTest.StreamPool.class)
public class DevPresetTest {

    /**
     * The folder the picker lists. It does not exist until a test creates it.
     */
    private final File samples = new File(PresetUtils.getExternalPath("Drumpad Machine Dev Samples"));
    private final String snare = samples + "/snare.wav";
    private final String bass = samples + "/bass.wav";

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        // Marks external storage as mounted so that the samples folder and the external cache can
        // be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void devPresetOpensEmptyWithItsButtonsAndCaptions() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        // The dev control bar is added only once the dev preset is loaded.
        assertNull(activity.findViewById(R.id.dev_preset_control));
        openDevPreset(activity);
        assertEquals("-1", SoundManager.getCurrentPresetId());
        assertNotNull(activity.findViewById(R.id.dev_preset_control));
        ArrayList<PadButton> pads = pads(activity);
        // Caption order is sample, release mode, loop mode and choke group; these are the values
        // of an empty pad.
        assertEquals(List.of("<no sample>", "to end", "non looped", "no choke"), caption(pads.get(0)));
        tap(pads.get(0));
        // An empty pad plays nothing when tapped.
        assertTrue(pool().getResourcePlaybacks(0).isEmpty());
    }

    @Test
    public void pickedSamplesLandOnTheirPadsAndPlay() throws Exception {
        addSamples();
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        openDevPreset(activity);
        ArrayList<PadButton> pads = pads(activity);
        // SAMPLE mode makes a pad tap open the picker; pressing the button again leaves the mode,
        // so later taps play.
        devButton(activity, "SAMPLE").performClick();
        // The picker lists both copied files, and the helper sorts them before returning.
        assertEquals(List.of("bass.wav", "snare.wav"), pickSample(activity, pads.get(0), "snare.wav"));
        pickSample(activity, pads.get(4), "bass.wav");
        devButton(activity, "SAMPLE").performClick();

        tap(pads.get(0));
        tap(pads.get(4));
        assertEquals(1, pool().getPathPlaybacks(snare).size());
        assertEquals(1, pool().getPathPlaybacks(bass).size());
        assertEquals("snare.wav", caption(pads.get(0)).get(0));
        assertEquals("bass.wav", caption(pads.get(4)).get(0));
        assertEquals("<no sample>", caption(pads.get(1)).get(0));

        // picking again replaces the pad's sample
        devButton(activity, "SAMPLE").performClick();
        pickSample(activity, pads.get(0), "bass.wav");
        devButton(activity, "SAMPLE").performClick();
        tap(pads.get(0));
        // After the second pick, pad 0 plays the bass sample. The snare count stays at 1, and the
        // bass count rises from 1 to 2.
        assertEquals(1, pool().getPathPlaybacks(snare).size());
        assertEquals(2, pool().getPathPlaybacks(bass).size());
    }

    @Test
    public void pickerSaysNoSamplesWhenTheFolderIsMissingOrEmpty() throws Exception {
        // The first pass sees no folder, and the second sees the folder empty after mkdirs. Both
        // show only the no-samples row.
        for (int i = 0; i < 2; i++) {
            PickSampleActivity picker = Robolectric.buildActivity(PickSampleActivity.class,
                    new Intent().putExtra("padNum", 0)).setup().get();
            assertEquals(List.of(picker.getString(R.string.no_samples)), rows(list(picker)));
            samples.mkdirs();
        }
        // turned, the picker shows its one browser again
        PickSampleActivity turned = Robolectric.buildActivity(PickSampleActivity.class,
                new Intent().putExtra("padNum", 0)).setup().recreate().get();
        // After recreate, the content holder must hold a single child, not one per creation.
        assertEquals(1, ((ViewGroup) turned.findViewById(R.id.content_holder)).getChildCount());
    }

    @Test
    public void modesChangeThePadTheKitAndTheExportedJson() throws Exception {
        addSamples();
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        openDevPreset(activity);
        ArrayList<PadButton> pads = pads(activity);
        devButton(activity, "SAMPLE").performClick();
        pickSample(activity, pads.get(0), "snare.wav");
        pickSample(activity, pads.get(1), "bass.wav");
        devButton(activity, "SAMPLE").performClick();

        // TOUCH makes pad 0 stop on release, LOOP makes pad 1 loop, and COLOR changes pad 1's
        // color number to 1.
        inMode(activity, "TOUCH", pads.get(0));
        inMode(activity, "LOOP", pads.get(1));
        inMode(activity, "COLOR", pads.get(1));
        // A pad with no choke group opens the picker at 0.
        setChoke(activity, pads.get(0), 0, 3);
        setChoke(activity, pads.get(1), 0, 3);
        setChoke(activity, pads.get(1), 3, 3);   // opens on the pad's group
        assertEquals(List.of("snare.wav", "on touch only", "non looped", "choke: 3"), caption(pads.get(0)));
        assertEquals(List.of("bass.wav", "to end", "looped", "choke: 3"), caption(pads.get(1)));
        assertEquals(1, pads.get(1).getColorNum());

        StreamPool pool = pool();
        pads.get(1).onPress();                     // stream 1, loops
        pads.get(1).onRelease();
        pads.get(0).onPress();                     // stream 2, chokes the loop
        // The choke stop is applied after looper time passes, so 200 ms are idled before the
        // check.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(1), pool.stopped);
        pads.get(0).onRelease();                   // touch only
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(1, 2), pool.stopped);
        // Loop -1 is the sound pool's endless loop and 0 plays once, matching the looped and
        // non-looped pads.
        assertEquals(-1, pool.getPathPlaybacks(bass).get(0).loop);
        assertEquals(0, pool.getPathPlaybacks(snare).get(0).loop);

        // The JSON export starts a chooser that wraps a mail intent, with the file attached as its
        // stream.
        devButton(activity, "JSON").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File file = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(activity.getExternalCacheDir(), "dev_preset.json"), file);
        // The files object is keyed by pad number plus one: pad 0 is "1" and pad 1 is "2".
        JSONObject files = new JSONObject(new String(Files.readAllBytes(file.toPath()))).getJSONObject("files");
        // stopOnRelease is written as the string "1" or "0", and looped as a boolean.
        assertEquals("{\"filename\":\"snare.wav\",\"color\":\"blue\",\"stopOnRelease\":\"1\",\"looped\":false,\"choke\":3}",
                files.getJSONObject("1").toString());
        assertEquals("{\"filename\":\"bass.wav\",\"color\":\"purple\",\"stopOnRelease\":\"0\",\"looped\":true,\"choke\":3}",
                files.getJSONObject("2").toString());
        // Pad 2 has no sample, so its entry has no filename.
        assertFalse(files.getJSONObject("3").has("filename"));

        // moved to group 2, pad 2 is no longer stopped by pad 1 of group 3
        setChoke(activity, pads.get(1), 3, 2);
        pads.get(1).onPress();                     // stream 3, loops
        pads.get(1).onRelease();
        pads.get(0).onPress();                     // stream 4
        // Stream 3 is not stopped by stream 4, so the stopped list is unchanged.
        assertEquals(List.of(1, 2), pool.stopped);
    }

    @Test
    public void leavingSavesTheDevPresetAndTheNextStartLoadsIt() throws Exception {
        addSamples();
        ActivityController<MainActivityClubDPM> controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        MainActivity activity = controller.get();
        openDevPreset(activity);
        ArrayList<PadButton> pads = pads(activity);
        devButton(activity, "SAMPLE").performClick();
        pickSample(activity, pads.get(2), "snare.wav");
        pickSample(activity, pads.get(7), "bass.wav");
        devButton(activity, "SAMPLE").performClick();
        inMode(activity, "LOOP", pads.get(7));
        inMode(activity, "COLOR", pads.get(2));
        // Destroying the activity writes dev_preset.json into the app's files folder.
        controller.pause().stop().destroy();
        assertTrue(new File(activity.getFilesDir(), "dev_preset.json").exists());

        // A new process drops the in-memory state, so what follows comes from the saved file.
        TestSupport.newProcess();
        activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        // The next start opens straight on the dev preset, without being picked.
        assertEquals("-1", SoundManager.getCurrentPresetId());
        assertNotNull(activity.findViewById(R.id.dev_preset_control));
        pads = pads(activity);
        assertEquals(List.of("snare.wav", "to end", "non looped", "no choke"), caption(pads.get(2)));
        assertEquals(List.of("bass.wav", "to end", "looped", "no choke"), caption(pads.get(7)));
        // The color change on pad 2 survived the restart.
        assertEquals(1, pads.get(2).getColorNum());
        tap(pads.get(2));
        tap(pads.get(7));
        assertEquals(0, pool().getPathPlaybacks(snare).get(0).loop);
        assertEquals(-1, pool().getPathPlaybacks(bass).get(0).loop);
    }

    private void addSamples() throws Exception {
        samples.mkdirs();
        // Two raw resources from the app stand in as the snare and bass sample files.
        copyRaw(R.raw.preset1_pad03, new File(snare));
        copyRaw(R.raw.preset1_pad07, new File(bass));
    }

    private static void openDevPreset(MainActivity activity) {
        // The dev preset is chosen like any other preset, by the id -1.
        pickPreset(activity, new Intent().putExtra("presetId", "-1"));
    }

    /** Taps the pad in sample mode, picks the file in the picker; gives what the picker listed. */
    private static List<String> pickSample(MainActivity activity, PadButton pad, String name) {
        tap(pad);
        // The pad tap starts the picker for a result; the test builds that activity itself from
        // the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        PickSampleActivity picker = Robolectric.buildActivity(PickSampleActivity.class, started).setup().get();
        List<String> listed = rows(list(picker));
        // Sorting with null uses natural string order, so the result does not depend on the order
        // the folder lists its files in.
        listed.sort(null);
        clickRow(list(picker), name);
        assertTrue(picker.isFinishing());
        // The picker's result is handed back to the main activity by hand, which delivers the
        // chosen file to the pad.
        shadowOf(activity).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return listed;
    }

    private static void inMode(MainActivity activity, String mode, PadButton pad) {
        // Turns the mode on, applies it to one pad, and turns it off, so the bar leaves no mode
        // active.
        devButton(activity, mode).performClick();
        tap(pad);
        devButton(activity, mode).performClick();
    }

    private static void setChoke(MainActivity activity, PadButton pad, int shown, int group) {
        devButton(activity, "CHOKE").performClick();
        tap(pad);
        // The pad tap in CHOKE mode opens a dialog with a number picker; shown is the value it
        // must open on.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.numberPicker);
        assertEquals(shown, picker.getValue());
        picker.setValue(group);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so that what the OK button posts has run before CHOKE is turned off.
        ShadowLooper.idleMainLooper();
        devButton(activity, "CHOKE").performClick();
    }

    /** The caption lines drawn on the pad. */
    private static List<String> caption(PadButton pad) {
        // A bitmap-backed canvas of 400 by 800 lets the shadow canvas record every text call the
        // pad draws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
        pad.draw(canvas);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            String text = shadowOf(canvas).getDrawnTextEvent(i).text;
            // Empty strings are skipped, so only caption lines with text are kept.
            if (!text.isEmpty()) lines.add(text);
        }
        return lines;
    }

    private static View devButton(MainActivity activity, String text) {
        // Bar children are matched by their exact text. If none matches, an AssertionError names
        // the missing button.
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.dev_preset_control);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (text.equals(((TextView) bar.getChildAt(i)).getText().toString())) return bar.getChildAt(i);
        }
        throw new AssertionError("no button " + text);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.name);
            // Rows that lack a name view are read from the itemName view, as the no-samples row
            // is.
            out.add((name != null ? name : (TextView) row.findViewById(R.id.itemName)).getText().toString());
        }
        return out;
    }
}
