/*
 * Swaps the drum-pad screen between its normal ViewFlipper layout and a sequencer layout, in which
 * the one or two pad panels sit side by side next to a SequencerFragment and a header. The
 * constructor prebuilds two detached layouts: primaryScene, whose columns hold placeholder slots,
 * and secondaryScene, whose columns later take the real panels. showSequencer moves the panels out
 * of the flipper into those columns, sizes the slots to the panels, copies ids from slots onto
 * panels and pad state from panels onto slots, and then animates from primaryScene to
 * secondaryScene. hideSequencer animates back, and restoreLayout returns the panels to the
 * flipper. Lollipop and later use Scene and TransitionManager, earlier versions use alpha fades,
 * and the transitioning flag blocks toggling until the animation ends.
 */
package com.melvatia.drumpadmachine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.transition.ChangeBounds;
import android.transition.Fade;
import android.transition.Scene;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.sound.SoundManager;
import com.melvatia.drumpadmachine.ui.PadButton;

import java.util.ArrayList;

/**
 * Scene Switcher class to abstract away some of the transition code
 */
public class SceneSwitcher {
    /**
     * Milliseconds for the scene transitions and for all pre-Lollipop fades.
     */
    private int fastDuration = 200;
    /**
     * Milliseconds for the header cross-fade on Lollipop and later.
     */
    private int slowDuration = 500;

    private MainActivity activity;
    /**
     * Flipped by toggleSequenceMode after the show or hide has been started.
     */
    private boolean sequenceMode = false;

    private ViewGroup primaryScene;
    private ViewGroup secondaryScene;

    private ViewGroup sequencerHeader;
    private ViewGroup sceneRoot;
    private ViewFlipper viewFlipper;

    private ViewGroup primaryPanel;
    private ViewGroup secondaryPanel;
    private SequencerFragment sequencerFragment;
    private ViewGroup primaryPads;
    private ViewGroup secondaryPads;
    /**
     * Copied from the activity once. Values above 1 add the second column and panel, and at most
     * two panels are handled.
     */
    private int sceneCount;
    private LinearLayout secondaryColumn;
    private LinearLayout primaryColumn;
    private ViewGroup primarySlot;
    private ViewGroup secondarySlot;
    private LinearLayout primarySpacer;
    private LinearLayout secondarySpacer;
    private LinearLayout primaryPadColumn;
    private LinearLayout secondaryPadColumn;

    public SequencerFragment getSequencerFragment() {
        return sequencerFragment;
    }

    public void toggleSequenceMode() {
        // Ignored while an animation runs, so a tap mid-transition neither starts a second one nor
        // flips sequenceMode.
        if (transitioning) return;

        if (!sequenceMode) {
            showSequencer();
        } else {
            hideSequencer();
        }
        sequenceMode = !sequenceMode;
    }

    public boolean isIdle() {
        return !transitioning;
    }

    /**
     * Set at the start of showSequencer and hideSequencer, and cleared when the transition or fade
     * ends: in onTransitionEnd, in restoreLayout or after the primaryScene fade.
     */
    private boolean transitioning = false;

