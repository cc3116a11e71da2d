// Stand-in for the Android support library's PagerAdapter: the platform's internal one.
package android.support.v4.view;

public abstract class PagerAdapter extends com.android.internal.widget.PagerAdapter {
}
