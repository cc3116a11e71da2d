/*
 * Pages through banners described by JSON objects, showing each as an ImageView whose click is
 * bound to the banner's action. A banner with an "imageId" key is decoded from a drawable resource
 * when its page is built. Any other banner is downloaded from its "url" on a low-priority thread
 * once loadImage is called. The set callback hears each outcome, and until an image exists the
 * page shows a placeholder logo.
 */
package com.melvatia.drumpadmachine.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvatia.clubdrumpadmachine.R;
import com.melvatia.drumpadmachine.PresetUtils;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerPagerAdapter extends PagerAdapter
{
	/**
	 * Both methods run on the thread that called loadImage, through its Handler, or directly when
	 * nothing needs downloading.
	 */
	interface BannerCallback
	{
		void onBannerLoaded(int position);
		void onBannerFailed(int position);
	}

	private ArrayList<JSONObject> banners;
	/**
	 * Same length and order as banners; an entry stays null until its image is downloaded or
	 * decoded.
	 */
	private ArrayList<Bitmap> bitmaps;
	private BannerCallback callback;
	private int maxWidth;

	/**
	 * Held weakly, and every use checks for null; once the activity is gone, click binding and
	 * resource decoding are skipped.
	 */
	private WeakReference<Activity> activityRef;

	public BannerPagerAdapter(ArrayList<JSONObject> banners, int maxWidth, Activity activity)
	{
		this.banners = banners;

		bitmaps = new ArrayList<>(banners.size());
		for (int i = 0; i < banners.size(); ++i)
			bitmaps.add(null);

		this.maxWidth = maxWidth;
		activityRef = new WeakReference<>(activity);
	}

	void loadImage(final int position)
	{
		final JSONObject object = banners.get(position);
		// Downloads only when nothing is cached and the banner is not resource-based; otherwise it
		// reports success at once.
		if (bitmaps.get(position) == null && !object.has("imageId"))
		{
			// Created here, so loadImage must run on a thread with a Looper; message 0 means
			// loaded and -1 means failed.
			final Handler handler = new Handler()
			{
				@Override
				public void handleMessage(Message msg)
				{
					if (msg.what == 0)
							callback.onBannerLoaded(position);
					else
							callback.onBannerFailed(position);
				}
			};

			Thread loadThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					try
					{
						String url = object.getString("url");
						Bitmap banner = PresetUtils.downloadScaledBitmap(new URL(url), maxWidth);
						// A null result leaves the slot empty, so a later loadImage call tries
						// again.
						if (banner != null) bitmaps.set(position, banner);
						if (callback != null)
						{
							if (banner != null)
								handler.sendEmptyMessage(0);
							else
								handler.sendEmptyMessage(-1);
						}
					}
					catch (MalformedURLException|JSONException e)
					{
						// A bad URL or a missing "url" key counts as a failure.
						if (callback != null) handler.sendEmptyMessage(-1);
					}
				}
			});
			loadThread.start();
		}
		else
		{
			if (callback != null) callback.onBannerLoaded(position);
		}
	}

	public Bitmap getBitmap(final int position)
	{
		return bitmaps.get(position);
	}

	public void setCallback(BannerCallback callback)
	{
		this.callback = callback;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position)
	{
		ImageView v = new ImageView(container.getContext());

		final JSONObject object = banners.get(position);

		if (activityRef.get() != null) PresetUtils.bindBannerAction(activityRef.get(), v, object, "banner_click");

		if (object.has("imageId"))
		{
			try
			{
				String imageId = object.getString("imageId");
				// getIdentifier returns 0 when no drawable has this name.
				int resId = container.getResources().getIdentifier(imageId, "drawable", container.getContext().getPackageName());
				if (resId != 0 && activityRef.get() != null)
				{
					Display display = activityRef.get().getWindowManager().getDefaultDisplay();
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);
					// Shadows the field, so resource banners scale to the display width rather
					// than the constructor's maxWidth.
					int maxWidth = metrics.widthPixels;
					bitmaps.set(position, PresetUtils.decodeScaledResource(container.getResources(), resId, maxWidth));
				}
				else
				{
					Log.e(container.getContext().getPackageName(), "Can not get id banner image: " + imageId);
					PresetUtils.logEventWithValue("unable_to_get_banner_image_id", imageId, 0L, "internal_action");
				}
			}
			catch (JSONException e)
			{	}
		}

		final Bitmap bitmap = bitmaps.get(position);

		if (bitmap != null)
		{
			v.setScaleType(ImageView.ScaleType.CENTER_CROP);
			v.setImageBitmap(bitmap);
		}
		else
		{
			// With no bitmap yet, the placeholder is centred unscaled rather than cropped.
			v.setScaleType(ImageView.ScaleType.CENTER);
			v.setImageResource(R.drawable.empty_banner_logo);
		}

		container.addView(v);

		return v;
	}

	@Override
	public void destroyItem(final ViewGroup container, final int position, final Object object)
	{
		// Only the view drops its bitmap; the list keeps it, so the page is rebuilt without
		// downloading again.
		if (container != null) container.removeView((View) object);
		((ImageView)object).setImageBitmap(null);
	}

	@Override
	public int getCount()
	{
		return banners.size();
	}

	@Override
	public boolean isViewFromObject(final View view, final Object object)
	{
		return view == object;
	}
}
