/*
 * A TransitionDrawable that, on each bounds change, also gives its second layer the new bounds, so
 * it needs at least two layers.
 */
package com.melvatia.drumpadmachine.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

public class SyncedTransitionDrawable extends TransitionDrawable
{
	public SyncedTransitionDrawable(Drawable[] layers)
	{
		super(layers);
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		getDrawable(1).setBounds(bounds);
	}
}
