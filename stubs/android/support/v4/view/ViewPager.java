// Stand-in for the Android support library's ViewPager: the platform's internal one, with
// several page change listeners.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends com.android.internal.widget.ViewPager {

    public interface OnPageChangeListener extends com.android.internal.widget.ViewPager.OnPageChangeListener {
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    public PagerAdapter getAdapter() {
        return (PagerAdapter) super.getAdapter();
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        if (listeners.isEmpty()) {
            // The added listeners share the single platform listener slot, so a later
            // setOnPageChangeListener call replaces them all; the support library keeps both.
            setOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float offset, int offsetPixels) {
                    for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrolled(position, offset, offsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageSelected(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    for (OnPageChangeListener l : new ArrayList<>(listeners)) l.onPageScrollStateChanged(state);
                }
            });
        }
        listeners.add(listener);
    }
}
