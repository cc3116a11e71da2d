/*
 * Robolectric tests for the pad grid. Pads are collected by walking the view tree in order and
 * played either through onPress/onRelease or through synthetic multi-pointer MotionEvents on the
 * drum pad layout. The StreamPool shadow then shows which sounds played, at what rate and volume,
 * and which streams were stopped. Besides SoundManager's current preset, the tests read state the
 * app keeps in the "prefs" SharedPreferences (BPM, cur_preset_id) and the Sequencer's static
 * tickInterval, and setUp resets it through TestSupport.newProcess. Cases cover the built-in
 * preset, touch tracking, choke groups and looping, pitch mode and its wrap, tempo from the
 * profile, two scenes with a downloaded 24-pad preset, and falling back from an unknown preset.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.DrumpadLayout;
import com.melvatia.drumpadmachine.ui.PadButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The pads play the current preset through the sound engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PadsTest.StreamPool.class)
public class PadsTest {

    /** Robolectric's SoundPool shadow, giving each playback its own stream and keeping the stopped ones. */
    @Implements(SoundPool.class)
    public static class StreamPool extends ShadowSoundPool {
        /**
         * Stream ids passed to stop, in call order. streams counts plays on this pool instance, so
         * its first playback is stream 1, and a new pool starts again at 1.
         */
        final List<Integer> stopped = new ArrayList<>();
        int streams;

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int iid) {
            // The superclass records the playback, which getResourcePlaybacks and wasPathPlayed
            // later read.
            super._play(soundId, left, right, priority, loop, rate, iid);
            return ++streams;
        }

        @Implementation
        protected void stop(int streamId) {
            // Only records the id; nothing else happens on stop.
            stopped.add(streamId);
        }
    }

    /**
     * About 0.984; assertPlayed expects it as the left volume of every playback checked.
     */
    private static final float VOLUME = 125 / 127f;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
    }

    @Test
    public void firstStartPlaysBuiltInPresetAndAgainAfterRestart() throws Exception {
        ActivityController<MainActivityClubDPM> controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        ArrayList<PadButton> pads = pads(controller.get());
        assertEquals(12, pads.size());
        assertEquals("1", SoundManager.getCurrentPresetId());
        // Colour numbers expected per pad index, 0 to 11.
        byte[] colors = {4, 4, 3, 3, 3, 2, 2, 0, 1, 1, 1, 0};   // the kit's: red, red, yellow, ...
        for (int i = 0; i < 12; i++) assertEquals(colors[i], pads.get(i).getColorNum());

        tap(pads.get(0));
        tap(pads.get(4));
        assertPlayed(R.raw.preset1_pad01, 1f);
        assertPlayed(R.raw.preset1_pad05, 1f);
        // assertPlayed requires an exact count, so each sample was played exactly once; pad 2 was
        // never touched.
        assertFalse(pool().wasResourcePlayed(R.raw.preset1_pad02));

        StreamPool before = pool();
        // Stopping releases the pool; restart must build a new one and keep preset "1".
        controller.pause().stop();
        assertFalse(SoundManager.isSoundPoolReady());
        controller.restart().resume();
        assertNotSame(before, pool());
        tap(pads(controller.get()).get(1));
        assertPlayed(R.raw.preset1_pad02, 1f);
        assertEquals("1", SoundManager.getCurrentPresetId());
    }

    @Test
    public void touchesSlidesAndTwoFingersPlayThePadsUnderThem() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        ShadowLooper.idleMainLooper();
        DrumpadLayout layout = activity.primaryDrumpadLayout;
        ArrayList<PadButton> pads = pads(activity);

        // Down on pad 1 plays it; sliding onto pad 2 plays pad 2; a second finger on pad 7 plays
        // it. Neither pointer-up nor up plays anything, and pad 2 stays at one playback although
        // finger 0 remains on it during the second finger's down.
        touch(layout, MotionEvent.ACTION_DOWN, 0, pads.get(0));
        touch(layout, MotionEvent.ACTION_MOVE, 0, pads.get(1));                // slide onto pad 2
        touch(layout, MotionEvent.ACTION_POINTER_DOWN, 1, pads.get(1), pads.get(6)); // second finger
        touch(layout, MotionEvent.ACTION_POINTER_UP, 1, pads.get(1), pads.get(6));
        touch(layout, MotionEvent.ACTION_UP, 0, pads.get(1));

        assertPlayed(R.raw.preset1_pad01, 1f);
        assertPlayed(R.raw.preset1_pad02, 1f);
        assertPlayed(R.raw.preset1_pad07, 1f);
        assertEquals(1, pool().getResourcePlaybacks(R.raw.preset1_pad02).size());
        assertFalse(pool().wasResourcePlayed(R.raw.preset1_pad04));

        // a gesture the parent takes over releases the pad held: pad 12 sounds only while touched
        touch(layout, MotionEvent.ACTION_DOWN, 0, pads.get(11));
        // The stream number of pad 12's playback, the latest on the pool; ACTION_CANCEL must lead
        // to a stop of that stream.
        int held = pool().streams;
        touch(layout, MotionEvent.ACTION_CANCEL, 0, pads.get(11));
        // Advances the looper 200 ms so any delayed stop has run before the check.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(pool().stopped.contains(held));
    }

    @Test
    public void chokeGroupTouchOnlyAndLoopedPads() throws Exception {
        ArrayList<PadButton> pads = pads(Robolectric.buildActivity(MainActivityClubDPM.class).setup().get());
        StreamPool pool = pool();

        // Pads 3 and 4 share choke group 1 and pad 1 has none, so striking pad 4 stops only stream
        // 2.
        tap(pads.get(0));   // stream 1, no choke
        tap(pads.get(2));   // stream 2, choke 1
        tap(pads.get(3));   // stream 3, choke 1: stops pad 3
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(2), pool.stopped);

        // pad 12 loops and sounds only while touched
        pads.get(11).onPress();
        // SoundPool's loop value of -1 repeats without end; being held for 200 ms must not stop
        // stream 4, while releasing must. Pad 1's loop of 0 plays once.
        assertEquals(-1, pool.getResourcePlaybacks(R.raw.preset1_pad12).get(0).loop);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(2), pool.stopped);
        pads.get(11).onRelease();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(2, 4), pool.stopped);
        assertEquals(0, pool.getResourcePlaybacks(R.raw.preset1_pad01).get(0).loop);

        // struck again, a pad first stops its own earlier voice
        tap(pads.get(3));   // stream 5: stops stream 3
        tap(pads.get(2));   // stream 6: stops stream 5
        // Stream 3 is stopped by pad 4 being struck again; stream 5 by pad 3 through the shared
        // choke group.
        assertEquals(List.of(2, 4, 3, 5), pool.stopped);
    }

    @Test
    public void pitchModeRaisesThePitchOfEachPressedPad() throws Exception {
        ActivityController<MainActivityClubDPM> controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        MainActivity activity = controller.get();
        ArrayList<PadButton> pads = pads(activity);

        // In pitch mode each pad shows its pitch step and every tap raises it by one before
        // playing: the two taps on pad 1 play at 1.1 and 1.2 and it shows "2".
        menuRow(activity, R.string.pitch);
        assertEquals(activity.getString(R.string.pitch),
                ((TextView) activity.findViewById(R.id.text_menu_header)).getText().toString());
        assertEquals("0", pads.get(0).getText().toString());

        tap(pads.get(0));
        tap(pads.get(0));
        assertEquals("2", pads.get(0).getText().toString());
        assertEquals("0", pads.get(1).getText().toString());
        assertPlayed(R.raw.preset1_pad01, 1.1f, 1.2f);

        // Leaving pitch mode removes the header and blanks the pad text, but the pitch stays: the
        // next tap plays at 1.2 again.
        activity.onBackPressed();
        assertNull(activity.findViewById(R.id.text_menu_header));
        assertEquals("", pads.get(0).getText().toString());
        tap(pads.get(0));
        assertPlayed(R.raw.preset1_pad01, 1.1f, 1.2f, 1.2f);

        // the pitch stays across a stop and start
        controller.pause().stop().restart().resume();
        tap(pads.get(0));
        // The restart made a new pool, so it holds only this one playback, still at 1.2.
        assertPlayed(R.raw.preset1_pad01, 1.2f);
    }

    @Test
    public void pitchWrapsWithinTheRatesSoundPoolTakes() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivityClubDPM.class).setup().get();
        // Enters pitch mode by setting the menu state directly rather than through the menu.
        activity.setMenuState((byte) 1);
        PadButton pad = pads(activity).get(3);
        // Taps 1–10 give pitch 1–10; tap 11 wraps to -5, taps 12–16 climb to 0 and tap 17 reaches
        // 1. The asserted rates fit 1 + 0.1 × pitch, from 0.5 to 2.0, the range SoundPool accepts.
        for (int i = 0; i < 17; i++) tap(pad);
        List<Playback> plays = pool().getResourcePlaybacks(R.raw.preset1_pad04);
        assertEquals(2.0f, plays.get(9).rate, 0.001f);    // pitch 10
        assertEquals(0.5f, plays.get(10).rate, 0.001f);   // wraps to -5
        assertEquals(1.1f, plays.get(16).rate, 0.001f);
        assertEquals("1", pad.getText().toString());
        for (Playback play : plays) assertTrue(play.rate >= 0.5f && play.rate <= 2.0f);
    }

    @Test
    public void tempoPickedInProfileIsUsedBackOnThePadsAndAtTheNextStart() throws Exception {
        ActivityController<MainActivityClubDPM> controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        MainActivity activity = controller.get();
        menuRow(activity, R.string.profile);
        // The lifecycle steps follow the order Android uses when one activity covers another and
        // when back returns to it: main paused, profile created, main stopped; then profile
        // paused, main restarted and resumed, profile stopped and destroyed.
        controller.pause();
        ActivityController<InnerScreenActivity> profile = Robolectric.buildActivity(InnerScreenActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        controller.stop();   // the main screen stays stopped under Profile
        clickRow(profile.get().findViewById(R.id.list), activity.getString(R.string.tempo, 120));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(90);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        profile.get().onBackPressed();
        profile.pause();
        controller.restart().resume();
        profile.stop().destroy();
        assertEquals(90, prefs(activity).getInt("BPM", 0));
        // A quarter beat at 90 BPM in integer milliseconds: 60000 / 90 = 666, / 4 = 166.
        assertEquals(60000 / 90 / 4, tickInterval());

        controller.pause().stop().destroy();
        // A fresh process must rebuild tickInterval from the stored BPM at the next start.
        TestSupport.newProcess();
        Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        assertEquals(90, prefs(activity).getInt("BPM", 0));
        assertEquals(60000 / 90 / 4, tickInterval());
    }

    @Test
    public void twoScenesSwitchAndBothPlayADownloaded24PadPreset() throws Exception {
        TestSupport.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ArrayList<PadButton> pads = pads(activity);
        // The full-app layout holds 24 pads, two scenes of 12.
        assertEquals(24, pads.size());
        // the built-in preset fills scene A only
        tap(pads.get(12));
        // The built-in preset fills scene A only: pad 13 records no playback under resource id 0.
        assertTrue(pool().getResourcePlaybacks(0).isEmpty());

        String dir = install24PadPreset(activity);
        pickPreset(activity, new Intent().putExtra("presetId", "9").putExtra("presetName", "Two Scenes")
                .putExtra("presetDescr", PresetUtils.getPreset(activity, "9").toString()));
        assertEquals("9", SoundManager.getCurrentPresetId());
        // Picking the preset copies its tempo of 100 into BPM.
        assertEquals(100, prefs(activity).getInt("BPM", 0));   // the preset's tempo

        ImageButton sceneButton = (ImageButton) activity.findViewById(R.id.btn_change_scene);
        // The scene button flips between children 0 and 1 and swaps its icon; pads 13 and 24 play
        // from scene B, pad 1 from scene A, and pad 2 never sounds.
        sceneButton.performClick();
        assertEquals(1, activity.sceneFlipper.getDisplayedChild());
        assertEquals(R.drawable.top_menu_icon_scene_b_states, shadowOf(sceneButton.getDrawable()).getCreatedFromResId());
        tap(pads.get(12));
        tap(pads.get(23));
        sceneButton.performClick();
        assertEquals(0, activity.sceneFlipper.getDisplayedChild());
        assertEquals(R.drawable.top_menu_icon_scene_a_states, shadowOf(sceneButton.getDrawable()).getCreatedFromResId());
        tap(pads.get(0));

        assertTrue(pool().wasPathPlayed(dir + "p13.wav"));
        assertTrue(pool().wasPathPlayed(dir + "p24.wav"));
        assertTrue(pool().wasPathPlayed(dir + "p1.wav"));
        assertFalse(pool().wasPathPlayed(dir + "p2.wav"));

        // turned while on scene B, the rebuilt screen stays there and the toggle goes back to A
        sceneButton.performClick();
        // The screen is switched to scene B before the configuration change; afterwards the
        // flipper must still show B and one click must return to A.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(1, activity.sceneFlipper.getDisplayedChild());
        activity.findViewById(R.id.btn_change_scene).performClick();
        assertEquals(0, activity.sceneFlipper.getDisplayedChild());
    }

    @Test
    public void unreadablePresetFallsBackToTheBuiltInOne() throws Exception {
        // a preset saved as current that the config no longer knows
        prefs(RuntimeEnvironment.getApplication()).edit().putString("cur_preset_id", "77").commit();
        ArrayList<PadButton> pads = pads(Robolectric.buildActivity(MainActivityClubDPM.class).setup().get());
        assertEquals("1", SoundManager.getCurrentPresetId());
        assertEquals("1", prefs(RuntimeEnvironment.getApplication()).getString("cur_preset_id", null));
        tap(pads.get(0));
        assertPlayed(R.raw.preset1_pad01, 1f);
    }

    /** Puts a downloaded free preset "9" with 24 pads where the app looks for it. */
    private static String install24PadPreset(Context context) throws Exception {
        // wait for the start's config downloads, then describe the preset in the stored config
        TestSupport.waitFor(() -> prefs(context).getLong("presets-config-last-check", 0) != 0);
        // The file written below replaces the stored presets_config with a config holding only
        // preset "9".
        JSONObject files = new JSONObject();
        String dir = PresetUtils.getPresetDirectory(context, "9");
        new File(dir).mkdirs();
        // Every pad gets a copy of the same sample under its own name p1.wav to p24.wav, so
        // playbacks are told apart by path alone; none is looped, choked or stopped on release.
        for (int i = 1; i <= 24; i++) {
            files.put(Integer.toString(i), new JSONObject().put("filename", "p" + i + ".wav").put("color", "green")
                    .put("stopOnRelease", "0").put("looped", false).put("choke", 0));
            copyRaw(R.raw.preset1_pad01, new File(dir, "p" + i + ".wav"));
        }
        JSONObject preset = new JSONObject().put("id", "9").put("name", "Two Scenes").put("price", "0")
                .put("version", "1").put("tempo", 100).put("files", files);
        Files.write(new File(context.getFilesDir(), "presets_config").toPath(),
                new JSONObject().put("presets", new JSONObject().put("9", preset)).toString().getBytes());
        // Marker files sit beside the samples; "version" matches the preset's version "1".
        Files.write(new File(dir, "preset_downloaded").toPath(), new byte[0]);
        Files.write(new File(dir, "version").toPath(), "1".getBytes());
        return dir;
    }

    static void copyRaw(int raw, File to) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(raw)) {
            // Files.copy without REPLACE_EXISTING throws if the target file already exists.
            Files.copy(in, to.toPath());
        }
    }

    private void assertPlayed(int resId, float... rates) throws Exception {
        List<Playback> plays = pool().getResourcePlaybacks(resId);
        // The count must equal the number of rates given, and playbacks are compared in order;
        // only the left volume is checked.
        assertEquals(rates.length, plays.size());
        for (int i = 0; i < rates.length; i++) {
            assertEquals(rates[i], plays.get(i).rate, 0.001f);
            assertEquals(VOLUME, plays.get(i).leftVolume, 0.001f);
        }
    }

    static void tap(PadButton pad) {
        // Press and release follow at once, with no looper time between them.
        pad.onPress();
        pad.onRelease();
    }

    /** A touch event on the layout with one pointer on the centre of each given pad. */
    private static void touch(DrumpadLayout layout, int action, int actionIndex, PadButton... on) {
        int[] origin = new int[2], at = new int[2];
        layout.getLocationOnScreen(origin);
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[on.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[on.length];
        for (int i = 0; i < on.length; i++) {
            on[i].getLocationOnScreen(at);
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pad centre relative to the layout: for a 100×100 pad at screen (300, 500) and a
            // layout at (0, 200), the pointer goes to (350, 350).
            coords[i].x = at[0] - origin[0] + on[i].getWidth() / 2f;
            coords[i].y = at[1] - origin[1] + on[i].getHeight() / 2f;
        }
        // Puts the acting pointer's index into the action bits: ACTION_POINTER_DOWN (5) with index
        // 1 becomes 5 | 1 << 8 = 261.
        int masked = action | (actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Pointer ids equal their array index; down and event time are both 0.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, masked, on.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Opens the side menu and clicks its row. */
    static void menuRow(MainActivity activity, int text) {
        // Opens the drawer through the activity's own handler, passing no view.
        activity.openMenu(null);
        clickRow((ListView) activity.findViewById(R.id.sideMenuList).findViewById(R.id.list), activity.getString(text));
    }

    /** Opens the sound packs list from the menu; the list answers with the preset picked. */
    static void pickPreset(MainActivity activity, Intent picked) {
        menuRow(activity, R.string.sound_packs);
        // The sound packs list is started for a result; receiveResult hands picked back as
        // RESULT_OK, as if the list had returned it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);
    }

    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.name);
            // Rows without a name view are skipped; unlike MenuTest's tapRow the looper is not
            // idled after the click.
            if (name != null && text.equals(name.getText().toString())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no row " + text);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static int tickInterval() throws Exception {
        // tickInterval is static, so the reflective read passes null as the instance.
        return TestSupport.field(Class.forName("com.melvatia.drumpadmachine.sound.Sequencer"), "tickInterval").getInt(null);
    }

    static StreamPool pool() throws Exception {
        // The class's @Config installs StreamPool as the SoundPool shadow, so the app's pool from
        // TestSupport yields that type.
        return Shadow.extract(TestSupport.soundPool());
    }

    static ArrayList<PadButton> pads(Activity activity) {
        ArrayList<PadButton> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, ArrayList<PadButton> out) {
        // A depth-first, pre-order walk from the decor view, so list indices follow the layout
        // order of the pads.
        if (view instanceof PadButton) out.add((PadButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
