// Stand-in for the Android support library's DrawerLayout: the members the app calls. The drawer is the child with layout_gravity start/left: hidden (GONE) while
// closed, shown over the content while open. No dragging: it opens and closes when asked, and a
// tap outside an open, unlocked drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;

    public interface DrawerListener {
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        /**
         * This stub never calls it, while the support library reports state changes as a drawer
         * moves.
         */
        void onDrawerStateChanged(int newState);
    }

    public static class LayoutParams extends FrameLayout.LayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(FrameLayout.LayoutParams source) {
            super(source);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private int lockMode = LOCK_MODE_UNLOCKED;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer(Gravity.LEFT);
        if (drawer != null) {
            // Only the left drawer is hidden here and tested for outside taps; the support library
            // treats a right drawer the same way.
            drawer.setVisibility(GONE);
            // Touches on the open drawer stay there and do not reach the content below.
            drawer.setClickable(true);
        }
    }

    public void addDrawerListener(DrawerListener listener) {
        listeners.add(listener);
    }

    public void setDrawerLockMode(int mode) {
        // This stub only stores the mode, while the support library also closes an open drawer
        // that is locked closed.
        lockMode = mode;
    }

    /** Opens the drawer of that gravity (also while locked closed: only the user is locked out). */
    public void openDrawer(int gravity) {
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() == VISIBLE) return;
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
        for (DrawerListener l : new ArrayList<>(listeners)) {
            // Listeners get a single slide at full offset and the open call at once, while the
            // support library animates and reports the offsets in between.
            l.onDrawerSlide(drawer, 1f);
            l.onDrawerOpened(drawer);
        }
    }

    /** Closes the drawers. */
    public void closeDrawers() {
        for (int i = 0; i < getChildCount(); i++) {
            View drawer = getChildAt(i);
            if (isDrawer(drawer) && drawer.getVisibility() == VISIBLE) {
                drawer.setVisibility(GONE);
                for (DrawerListener l : new ArrayList<>(listeners)) {
                    l.onDrawerSlide(drawer, 0f);
                    l.onDrawerClosed(drawer);
                }
            }
        }
    }

    /** Tells whether the drawer of that gravity is open. */
    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    private boolean outsideOpenDrawer(MotionEvent event) {
        View drawer = findDrawer(Gravity.LEFT);
        return drawer != null && drawer.getVisibility() == VISIBLE && event.getX() >= drawer.getRight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return outsideOpenDrawer(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!outsideOpenDrawer(event)) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && lockMode == LOCK_MODE_UNLOCKED) closeDrawers();
        return true;
    }

    private int side(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int side = side(child);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (side(child) == wanted) return child;
        }
        return null;
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof FrameLayout.LayoutParams ? new LayoutParams((FrameLayout.LayoutParams) p) : new LayoutParams(p);
    }
}
