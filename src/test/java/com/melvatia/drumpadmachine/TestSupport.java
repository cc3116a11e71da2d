package com.melvatia.drumpadmachine;

import android.media.SoundPool;

import com.melvatia.drumpadmachine.sound.SoundManager;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the stand-in server, and waiting for the app's background work.
 */
final class TestSupport {

    /**
     * Starts stubs/server/server.py unless a server already answers on port 3560; a started one
     * stops with the JVM.
     */
    static synchronized void startServer() throws Exception {
        // Any process listening on 3560 is reused as it is.
        if (serverAnswers()) return;
        final Process server = new ProcessBuilder("python3", "stubs/server/server.py")
                .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Up to 100 × 100 ms = 10 s; returns without error even if nothing answers by then.
        for (int i = 0; i < 100 && !serverAnswers(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean serverAnswers() {
        try (Socket ignored = new Socket("127.0.0.1", 3560)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The app keeps its engine, sign-in and wallet state in static fields, as a process does: a
     * test starts as a new process would.
     */
    static void newProcess() throws Exception {
        // Released before its fields are nulled, so the old engine doesn't outlive them.
        SoundManager.release();
        SoundManager.clearSceneState();
        for (String name : new String[]{"currentPreset", "currentPresetId", "padButtons"}) {
            field(SoundManager.class, name).set(null, null);
        }
        // A primitive field takes false, not null.
        field(SoundManager.class, "pitchMode").set(null, false);
        if (GooglePlayGamesBase.isGameConnected()) GooglePlayGamesBase.disconnectGames(null);
        UserManager.userData = null;
        field(PresetUtils.class, "unlockedPresetIds").set(null, null);
        field(BillingHelper.class, "billingService").set(null, null);
        MainActivity.setCurrentIndex(-1);
        DrumPadMachineApplication.setActive(true);
        DrumPadMachineApplication.setRatingEnabled(true);
    }

    static SoundPool soundPool() throws Exception {
        return (SoundPool) field(SoundManager.class, "soundPool").get(null);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Runs the main looper until the condition holds; threads and AsyncTasks of the app run in
     * real time meanwhile.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 15 s of wall-clock time, not fake time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            ShadowLooper.idleMainLooper();
            // Real sleep gives the app's own threads time to move on.
            Thread.sleep(20);
        }
        // One more idle runs what the final step queued; waitFor(() -> true) relies on this alone.
        ShadowLooper.idleMainLooper();
    }
}