    SceneSwitcher(MainActivity activity) {
        this.activity = activity;
        this.sceneCount = activity.sceneCount;
        this.primaryPanel = activity.primaryDrumpadLayout;
        this.secondaryPanel = activity.secondaryDrumpadLayout;
        this.viewFlipper = activity.sceneFlipper;
        sequencerFragment = new SequencerFragment();

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        sceneRoot = (ViewGroup) activity.findViewById(R.id.scene_root);

        primaryScene = (ViewGroup) layoutInflater.inflate(R.layout.activity_main_scene_x_1, null);
        secondaryScene = (ViewGroup) layoutInflater.inflate(R.layout.activity_main_scene_x_2, null);

        primaryPads = (ViewGroup) primaryScene.findViewById(R.id.pads);
        secondaryPads = (ViewGroup) secondaryScene.findViewById(R.id.pads);

        // These zero-width spacers in the slot columns mirror primarySpacer and secondarySpacer in
        // the panel columns, so both trees have the same shape for index-by-index pairing.
        LinearLayout primaryPadSpacer = new LinearLayout(secondaryPads.getContext());
        primaryPadSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout secondaryPadSpacer = new LinearLayout(secondaryPads.getContext());
        secondaryPadSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

        layoutInflater.inflate(R.layout.drumpad_scene_container, primaryPads);

        // The inflated container's first child is the slot that stands in for the primary panel
        // during the transition.
        primaryPadColumn = (LinearLayout) primaryPads.getChildAt(0);
        primarySlot = (ViewGroup) primaryPadColumn.getChildAt(0);
        primaryPadColumn.addView(primaryPadSpacer);

        float gapSize = activity.getResources().getDimension(R.dimen.sequencer_gap);
        if (this.sceneCount > 1) {
            layoutInflater.inflate(R.layout.drumpad_scene_container, primaryPads);
            secondaryPadColumn = (LinearLayout) primaryPads.getChildAt(1);
            secondarySlot = (ViewGroup) secondaryPadColumn.getChildAt(0);
            // Moving the slot behind its spacer gives spacer-then-slot order, the same as
            // secondaryColumn's spacer-then-panel order built in showSequencer; copyIds and
            // copyPadState rely on this match.
            secondaryPadColumn.removeView(secondarySlot);
            secondaryPadColumn.addView(secondaryPadSpacer);
            secondaryPadColumn.addView(secondarySlot);

            secondarySpacer = new LinearLayout(secondaryPads.getContext());
            // Half the sequencer gap plus one pixel, with int casts truncating: a 30 px gap makes
            // this spacer 16 px and primarySpacer 15 px.
            secondarySpacer.setLayoutParams(new LinearLayout.LayoutParams((int) (0.5f * gapSize) + 1, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        primarySpacer = new LinearLayout(secondaryPads.getContext());
        primarySpacer.setLayoutParams(new LinearLayout.LayoutParams((int) (0.5f * gapSize), LinearLayout.LayoutParams.MATCH_PARENT));

        primaryColumn = new LinearLayout(secondaryPads.getContext());
        // Right gravity here and left gravity on the second column push both panels toward the
        // middle; with a single scene, the one panel is centered.
        primaryColumn.setGravity(Gravity.RIGHT);
        if (this.sceneCount == 1) {
            primaryColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        primaryColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

        secondaryPads.addView(primaryColumn);
        // Bottom padding is three quarters of the gap, truncated: a 30 px gap gives 22 px.
        primaryColumn.setPadding(0, 0, 0, (int) (0.75f * gapSize));

        if (this.sceneCount > 1) {
            secondaryColumn = new LinearLayout(secondaryPads.getContext());
            secondaryColumn.setGravity(Gravity.LEFT);

            secondaryColumn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            secondaryPads.addView(secondaryColumn);
            secondaryColumn.setPadding(0, 0, 0, (int) (0.75f * gapSize));
        }
        // Gives every view in each slot column a fresh id. showSequencer copies these ids onto the
        // real panels so the transition can match views across the two scenes by id.
        assignIds((ViewGroup) primarySlot.getParent(), true);
        if (this.sceneCount > 1) {
            assignIds((ViewGroup) secondarySlot.getParent(), true);
        }


        // Inflated without a parent; it joins controlButtons only through showSequencerHeader.
        sequencerHeader = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.sequencer_header, null);
    }

    public void showSequencer() {
        this.showSequencerHeader();
        transitioning = true;


        logHierarchy(viewFlipper);
        viewFlipper.setVisibility(View.GONE);
        sceneRoot.setVisibility(View.VISIBLE);

        // Each panel must leave its flipper page before it can be added to a column, since a view
        // can have only one parent.
        View first = viewFlipper.getChildAt(0);
        ((ViewGroup) first).removeView(primaryPanel);

        if (this.sceneCount > 1) {
            View second = viewFlipper.getChildAt(1);
            ((ViewGroup) second).removeView(secondaryPanel);
        }

        int panelWidth = 0;
        int panelHeight = 0;

        // The panel size is read only on the first call, while it still reflects the flipper
        // layout, and later calls reuse it. A zero width from a panel that has not been laid out
        // yet is read again on the next call.
        if (cachedWidth == 0) {
            cachedWidth = primaryPanel.getWidth();
            cachedHeight = primaryPanel.getHeight();
        }
        panelWidth = cachedWidth;
        panelHeight = cachedHeight;

        int flipperWidth = viewFlipper.getWidth();

        primarySlot.setVisibility(View.VISIBLE);
        // Slots take the panel's size, so the transition starts from where the real pads sat.
        primarySlot.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, panelHeight, 0.5f));
        if (this.sceneCount > 1) {
            secondarySlot.setVisibility(View.VISIBLE);
            secondarySlot.setLayoutParams(new LinearLayout.LayoutParams(panelWidth, panelHeight, 0.5f));
        }

        LinearLayout.LayoutParams padsLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int currentSceneNum = activity.getCurrentScene();
        // When getCurrentScene() returns 1, the pad row shifts left by a whole flipper width: with
        // a 1080 px flipper the margin is -1080, which puts the second column's slot in view.
        if (currentSceneNum == 1) {
            padsLayoutParams.setMargins(-flipperWidth, 0, 0, 0);
        }

        primaryPads.setLayoutParams(padsLayoutParams);

        primaryPadColumn.setLayoutParams(new LinearLayout.LayoutParams(flipperWidth, panelHeight, 0.5f));
        if (this.sceneCount > 1) {
            secondaryPadColumn.setLayoutParams(new LinearLayout.LayoutParams(flipperWidth, panelHeight, 0.5f));
        }

        LinearLayout animationContainer = (LinearLayout) primaryScene.findViewById(R.id.animation0);
        // Wide enough for both pad columns side by side, each flipperWidth wide: 1080 px gives
        // 2160.
        animationContainer.setLayoutParams(new LinearLayout.LayoutParams(flipperWidth * 2, panelHeight));

        // primaryScene must have no parent here; restoreLayout removes it after each hide.
        sceneRoot.addView(primaryScene);

        // The spacers stay in their columns after a hide, so they are detached before being added
        // again.
        if (primarySpacer.getParent() != null) {
            primaryColumn.removeView(primarySpacer);
        }

        if (this.sceneCount > 1) {
            if (secondarySpacer.getParent() != null) {
                secondaryColumn.removeView(secondarySpacer);
            }
        }

        // Panel then spacer, matching the slot column's slot-then-spacer order, which copyIds
        // pairs by index.
        primaryColumn.addView(primaryPanel);
        primaryColumn.addView(primarySpacer);
        // The real panel's views take over the generated ids of the slot tree.
        copyIds((ViewGroup) primaryPanel.getParent(), (ViewGroup) primarySlot.getParent());
        primaryPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
        primaryPanel.setVisibility(View.VISIBLE);

        if (this.sceneCount > 1) {
            secondaryColumn.addView(secondarySpacer);
            secondaryColumn.addView(secondaryPanel);
            copyIds((ViewGroup) secondaryPanel.getParent(), (ViewGroup) secondarySlot.getParent());
            secondaryPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            secondaryPanel.setVisibility(View.VISIBLE);
        }

        // Here the direction is reversed: each slot pad receives the panel pad's color, number and
        // size.
        copyPadState(primarySlot, this.primaryPanel);
        if (this.sceneCount > 1) {
            copyPadState(secondarySlot, this.secondaryPanel);
        }

        logHierarchy((ViewGroup) primarySlot.getParent());
        logHierarchy((ViewGroup) primaryPanel.getParent());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SceneSwitchRunnable runs 10 ms later through this thread's Handler, after the views
            // just added to sceneRoot have had a chance to be laid out.
            new Handler().postDelayed(new SceneSwitchRunnable(), 10);

        } else {
            // secondaryScene stays in sceneRoot after a pre-Lollipop hide, so it is added only
            // once.
            if (secondaryScene.getParent() == null) {
                sceneRoot.addView(secondaryScene);
            }
            primaryScene.setVisibility(View.VISIBLE);
            primaryScene.animate().alpha(0.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    primaryScene.setVisibility(View.GONE);
                    // Before Lollipop, the show counts as finished once primaryScene has faded
                    // out.
                    transitioning = false;
                }
            });

