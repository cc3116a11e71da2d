// Stand-in for the Android support library's FragmentTransaction, forwarding to the platform's.
// Custom animations are view animations: they are run on the fragments' views, never handed to
// the platform (which wants animators).
package android.support.v4.app;

public class FragmentTransaction {
    private final android.app.FragmentManager manager;
    private final android.app.FragmentTransaction transaction;
    private int enter;
    private int exit;

    FragmentTransaction(android.app.FragmentManager manager) {
        this.manager = manager;
        transaction = manager.beginTransaction();
    }

    public FragmentTransaction setCustomAnimations(int enter, int exit) {
        this.enter = enter;
        this.exit = exit;
        return this;
    }

    public FragmentTransaction add(int containerId, Fragment fragment) {
        fragment.enterAnim = enter;
        transaction.add(containerId, fragment);
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        // Only the fragment findFragmentById returns gets the exit animation. The library animates
        // every fragment the replace removes.
        leaving(manager.findFragmentById(containerId));
        fragment.enterAnim = enter;
        transaction.replace(containerId, fragment);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        // Nothing to remove when the slot's fragment is not added yet.
        if (fragment != null) {
            leaving(fragment);
            transaction.remove(fragment);
        }
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        leaving(fragment);
        transaction.hide(fragment);
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        fragment.enterAnim = enter;
        transaction.show(fragment);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }

    public int commitAllowingStateLoss() {
        return transaction.commitAllowingStateLoss();
    }

    private void leaving(android.app.Fragment fragment) {
        if (fragment instanceof Fragment) ((Fragment) fragment).exitAnim = exit;
    }
}
