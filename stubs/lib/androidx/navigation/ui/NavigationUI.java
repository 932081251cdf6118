// Stand-in for androidx.navigation.ui.NavigationUI (Navigation 1.0): ties a bottom navigation view or a toolbar to a NavController.
package androidx.navigation.ui;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import androidx.navigation.NavController;

public final class NavigationUI {

    private NavigationUI() {
    }

    /** An item selects the destination with the same id; the current destination's item is checked. */
    public static void setupWithNavController(BottomNavigationView view, NavController navController) {
        view.setOnNavigationItemSelectedListener(item -> navController.navigateTop(item.getItemId()));
        navController.addOnDestinationChangedListener((controller, destinationId, label) -> {
            Menu menu = view.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getItemId() == destinationId) {
                    item.setChecked(true);
                }
            }
        });
    }

    /** The toolbar shows the destination's label, and an up arrow while the controller can go up. */
    public static void setupWithNavController(Toolbar toolbar, NavController navController) {
        navController.addOnDestinationChangedListener((controller, destinationId, label) -> {
            if (label != null) {
                toolbar.setTitle(label);
            }
            if (controller.canNavigateUp()) {
                DrawerArrowDrawable arrow = new DrawerArrowDrawable(toolbar.getContext());
                arrow.setProgress(1f);
                toolbar.setNavigationIcon(arrow);
                toolbar.setNavigationContentDescription(android.support.v7.appcompat.R.string.abc_action_bar_up_description);
            } else {
                toolbar.setNavigationIcon(null);
            }
        });
        toolbar.setNavigationOnClickListener(v -> navController.navigateUp());
    }
}
