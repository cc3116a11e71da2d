/*
 * Drives the pad sounds from static state: one SoundPool, the loaded Kit, and per-pad PadState
 * objects with their sources and stream ids, all indexed by pad number. loadPreset picks a Kit,
 * keeps the tempo in the "prefs" preferences and, once a pool exists, applyCurrentPreset loads
 * each pad's sample. initialize must run before any call that grows the pads, because ensurePads
 * writes to the Sequencer it creates. playPad stops choke-group and retriggered voices, plays
 * through the pool and, while recording, logs each hit; stopRecording decodes those hits' WAV
 * sources and mixes them into one WAV file. The sequencer calls forward to that Sequencer, which
 * shares the pads list, and scene state can be saved and restored around a stop.
 */
package com.melvatia.drumpadmachine.sound;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.AdHelper;
import com.melvatia.drumpadmachine.DrumPadMachineApplication;
import com.melvatia.drumpadmachine.MainActivity;
import com.melvatia.drumpadmachine.PresetUtils;
import com.melvatia.drumpadmachine.SequencerFragment;
import com.melvatia.drumpadmachine.UserManager;
import com.melvatia.drumpadmachine.ui.PadButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sound engine: plays the pads of the current preset (a Kit) through a SoundPool, keeps the
 * per-pad state the pads and the sequencer read, and records what is played.
 */
public class SoundManager {

    /**
     * Id of the dev preset, which is read from and saved to dev_preset.json in the app's files
     * directory.
     */
    private static final String DEV_PRESET_ID = "-1";
    private static final int MIN_PITCH = -5; // rate 0.5, the lowest SoundPool accepts
    private static final int MAX_PITCH = 10; // rate 2.0, the highest
    /**
     * Five steps of 20 ms, so a fade lasts 100 ms in all.
     */
    private static final int FADE_STEPS = 5;
    private static final int FADE_STEP_MS = 20;
    /**
     * Every decoded sample is resampled to this rate, and the recording is written at it; a hit
     * 500 ms into a take starts at frame 500 * 44100 / 1000 = 22050.
     */
    private static final int RECORD_RATE = 44100;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; toggleRecord returns 4 below this.
     */
    private static final long MIN_RECORD_SPACE = 10 * 1024 * 1024;

    /**
     * Set by initialize; used to load raw samples, open raw resources while decoding and find the
     * records folder.
     */
    private static Context appContext;
    /**
     * Null before initialize and after release; the play and unload paths check it.
     */
    private static SoundPool soundPool;
    private static Kit currentPreset;
    private static String currentPresetId;
    /**
     * False on initialize and release, true once applyCurrentPreset has loaded a kit into the
     * current pool.
     */
    private static boolean streamsLoaded = false;
    /**
     * Overwritten from the saved "BPM" preference in initialize and by each loadPreset.
     */
    private static int tempo = 120;
    /**
     * Set by updatePitchLabels and cleared by disablePitchModeOnPads; refreshPadButtons shows each
     * pad's pitch as its label while it is set.
     */
    private static boolean pitchMode = false;
    /**
     * -1 means no pad is selected; invalidatePad ignores negative numbers.
     */
    private static int selectedPad = -1;
    // the pad whose steps the sequencer grid shows; it stays shown once the pad is deselected
    private static int gridPad = -1;

    /**
     * pads, padSources, streams and sequencer.padButtons are grown together in ensurePads, so
     * index i names the same pad in all four; they never shrink.
     */
    private static final ArrayList<PadState> pads = new ArrayList<>();
    // what each pad plays: a raw resource id (Integer) or a file path (String)
    private static final ArrayList<Object> padSources = new ArrayList<>();
    /**
     * Stream id of each pad's last voice from SoundPool.play; 0 means no voice to stop or fade.
     */
    private static final ArrayList<Integer> streams = new ArrayList<>();
    /**
     * Null until setPadButtons; refreshPadButtons and getPadButton then do nothing or return null.
     */
    private static ArrayList<PadButton> padButtons;
    private static Sequencer sequencer;
    /**
     * Posts the fade steps on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // scene state kept across a stop: steps, paused flag and pitch of each pad
    private static boolean[][] savedSteps;
    private static boolean[] savedPaused;
    private static short[] savedPitch;

    /**
     * recordStart is the SystemClock.uptimeMillis value at the start of a take, so hit times are
     * milliseconds into it.
     */
    private static boolean recording = false;
    private static long recordStart;
    /**
     * Each entry is {Long ms since start, pad source, Float rate, Float volume}; reads and writes
     * lock on the list so stopRecording can copy it while pads play.
     */
    private static final ArrayList<Object[]> recordedHits = new ArrayList<>();

