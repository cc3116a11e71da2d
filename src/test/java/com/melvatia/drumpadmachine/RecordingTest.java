/*
 * Robolectric tests cover recording pad presses to a WAV, the storage permission flow, and the
 * records menu with its play, remove and share actions. Each test resets process state and pauses
 * the Choreographer so only ShadowSystemClock.advanceBy moves time; launch then grants the given
 * permissions and builds the main activity, which stop destroys after the test. Saved records are
 * read from the external records folder and decoded by samples, and the mix test checks each frame
 * against the pad samples scaled by the volumes the sound pool saw.
 */
package com.melvatia.drumpadmachine;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Recording and the records list, from the app's start; the fake clock gives exact offsets. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Kept so stop and the leaving test can drive lifecycle steps.
     */
    private ActivityController<MainActivityClubDPM> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        TestSupport.newProcess();
        System.setProperty("gms.account", "rec-" + System.nanoTime());
        ShadowChoreographer.setPaused(true); // frames must not move the clock while recording
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        // Null when a test ended before launch.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void padsPlayedWhileRecordingAreMixedIntoAWavAtTheirTimes() throws Exception {
        launch(WRITE_EXTERNAL_STORAGE);
        recordButton().performClick();
        // The button's resource tells the state: pressed while recording, the states drawable when
        // idle.
        assertEquals(R.drawable.top_menu_icon_rec_pressed, image(recordButton()));
        // Pad 0 goes at 100 ms after the start, pad 1 at 300 ms, and the stop comes at 800 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        press(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        press(1);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        recordButton().performClick();
        assertEquals(R.drawable.top_menu_icon_rec_states, image(recordButton()));

        File[] records = recordsDir().listFiles();
        assertEquals(1, records.length);
        assertTrue(records[0].getName().endsWith(".wav"));
        short[] mix = samples(Files.readAllBytes(records[0].toPath()));
        short[] first = sample(0), second = sample(1);
        float volume0 = volume(0), volume1 = volume(1);
        // 44100 frames a second; the 22050 Hz samples take two frames each
        assertEquals(13230 + second.length * 2, mix.length); // ends with the second sound
        // 100 ms at 44100 frames a second is frame 4410, and 300 ms is 13230; sample j of a 22050
        // Hz sound covers frames 2j and 2j+1 after its start, hence the halving.
        for (int i = 0; i < mix.length; i++) {
            float expected = 0;
            // The first sound counts only while it lasts; the second needs no bound because the
            // mix ends with it.
            if (i >= 4410 && (i - 4410) / 2 < first.length) expected += first[(i - 4410) / 2] * volume0;
            if (i >= 13230) expected += second[(i - 13230) / 2] * volume1;
            // A difference of up to 3 is allowed for rounding in the mix.
            assertEquals("frame " + i, expected, mix[i], 3);
        }
    }

    @Test
    public void recordingWithoutTheStoragePermissionAsksForIt() {
        launch();
        recordButton().performClick();
        // Without the permission the click only requests it and does not start recording.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(SoundManager.isRecording());
        // Granting through the callback starts recording at once; the next click stops it.
        grant(shadowOf(activity).getLastRequestedPermission().requestCode, WRITE_EXTERNAL_STORAGE);
        assertEquals(R.drawable.top_menu_icon_rec_pressed, image(recordButton()));
        recordButton().performClick();

        // when a rationale is due, a popup explains first and its OK asks for the permission
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        // The last request is kept to prove the click alone asks nothing new.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        recordButton().performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.permission_request_save_records), popup.getStringExtra("message"));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // OK on the popup leads to a fresh request.
        shadowOf(activity).receiveResult(popup, Activity.RESULT_OK, null);
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void recordingWithoutStorageOrSpaceSaysSo() throws Exception {
        launch(WRITE_EXTERNAL_STORAGE);
        // With storage not mounted, a toast says so and nothing records.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        recordButton().performClick();
        assertEquals(activity.getString(R.string.ext_storage_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(SoundManager.isRecording());

        // a records folder on a file system with no free space (procfs)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.createSymbolicLink(recordsDir().toPath(), Paths.get("/proc"));
        recordButton().performClick();
        Intent popup = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.not_enough_space_to_record), popup.getStringExtra("message"));
        assertFalse(SoundManager.isRecording());
    }

    @Test
    public void leavingTheAppWhileRecordingSavesTheRecord() {
        launch(WRITE_EXTERNAL_STORAGE);
        recordButton().performClick();
        press(0);
        // Pausing and stopping the activity ends recording and writes the file.
        controller.pause().stop();
        assertFalse(SoundManager.isRecording());
        assertEquals(1, recordsDir().list().length);
        controller.restart().resume(); // back in the app, the button no longer shows recording
        assertEquals(R.drawable.top_menu_icon_rec_states, image(recordButton()));
    }

    @Test
    public void recordsMenuListsTheRecordsOnceReadingIsAllowed() {
        launch(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        assertEquals(activity.getString(R.string.no_records), rows(openRecords()).get(0)); // no folder
        File record = record();
        activity.closeMenu();
        // Reading is revoked after a record exists.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_EXTERNAL_STORAGE);
        ListView list = openRecords();
        assertEquals(activity.getString(R.string.permission_request_read_records), rows(list).get(0));
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Answers the read request with code 176; the open list then reloads and shows the record
        // without being reopened.
        grant(176, READ_EXTERNAL_STORAGE);
        assertEquals(record.getName(), rows(list).get(0));
    }

    @Test
    public void tappingARecordPlaysIt() throws Exception {
        launch(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        File record = record();
        openRecords().performItemClick(null, 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(record.getPath(), play.getStringExtra("record_path"));

        // The shadow player gets a 65000 ms duration for this path, shown as 1:05, and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(record.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        ActivityController<PlayRecordActivity> player = Robolectric.buildActivity(PlayRecordActivity.class, play).setup();
        Activity screen = player.get();
        assertEquals(record.getName().replace(".wav", ""), ((TextView) screen.findViewById(R.id.previewName)).getText().toString());
        assertEquals("/1:05", ((TextView) screen.findViewById(R.id.record_length)).getText().toString());
        assertTrue(screen.findViewById(R.id.seekBar).isShown());
        ImageButton button = screen.findViewById(R.id.playButton);
        // Playback starts by itself when the screen opens, so the button shows pause.
        assertEquals(R.drawable.icon_pause, image(button)); // playing
        button.performClick();
        assertEquals(R.drawable.icon_play, image(button));
        button.performClick();
        assertEquals(R.drawable.icon_pause, image(button));

        // paused, the bar dragged and played again: the pause stops the one timer there is
        button.performClick();
        SeekBar bar = screen.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(500);
        drag.onStopTrackingTouch(bar);
        // Play and then pause again; afterwards no timer may move the bar, so a progress set by
        // hand stays at 800.
        button.performClick();
        button.performClick();
        Thread.sleep(50);   // a tick under way when the timer stopped has ended
        bar.setProgress(800);
        Thread.sleep(100);
        assertEquals(800, bar.getProgress());

        // The screen's private mediaPlayer field, read by reflection; END is the state a released
        // player reaches.
        MediaPlayer media = ReflectionHelpers.getField(screen, "mediaPlayer");
        player.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
    }

    @Test
    public void removingARecordAsksFirstThenDeletesItAndRebuildsTheList() {
        launch(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        File record = record();
        ListView list = openRecords();
        row(list).findViewById(R.id.remove_item).performClick();
        // Deleting asks through a PopupMessage started for a result.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.delete_record_confirmation), ask.getStringExtra("message"));
        // Cancel leaves the file in place.
        popup(ask).cancelPressed(null);
        assertTrue(record.exists());

        row(list).findViewById(R.id.remove_item).performClick();
        ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        PopupMessage confirm = popup(ask);
        // OK deletes the file itself; the list is rebuilt only when the main activity receives the
        // popup's result.
        confirm.okPressed(null);
        assertFalse(record.exists());
        shadowOf(activity).receiveResult(ask, shadowOf(confirm).getResultCode(), null);
        idle();
        assertEquals(activity.getString(R.string.no_records), rows(list).get(0)); // empty folder
    }

    @Test
    public void sharingARecordOffersItsFileAsAudio() {
        launch(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        File record = record();
        row(openRecords()).findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.fromFile(record), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void launch(String... permissions) {
        // Granted before the activity is built so its start-up checks see them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        activity = controller.get();
        idle();
    }

    private void grant(int requestCode, String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // Calls the activity's callback directly, as the shadow does not answer permission
        // requests by itself.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    /** Records pad 1 played for a moment; the saved file. */
    private File record() {
        // Expects an empty records folder beforehand, since it returns the first file listed.
        recordButton().performClick();
        press(0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        recordButton().performClick();
        return recordsDir().listFiles()[0];
    }

    private ListView openRecords() {
        activity.openMenu(null);
        idle();
        ListView menu = activity.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        // The records item is found by its label, not a fixed position.
        menu.performItemClick(null, rows(menu).indexOf(activity.getString(R.string.records)), 0);
        idle();
        // The same side-menu list now holds the records instead of the menu items.
        return activity.findViewById(R.id.sideMenuList).findViewById(R.id.list);
    }

    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose "name" entry is the shown label.
            names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        }
        return names;
    }

    private static View row(ListView list) {
        // Builds the first row from the adapter, so its buttons can be clicked without layout.
        return list.getAdapter().getView(0, null, list);
    }

    private static PopupMessage popup(Intent intent) {
        return Robolectric.buildActivity(PopupMessage.class, intent).setup().get();
    }

    private File recordsDir() {
        return new File(PresetUtils.getExternalPath(activity.getString(R.string.records_folder)));
    }

    private ImageButton recordButton() {
        return activity.findViewById(R.id.toggleButtonRecord);
    }

    private void press(int pad) {
        SoundManager.getPadButton(pad).onPress();
        SoundManager.getPadButton(pad).onRelease();
    }

    /** The volume the pad played at, as the sound pool saw it. */
    private float volume(int pad) throws Exception {
        // The pad's first playback of its raw resource; only the left volume is read.
        return shadowOf(TestSupport.soundPool()).getResourcePlaybacks(rawId(pad)).get(0).leftVolume;
    }

    /** The pad's 16-bit samples, read from its raw WAV resource. */
    private short[] sample(int pad) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(rawId(pad))) {
            return samples(in.readAllBytes());
        }
    }

    private int rawId(int pad) {
        // Raw resources are named from preset1_pad01 on, so pad 0 maps to preset1_pad01.
        return activity.getResources().getIdentifier(String.format("preset1_pad%02d", pad + 1), "raw", activity.getPackageName());
    }

    /** The data chunk of a 16-bit mono WAV. */
    private static short[] samples(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Chunks start after the 12-byte RIFF header: its tag, its size and "WAVE".
        int at = 12;
        while (!new String(wav, at, 4).equals("data")) at += 8 + buffer.getInt(at + 4);
        // The data size in bytes, halved, is the count of 16-bit samples.
        short[] out = new short[buffer.getInt(at + 4) / 2];
        buffer.position(at + 8);
        // asShortBuffer starts at the current position and keeps the little-endian order.
        buffer.asShortBuffer().get(out);
        return out;
    }

    private static int image(ImageButton button) {
        // The resource id the drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void idle() {
        // Runs main-looper tasks due within the next 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
