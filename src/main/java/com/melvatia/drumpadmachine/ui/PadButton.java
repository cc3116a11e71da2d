/*
 * Shows one drum pad and turns presses into sound and editing actions, driven by SoundManager
 * state for padNum and by the mode flags of the host MainActivity. A press may cycle the pitch,
 * toggle pause, run the active editing mode or play the pad; in sequence mode it plays and selects
 * the pad. setColor builds the background drawables from two parallel colour tables, and onDraw
 * overlays a sequence icon, a selection frame and a caption. Outside edit mode the context must be
 * a MainActivity.
 */
package com.melvatia.drumpadmachine.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.MainActivity;
import com.melvatia.drumpadmachine.sound.SoundManager;

public class PadButton extends Button {
    /**
     * Indexed by colorNum in step with highlightDrawables, so the same index must name the same
     * colour in both tables.
     */
    private static int[] padDrawables = {
            R.drawable.pad_blue,
            R.drawable.pad_purple,
            R.drawable.pad_green,
            R.drawable.pad_yellow,
            R.drawable.pad_red
    };

    private static int[] highlightDrawables = {
            R.drawable.pad_blue_highlight,
            R.drawable.pad_purple_highlight,
            R.drawable.pad_green_highlight,
            R.drawable.pad_yellow_highlight,
            R.drawable.pad_red_highlight
    };

    /**
     * Left null in edit mode; onPress, onRelease and onDraw dereference it.
     */
    private MainActivity host;

    /**
     * Set by setColor to the highlight drawable of the pad's colour and applied on press.
     */
    private int bgResource;

    private int padNum;
    /**
     * -1 means no colour yet; setColor ignores negative values.
     */
    private byte colorNum;

    private String sampleName;

    /**
     * Transition from the highlight drawable back to the normal colour; runTransition does nothing
     * while it is null, i.e. before setColor.
     */
    private SyncedTransitionDrawable fadeoutAnim;
    /**
     * Zero until setOriginalSize; onDraw then scales the sequence icon relative to these sizes.
     */
    private int originalWidth, originalHeight;

    public PadButton(Context context) {
        super(context);
        init(context);
    }

