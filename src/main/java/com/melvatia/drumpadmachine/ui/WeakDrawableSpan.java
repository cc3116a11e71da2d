/*
 * An ImageSpan that caches its drawable through a weak reference and rebuilds it with getDrawable
 * once collected. Its width comes from the drawable's bounds.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class WeakDrawableSpan extends ImageSpan
{
	private WeakReference<Drawable> cachedDrawable;

	public WeakDrawableSpan(Context context, int resourceId)
	{
		super(context, resourceId);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
	{
		Drawable d = loadDrawable();

		Rect rect = d.getBounds();

		// Copying the paint's metrics keeps the line's height set by the text, not by the image.
		if (fm != null)
		{
			Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
			fm.ascent = fmPaint.ascent;
			fm.descent = fmPaint.descent;

			fm.top = fmPaint.top;
			fm.bottom = fmPaint.bottom;
		}

		return rect.right;
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
	{
		Drawable d = loadDrawable();

		canvas.save();

		int imageHeight = d.getIntrinsicHeight();
		int fontAscent = paint.getFontMetricsInt().ascent;
		int fontDescent = paint.getFontMetricsInt().descent;
		// Moves the drawable's bottom edge to the line's bottom before the padding is added.
		int trans = bottom - d.getBounds().bottom;

		// Half of what the image height leaves after the text height (descent minus ascent): with
		// height 40, ascent -30 and descent 8, topPad = (40 - 8 - 30) / 2 = 1.
		int topPad = (imageHeight - fontDescent + fontAscent) / 2;

		canvas.translate(x , topPad + trans);
		d.draw(canvas);

		canvas.restore();
	}

	private Drawable loadDrawable()
	{
		Drawable drawable = null;
		if (cachedDrawable != null) drawable = cachedDrawable.get();
		if (drawable == null)
		{
			drawable = getDrawable();
			cachedDrawable = new WeakReference<>(drawable);
		}
		return drawable;
	}
}