            secondaryScene.setVisibility(View.VISIBLE);
            secondaryScene.setAlpha(0.0f);
            secondaryScene.animate().alpha(1.0f).setDuration(fastDuration).setListener(null);

            SoundManager.startPlayback();
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            // The fragment is added the first time and only shown afterwards, because
            // restoreLayout hides it rather than removing it.
            if (!sequencerFragment.isAdded()) {
                transaction.add(R.id.sequencer, sequencerFragment).commit();
            } else {
                transaction.show(sequencerFragment).commit();
            }
            // The fragment gets half the current width of primaryColumn's first child, the primary
            // panel: a 500 px panel gives 250.
            sequencerFragment.setWidth(primaryColumn.getChildAt(0).getWidth() / 2);
        }
    }

    private void hideSequencer() {
        // Playback stops before any animation begins.
        SoundManager.stopPlayback();
        hideSequencerHeader();
        transitioning = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Entering this Scene replaces sceneRoot's children with primaryScene, so
            // secondaryScene leaves while the slots slide and resize back.
            Scene mainScene = new Scene(sceneRoot, primaryScene);

            logHierarchy(primaryScene);
            logHierarchy(secondaryScene);
            logHierarchy(sceneRoot);


            TransitionSet mSet = new TransitionSet();
            Transition changeBounds = new ChangeBounds();
            Transition slide = new Slide(Gravity.TOP);
            mSet.addTransition(slide);
            mSet.addTransition(changeBounds);
            mSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
            mSet.setDuration(fastDuration);
            mSet.setInterpolator(new AccelerateInterpolator());
            mSet.addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    // restoreLayout runs only once the transition has ended.
                    restoreLayout();
                }

                @Override
                public void onTransitionCancel(Transition transition) {

                }

                @Override
                public void onTransitionPause(Transition transition) {

                }

                @Override
                public void onTransitionResume(Transition transition) {

                }
            });

            TransitionManager.go(mainScene, mSet);
        } else {
            primaryScene.setVisibility(View.VISIBLE);
            // The pre-Lollipop path also ends in restoreLayout, when primaryScene is back at full
            // alpha.
            primaryScene.animate().alpha(1.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    restoreLayout();
                }
            });
            secondaryScene.animate().alpha(0.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    secondaryScene.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Undoes showSequencer's reparenting. The panels leave the columns before they rejoin their
     * flipper pages, and primaryScene leaves sceneRoot so the next show can add it again.
     */
    protected void restoreLayout() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        // Hidden rather than removed, so the next show only needs show().
        transaction.hide(sequencerFragment).commit();

        sceneRoot.removeView(primaryScene);

        primaryColumn.removeView(primaryPanel);
        if (this.sceneCount > 1) {
            secondaryColumn.removeView(secondaryPanel);
        }

        viewFlipper.setVisibility(View.VISIBLE);
        sceneRoot.setVisibility(View.GONE);

        int x = (int) primaryPanel.getX();
        int y = (int) primaryPanel.getY();
        int width = primaryPanel.getWidth();
        int height = primaryPanel.getHeight();

        // MATCH_PARENT with no weight brings back the flipper sizing in place of the 0.5-weighted
        // params from showSequencer.
        primaryPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        View first = viewFlipper.getChildAt(0);
        ((ViewGroup) first).addView(primaryPanel);

        if (this.sceneCount > 1) {
            secondaryPanel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            View second = viewFlipper.getChildAt(1);
            ((ViewGroup) second).addView(secondaryPanel);
        }

        transitioning = false;
    }

    private ViewGroup controlButtons;
    private ViewGroup firstControlButton;

    /**
     * Must run before hideSequencerHeader, which reuses the firstControlButton saved here.
     */
    public void showSequencerHeader() {
        controlButtons = (ViewGroup) activity.findViewById(R.id.controlButtonsParent);
        firstControlButton = (ViewGroup) controlButtons.getChildAt(0);


        activity.updateRecordButtonBackground(sequencerHeader);
        sequencerFragment.bindHeader(sequencerHeader);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Entering this Scene replaces controlButtons' children with the header, cross-faded
            // over slowDuration.
            Scene transientScene = new Scene(controlButtons, (View) sequencerHeader);
            TransitionSet mSet = new TransitionSet();

            mSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
            mSet.setDuration(slowDuration);
            mSet.setInterpolator(new AccelerateInterpolator());

            Transition fade = new Fade();

            mSet.addTransition(fade);

            TransitionManager.go(transientScene, mSet);
        } else {
            // Older versions add the header once, fade the first control button out to GONE and
            // fade the header in.
            if (sequencerHeader.getParent() == null) {
                controlButtons.addView(sequencerHeader);
            }
            firstControlButton.setVisibility(View.VISIBLE);
            firstControlButton.animate().alpha(0.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    firstControlButton.setVisibility(View.GONE);
                }
            });
            sequencerHeader.setVisibility(View.VISIBLE);
            sequencerHeader.setAlpha(0.0f);
            sequencerHeader.animate().alpha(1.0f).setDuration(fastDuration).setListener(null);
        }
    }


    public void hideSequencerHeader() {
        controlButtons = (ViewGroup) activity.findViewById(R.id.controlButtonsParent);
        // Uses the firstControlButton saved by showSequencerHeader, which is null if that method
        // never ran.
        activity.updateRecordButtonBackground(firstControlButton);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Entering this Scene leaves firstControlButton as the only child of controlButtons
            // and fades the header out.
            Scene transientScene = new Scene(controlButtons, (View) firstControlButton);
            TransitionSet mSet = new TransitionSet();

            mSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
            mSet.setDuration(slowDuration);
            mSet.setInterpolator(new AccelerateInterpolator());

            Transition fade = new Fade();

            mSet.addTransition(fade);

            TransitionManager.go(transientScene, mSet);
        } else {
            // The show fade left it GONE, so it is made visible before it fades back in.
            firstControlButton.setVisibility(View.VISIBLE);
            firstControlButton.animate().alpha(1.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });

            sequencerHeader.animate().alpha(0.0f).setDuration(fastDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    sequencerHeader.setVisibility(View.GONE);
                }
            });
        }
    }

    private int candidateViewId = 1;

    /**
     * From API 17, View.generateViewId supplies ids that do not clash with resource ids, and
     * candidateViewId is used only on older versions.
     */
    public int nextViewId() {
        int id = candidateViewId;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            id = View.generateViewId();
        } else {
            // Before API 17: probe for the first id not used in the activity
            while (activity.findViewById(id) != null) id = ++candidateViewId;
            // the next call starts past this id, even before the view holding it is attached
            candidateViewId++;
        }
        return id;
    }

    public ArrayList<View> collectViews(ViewGroup root) {
        return collectViews(root, null);
    }

    /**
     * Appends to result when one is given, else to a new list, visiting each parent before its
     * children depth-first. A column holding a panel with two pads, then a spacer, yields [column,
     * panel, pad, pad, spacer], so two trees of the same shape give lists that line up index by
     * index.
     */
    public ArrayList<View> collectViews(ViewGroup root, ArrayList<View> result) {
        if (result == null) {
            result = new ArrayList<>();
        }
        result.add(root);

        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                collectViews((ViewGroup) child, result);
            } else {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * Passes true on, so every view in the tree, root included, gets a new id from nextViewId.
     */
    public void assignIds(ViewGroup root, boolean overwrite) {
        assignIds(collectViews(root), true);
    }

    public void assignIds(ArrayList<View> views, boolean overwrite) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Replaces an id that is 0, or any id when overwrite is set.
            if (view.getId() == 0 || overwrite) {
                view.setId(nextViewId());
            }
        }
    }

    /**
     * Target view i takes the id of source view i; both lists must have the same length and order.
     */
    public void copyIds(ArrayList<View> target, ArrayList<View> source) {
        assert source.size() == target.size();
        for (int i = 0; i < source.size(); i++) {
            View sourceView = source.get(i);
            View targetView = target.get(i);

            targetView.setId(sourceView.getId());
        }
    }

    public void copyIds(ViewGroup target, ViewGroup source) {
        copyIds(collectViews(target), collectViews(source));
    }

    /**
     * Pad size captured from the first PadButton copied; later calls apply it to every pad.
     */
    int padWidth = 0;
    int padHeight = 0;
    private int cachedWidth;
    private int cachedHeight;

    /**
     * For each PadButton in target, the view at the same index in source is cast to PadButton too,
     * so the trees must match pad for pad. Color number, pad number and the shared original size
     * are copied, and the source pad is given the same size.
     */
    public void copyPadState(ArrayList<View> target, ArrayList<View> source) {
        assert source.size() == target.size();
        for (int i = 0; i < source.size(); i++) {
            View sourceView = source.get(i);
            View targetView = target.get(i);

            if (targetView instanceof PadButton) {

                PadButton sourcePad = (PadButton) sourceView;
                PadButton targetPad = (PadButton) targetView;

                targetPad.setColor(sourcePad.getColorNum(), false);

                if (padWidth == 0) {
                    padWidth = sourcePad.getWidth();
                    padHeight = sourcePad.getHeight();
                }

                targetPad.setOriginalSize(padWidth, padHeight);
                sourcePad.setOriginalSize(padWidth, padHeight);

                targetPad.setPadNum(sourcePad.getPadNum());
            }
        }
    }

    public void copyPadState(ViewGroup target, ViewGroup source) {
        copyPadState(collectViews(target), collectViews(source));
    }

    public void logHierarchy(ViewGroup root) {
        printTree(root, 0);
    }

    public void printTree(ViewGroup v, int indent) {
        String level = new String(new char[indent]).replace("\0", " ");
        for (int i = 0; i < v.getChildCount(); i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                printTree((ViewGroup) child, indent + 1);
            }
        }
    }

    /**
     * The Lollipop-only second half of showSequencer. It starts playback and moves sceneRoot to
     * secondaryScene, where ChangeBounds carries each id-matched view from its slot to its panel
     * position while Slide brings the rest in from the top.
     */
    private class SceneSwitchRunnable implements Runnable {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                SoundManager.startPlayback();
                Scene secondScene = new Scene(sceneRoot, secondaryScene);

                TransitionSet mSet = new TransitionSet();
                Transition changeBounds = new ChangeBounds();
                Transition slide = new Slide(Gravity.TOP);
                mSet.addTransition(slide);
                mSet.addTransition(changeBounds);

                mSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
                mSet.setDuration(fastDuration);
                mSet.setInterpolator(new AccelerateInterpolator());

                mSet.addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionStart(Transition transition) {
                        // The fragment appears as the transition starts; its width is half of the
                        // primary panel's width at that moment.
                        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                        if (!sequencerFragment.isAdded()) {
                            transaction.add(R.id.sequencer, sequencerFragment).commit();
                        } else {
                            transaction.show(sequencerFragment).commit();
                        }
                        sequencerFragment.setWidth(primaryColumn.getChildAt(0).getWidth() / 2);
                    }

                    @Override
                    public void onTransitionEnd(Transition transition) {
                        // Only from here can toggleSequenceMode act again.
                        transitioning = false;
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {

                    }

                    @Override
                    public void onTransitionPause(Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }
                });

                TransitionManager.go(secondScene, mSet);
            }
        }
    }
}
