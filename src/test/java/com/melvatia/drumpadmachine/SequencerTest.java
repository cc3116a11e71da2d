/*
 * Drives sequencer mode end to end: each test resets process-wide static state, opens the step
 * grid, selects pads by pressing them, toggles steps by touching cell areas, and checks which
 * sample resources the shadowed SoundPool played on each tick. A local broadcast receiver appends
 * each tick number to the ticks list, which tick(), firstTick() and skipTo() read to detect a new
 * tick and to work out which step comes next. The tempo thread's looper is found by its thread
 * name and idled after the fake clock moves. Calls that stop that thread run inside
 * whileClockRuns, because they join it and it only ends on a tick. Setup pauses the Choreographer,
 * so frames run only when a test moves the clock.
 */
package com.melvatia.drumpadmachine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.PadButton;
import com.melvatia.drumpadmachine.ui.SequencerCellButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sequence mode from the app's start. The tempo thread's delayed ticks follow Robolectric's fake
 * clock: a tick is driven by moving the clock one interval (125 ms at 120 BPM) and waiting for its
 * "new-tick" broadcast. Frames don't move the clock (paused Choreographer).
 */
@RunWith(RobolectricTestRunner.class)
public class SequencerTest {
    /**
     * Moving the fake clock by this amount releases exactly one delayed tick; the tests also rely
     * on no tick arriving at 124 ms.
     */
    private static final int TICK_MS = 125;
    private ActivityController<MainActivityClubDPM> controller;
    private MainActivity activity;
    private SoundPool pool;
    /**
     * Tick numbers in arrival order, read from the "tickNum" extra; a broadcast without that extra
     * would be stored as -1.
     */
    private final List<Byte> ticks = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Must run before the activity is built, or pads, presets and the sound pool of an earlier
        // test would carry over into this one.
        TestSupport.newProcess();
        // A value made from nanoTime gives each test its own account, so nothing stored under it
        // is shared between tests.
        System.setProperty("gms.account", "seq-" + System.nanoTime());
        // With frames paused, idling the main looper never moves time on its own, so no tempo tick
        // fires unless a test advances the clock.
        ShadowChoreographer.setPaused(true);
        controller = Robolectric.buildActivity(MainActivityClubDPM.class).setup();
        activity = controller.get();
        // Read after setup, since the activity creates the pool; played() queries this pool's
        // shadow.
        pool = TestSupport.soundPool();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks.add(intent.getByteExtra("tickNum", (byte) -1));
            }
        }, new IntentFilter("new-tick"));
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() throws Exception {
        // Stopping all sequences interrupts and joins the tempo thread, which only ends on a tick,
        // so teardown would block if the clock did not move meanwhile.
        whileClockRuns(() -> {
            SoundManager.stopAllSequences();
            controller.pause().stop().destroy();
        });
    }

    @Test
    public void sequenceButtonShowsTheGridAndCloseBringsThePadsBack() {
        toggleSequencer("SEQ");
        int cells = 0;
        for (View v : all(activity.findViewById(R.id.sequencer_rows))) {
            if (v instanceof SequencerCellButton && v.isShown()) cells++;
        }
        // One visible cell per step; 32 is also the period after which tick numbers wrap.
        assertEquals(32, cells);
        assertTrue(activity.findViewById(R.id.close_sequencer).isShown() && button("CLEAR").isShown()
                && button("STOP").isShown() && activity.findViewById(R.id.toggleButtonRecord).isShown());

        toggleSequencer(activity.getString(R.string.close));
        // Closing removes the grid views from the hierarchy instead of hiding them, and puts the
        // pad layout back under the flipper's first child.
        assertNull(activity.findViewById(R.id.sequencer_rows));
        assertNull(activity.findViewById(R.id.close_sequencer));
        assertSame(activity.sceneFlipper.getChildAt(0), activity.primaryDrumpadLayout.getParent());
        assertTrue(pad(11).isShown());
        // Outside sequence mode, a press plays the pad but leaves it unselected.
        press(0);
        assertTrue(played(0));
        assertFalse(SoundManager.isPadSelected(0));
    }

    @Test
    public void programmedPadPlaysOnItsStepsAtTheTempo() throws Exception {
        toggleSequencer("SEQ");
        press(0);
        assertTrue(played(0));
        // In sequence mode, a press both plays the pad and selects it, and the selection is drawn
        // on the pad.
        assertTrue(drawing(0).contains("pad_selection"));
        steps(0, 8);
        assertTrue(cell(0).isChecked() && cell(8).isChecked() && !cell(1).isChecked());
        assertTrue(drawing(0).contains("icon_pad_sequence"));
        // Tick 0 plays pad 0 on step 0 here, before the loop starts counting.
        firstTick();

        List<Integer> playedOn = new ArrayList<>();
        // With steps 0 and 8 set, t = 8 hits step 8 and t = 32 wraps to step 0, while t = 33 is
        // step 1 and stays silent, giving [8, 32].
        for (int t = 1; t <= 33; t++) {
            if (tick().contains(0)) playedOn.add(t);
            // Broadcast tick numbers wrap at 32, so the tick for t = 32 arrives as 0.
            assertEquals(t % 32, (int) ticks.get(ticks.size() - 1));
            if (t == 8) { // the playhead
                // The cell under the playhead shows the beat background even though it is set,
                // while the other set cell keeps the set background.
                assertEquals(R.drawable.sequencer_cell_beat, background(cell(8)));
                assertEquals(R.drawable.sequencer_cell_set, background(cell(0)));
            }
        }
        assertEquals(Arrays.asList(8, 32), playedOn);
        // the next tick comes one full interval after the last
        ShadowSystemClock.advanceBy(Duration.ofMillis(TICK_MS - 1));
        ShadowLooper.idleMainLooper();
        // 124 ms after the last tick, the list still holds tick 0 plus the 33 looped ticks, 34 in
        // all.
        assertEquals(34, ticks.size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        // The last millisecond completes the interval, and the 35th broadcast arrives.
        TestSupport.waitFor(() -> ticks.size() == 35);
    }

    @Test
    public void touchingASequencedPadPausesAndResumesIt() throws Exception {
        toggleSequencer("SEQ");
        press(0);
        // The grid shows the selected pad's steps, so this sets step 1 for pad 0 and the next call
        // sets it for pad 1.
        steps(1);
        press(1);
        steps(1);
        firstTick();
        // The tick after tick 0 is step 1, so both pads play.
        assertEquals(set(0, 1), tick());

        // Pressing a pad that has a sequence pauses that sequence instead of only playing the pad.
        press(1);
        assertTrue(drawing(1).contains("icon_pad_paused_sequence"));
        // Runs ticks until the next one is step 1 again, so the following tick shows pad 1 silent.
        skipTo(1);
        assertEquals(set(0), tick());

        // A second press resumes the sequence: the pad plays, and its icon loses the paused
        // variant.
        press(1);
        assertTrue(played(1));
        assertTrue(drawing(1).contains("icon_pad_sequence") && !drawing(1).contains("paused"));
        skipTo(1);
        assertEquals(set(0, 1), tick());
    }

    @Test
    public void clearEmptiesTheSelectedPadAndStopAllStopsEveryPad() throws Exception {
        toggleSequencer("SEQ");
        press(0);
        steps(1, 3);
        press(2);
        steps(2);
        // Pad 0 is selected again before CLEAR, so only pad 0's steps are cleared and pad 2's step
        // 2 stays.
        press(0);
        click("CLEAR");
        assertFalse(cell(1).isChecked() || cell(3).isChecked() || drawing(0).contains("icon_pad"));
        firstTick();
        // Ticks 1, 2 and 3: only pad 2 plays, on step 2; pad 0's cleared steps 1 and 3 stay
        // silent.
        assertEquals(set(), tick());
        assertEquals(set(2), tick());
        assertEquals(set(), tick());

        press(2);
        toggleSequencer(activity.getString(R.string.close));
        toggleSequencer("SEQ"); // no pad selected; the grid still shows pad 3's steps
        // STOP stops the tempo thread, so the clock has to move while the click waits on it.
        whileClockRuns(() -> click("STOP"));
        for (int i = 0; i < 12; i++) assertFalse(drawing(i).contains("icon_pad"));
        for (int s = 0; s < 32; s++) assertFalse(cell(s).isChecked());
        shadowOf(pool).clearPlayed();
        // Ten seconds of fake time with no ticks and no playback show that the tempo thread is
        // gone.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(ticks.isEmpty());
        assertFalse(played(2));
    }

    @Test
    public void leavingForAnotherScreenOrPickingAPresetStopsAndClearsSequences() throws Exception {
        // The sound packs screen needs the local server to answer.
        TestSupport.startServer();
        toggleSequencer("SEQ");
        press(0);
        steps(0);
        firstTick();
        activity.openMenu(null);
        // Lets the side menu fill its list before menuRow searches it.
        ShadowLooper.idleMainLooper();
        // Leaving for another screen stops the sequences, which joins the tempo thread.
        whileClockRuns(() -> menuRow(activity.getString(R.string.sound_packs)));
        // The packs screen is started for a result; its intent is reused below to deliver a pick.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(InnerScreenActivity.class.getName(), picker.getComponent().getClassName());
        assertFalse(drawing(0).contains("icon_pad"));

        press(0);
        steps(4);
        assertTrue(drawing(0).contains("icon_pad_sequence"));
        Intent pick = new Intent().putExtra("presetId", "1").putExtra("presetName", "Club Basics");
        // Delivering a preset pick also stops and clears the sequences, so it needs the moving
        // clock too.
        whileClockRuns(() -> shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, pick));
        assertFalse(drawing(0).contains("icon_pad") || cell(4).isChecked());
    }

    @Test
    public void chokedPadsOnOneTickPlayAsFirePadSays() throws Exception {
        // pads 3 and 4 (index 2, 3) share choke group 1: of the pads on a tick, the one set last
        // fires, unless it is paused
        toggleSequencer("SEQ");
        press(2);
        steps(1);
        press(3);
        steps(1);
        firstTick();
        // Both pads share step 1, and pad index 3 was set last, so only it fires.
        assertEquals(set(3), tick());
        press(3);
        skipTo(1);
        // With pad index 3 paused, pad index 2 fires on the shared step.
        assertEquals(set(2), tick());

        // after stop all: pad 4 set and taken off again leaves pad 3 alone on the tick
        whileClockRuns(() -> click("STOP"));
        press(2);
        steps(1);
        press(3);
        // Touching step 1 twice sets it and then clears it again for pad index 3.
        steps(1, 1);
        firstTick();
        assertEquals(set(2), tick());

        // a pad given a choke group after its step was set takes that step off again
        press(0);
        steps(5);
        activity.showChokeDialog(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling for one frame delay applies the dialog's choice and runs the frame it waits on.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        steps(5);
        assertFalse(cell(5).isChecked());
    }

    @Test
    public void clearedPausedPadPlaysAgainOnceReprogrammed() throws Exception {
        toggleSequencer("SEQ");
        press(0);
        steps(1);
        firstTick();
        // Pad 0 is selected again by this press, so the CLEAR below acts on it.
        whileClockRuns(() -> press(0)); // pausing the only sequence stops the tempo thread
        assertTrue(drawing(0).contains("icon_pad_paused_sequence"));
        // CLEAR on the paused, selected pad removes both its steps and its paused state.
        click("CLEAR");
        assertFalse(drawing(0).contains("icon_pad"));
        steps(1);
        assertTrue(drawing(0).contains("icon_pad_sequence") && !drawing(0).contains("paused"));
        // A new sequence starts a new tempo thread, whose tick 0 is awaited again.
        firstTick();
        assertEquals(set(0), tick());
    }

    /** The pads played on the next tick. */
    private TreeSet<Integer> tick() throws Exception {
        // Clearing the record first makes played() report only this tick's sounds.
        shadowOf(pool).clearPlayed();
        int count = ticks.size();
        // Looked up before the clock moves, so the wait for the tempo thread cannot be skipped
        // past.
        Looper tempo = tempoLooper();
        ShadowSystemClock.advanceBy(Duration.ofMillis(TICK_MS));
        // the tick is fired and broadcast before the main looper runs again, so its broadcast is
        // queued ahead of any redraw (sync barrier) the main looper then asks for
        shadowOf(tempo).idle();
        // The receiver runs on the main thread, so waitFor's idling of the main looper is what
        // delivers the broadcast.
        TestSupport.waitFor(() -> ticks.size() > count);
        TreeSet<Integer> pads = new TreeSet<>();
        // Pads 0 to 11, one for each pad index that played() can map to a resource.
        for (int i = 0; i < 12; i++) if (played(i)) pads.add(i);
        return pads;
    }

    /** Tick 0, fired as the tempo thread starts; its broadcast may wait for the next frame. */
    private void firstTick() throws Exception {
        // Runs the tick fired as the thread starts; moving the clock by one frame delay then lets
        // the paused Choreographer run the frame its broadcast waits behind.
        shadowOf(tempoLooper()).idle();
        ShadowSystemClock.advanceBy(ShadowChoreographer.getFrameDelay());
        TestSupport.waitFor(() -> !ticks.isEmpty());
        // Setup and whileClockRuns leave the list empty, so the first entry must be tick 0.
        assertEquals(0, (byte) ticks.get(0));
    }

    /**
     * Polls every Robolectric looper for a live thread with the tempo thread's name; waitFor keeps
     * idling the main looper until one exists and fails after its timeout.
     */
    private static Looper tempoLooper() throws Exception {
        Looper[] tempo = new Looper[1];
        TestSupport.waitFor(() -> {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().getName().equals("dpm-tempo-thread") && looper.getThread().isAlive()) tempo[0] = looper;
            }
            return tempo[0] != null;
        });
        return tempo[0];
    }

    /** Runs ticks until the next one is the given step. */
    private void skipTo(int step) throws Exception {
        while ((ticks.get(ticks.size() - 1) + 1) % 32 != step) tick();
    }

    /**
     * Runs a call that stops the tempo thread: it is interrupted and joined, and ends on its next
     * tick, which only comes as the fake clock moves; so the clock moves while the caller waits in
     * the join. The thread's last ticks are then delivered and forgotten.
     */
    private void whileClockRuns(Runnable call) throws InterruptedException {
        // The clock thread watches this thread's state to know when the call has blocked.
        Thread caller = Thread.currentThread();
        AtomicBoolean done = new AtomicBoolean();
        Thread clock = new Thread(() -> {
            while (!done.get()) {
                // A join without a timeout leaves the caller WAITING, so the clock moves one tick
                // interval at a time exactly while the call blocks; other waiting calls would also
                // let it move.
                if (caller.getState() == Thread.State.WAITING) ShadowSystemClock.advanceBy(Duration.ofMillis(TICK_MS));
                Thread.onSpinWait();
            }
        });
        clock.start();
        try {
            call.run();
        } finally {
            // Set and joined in finally, so the clock thread ends even if the call throws.
            done.set(true);
            clock.join();
        }
        // One frame delay of idling delivers the last broadcasts before they are forgotten, so
        // they are not mistaken for the next tick 0.
        ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        ticks.clear();
    }

    private boolean played(int pad) {
        // Pad index i maps to resource preset1_padNN with NN = i + 1 padded to two digits; for
        // example, index 11 gives preset1_pad12. Only preset 1's samples are checked.
        return shadowOf(pool).wasResourcePlayed(activity.getResources().getIdentifier(
                String.format("preset1_pad%02d", pad + 1), "raw", activity.getPackageName()));
    }

    private static TreeSet<Integer> set(Integer... pads) {
        return new TreeSet<>(Arrays.asList(pads));
    }

    /** What the pad draws (icons by resource name). */
    private String drawing(int pad) {
        Canvas canvas = new Canvas();
        // Drawing on the shadowed canvas records the draw calls as text, including drawable
        // resource names that the tests search for.
        pad(pad).draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private static int background(View view) {
        // Gives the resource id the background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private void press(int pad) {
        // Press and release together make one tap.
        pad(pad).onPress();
        pad(pad).onRelease();
    }

    private void steps(int... steps) {
        for (int step : steps) {
            // The touch target is the toggle area inside the cell's parent, not the ToggleButton
            // itself.
            View area = ((View) cell(step).getParent()).findViewById(R.id.sequencer_button_toggle_area);
            // A down and an up at the same point form a tap; each tap toggles the step, so naming
            // a step twice turns it back off.
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        }
    }

    private ToggleButton cell(int step) {
        return MainActivity.getSequencer().getButton(step);
    }

    private static PadButton pad(int i) {
        return SoundManager.getPadButton(i);
    }

    private View button(String text) {
        for (View v : all(activity.getWindow().getDecorView())) {
            // Hidden buttons are skipped, and the first shown match in tree order wins.
            if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) return v;
        }
        throw new AssertionError("no button " + text);
    }

    private void click(String text) {
        button(text).performClick();
        // Runs the work the click posted.
        ShadowLooper.idleMainLooper();
    }

    /** The sequence button or close: their transitions run on a second of fake time. */
    private void toggleSequencer(String text) {
        click(text);
        // Twenty 50 ms idles cover one second of fake time, letting each frame of the transition
        // run in order.
        for (int i = 0; i < 20; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private void menuRow(String name) {
        ListView list = activity.findViewById(R.id.sideMenuList).findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map with a "name" key; every row whose name matches is
            // clicked, with its position as the id.
            if (name.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("name"))) list.performItemClick(null, i, i);
        }
    }

    /**
     * The same pre-order walk as in the launcher helper, but it builds a new list at each level
     * and merges them.
     */
    private static ArrayList<View> all(View v) {
        ArrayList<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
