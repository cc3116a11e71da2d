/*
 * An ImageView that also stores one integer, written by setPosition and read back by
 * getLastPosition; otherwise it behaves exactly like ImageView.
 */
package com.melvatia.drumpadmachine.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AsyncImageView extends ImageView {

    /**
     * Nothing in this class reads or checks this value, so getLastPosition returns whatever
     * setPosition last stored, or 0 if it was never called.
     */
    private int position;

    public AsyncImageView(Context context) {
        super(context);
    }
    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getLastPosition() {
        return position;
    }

}
