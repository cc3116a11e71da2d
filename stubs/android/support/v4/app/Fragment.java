// Stand-in for the Android support library's Fragment: the platform's Fragment, plus the view
// animation a support FragmentTransaction asked for (the platform only runs animators).
package android.support.v4.app;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AnimationUtils;

public class Fragment extends android.app.Fragment {
    int enterAnim;
    int exitAnim;

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        int anim = enter ? enterAnim : exitAnim;
        View view = getView();
        if (anim != 0 && view != null && getActivity() != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(), anim));
        }
        if (enter) enterAnim = 0; else exitAnim = 0;
        return null;
    }
}
