/*
 * An ImageView whose height follows its width by the ratio multiplier/divisor (square by default),
 * which also stores an integer pos that the class never reads.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {

    int pos;
    int scaleMultiplier = 1;
    int scaleDivisor = 1;

    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The measure spec's mode is ignored: width 300 with setScales(4, 3) gives 300 / 4 * 3 =
        // 225. A divisor of 0 makes the division infinite, and Math.round then returns
        // Integer.MAX_VALUE for any positive width.
        int height = Math.round((float)width / (float)scaleDivisor * (float)scaleMultiplier);
        setMeasuredDimension(width, height);
    }

    public void setScales(int divisor, int multiplier) {
        scaleDivisor = divisor;
        scaleMultiplier = multiplier;
    }

}
