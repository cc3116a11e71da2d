/*
 * Shows a grid of step cells for one sequence, keeps a boolean step array in sync with it, and
 * highlights the cell of the current playback tick. While the fragment is resumed, each "new-tick"
 * local broadcast carries a tick number, and the previous and new beat cells are redrawn. A touch
 * on a cell flips its step, passes the new state to SoundManager and updates a count of set steps.
 * loadSequence supplies the array and sequence index, and setWidth may run before or after the
 * view exists. Once the view exists, setWidth also resizes headerButtons, which bindHeader
 * assigns.
 */
package com.melvatia.drumpadmachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.squareup.leakcanary.RefWatcher;

public class SequencerFragment extends Fragment {
    public final static String TAG = SequencerFragment.class.getSimpleName();

    private int sequenceIndex;
    private boolean[] steps;
    /**
     * Indexed by step number in grid order and filled by bindButtons.
     */
    private ToggleButton[] buttons = new ToggleButton[32];
    /**
     * Number of true entries in steps: recounted in loadSequence, adjusted in setStep, and read in
     * onDestroy.
     */
    private int activeStepCount = 0;
    /**
     * Ticks wrap modulo this value when choosing the beat cell.
     */
    private int stepCount = 32;

    public int width;
    /**
     * Step index currently drawn as the beat, already reduced modulo stepCount.
     */
    int currentTick;
    int previousTick;
    LinearLayout headerButtons;
    View rootView;


    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tick arrives as a byte extra and falls back to 0 when the extra is absent.
            byte tickNum = intent.getByteExtra("tickNum", (byte) 0);
            advanceTick(tickNum);
        }
    };

    private void advanceTick(int tick) {

        // For example, tick 37 gives step 37 % 32 = 5.
        int step = tick % stepCount;
        previousTick = currentTick;
        currentTick = step;

        // currentTick already holds the new step, so the old cell is redrawn as set or empty. If
        // both are the same step, both calls draw the beat.
        refreshCell(previousTick);
        refreshCell(step);
    }

    private void refreshCell(int step) {
        ToggleButton toggleButton = getButton(step);
        if (toggleButton != null) {
            // The beat highlight takes precedence over the checked state.
            toggleButton.setBackgroundResource((step == currentTick) ? R.drawable.sequencer_cell_beat : toggleButton.isChecked() ? R.drawable.sequencer_cell_set : R.drawable.sequencer_cell_empty);
        }
    }

    public ToggleButton getButton(int step) {
        return buttons[step];
    }

    public void setWidth(int width) {
        // Only the first nonzero width is kept. After setWidth(300) and then setWidth(400), the
        // rows are still 600 wide.
        if (this.width == 0) {
            this.width = width;
        }

        if (rootView != null) {
            LinearLayout rows = ((LinearLayout) rootView.findViewById(R.id.sequencer_rows));
            rows.setLayoutParams(new LinearLayout.LayoutParams(this.width * 2, ViewGroup.LayoutParams.MATCH_PARENT));
            rows.setVisibility(View.VISIBLE);
            headerButtons.setLayoutParams(new LinearLayout.LayoutParams(this.width * 2, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sequencer, container, false);

        rootView = view;
        // Applies a width that was given before the view existed.
        if (this.width != 0) {
            setWidth(this.width);
        }

        bindButtons();
        // If a sequence was loaded before the view was created, the new buttons take its state and
        // the beat cell is highlighted.
        if (steps != null) {
            refreshButtons();
            advanceTick(currentTick);
        }


        return view;
    }

    public void bindHeader(ViewGroup view) {

        view.findViewById(R.id.close_sequencer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSequencer();
            }
        });
        view.findViewById(R.id.clear_sequence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSequence();
            }
        });
        headerButtons = (LinearLayout) view.findViewById(R.id.sequencer_header_buttons);
    }

    public void bindButtons() {
        if (rootView != null) {
            ViewGroup tableView = (ViewGroup) rootView.findViewById(R.id.sequencer_rows);
            int counter = 0;
            // Walks rows, then their children. Only ViewGroup children count as cells, numbered
            // consecutively, so counter becomes the step index.
            for (int i = 0; i < tableView.getChildCount(); i++) {
                ViewGroup viewGroup = (ViewGroup) tableView.getChildAt(i);
                for (int j = 0; j < viewGroup.getChildCount(); j++) {
                    final View cell = viewGroup.getChildAt(j);
                    if (cell instanceof ViewGroup) {
                        final ToggleButton toggle = ((ToggleButton) cell.findViewById(R.id.sequencer_button));
                        // The tag carries the step index into the touch listener.
                        toggle.setTag(counter);
                        final View toggleArea = cell.findViewById(R.id.sequencer_button_toggle_area);

                        buttons[counter] = toggle;
                        toggleArea.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent ev) {
                                // Flips only on finger down. Returning true consumes the rest of
                                // the gesture on the touch area.
                                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                    int index = (int) toggle.getTag();
                                    boolean checked = !toggle.isChecked();
                                    setStep(checked, toggle, index);
                                }
                                return true;
                            }
                        });
                        counter++;
                    }
                }

            }

        }
    }

    public void refreshButtons() {
        if (rootView != null) {
            for (int i = 0; i < stepCount; i++) {
                ToggleButton toggleButton = buttons[i];
                if (toggleButton != null) {
                    // Sets both the checked state and the background, without the beat highlight.
                    // onCreateView follows this with advanceTick to add it.
                    if (steps[i]) {
                        toggleButton.setChecked(true);
                        toggleButton.setBackgroundResource(R.drawable.sequencer_cell_set);
                    } else {
                        toggleButton.setChecked(false);
                        toggleButton.setBackgroundResource(R.drawable.sequencer_cell_empty);
                    }
                }
            }
        }
    }

    private void setStep(boolean checked, ToggleButton toggle, int index) {
        // Touches do nothing until loadSequence has supplied an array.
        if (steps != null) {
            toggle.setChecked(checked);
            steps[index] = checked;

            SoundManager.setStepState(sequenceIndex, index, checked);

            // The count is adjusted by one per call, so it stays correct only when checked differs
            // from the step's previous state.
            if (checked) {
                activeStepCount++;
            } else {
                activeStepCount--;
            }
            refreshCell(index);
        }
    }

    private void clearSequence() {
        try {
            for (int i = 0; i < stepCount; i++) {
                // Only set steps are cleared, so activeStepCount drops once per set step.
                if (steps[i]) {
                    ToggleButton toggleButton = buttons[i];
                    setStep(false, toggleButton, i);
                }
            }
        } catch (Exception e) {
            // Any exception, for example from a missing array, is only logged.
            Log.e(TAG, "clearSequence() error + " + e.toString());
        }
    }


    public void loadSequence(int sequenceIndex, boolean[] steps) {
        this.sequenceIndex = sequenceIndex;
        this.steps = steps;
        // This local shadows the field, so counting covers the full array while refreshButtons
        // uses the field.
        int stepCount = steps.length;
        // The count is rebuilt from scratch for the new array.
        activeStepCount = 0;
        for (int i = 0; i < stepCount; i++) {
            if (steps[i]) {
                activeStepCount++;
            }
        }

        refreshButtons();
    }

    /**
     * Only stores the value. The highlight changes at the next advanceTick or when the view is
     * created.
     */
    public void setCurrentTick(byte tickNum) {
        this.currentTick = tickNum;
    }

    private void closeSequencer() {
        MainActivity activity = ((MainActivity) getActivity());
        activity.toggleSequenceMode(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ticks are received only while resumed. onPause removes the same receiver.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).
                registerReceiver(tickReceiver, new IntentFilter("new-tick"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(tickReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When no step is set at destroy time, SoundManager.togglePadStep is called for this
        // sequence index.
        if (activeStepCount == 0) {
            SoundManager.togglePadStep(sequenceIndex);
        }
        RefWatcher refWatcher = DrumPadMachineApplication.refWatcher;
        // The fragment is handed to LeakCanary's RefWatcher only when the application has created
        // one.
        if (refWatcher != null) {
            refWatcher.watch(this);
        }
    }

}