    public PadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        colorNum = -1;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts 20dp to whole pixels, rounding: density 2 gives (int)(40 + 0.5) = 40 px.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(metrics.density * 20 + 0.5f));
        this.setTextColor(Color.WHITE);
        this.setTypeface(null, Typeface.BOLD);

        // In a layout editor preview the context is not the activity, so the cast is skipped.
        if (!isInEditMode()) {
            host = (MainActivity) context;
        }
    }

    public Activity getActivity() {
        return host;
    }

    public void setColorNum(byte colorNum) {
        this.colorNum = colorNum;
    }

    public byte getColorNum() {
        return colorNum;
    }


    public void setPadNum(int padNum) {
        this.padNum = padNum;
    }

    public int getPadNum() {
        return padNum;
    }

    public void setOriginalSize(int w, int h) {
        originalWidth = w;
        originalHeight = h;
    }


    /**
     * Posting runs the transition on the view's UI thread after the current work; delay is passed
     * on to startTransition.
     */
    public void startFade(final int delay) {
        post(new Runnable() {
            @Override
            public void run() {
                runTransition(delay);
            }
        });
    }

    /**
     * setBackground exists from Jelly Bean; older releases use setBackgroundDrawable.
     */
    private void runTransition(int delay) {
        if(fadeoutAnim != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                setBackground(fadeoutAnim);
            } else {
                setBackgroundDrawable(fadeoutAnim);
            }

            fadeoutAnim.startTransition(delay);
        }
    }


    /**
     * Does nothing for a non-clickable pad. Pitch mode is checked first and applies in every mode.
     * Outside sequence mode an enabled pad toggles pause; otherwise the highlight is shown and,
     * with the dev preset loaded, the first active mode of sample, touch, colour, loop or choke
     * runs, else the pad plays.
     */
    public void onPress() {
        if(this.isClickable()) {
            // In pitch mode a pad cycles its pitch on each press and shows the pitch as its
            // label.
            if(SoundManager.isPadInPitchMode(padNum)) {
                SoundManager.incrementPadPitch(padNum);
                SoundManager.playPad(padNum, true);

                // The label shows the new pitch value in decimal.
                this.setText(Short.toString(SoundManager.getPadPitch(padNum)));

            } else if(!host.isSequenceMode()) {
                if(SoundManager.isPadEnabled(padNum)) {
                    SoundManager.togglePadPause(padNum);
                } else {
                    setBackgroundResource(bgResource);

                    if(SoundManager.isDevPresetLoaded()) {
                        if(host.isSampleMode()) {
                            host.openPickSample(padNum);

                        } else if(host.isTouchMode()) {
                            // Flips stop-on-release in both the live sound state and the current
                            // preset; invalidate redraws the caption that shows it.
                            boolean touchOnly = !SoundManager.isPadStopOnRelease(padNum);
                            SoundManager.setPadStopOnRelease(padNum, touchOnly);
                            this.invalidate();
                            SoundManager.getCurrentPreset().setStopOnRelease(padNum, touchOnly);

                        } else if(host.isPickColorMode()) {
                            // Cycles through the tables: with five colours, 4 becomes 5 and wraps
                            // to 0, and an unset -1 becomes 0.
                            colorNum++;
                            if(colorNum >= padDrawables.length) {colorNum = 0;}

                            SoundManager.getCurrentPreset().setColor(padNum, colorNum);
                            this.setColor(colorNum, true);
                            // setColor has just pointed bgResource at the new colour's highlight,
                            // so it is applied again here.
                            setBackgroundResource(bgResource);

                        } else if(host.isLoopMode()) {
                            boolean looped = !SoundManager.isPadLooped(padNum);
                            SoundManager.setPadLooped(padNum, looped);
                            SoundManager.getCurrentPreset().setLooped(padNum, looped);

                        } else if(host.isChokeMode()) {
                            host.showChokeDialog(padNum);

                        } else {
                            SoundManager.playPad(padNum, true);
                        }
                    } else {
                        SoundManager.playPad(padNum, true);
                    }
                }
            } else {
                // Plays and fades when the pad is not yet selected, not enabled or paused.
                if(!SoundManager.isPadSelected(padNum) || !SoundManager.isPadEnabled(padNum) || SoundManager.isPadPaused(padNum)) {
                    SoundManager.playPad(padNum, true);
                    startFade(200);
                }


                // A first press selects the pad; a press on an already selected, enabled pad
                // toggles its pause.
                if(!SoundManager.isPadSelected(padNum)) {
                    SoundManager.selectPad(padNum);

                } else {
                    if(SoundManager.isPadEnabled(padNum)) {
                        SoundManager.togglePadPause(padNum);
                    }
                }
            }
        }
    }

    public void onRelease() {
        // Acts only outside sequence mode and for pads that are not enabled: stop-on-release pads
        // get a voice fade, then the highlight fades back.
        if(this.isClickable() && !host.isSequenceMode() && !SoundManager.isPadEnabled(padNum)) {
            if(SoundManager.isPadStopOnRelease(padNum)) {
                SoundManager.scheduleVoiceFade(padNum);
            }

            this.runTransition(100);
        }
    }

    /**
     * Negative colours are ignored. Otherwise records the colour and its highlight, optionally
     * animates from the inactive drawable to the colour, and rebuilds the highlight-to-colour fade
     * used by runTransition.
     */
    public void setColor(byte colorNum, boolean animate) {
        if(colorNum >= 0) {
            this.setColorNum(colorNum);
            this.setBgResource(highlightDrawables[colorNum]);

            Resources res = getResources();

            if(animate) {
                SyncedTransitionDrawable anim;

                // The getDrawable overload taking a Theme exists from Lollipop; null means no
                // theme.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    anim = new SyncedTransitionDrawable(new Drawable[]{
                            res.getDrawable(R.drawable.pad_inactive, null),
                            res.getDrawable(padDrawables[colorNum], null)
                    });
                } else {
                    anim = new SyncedTransitionDrawable(
                            new Drawable[]{
                                    res.getDrawable(R.drawable.pad_inactive),
                                    res.getDrawable(padDrawables[colorNum])
                            });
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    setBackground(anim);
                } else {
                    setBackgroundDrawable(anim);
                }

                anim.startTransition(100);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    setBackground(res.getDrawable(padDrawables[colorNum]));
                }
            }



            // This local shadows the field and is stored through setFadeoutAnim.
            SyncedTransitionDrawable fadeoutAnim;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                fadeoutAnim = new SyncedTransitionDrawable(new Drawable[]{
                        res.getDrawable(highlightDrawables[colorNum], null),
                        res.getDrawable(padDrawables[colorNum], null)
                });
            } else {
                fadeoutAnim = new SyncedTransitionDrawable(new Drawable[]{
                        res.getDrawable(highlightDrawables[colorNum]),
                        res.getDrawable(padDrawables[colorNum])
                });
            }

            this.setFadeoutAnim(fadeoutAnim);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A centred label shows the pitch in pitch mode; otherwise text sits on the left.
        this.setGravity(SoundManager.isPadInPitchMode(padNum) ? Gravity.CENTER : Gravity.LEFT);

        //Draw sequence indicator
        if(SoundManager.isPadEnabled(padNum) && !SoundManager.isPadInPitchMode(padNum)) {
            Bitmap image;

            if(SoundManager.isPadPaused(padNum)) {
                image = host.getPausedSequenceIcon();
            } else {
                image = host.getSequenceIcon();
            }

            // Leftover space used to centre the icon at its own size: a 200 px pad and an 80 px
            // icon give (200 - 80) >> 1 = 60.
            int spaceX = this.getWidth();
            int spaceY = this.getHeight();
            spaceX -= image.getWidth();
            spaceY -= image.getHeight();

            //Check if we've set original measurements
            if(originalWidth != 0) {
                //Scale icon to the current pad size
                int padWidth = this.getWidth(), padHeight = this.getHeight();
                // Offsets are found at the original pad size, then scaled: original 200x200 with
                // an 80x80 icon gives offset 60; at 300x300 the scale is 1.5, so the icon is 120
                // and the offset 90. The *= steps truncate back to int.
                int scaledImgX = image.getWidth(), scaledImgY = image.getHeight();
                int cornerOffsetX = (originalWidth - scaledImgX) / 2,
                        cornerOffsetY = (originalHeight - scaledImgY) / 2;

                float widthScale = (float)padWidth / (float)originalWidth,
                        heightScale = (float)padHeight / (float)originalHeight;
                scaledImgX *= widthScale;
                scaledImgY *= heightScale;

                cornerOffsetX *= widthScale;
                cornerOffsetY *= heightScale;

                // A null source rectangle draws the whole bitmap stretched into the destination
                // rectangle.
                canvas.drawBitmap(image, null, new Rect(cornerOffsetX, cornerOffsetY, cornerOffsetX + scaledImgX, cornerOffsetY + scaledImgY), null);
            } else {
                canvas.drawBitmap(image, spaceX >> 1, spaceY >> 1, null);
            }
        }

        //Draw selected indicator
        if(SoundManager.isPadSelected(padNum)) {
            Bitmap selectedIcon = host.getPadSelectionBitmap();
            // The selection bitmap is stretched over the whole pad.
            canvas.drawBitmap(selectedIcon, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }

        //Display the pad parameters as caption
        if(SoundManager.isPadActive(padNum)) {
            // The caption lists the sample name, the play mode, the loop state and the choke
            // group, where 0 means none.
            String insetText = sampleName;

            if(SoundManager.isPadStopOnRelease(padNum)) {
                insetText += "\non touch only";
            } else {
                insetText += "\nto end";
            }

            if(SoundManager.isPadLooped(padNum)) {
                insetText += "\nlooped";
            } else {
                insetText += "\nnon looped";
            }

            int choke = SoundManager.getPadChokeGroup(padNum);
            if(choke == 0) {
                insetText += "\nno choke";
            } else {
                insetText += "\nchoke: " + choke;
            }


            TextPaint paint = host.getIndicatorPaint();
            // Wraps at 90% of the canvas width with spacing multiplier 1, no extra spacing and no
            // font padding.
            StaticLayout text = new StaticLayout(insetText, paint,
                    (int)Math.round(canvas.getWidth() * 0.9), Layout.Alignment.ALIGN_NORMAL,
                    1, 0, false);

            canvas.save();

            float textInset = host.getIndicatorTextSize();
            // Shifts the text in from the top-left corner by the indicator text size in both
            // directions.
            canvas.translate(textInset, textInset);
            text.draw(canvas);
        }
    }


    public void setBgResource(int resource) {
        bgResource = resource;
    }

    public void setFadeoutAnim(SyncedTransitionDrawable anim) {
        fadeoutAnim = anim;
    }

    public void setSampleName(String sampleName) {
        this.sampleName = sampleName;
        // invalidate makes the caption redraw with the new name.
        invalidate();
    }
}
