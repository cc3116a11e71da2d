package com.melvatia.drumpadmachine.sound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.Window;
import android.view.WindowManager;

import com.melvatia.drumpadmachine.ui.PadButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Sequencer {

    private Thread tempoThread;
    private Handler tempoHandler;
    int playCount = 0;
    private static int tickInterval;
    /**
     * Always stays in the range 0 to 31. It is static, so every Sequencer shares the same
     * position.
     */
    private static byte currentTick = 0;
    private byte pausedCount = 0;
    /**
     * Static and shared by all instances, with 32 ticks each mapping a choke group to pad indexes.
     * Every constructor call appends 32 more entries, and only the first 32 are ever read.
     */
    private static ArrayList<SparseArray<ArrayList<Integer>>> tickChokeGroups =
            new ArrayList<>(32);
    public Context context;
    public ArrayList<PadState> pads;
    public ArrayList<WeakReference<PadButton>> padButtons;

    private ArrayList<Integer> queue = new ArrayList<>();

    public Sequencer() {

        for (int i = 0; i < 32; i++)
            tickChokeGroups.add(new SparseArray<ArrayList<Integer>>(0));
    }

    public void stop() {
        release(true);
    }

    // starts the throbbing heart of the sequencer
    private void startTempoThread() {
        if (tempoThread == null) {
            currentTick = 0;
            tempoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    tempoHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // stopTempoThread interrupts this thread and then joins it. The loop
                            // only quits when the next tick sees the interrupt flag, so the join
                            // waits up to one tick interval.
                            if (getLooper().getThread().isInterrupted()) {
                                tempoHandler.getLooper().quit();
                                tempoHandler = null;
                            } else {
                                // The next tick is queued before the pads fire, so the time spent
                                // firing does not push later ticks back.
                                sendEmptyMessageDelayed(0, tickInterval);
                                PadState tickPad;

                                // The UI thread adds and removes queued pads under the same lock.
                                synchronized (queue) {
                                    for (int i = 0; i < queue.size(); i++) {
                                        int padIndex = queue.get(i);
                                        tickPad = pads.get(padIndex);

                                        // paused pads are not fired by the sequencer
                                        if (!tickPad.isPaused()) {
                                            if (currentTick < tickPad.getStepCount()) {
                                                if (tickPad.getSteps()[currentTick]) {
                                                    firePad(tickPad.getPadIndex());
                                                }
                                            } else {
                                                // Past the pad's step count the tick wraps back by one
                                                // pattern length; for example, with 16 steps, tick 20
                                                // reads step 4. With the default 32 steps this branch
                                                // is never reached.
                                                if (tickPad.getSteps()[currentTick - tickPad.getStepCount()]) {
                                                    firePad(tickPad.getPadIndex());
                                                }
                                            }
                                        }
                                    }
                                }

                                // Broadcast the current tick.
                                Intent intent = new Intent("new-tick");
                                intent.putExtra("tickNum", currentTick);
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(intent);
                                currentTick++;
                                if (currentTick >= 32) {
                                    currentTick = 0;
                                }
                            }
                        }
                    };

                    // fire off the tick loop
                    tempoHandler.sendEmptyMessage(0);
                    Looper.loop();
                }
            });
            tempoThread.setName("dpm-tempo-thread");
            tempoThread.setPriority(Thread.MAX_PRIORITY);
            tempoThread.start();
        }
    }

    // stops the throbbing heart of the sequencer
    private void stopTempoThread() {
        if (tempoThread != null) {
            try {
                tempoThread.interrupt();
                tempoThread.join();
            } catch (InterruptedException ignored) {}
            tempoThread = null;
        }
    }

    private void firePad(int padIndex) {

        int chokeGroup = pads.get(padIndex).getChokeGroup();

        if (chokeGroup > 0) {
            ArrayList<Integer> chokeQueue = tickChokeGroups.get(currentTick).get(chokeGroup);

            if (chokeQueue != null) {
                // Walks from the newest entry backwards. If a pad that is not paused was added
                // after this one on the same tick and choke group, this pad does not fire.
                for (int i = chokeQueue.size() - 1; i >= 0; i--) {

                    int qPadIndex = chokeQueue.get(i);

                    // the most recently added pad of this choke group on this tick (paused
                    // pads are skipped) is the only one that gets triggered
                    if (qPadIndex == padIndex) break;

                    if (!pads.get(qPadIndex).isPaused()) {
                        return;
                    }
                }
            }
        }

        SoundManager.playPad(padIndex, false);
        PadButton button = padButtons.get(padIndex).get();
        if (button != null) button.startFade(200);

    }

    public void setPadStep(int index, int tick, boolean state) {
        PadState pad = getPad(index);
        PadButton button = getPadButton(index);

        pad.setStep(tick, state);

        if (state) {
            if (!pad.isActive()) {
                pad.setActive(true);
                button.invalidate();
            }

            if (pad.getChokeGroup() > 0) {

                // if the pad being set to 'on' has a choke group, add this pad index to the
                // list associated with its choke group for this tick (for easier fetching later)
                SparseArray<ArrayList<Integer>> tickIndex = tickChokeGroups.get(tick);
                ArrayList<Integer> currentTickQueue = tickIndex.get(pad.getChokeGroup());

                if (currentTickQueue == null) {
                    currentTickQueue = new ArrayList<>(1);
                    tickIndex.put(pad.getChokeGroup(), currentTickQueue);
                }
                // Turning the same step on twice adds the index twice, and turning it off removes
                // only one copy.
                currentTickQueue.add(index);
            }
        } else {
            if (pad.isAllOff()) {
                pad.setActive(false);
                button.invalidate();
            }

            if (pad.getChokeGroup() > 0) {
                ArrayList<Integer> chokeQueue = tickChokeGroups.get(tick).get(pad.getChokeGroup());
                // A pad given its group after the step was turned on is in no list for it.
                if (chokeQueue != null) chokeQueue.remove((Integer) index);
            }
        }
    }

    public void queuePad(int padIndex) {
        PadState pad = pads.get(padIndex);
        PadButton button = padButtons.get(padIndex).get();

        // The screen is kept on when the queue size equals pausedCount before the add and the pad
        // has at least one step on.
        if (queue.size() == pausedCount && !pad.isAllOff()) {
            keepScreenOn(button);
        }

        synchronized (queue) {
            queue.add(padIndex);
        }
        // Only the step from an all-paused or empty queue starts playback; dequeuePad releases
        // on the way back.
        if (queue.size() - 1 == pausedCount) play();
    }

    void dequeuePad(int padIndex) {
        int index = queue.indexOf(padIndex);
        if (index != -1 ) {
            if (pads.get(padIndex).isPaused()) {
                // A paused pad counts toward pausedCount, so its count and its flag are dropped
                // before it leaves the queue.
                --pausedCount;
                pads.get(padIndex).setPaused(false);
            }
            synchronized (queue) {
                queue.remove(index);
            }

            // When every pad left in the queue is paused, the screen may turn off and one play
            // reference is released.
            if (allQueuedPadsPaused()) {
                allowScreenOff(padButtons.get(padIndex).get());
                release(false);
            }
        }
    }

    public void stopAllSequences() {


        if (queue != null) {
            PadState pad;

            // pad.setActive(false) dequeues the pad (SoundManager.clearPadStep), which ends the
            // loop.
            while (queue.size() > 0) {

                int padIndex = queue.get(0);
                pad = getPad(padIndex);

                pad.setActive(false);
                pad.clearSteps();
                pad.setPaused(false);

                PadButton button = getPadButton(padIndex);
                if (button != null) button.invalidate();
            }

            pausedCount = 0;
            // every step is off now, so no pad is left in a tick's choke list
            for (int i = 0; i < 32; i++) tickChokeGroups.get(i).clear();
        }
    }

    public void resetQueuedPads() {
        if (queue != null) {
            PadState pad;

            // Iterates over a copy so that the pad callbacks can change the queue without
            // disturbing this loop.
            ArrayList<Integer> temp = (ArrayList<Integer>) queue.clone();

            for (int i = 0; i < temp.size(); i++) {
                int padIndex = temp.get(i);
                pad = getPad(padIndex);

                pad.clearSteps();
                pad.setActive(false);
            }
        }
    }

    public void pauseAllQueued() {
        for (int i = 0; i < queue.size(); i++) {
            PadState pad = getPad(queue.get(i));
            if (!pad.isPaused()) {
                pad.togglePaused();
            }
        }
    }

    public void stopPad(int padIndex) {
        ArrayList<Integer> temp = (ArrayList<Integer>) queue.clone();

        for (int i = 0; i < temp.size(); i++) {
            if (temp.get(i) == padIndex) {
                getPad(padIndex).setActive(false);

                PadButton button = getPadButton(padIndex);
                if (button != null) button.invalidate();

                break;
            }
        }
    }

    void onPadPaused(Window window) {
        pausedCount++;
        if (pausedCount == queue.size()) {

            // once the count reaches the queue size, stop keeping the screen on
            // and release the tempo thread
            clearKeepScreenOn(window);
            release(false);
        }
    }

    void onPadResumed(Window window) {
        if (allQueuedPadsPaused()) {
            play();
            addKeepScreenOn(window);
        }
        // Checks for an all-paused queue before decrementing, so the restart only happens when every
        // queued pad was counted as paused.
        --pausedCount;
    }

    void keepScreenOn(PadButton button) {
        if (button != null) {
            keepScreenOnFor(((Activity) button.getContext()));
        }
    }

    void allowScreenOff(PadButton button) {
        if (button != null) {
            allowScreenOffFor(((Activity) button.getContext()));
        }
    }

    void keepScreenOnFor(Activity activity) {
        addKeepScreenOn(activity.getWindow());

    }

    void allowScreenOffFor(Activity activity) {
        clearKeepScreenOn(activity.getWindow());
    }

    void addKeepScreenOn(Window window) {
        if (window != null) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void clearKeepScreenOn(Window window) {
        if (window != null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    void play() {
        // Reference counted: only the first play starts the thread, and later calls just add to
        // the count.
        if (playCount++ == 0) startTempoThread();
    }

    void release(boolean force) {
        // A forced release stops the thread whatever the count. Otherwise only the release that
        // brings the count to zero stops it, and extra releases at zero do nothing.
        if (force || (playCount > 0 && --playCount == 0)) {
            playCount = 0;
            stopTempoThread();
        }
    }

    public void setBpm(int bpm) {
        // Four ticks per beat. For example, 120 bpm gives 60000 / 120 / 4 = 125 ms per tick. A bpm
        // of 0 throws ArithmeticException.
        tickInterval = 60000 / bpm / 4;
    }

    public byte getCurrentTick() {
        return currentTick;
    }

    public void setPausedCount(byte count) {
        pausedCount = count;
    }

    private boolean allQueuedPadsPaused() {
        return queue.size() == pausedCount;
    }

    public PadState getPad(int index) {
        return pads.get(index);
    }

    public PadButton getPadButton(int index) {
        return padButtons.get(index).get();
    }

    public ArrayList<Integer> getQueue() {
        return queue;
    }
}
