// Stand-in for androidx.navigation.fragment.NavHostFragment (Navigation 1.0): hosts the destinations of app:navGraph in a container.
package androidx.navigation.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.navigation.NavController;

public class NavHostFragment extends Fragment {

    private int graphResId;
    private boolean defaultNavHost;
    private NavController navController;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, com.dm.mmc.R.styleable.NavHostFragment);
        graphResId = a.getResourceId(com.dm.mmc.R.styleable.NavHostFragment_navGraph, 0);
        defaultNavHost = a.getBoolean(com.dm.mmc.R.styleable.NavHostFragment_defaultNavHost, false);
        a.recycle();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The default host receives the activity's back presses (the activity's fragment manager pops its stack first).
        if (defaultNavHost) {
            requireFragmentManager().beginTransaction().setPrimaryNavigationFragment(this).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navController = new NavController(requireContext(), getChildFragmentManager(), getId());
        if (graphResId != 0) {
            navController.setGraph(graphResId);
            if (savedInstanceState == null) {
                navController.navigateToStart();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        // The fragment manager gives the view the <fragment> tag's id; the destinations go into that container.
        frame.setId(getId());
        frame.setTag(navController);
        return frame;
    }

    public NavController getNavController() {
        return navController;
    }
}
