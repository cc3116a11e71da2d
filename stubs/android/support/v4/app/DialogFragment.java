// Stand-in for the Android support library's DialogFragment: the platform's DialogFragment.
package android.support.v4.app;

/**
 * Unlike the library's, this is not a subclass of the support Fragment.
 */
public class DialogFragment extends android.app.DialogFragment {
}