    /**
     * Each call builds a new pool, but the Sequencer is created only once and shares the pads
     * list, so it sees the same PadState objects across pools.
     */
    public static void initialize(Context context, int maxStreams) {
        appContext = context.getApplicationContext();
        // maxStreams caps how many voices can sound at once; past it SoundPool drops voices by its
        // own rules.
        soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).setAudioAttributes(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
        // A fresh pool holds no samples until applyCurrentPreset runs.
        streamsLoaded = false;
        if (sequencer == null) {
            sequencer = new Sequencer();
            sequencer.pads = pads;
            sequencer.padButtons = new ArrayList<>();
        }
        sequencer.context = appContext;
        // The saved BPM wins; the current tempo is only the default when none is stored.
        tempo = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", tempo);
        sequencer.setBpm(tempo);
    }

    public static boolean isSoundPoolReady() {
        return soundPool != null;
    }

    public static boolean isPresetLoaded() {
        return currentPreset != null;
    }

    public static boolean hasLoadedStreams() {
        return streamsLoaded;
    }

    public static Kit getCurrentPreset() {
        return currentPreset;
    }

    public static String getCurrentPresetId() {
        return currentPresetId;
    }

    public static boolean isDevPresetLoaded() {
        return DEV_PRESET_ID.equals(currentPresetId);
    }

