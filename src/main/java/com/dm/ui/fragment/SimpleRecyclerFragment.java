/*
 * Base fragment that shows a BaseFragmentModel's list of resource ids as a vertical staggered
 * grid, with an icon and text shown instead when the list is empty. The model must be bound before
 * onStart, which creates the adapter once from the model's span count, id list and callback. Each
 * item the adapter loads after a resume restarts a 500 ms timer. When the timer finally fires,
 * onLoadOver runs so subclasses can set focus. Subclasses override onLoadOver and
 * onItemClickFilter; buildFragment creates a plain instance around a model.
 */
package com.dm.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.mmc.R;
import com.dm.ui.adapter.SimpleRecyclerAdapter;
import com.dm.ui.fragment.model.BaseFragmentModel;

public class SimpleRecyclerFragment extends Fragment implements SimpleRecyclerAdapter.OnLoadItemCallBack , BaseFragmentModel.OnItemClickFilter{

    protected BaseFragmentModel model;

    protected RecyclerView recyclerView;

    protected View contentView;

    protected SimpleRecyclerAdapter adapter;

    /**
     * True from each resume until the debounced load timer fires; only then do loaded items
     * reschedule it.
     */
    private boolean isFirstLoad = true;

    protected ImageView icNone;
    protected TextView textNone;

    public int focusIndex = 0;

    /**
     * A no-argument Handler uses the looper of the thread that constructs the fragment, so the
     * runnable runs there.
     */
    private final Handler resetFocusHandler = new Handler();

    /**
     * Clearing the flag first stops later item loads from scheduling onLoadOver again until the
     * next resume.
     */
    private final Runnable resetFocusRunnable = () -> {
        isFirstLoad = false;
        onLoadOver();
    };

    public void bindModel(BaseFragmentModel model) {
        this.model = model;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(null != contentView){
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if(null != parent){
                parent.removeView(contentView);
            }
            // On reuse, focus is taken off any old child and put back on the root view.
            contentView.clearFocus();
            contentView.requestFocusFromTouch();
        }else{
            contentView = inflater.inflate(R.layout.fragment_model, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_model);
            icNone = contentView.findViewById(R.id.ic_none);
            textNone = contentView.findViewById(R.id.text_none);
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        isFirstLoad = true;
        contentView.requestFocus();
    }

    private void initialize() {
        // Runs on every onStart but builds the adapter only once; with no model bound, nothing is
        // set up.
        if(null != model && null == adapter){
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(model.spanCount, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new SimpleRecyclerAdapter(model.getResIdList(), model.getCallBack(), this);
            adapter.setLoadCallBack(this);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            onNotifyDataChanged();
        }
    }

    public void onNotifyDataChanged(){
        // Example: a model with zero ids hides the grid and shows the icon and the model's
        // noneInfo text; without a model the fixed placeholder text is shown instead.
        boolean visible = null != adapter && adapter.getItemCount() != 0;
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if(null != icNone){
            icNone.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if(null != textNone){
            textNone.setVisibility(!visible ? View.VISIBLE : View.GONE);
            textNone.setText(visible ? "" : model == null ? "没有数据" : model.noneInfo);
        }
        contentView.setContentDescription(visible ? "" : model == null ? "没有数据" : model.noneDescription);
        // The root is focusable only when empty, so its content description can be reached and
        // read out.
        contentView.setFocusable(!visible);
    }

    @Override
    public void onLoadItem() {
        // Debounce example: items loading at 0, 100 and 200 ms leave one pending runnable, which
        // calls onLoadOver at about 700 ms.
        if(isFirstLoad ){
            resetFocusHandler.removeCallbacks(resetFocusRunnable);
            resetFocusHandler.postDelayed(resetFocusRunnable, 500);
        }
    }

    /**
     * Empty hook, called once per resume after item loading goes quiet.
     */
    public void onLoadOver() {
    }

    /**
     * Binds the model right after construction, so it is set before onStart runs initialize.
     */
    public static SimpleRecyclerFragment buildFragment(BaseFragmentModel model){
        SimpleRecyclerFragment fragment = new SimpleRecyclerFragment();
        fragment.bindModel(model);
        return fragment;
    }

    @Override
    public boolean onItemClickFilter(int resId) {
        // Intercepts no click here; SettingsFragment returns false after handling an id itself.
        return true;
    }
}
