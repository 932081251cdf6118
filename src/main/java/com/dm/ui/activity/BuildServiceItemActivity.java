/*
 * Activity that shows the build-service-item layout and keeps its state in
 * BuildServiceItemActivityViewModel, which survives configuration changes. On create it copies the
 * room and duration switches from the launching intent into the view model, then observes the view
 * model's serviceList for this activity's lifecycle.
 */
package com.dm.ui.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.ui.activity.model.BuildServiceItemActivityViewModel;
import com.dm.ui.adapter.MmcItemRecyclerAdapter;

public class BuildServiceItemActivity extends AppCompatActivity implements MmcItemRecyclerAdapter.MmcItemClickCallback<MmcListItem> {
    public static final String KEY_SERVICE_ITEM = "KEY_SERVICE_ITEM";
    /**
     * The key strings differ from the constant names ("KEY_HAVE_ROOM"), so callers must use these
     * constants rather than literal names.
     */
    public static final String KEY_ENABLE_ROOM = "KEY_HAVE_ROOM";
    public static final String KEY_ENABLE_DURATION = "KEY_HAVE_DURATION";

    /**
     * Result codes a caller can expect for a selection or a cancel.
     */
    public static final int RESULT_CODE_SELECTED = 241;
    public static final int RESULT_CODE_CANCEL = 240;
    private BuildServiceItemActivityViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_build_service_item);

        // The view model must exist before initialize, because parseIntent writes into it.
        viewModel = ViewModelProviders.of(this).get(BuildServiceItemActivityViewModel.class);

        initialize();
    }

    private void parseIntent(){
        Intent intent = this.getIntent();
        // A missing extra defaults to true, so both the room and duration options are on unless
        // the caller turns them off.
        viewModel.enableRoom = intent.getBooleanExtra(KEY_ENABLE_ROOM,true);
        viewModel.enableDuration = intent.getBooleanExtra(KEY_ENABLE_DURATION,true);
    }

    private void initialize(){
        parseIntent();
        viewModel.serviceList.observe(this, mmcListItems -> {

        });
    }
    @Override
    public void onClick(MmcListItem mmcListItem) {

    }
}