    /**
     * Loads a built-in, downloaded or the dev preset as a Kit and its samples. A preset that
     * cannot be read falls back to the first built-in one.
     */
    public static void loadPreset(Context context, String presetId) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        Kit kit;
        try {
            // Dev id first, then the built-in ids, and any other id is a downloaded preset read
            // from its JSON and directory.
            if (DEV_PRESET_ID.equals(presetId)) {
                kit = loadDevPreset(context);
            } else if (AdHelper.isDefaultPresetId(presetId)) {
                kit = AdHelper.loadPreset(presetId);
            } else {
                kit = kitFromJson(PresetUtils.getPreset(context, presetId),
                        PresetUtils.getPresetDirectory(context, presetId));
            }
        } catch (JSONException | IOException e) {
            // The fallback id replaces presetId, so the preference and currentPresetId record the
            // preset actually loaded.
            presetId = AdHelper.getPresetIds()[0];
            kit = AdHelper.loadPreset(presetId);
        }
        // the same preset again keeps the tempo last set; a new one brings its own
        int bpm = presetId.equals(prefs.getString("cur_preset_id", "1")) && prefs.contains("BPM")
                ? prefs.getInt("BPM", 120) : kit.getTempo();
        // Example: with "3" and BPM 100 stored, loading "3" again keeps 100, while loading "5"
        // takes kit.getTempo(); the id is stored so the next call can compare.
        prefs.edit().putString("cur_preset_id", presetId).putInt("BPM", bpm).apply();
        currentPreset = kit;
        currentPresetId = presetId;
        setTempo(bpm);
        // Every pad, including pads beyond this kit's size, starts the new preset at pitch 0.
        for (PadState pad : pads) {
            pad.setPitch((short) 0);
        }
        // Without a pool the kit is only remembered; its samples are loaded by a later
        // applyCurrentPreset.
        if (soundPool != null) {
            applyCurrentPreset(context);
        }
    }

    /**
     * With no saved file this gives an empty kit of max(12, pads.size()) pads, e.g. 16 with 16
     * pads present. A saved file is parsed with dir "", so its file names are used as stored
     * paths.
     */
    private static Kit loadDevPreset(Context context) throws JSONException, IOException {
        File file = new File(context.getFilesDir(), "dev_preset.json");
        if (!file.exists()) {
            return new Kit("Dev preset", DEV_PRESET_ID, Math.max(12, pads.size()));
        }
        FileInputStream input = new FileInputStream(file);
        try {
            return kitFromJson(new JSONObject(PresetUtils.readStream(input)), "");
        } finally {
            input.close();
        }
    }

    /**
     * A kit from a preset JSON ("files" keyed "1".."n"): file-based with its file names taken in
     * dir, or, with no dir, id-based on the raw samples named like its files.
     */
    public static Kit kitFromJson(JSONObject preset, String dir) throws JSONException {
        Context context = DrumPadMachineApplication.getInstance();
        JSONObject files = preset.getJSONObject("files");
        // count is the number of keys, and the loop reads "1" to count; a gap such as "1","3"
        // makes getJSONObject throw JSONException, which loadPreset answers with its fallback.
        int count = files.length();
        String[] names = new String[count];
        int[] sampleIds = new int[count];
        byte[] colors = new byte[count];
        boolean[] stopOnRelease = new boolean[count];
        boolean[] looped = new boolean[count];
        int[] chokes = new int[count];
        int[] volumes = new int[count];
        for (int i = 0; i < count; i++) {
            JSONObject file = files.getJSONObject(Integer.toString(i + 1));
            String name = file.optString("filename", "");
            // An empty filename becomes null, which applyCurrentPreset leaves as an empty pad;
            // these names are only used when dir is not null.
            names[i] = name.isEmpty() ? null : dir + name;
            if (dir == null) {
                // The raw resource name is the file name without its extension, e.g. "kick.wav"
                // looks up raw "kick"; getIdentifier gives 0 when no such resource exists.
                sampleIds[i] = context.getResources().getIdentifier(name.substring(0, name.lastIndexOf('.')),
                        "raw", context.getPackageName());
            }
            colors[i] = PresetUtils.colorNameToId(file.optString("color", "blue"));
            // Only the value 1, as a string or a number, turns stop-on-release on.
            stopOnRelease[i] = "1".equals(file.optString("stopOnRelease"));
            looped[i] = file.optBoolean("looped");
            chokes[i] = file.optInt("choke");
            // Volume defaults to 125, which getVolume turns into 125 / 127 ≈ 0.984.
            volumes[i] = file.optInt("volume", 125);
        }
        // A null dir selects the id-based constructor, with sample ids in place of file names.
        return dir == null
                ? new Kit(preset.optString("name"), preset.getString("id"), sampleIds, colors,
                        stopOnRelease, looped, chokes, volumes, preset.optInt("tempo", 120))
                : new Kit(preset.optString("name"), preset.getString("id"), names, colors,
                        stopOnRelease, looped, chokes, volumes, preset.optInt("tempo", 120));
    }

    /**
     * Writes the current kit's JSON over dev_preset.json; currentPreset must be set, and write
     * failures are ignored.
     */
    public static void saveDevPreset(Context context) {
        try {
            FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), "dev_preset.json"));
            output.write(currentPreset.toJson(false).toString().getBytes());
            output.close();
        } catch (JSONException | IOException ignored) {
        }
    }

    /**
     * Loads the current kit's samples into the pool and puts its settings on the pads.
     */
    public static void applyCurrentPreset(Context context) {
        Kit kit = currentPreset;
        // A kit larger than the current pad list adds empty pads first; pads past the kit's size
        // are unloaded below and stay empty.
        ensurePads(kit.size());
        for (int i = 0; i < pads.size(); i++) {
            PadState pad = pads.get(i);
            // Each pad is freed and marked empty before reloading, so a kit slot with no file
            // leaves it silent and not playing the old sample.
            unloadPad(i);
            if (i < kit.size()) {
                pad.setLooped(kit.isLooped(i));
                pad.setStopOnRelease(kit.isStopOnRelease(i));
                pad.setChokeGroup(kit.getChokeGroup(i));
                if (kit.isIdBased()) {
                    int resId = kit.getSampleId(i);
                    // SoundPool loads asynchronously; the returned id is stored at once, and a
                    // play before loading ends may be silent.
                    pad.setSampleId(0, soundPool.load(appContext, resId, 1));
                    // The raw id is kept as the source so decodeWav can read the same sample when
                    // a recording is mixed.
                    padSources.set(i, resId);
                    pad.setEmpty(false);
                } else if (kit.getFileName(i) != null) {
                    loadSample(i, kit.getFileName(i));
                }
            }
        }
        // Set after every pad has been loaded or cleared, then the buttons show the new colors and
        // names.
        streamsLoaded = true;
        refreshPadButtons();
    }

    /**
     * New pads get their index, an empty source, stream 0 and an empty weak button slot that
     * setPadButtons fills later.
     */
    private static void ensurePads(int count) {
        while (pads.size() < count) {
            PadState pad = new PadState(pads.size());
            pads.add(pad);
            padSources.add(null);
            streams.add(0);
            sequencer.padButtons.add(new WeakReference<PadButton>(null));
            // a pad no kit has filled yet has no sample
            pad.setEmpty(true);
        }
    }

    public static void setPadButtons(ArrayList<PadButton> buttons) {
        padButtons = buttons;
        // Grows the pads to the button count, e.g. 16 buttons on a 12-pad kit adds pads 12 to 15
        // as empty ones.
        ensurePads(buttons.size());
        for (int i = 0; i < buttons.size(); i++) {
            // Weak references let the sequencer reach buttons without keeping their views alive.
            sequencer.padButtons.set(i, new WeakReference<>(buttons.get(i)));
        }
        refreshPadButtons();
    }

    private static void refreshPadButtons() {
        // Pads are indexed by button index; setPadButtons grows the pads first, so each button has
        // a pad.
        if (padButtons == null || currentPreset == null) return;
        for (int i = 0; i < padButtons.size(); i++) {
            PadButton button = padButtons.get(i);
            // Buttons past the kit's size keep their current color.
            if (i < currentPreset.size()) {
                button.setColor(currentPreset.getColor(i), false);
            }
            if (pads.get(i).isEmpty()) {
                button.setSampleName("<no sample>");
            } else if (isDevPresetLoaded()) {
                button.setSampleName(new File((String) padSources.get(i)).getName());
            }
            button.setText(pitchMode ? Short.toString(pads.get(i).getPitch()) : "");
        }
    }

    /**
     * Loads the file into the pool at priority 1 and records the path as the pad's source for
     * recordings.
     */
    public static void loadSample(int padNum, String fileName) {
        PadState pad = pads.get(padNum);
        pad.setSampleId(0, soundPool.load(fileName, 1));
        pad.setSampleName(0, new File(fileName).getName());
        padSources.set(padNum, fileName);
        pad.setEmpty(false);
    }

    public static void unloadPad(int padNum) {
        PadState pad = pads.get(padNum);
        // Only a pad with a source holds a pool sample, and after release there is no pool to
        // unload from.
        if (padSources.get(padNum) != null && soundPool != null) {
            soundPool.unload(pad.getSampleId());
        }
        padSources.set(padNum, null);
        pad.setEmpty(true);
    }

    public static PadButton getPadButton(int padNum) {
        // Null when no buttons are set or padNum is past the last one.
        return padButtons != null && padNum < padButtons.size() ? padButtons.get(padNum) : null;
    }

    /**
     * Plays a pad at its pitch and volume; a pad of a choke group stops the others of that group,
     * and a pad struck again stops its own earlier voice.
     */
    public static void playPad(int padNum, boolean byUser) {
        PadState pad = pads.get(padNum);
        // Empty pads and a released pool make this a no-op.
        if (soundPool == null || pad.isEmpty()) return;
        int chokeGroup = pad.getChokeGroup();
        // Only groups above 0 choke; the kit may have no list for a group, which the null check
        // covers.
        if (chokeGroup > 0 && currentPreset != null && currentPreset.getPadsInChoke(chokeGroup) != null) {
            for (int grouped : currentPreset.getPadsInChoke(chokeGroup)) {
                stopVoice(grouped);
            }
        }
        // Stopping the pad's own earlier voice keeps one voice per pad.
        stopVoice(padNum);
        float volume = getVolume(padNum);
        // Loop -1 repeats until stopped, 0 plays once; the rate comes from the pad's pitch.
        int stream = soundPool.play(pad.getSampleId(), volume, volume, 1,
                pad.isLooped() ? -1 : 0, pad.getPitchRatio());
        // The stream id is kept so a later stopVoice or scheduleVoiceFade can reach this voice.
        streams.set(padNum, stream);
        if (recording) {
            synchronized (recordedHits) {
                // Example: a hit 1500 ms into the take is mixed at frame 1500 * 44100 / 1000 =
                // 66150.
                recordedHits.add(new Object[]{SystemClock.uptimeMillis() - recordStart,
                        padSources.get(padNum), pad.getPitchRatio(), volume});
            }
        }
    }

    private static float getVolume(int padNum) {
        // Kit volume out of 127: 127 gives 1.0, 64 about 0.504, and anything above 127 is capped
        // at 1.
        return Math.min(1f, currentPreset.getVolume(padNum) / 127f);
    }

    private static void stopVoice(int padNum) {
        int stream = streams.get(padNum);
        // A 0 stream means the voice was already stopped or handed to a fade.
        if (stream != 0) {
            soundPool.stop(stream);
            streams.set(padNum, 0);
        }
    }

    /**
     * Lowers the pad's voice in a few steps, then stops it.
     */
    public static void scheduleVoiceFade(int padNum) {
        final int stream = streams.get(padNum);
        if (stream == 0 || soundPool == null) return;
        // Clearing the id first keeps a new playPad's stopVoice from cutting this fading voice and
        // makes a second call a no-op.
        streams.set(padNum, 0);
        // The fade keeps the pool it started on; each step is dropped if that pool was since
        // released or replaced.
        final SoundPool pool = soundPool;
        final float volume = getVolume(padNum);
        for (int step = 1; step <= FADE_STEPS; step++) {
            // With volume 1.0 the steps at 20, 40, 60 and 80 ms set 0.8, 0.6, 0.4 and 0.2, and the
            // fifth at 100 ms has level exactly 0 and stops the voice.
            final float level = volume * (FADE_STEPS - step) / FADE_STEPS;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pool != soundPool) return;
                    if (level == 0) {
                        pool.stop(stream);
                    } else {
                        pool.setVolume(stream, level, level);
                    }
                }
            }, step * FADE_STEP_MS);
        }
    }

    public static void scheduleAllVoiceFades() {
        for (int i = 0; i < streams.size(); i++) {
            scheduleVoiceFade(i);
        }
    }

    /**
     * Stops the sequencer, frees the pool and forgets stream ids that belonged to it; pad settings
     * and sources stay, so initialize then applyCurrentPreset can rebuild.
     */
    public static void release() {
        if (sequencer != null) {
            sequencer.stopAllSequences();
            sequencer.stop();
        }
        selectedPad = -1;
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        for (int i = 0; i < streams.size(); i++) {
            streams.set(i, 0);
        }
        streamsLoaded = false;
    }

    public static boolean isPadStopOnRelease(int padNum) {
        return pads.get(padNum).isStopOnRelease();
    }

    public static void setPadStopOnRelease(int padNum, boolean touchOnly) {
        pads.get(padNum).setStopOnRelease(touchOnly);
    }

    public static boolean isPadLooped(int padNum) {
        return pads.get(padNum).isLooped();
    }

    public static void setPadLooped(int padNum, boolean looped) {
        pads.get(padNum).setLooped(looped);
    }

    public static int getPadChokeGroup(int padNum) {
        return pads.get(padNum).getChokeGroup();
    }

    public static void setPadChokeGroup(int padNum, int group) {
        pads.get(padNum).setChokeGroup(group);
    }

    public static boolean isPadActive(int padNum) {
        return isDevPresetLoaded();
    }

    // pitch mode
    public static boolean isPadInPitchMode(int padNum) {
        return pitchMode;
    }

    public static void incrementPadPitch(int padNum) {
        PadState pad = pads.get(padNum);
        int pitch = pad.getPitch() + 1;
        // Pitch climbs by one and wraps past MAX_PITCH, so 10 becomes -5.
        pad.setPitch((short) (pitch > MAX_PITCH ? MIN_PITCH : pitch));
    }

    public static short getPadPitch(int padNum) {
        return pads.get(padNum).getPitch();
    }

    public static void updatePitchLabels(ArrayList<PadButton> buttons) {
        // Labels come from each button's own pad number, not its list position.
        pitchMode = true;
        for (PadButton button : buttons) {
            button.setText(Short.toString(pads.get(button.getPadNum()).getPitch()));
            button.invalidate();
        }
    }

    public static void disablePitchModeOnPads(ArrayList<PadButton> buttons) {
        pitchMode = false;
        for (PadButton button : buttons) {
            button.setText("");
            button.invalidate();
        }
    }

    public static void setTempo(int bpm) {
        tempo = bpm;
        if (sequencer != null) sequencer.setBpm(bpm);
    }

    // sequencer
    public static boolean isPadEnabled(int padNum) {
        return pads.get(padNum).isActive();
    }

    public static boolean isPadPaused(int padNum) {
        return pads.get(padNum).isPaused();
    }

    public static void togglePadPause(int padNum) {
        pads.get(padNum).togglePaused();
    }

    static void onPadPaused(Window window) {
        sequencer.onPadPaused(window);
    }

    static void onPadResumed(Window window) {
        sequencer.onPadResumed(window);
    }

    static void setPadStep(int padNum) {
        sequencer.queuePad(padNum);
    }

    static void clearPadStep(int padNum) {
        sequencer.dequeuePad(padNum);
    }

    public static void setStepState(int padNum, int step, boolean state) {
        sequencer.setPadStep(padNum, step, state);
    }

    public static void togglePadStep(int padNum) {
        PadState pad = pads.get(padNum);
        // Sets the pad's active flag to the opposite of isAllOff.
        pad.setActive(!pad.isAllOff());
    }

    public static boolean isPadSelected(int padNum) {
        return selectedPad == padNum;
    }

    /**
     * Selects the pad whose steps the sequencer grid shows.
     */
    public static void selectPad(int padNum) {
        int previous = selectedPad;
        selectedPad = padNum;
        SequencerFragment fragment = MainActivity.getSequencer();
        // Without a sequencer fragment only the selection changes, and gridPad keeps the last pad
        // loaded in the grid.
        if (fragment != null) {
            fragment.loadSequence(padNum, pads.get(padNum).getSteps());
            gridPad = padNum;
        }
        // Both the old and new pad are redrawn so the selection mark moves.
        invalidatePad(previous);
        invalidatePad(padNum);
    }

    private static void invalidatePad(int padNum) {
        PadButton button = padNum >= 0 ? getPadButton(padNum) : null;
        if (button != null) button.invalidate();
    }

    public static void startPlayback() {
        sequencer.setBpm(tempo);
    }

    public static void stopPlayback() {
        // Only the selection is cleared; gridPad stays so stopAllSequences can refresh the grid.
        int previous = selectedPad;
        selectedPad = -1;
        invalidatePad(previous);
    }

    public static void stopAllSequences() {
        sequencer.stopAllSequences();
        SequencerFragment fragment = MainActivity.getSequencer();
        if (fragment != null && gridPad >= 0) {
            // After the sequencer clears, the grid reloads the steps of the pad it shows.
            fragment.loadSequence(gridPad, pads.get(gridPad).getSteps());
        }
    }

    public static void resetSequencer() {
        stopAllSequences();
        stopPlayback();
    }

    public static void resetSequences() {
        resetSequencer();
    }

    public static void saveSceneState() {
        savedSteps = new boolean[pads.size()][];
        savedPaused = new boolean[pads.size()];
        savedPitch = new short[pads.size()];
        for (int i = 0; i < pads.size(); i++) {
            // Each step array is cloned, so later edits to a pad do not change the saved copy.
            savedSteps[i] = pads.get(i).getSteps().clone();
            savedPaused[i] = pads.get(i).isPaused();
            savedPitch[i] = pads.get(i).getPitch();
        }
    }

    public static void restoreSceneState() {
        if (savedSteps == null) return;
        // Restores over the shorter of the saved and current pad lists.
        for (int i = 0; i < savedSteps.length && i < pads.size(); i++) {
            pads.get(i).setPitch(savedPitch[i]);
            for (int step = 0; step < savedSteps[i].length; step++) {
                // Only set steps are replayed through the sequencer; steps that are already on and
                // saved as off are left as they are.
                if (savedSteps[i][step]) sequencer.setPadStep(i, step, true);
            }
            // Pause is toggled back only for a pad that was paused and is active now.
            if (savedPaused[i] && pads.get(i).isActive()) pads.get(i).togglePaused();
        }
        // A restore is one-shot; the saved state is dropped afterwards.
        clearSceneState();
    }

    public static void clearSceneState() {
        savedSteps = null;
    }

    // recording
    public static boolean isRecording() {
        return recording;
    }

    /**
     * Starts or stops a recording. 0: started or stopped, 1: could not start, 2: the storage
     * permission is needed, 3: no external storage, 4: too little space.
     */
    public static int toggleRecord(Activity activity) {
        if (recording) {
            stopRecording();
            return 0;
        }
        // Checks run in order: permission, mounted storage, folder, free space; the first failing
        // one gives its code.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return 2;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 3;
        }
        File dir = getRecordsDir();
        // An existing folder is used as it is; otherwise it must be created.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return 1;
        }
        if (dir.getUsableSpace() < MIN_RECORD_SPACE) {
            return 4;
        }
        synchronized (recordedHits) {
            // Hits from an earlier take are dropped before the clock restarts.
            recordedHits.clear();
        }
        recordStart = SystemClock.uptimeMillis();
        recording = true;
        return 0;
    }

    private static File getRecordsDir() {
        return new File(PresetUtils.getExternalPath(appContext.getString(R.string.records_folder)));
    }

    /**
     * Mixes the recorded pad hits (the decoded samples at their times, pitch and volume) into a
     * 16-bit mono WAV file in the records folder.
     */
    public static void stopRecording() {
        // Cleared first so no more hits are logged while the copy is mixed.
        recording = false;
        ArrayList<Object[]> hits;
        synchronized (recordedHits) {
            hits = new ArrayList<>(recordedHits);
        }
        float[] mix = new float[0];
        for (Object[] hit : hits) {
            float[] sample;
            try {
                sample = decodeWav(hit[1]);
            } catch (IOException e) {
                // A hit whose source is empty, unreadable or not 16-bit PCM is left out of the
                // mix.
                continue;
            }
            int offset = (int) ((Long) hit[0] * RECORD_RATE / 1000);
            float rate = (Float) hit[2];
            float volume = (Float) hit[3];
            // Playback rate shortens or stretches the sample: 44100 frames at rate 2.0 give 22050
            // mixed frames.
            int length = (int) (sample.length / rate);
            if (offset + length > mix.length) {
                // The mix grows to hold the latest-ending hit; gaps between hits stay silent.
                mix = Arrays.copyOf(mix, offset + length);
            }
            for (int i = 0; i < length; i++) {
                // Nearest-frame resampling; overlapping hits add up and may pass 1.0, which
                // writeWav clamps.
                mix[offset + i] += sample[(int) (i * rate)] * volume;
            }
        }
        // A take with no usable hits writes a header with no data.
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        try {
            writeWav(new File(getRecordsDir(), "record_" + name + ".wav"), mix);
        } catch (IOException ignored) {
        }
    }

    /**
     * The samples of a 16-bit PCM WAV (raw resource id or file path) as mono floats at
     * RECORD_RATE.
     */
    private static float[] decodeWav(Object source) throws IOException {
        // An empty pad's null source is refused so stopRecording skips that hit.
        if (source == null) throw new IOException("no sample");
        InputStream input = source instanceof Integer
                ? appContext.getResources().openRawResource((Integer) source)
                : new FileInputStream((String) source);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        input.close();
        ByteBuffer wav = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // These defaults apply if the data chunk comes before any fmt chunk.
        int channels = 1, sampleRate = RECORD_RATE, bits = 16;
        // Skips the 12-byte RIFF header with its size and form type.
        wav.position(12);
        while (wav.remaining() >= 8) {
            String chunk = new String(new byte[]{wav.get(), wav.get(), wav.get(), wav.get()}, "US-ASCII");
            int size = wav.getInt();
            if (chunk.equals("fmt ")) {
                int start = wav.position();
                // Skips the 2-byte format tag.
                wav.getShort();
                channels = wav.getShort();
                sampleRate = wav.getInt();
                // Bits per sample sit 14 bytes into the fmt body, after byte rate and block align.
                wav.position(start + 14);
                bits = wav.getShort();
                // Jumps past the whole fmt body, whatever its length.
                wav.position(start + size);
            } else if (chunk.equals("data")) {
                if (bits != 16) throw new IOException("not 16-bit PCM");
                // Frames are clamped to the bytes actually present, 2 bytes per channel per frame.
                int frames = Math.min(size, wav.remaining()) / (2 * channels);
                // Example: a 22050 Hz file has step 0.5, so each source frame is used twice; 48000
                // Hz gives about 1.088 and some frames are skipped.
                float step = (float) sampleRate / RECORD_RATE;
                float[] out = new float[(int) (frames / step)];
                int base = wav.position();
                for (int i = 0; i < out.length; i++) {
                    int frame = (int) (i * step);
                    float sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += wav.getShort(base + (frame * channels + c) * 2);
                    }
                    // Channels are averaged and scaled by 32768 into the range -1 to just under 1.
                    out[i] = sum / channels / 32768f;
                }
                return out;
            } else {
                // Other chunks are skipped, plus the pad byte RIFF adds after an odd-sized chunk.
                wav.position(wav.position() + size + (size & 1));
            }
        }
        throw new IOException("no data chunk");
    }

    private static void writeWav(File file, float[] samples) throws IOException {
        // A 44-byte header then 2 bytes per sample; the RIFF size is 36 plus the data bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes());
        // PCM format 1, one channel, 44100 Hz, byte rate 88200, block align 2 and 16 bits.
        wav.putInt(16).putShort((short) 1).putShort((short) 1).putInt(RECORD_RATE)
                .putInt(RECORD_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes()).putInt(samples.length * 2);
        for (float sample : samples) {
            // Scaled and clamped, so a mixed 1.2 gives 39320 and is stored as 32767.
            wav.putShort((short) Math.max(-32768, Math.min(32767, Math.round(sample * 32767))));
        }
        FileOutputStream output = new FileOutputStream(file);
        output.write(wav.array());
        output.close();
    }

    // presets
    public static void tryOpenPreset(Activity activity, JSONObject preset, boolean openForSingleSession,
                                     boolean shouldLogOpen) {
        // Opening, and any checks on it, is done by UserManager; this method only forwards.
        UserManager.openPreset(activity, preset, openForSingleSession, shouldLogOpen);
    }

    /**
     * Counts an open of the preset on the stats server, then loads it.
     */
    public static void reportPresetOpened(Activity activity, final String presetId, String presetName) {
        // The event is logged and the open reported before the preset loads.
        PresetUtils.logEventWithValue("preset_opened", presetName, 1, "user_action");
        UserManager.reportPresetOpen(presetId);
        loadPreset(activity, presetId);
    }
}
