/*
 * Keeps a pad grid in a 3:4 width-to-height box and takes over all touches from its children,
 * turning each finger into a TouchPointer that presses, slides between and releases PadButtons.
 * Each down creates a tracked pointer that presses the pad under it; moves hand the finger from
 * pad to pad; an up releases its pad. A pad held by two fingers gets onRelease only when the last
 * of them leaves. setPadButtons must be called before touches can find any pad.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class DrumpadLayout extends LinearLayout {

    /**
     * One entry per finger currently down, looked up by pointer id; entries are removed on up and
     * cleared on cancel or releaseAll.
     */
    private ArrayList<TouchPointer> touchPointers = new ArrayList<>();
    /**
     * Null until setPadButtons is called, and findPadAt then returns null for every touch.
     */
    private ArrayList<PadButton> padButtons;


    public DrumpadLayout(Context context) {
        super(context);
    }

    public DrumpadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPadButtons(ArrayList<PadButton> padButtons) {
        this.padButtons = padButtons;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Worked example: width 600, height 1000 gives 750 > 600, so height becomes 800; width
        // 900, height 1000 gives 750, not > 900, so width becomes 750. Either way the result is
        // 3:4.
        if((height/ 4f*3f) > width) {
            height = (int)(width/ (3f) * 4f);
        } else {
            width = (int)(height/ (4f) * 3f);
        }

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(heightMeasureSpec)),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec))
        );
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting every event keeps children from handling touches themselves, so all presses
        // go through onTouchEvent and the pointer tracking below.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);
        int pointerIndex;

        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The action index says which pointer changed in this event; the pointer id read
                // from it stays the same for that finger across later events, while its index may
                // shift.
                pointerIndex = MotionEventCompat.getActionIndex(event);
                PadButton button = findPadAt(
                        event.getX(pointerIndex),
                        event.getY(pointerIndex)
                );

                int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                // The button may be null when the finger lands between pads; the pointer is still
                // tracked so a later move onto a pad presses it.
                touchPointers.add(new TouchPointer(pointerId, button));
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                pointerIndex = MotionEventCompat.getActionIndex(event);
                pointerId = MotionEventCompat.getPointerId(event, pointerIndex);

                // release runs before removal, but isHeldByOtherPointer skips this pointer's own
                // id, so the entry cannot count as holding its own pad.
                for(int i = 0; i < touchPointers.size(); i++) {
                    TouchPointer ptr = touchPointers.get(i);
                    if(ptr.getPointerId() == pointerId) {
                        ptr.release();
                        touchPointers.remove(i);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took the gesture over: every finger is released.
                releaseAll();
                break;
            case MotionEvent.ACTION_MOVE:
                // One MOVE event carries every pointer; each is matched to its tracked entry by
                // id, and ids with no entry are skipped.
                for(int i = 0; i < MotionEventCompat.getPointerCount(event); i++) {
                    float x = MotionEventCompat.getX(event, i);
                    float y = MotionEventCompat.getY(event, i);
                    pointerId = MotionEventCompat.getPointerId(event, i);

                    for(TouchPointer ptr : touchPointers) {
                        if(ptr.getPointerId() == pointerId) {
                            ptr.moveTo(x, y);
                            break;
                        }
                    }
                }
                break;
        }

        // Always consuming the event keeps the later MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Releases each tracked pad, honouring shared holds, and then forgets all pointers.
     */
    public void releaseAll() {
        for(TouchPointer ptr : touchPointers) {
            ptr.release();
        }
        touchPointers.clear();
    }

    /**
     * x and y are relative to this layout, so each button's screen position minus the layout's
     * screen position gives its offset inside the layout. Example: layout at (0,100), button at
     * (50,300) with size 100x100 gives offset (50,200), matching x 50..150 and y 200..300, edges
     * included. The first match in list order wins.
     */
    private PadButton findPadAt(float x, float y) {
        int[] absCoords = new int[2], layoutCoords = new int[2];
        if(padButtons != null) {
            this.getLocationOnScreen(layoutCoords);

            for(PadButton button : padButtons) {
                button.getLocationOnScreen(absCoords);
                absCoords[0] -= layoutCoords[0];
                absCoords[1] -= layoutCoords[1];
                if(x >= absCoords[0] && y >= absCoords[1] &&
                        x <= absCoords[0] + button.getWidth() &&
                        y <= absCoords[1] + button.getHeight()
                        ) {
                    return  button;
                }
            }
        }

        return null;
    }


    /**
     * True when another finger is on the same pad, which keeps a pad sounding until its last
     * finger leaves.
     */
    public boolean isHeldByOtherPointer(PadButton button, int pointerId) {
        for(TouchPointer ptr : touchPointers) {
            if(ptr.getButton() == button && ptr.getPointerId() != pointerId) {
                return true;
            }
        }

        return false;
    }

    /**
     * One finger: its pointer id and the pad it is on, which may be null; creating it presses that
     * pad at once.
     */
    private class TouchPointer {
        private PadButton button;
        private int pointerId;

        public TouchPointer(int pointerId, PadButton button) {
            this.pointerId = pointerId;

            this.button = button;

            if(button != null) {
                //Invoke press handler for the touched button
                button.onPress();
            }
        }

        public int getPointerId() {
            return pointerId;
        }

        public PadButton getButton() {
            return button;
        }

        public void release() {
            // Skipped for a null pad or one still held by a different pointer.
            if(button != null && !isHeldByOtherPointer(button, pointerId)) {
                //Invoke release click handler for the last button
                button.onRelease();
            }
        }

        /**
         * Acts only when the pad under the finger changes: the old pad is released unless another
         * finger holds it, the new one is pressed, and the new pad (possibly null) is remembered.
         */
        public void moveTo(float x, float y) {
            PadButton newButton = findPadAt(x, y);

            if(newButton != button) {
                if(button != null && !isHeldByOtherPointer(button, pointerId)) {
                    //Invoke release click handler for the last button
                    button.onRelease();
                }

                if(newButton != null) {
                    //Invoke init click handler for the switched button
                    newButton.onPress();
                }

                button = newButton;
            }
        }
    }



}
