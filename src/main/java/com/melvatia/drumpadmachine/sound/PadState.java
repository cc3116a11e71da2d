/*
 * Holds the live state of one pad: its loaded sample and layer, hold and pause flags, pitch, choke
 * group, queue position, playback options and a 32-step on/off pattern. Most setters are plain
 * assignments. setActive, togglePaused and setEmpty also notify SoundManager or redraw the pad's
 * PadButton when one is registered for this pad index.
 */
package com.melvatia.drumpadmachine.sound;

import com.melvatia.drumpadmachine.ui.PadButton;

class PadState {

    private int padIndex;
    private int sampleId;
    private int layer;

    /**
     * -1 means the pad is not queued, and clearQueueIndex restores that value.
     */
    private int queueIndex = -1;
    private boolean held = false;

    private short pitch = 0;
    /**
     * Derived in setPitch and never set on its own.
     */
    private float pitchRatio = 1.0f;

    private boolean paused = false;

    private int chokeGroup = 0;

    private int volume = 125;
    private int quietLevel = volume / 5;
    private boolean looped = false;
    private boolean stopOnRelease = false;
    private boolean active = false;
    /**
     * Also sizes the steps array, so the pattern starts with 32 entries.
     */
    private byte stepCount = 32;
    private boolean empty = false;
    private String sampleName;

    // steps are 'on' or 'off' depending on whether or not the pad will play in that step
    private boolean[] steps = new boolean[stepCount];


    public PadState(int padIndex) {
        this.padIndex = padIndex;
    }

    int getPadIndex() {
        return padIndex;
    }

    int getSampleId() {
        return sampleId;
    }

    String getSampleName() {
        return sampleName;
    }

    /**
     * Both sample setters also record the layer, so the layer is that of whichever sample was set
     * last, by id or by name.
     */
    void setSampleId(int layer, int id) {
        this.layer = layer;
        sampleId = id;
    }

    void setSampleName(int layer, String name) {
        this.layer = layer;
        sampleName = name;
    }

    int getLayer() {
        return layer;
    }

    void press() {
        held = true;
    }

    void release() {
        held = false;
    }

    boolean isHeld() {
        return held;
    }

    /**
     * Maps pitch linearly to a playback ratio of one plus a tenth per unit: pitch 5 gives 1.5, -5
     * gives 0.5 and -10 gives 0.
     */
    void setPitch(short pitch) {
        pitchRatio = (pitch / 10f) + 1f;
        this.pitch = pitch;
    }

    short getPitch() {
        return pitch;
    }

    float getPitchRatio() {
        return pitchRatio;
    }

    boolean isPaused() {
        return paused;
    }

    void setPaused(boolean value) {
        paused = value;
    }

    void setChokeGroup(int value) {
        chokeGroup = value;
    }

    int getChokeGroup() {
        return chokeGroup;
    }

    int getQueueIndex() {
        return queueIndex;
    }

    void setQueueIndex(int queueIndex) {
        this.queueIndex = queueIndex;
    }

    void clearQueueIndex() {
        this.queueIndex = -1;
    }

    void setVolume(int value) {
        volume = value;
    }

    // fixed at a fifth of the initial volume; setVolume does not update it
    int getQuietLevel() {
        return quietLevel;
    }

    void setLooped(boolean value) {
        looped = value;
    }

    boolean isLooped() {
        return looped;
    }

    /**
     * Returns the same flag as isLooped.
     */
    boolean hasLoop() {
        return looped;
    }

    void setStopOnRelease(boolean value) {
        stopOnRelease = value;
    }

    boolean isStopOnRelease() {
        return stopOnRelease;
    }

    byte getStepCount() {
        return stepCount;
    }

    /**
     * Checks only the first stepCount entries, so the steps array must hold at least that many.
     */
    boolean isAllOff() {
        for (int i = 0; i < stepCount; i++) {
            if (steps[i]) return false;
        }
        return true;
    }

    boolean[] getSteps() {
        return steps;
    }

    /**
     * Stores the given array itself, so later writes through either reference change this pad's
     * pattern.
     */
    void setSteps(boolean[] steps) {
        this.steps = steps;
    }

    /**
     * Clears every entry in place, including any entries beyond stepCount.
     */
    void clearSteps() {
        for (int i = 0; i < steps.length; i++) { this.steps[i] = false; }
    }

    void setStep(int index, boolean state) {
        steps[index] = state;
    }

    /**
     * Notifies SoundManager only when the flag actually changes, so repeated calls with the same
     * value do nothing.
     */
    void setActive(boolean state) {
        if (active != state) {
            active = state;
            if (active) {
                SoundManager.setPadStep(padIndex);
            } else {
                SoundManager.clearPadStep(padIndex);
            }
        }
    }

    boolean isActive() {
        return active;
    }

    /**
     * Flips paused and reports the change to SoundManager, passing the button's window, or null
     * when no button is registered; the button is then redrawn.
     */
    void togglePaused() {
        PadButton button = SoundManager.getPadButton(padIndex);

        if (paused) {
            paused = false;
            if (button != null) {
                SoundManager.onPadResumed(button.getActivity().getWindow());
            } else {
                SoundManager.onPadResumed(null);
            }
        } else {
            paused = true;
            if (button != null) {
                SoundManager.onPadPaused(button.getActivity().getWindow());
            } else {
                SoundManager.onPadPaused(null);
            }
        }
        if (button != null) button.invalidate();
    }

    boolean isEmpty() {
        return empty;
    }

    /**
     * Besides setting the flag, shows "<no sample>" on the pad's button when empty, or passes null
     * as the name otherwise, and then redraws it. Without a button, only the flag changes.
     */
    void setEmpty(boolean state) {
        empty = state;
        PadButton button = SoundManager.getPadButton(padIndex);
        if (button != null) {
            if (state) {
                button.setSampleName("<no sample>");
            } else {
                button.setSampleName(null);
            }
            button.invalidate();
        }

    }
}
