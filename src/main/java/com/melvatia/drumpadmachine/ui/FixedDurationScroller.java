/*
 * A Scroller whose scrolls all last a fixed 1000 ms; both startScroll overloads pass that duration
 * on, so any duration a caller asks for has no effect.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FixedDurationScroller extends Scroller
{
	private int duration = 1000;

	public FixedDurationScroller(Context context, Interpolator interpolator)
	{
		super(context, interpolator);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, final int scrollDuration)
	{
		super.startScroll(startX, startY, dx, dy, this.duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy)
	{
		super.startScroll(startX, startY, dx, dy, this.duration);
	}
}
