/*
 * A banner pager that advances every autoScrollDelay ms through the pages of a BannerPagerAdapter
 * and loads their images one at a time, with its scroller swapped for a FixedDurationScroller.
 * setAdapter hooks up the load callbacks, starts loading index 0 when the network is up and queues
 * the first auto-scroll. The handler moves on only to a page whose bitmap is loaded, otherwise
 * recording pendingPage for onBannerLoaded to jump to. Scroll-state changes, window focus and
 * detaching restart or cancel the queued step.
 */
package com.melvatia.drumpadmachine.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.melvatia.drumpadmachine.PresetUtils;

import java.lang.reflect.Field;

public class TopBannerViewPager extends ViewPager {

    /**
     * In milliseconds; used both as the auto-scroll period and as the retry delay after a failed
     * load.
     */
    final int autoScrollDelay = 7000;

    /**
     * 0 equals SCROLL_STATE_IDLE.
     */
    private int scrollState = 0;
    /**
     * -1 means no page is waiting for its image.
     */
    private int pendingPage = -1;
    private boolean paused = false;

    /**
     * Created without a Looper, so it is bound to the thread that builds the view; only message 0
     * is used.
     */
    private final Handler autoScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int currentPage = getCurrentItem();
            int nextPage;
            // Wraps around: with 3 pages, page 2 moves to 0.
            if (currentPage < getAdapter().getCount() - 1) {
                nextPage = currentPage + 1;
            } else {
                nextPage = 0;
            }
            Bitmap bannerBitmap = ((BannerPagerAdapter)getAdapter()).getBitmap(nextPage);
            if (bannerBitmap != null) {
                setCurrentItem(nextPage, true);
            } else {
                // No scroll happens here and nothing is requeued; the next step comes once the
                // pending page loads and its scroll settles to idle, or when focus returns.
                pendingPage = nextPage;
            }
        }
    };


    public TopBannerViewPager(Context context) {
        super(context);
        installScroller();
    }

    public TopBannerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        installScroller();
    }

    /**
     * Replaces ViewPager's private scroller, built with ViewPager's static interpolator (the
     * instance passed to get is ignored for a static field). If either field is missing, the
     * exceptions are swallowed and the default scroller stays.
     */
    private void installScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), (Interpolator) interpolatorField.get(this));
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        // The adapter must be a non-null BannerPagerAdapter; keeping as many offscreen pages as
        // there are pages leaves every page created.
        setOffscreenPageLimit(adapter.getCount());
        super.setAdapter(adapter);
        ((BannerPagerAdapter) adapter).setCallback(new BannerPagerAdapter.BannerCallback() {
            @Override
            public void onBannerLoaded(final int pos) {
                if (!paused) {
                    // The child at pos, if there is one, shows the loaded bitmap center-cropped.
                    ImageView imageView = (ImageView) getChildAt(pos);
                    if (imageView != null) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setImageBitmap(((BannerPagerAdapter) adapter).getBitmap(pos));
                    }
                    // Banners load in turn: each success starts the next index, and each failure
                    // retries the same index after autoScrollDelay until paused.
                    if (pos < adapter.getCount() - 1) {
                        ((BannerPagerAdapter) adapter).loadImage(pos + 1);
                    }
                    // An auto-scroll that was waiting for this page goes there now and clears the
                    // wait.
                    if (pendingPage == pos) {
                        setCurrentItem(pendingPage, true);
                        pendingPage = -1;
                    }
                }
            }

            @Override
            public void onBannerFailed(final int pos) {
                // The retry runs on this view's queue and checks paused only when it fires.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!paused) {
                            ((BannerPagerAdapter) adapter).loadImage(pos);
                        }
                    }
                }, autoScrollDelay);
            }

        });
        // Without a network nothing starts loading, so every auto-scroll step just records
        // pendingPage.
        if (PresetUtils.isNetworkAvailable(this.getContext())) {
            ((BannerPagerAdapter)adapter).loadImage(0);
        }
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
                // Idle queues the next step and dragging cancels it; settling leaves the queue
                // alone.
                switch (state) {
                    case SCROLL_STATE_IDLE:
                        autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
                        break;
                    case SCROLL_STATE_DRAGGING:
                        autoScrollHandler.removeMessages(0);
                        break;
                }
            }
        });
        // Queues the first step; later steps come from the idle state above or from focus changes.
        autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Once detached, load callbacks stop chaining and the queued auto-scroll is dropped;
        // nothing resets this flag.
        paused = true;
        autoScrollHandler.removeMessages(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Restarts only when idle and nothing is queued, so steps are not doubled; losing focus
        // cancels the queued step.
        if (hasFocus) {
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                if (!autoScrollHandler.hasMessages(0)) {
                    autoScrollHandler.sendEmptyMessageDelayed(0, autoScrollDelay);
                }
            }
        } else {
            autoScrollHandler.removeMessages(0);
        }
    }

}
