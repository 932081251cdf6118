// Stand-in for androidx.navigation.Navigation (Navigation 1.0, android.arch.navigation on support 28): finds a NavController.
package androidx.navigation;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;

public final class Navigation {

    private Navigation() {
    }

    public static NavController findNavController(Activity activity, int viewId) {
        return findNavController(activity.findViewById(viewId));
    }

    // The host fragment keeps its controller as the tag of its own view; walk up until one is found.
    public static NavController findNavController(View view) {
        View v = view;
        while (v != null) {
            Object tag = v.getTag();
            if (tag instanceof NavController) {
                return (NavController) tag;
            }
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        throw new IllegalStateException("View " + view + " does not have a NavController set");
    }
}
