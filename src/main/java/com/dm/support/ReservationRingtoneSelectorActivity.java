/*
 * Lets the user pick a ringtone from a list whose first entry, with position -1, means no
 * ringtone, followed by one entry per row of the device's ringtone cursor. Tapping a row makes it
 * the only checked item and plays a preview. OK returns the chosen ringtone URI, or an empty
 * string for the first entry, and Cancel returns RESULT_CANCELED. Any preview stops on pause or
 * back.
 */
package com.dm.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.List;

public class ReservationRingtoneSelectorActivity extends Activity {
    private Context context;
    private RingtoneManager ringtoneManager;
    private Ringtone mRingtone;

    private ListView ringListView;
    private List<RingItem> ringItemList;
    private RingItemListAdapter adapter;

    private Button btnOk;
    private Button btnCancel;
    /**
     * An index into ringItemList, not a cursor position. It starts at 0, the no-ringtone entry, so
     * nothing plays when the screen opens.
     */
    private int lastChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_ring_selector);
        context = this;

        initialize();
    }

    private void initialize() {

        ringListView = (ListView)findViewById(R.id.list_rings);
        btnOk = (Button) findViewById(R.id.btn_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list index is one past the cursor position; for example, index 3 holds
                // position 2, and that position's URI is returned.
                int position = ringItemList.get(lastChecked).position;
                String uri = "";
                if(position == -1){
                    uri = "";
                }else {
                    uri = ringtoneManager.getRingtoneUri(position).toString();
                }
                Intent intent = new Intent();
                intent.putExtra("uri", uri);
                // The result code is 200, not RESULT_OK, so the caller must check for 200 and read
                // the "uri" extra.
                setResult(200, intent);
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        // Must come before getRingList, which reads its cursor; the type is set first so the
        // cursor lists ringtones only.
        ringtoneManager = new RingtoneManager(context);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        ringItemList = getRingList();
        adapter = new RingItemListAdapter();
        adapter.setItemList(ringItemList);
        ringListView.setAdapter(adapter);

        // Applies the initial selection and fills in the radio states.
        resetChecked();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPlay();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        stopPlay();
    }

    /**
     * Stops the old preview, marks only lastChecked as checked, starts the new ringtone unless its
     * position is -1, then redraws every row.
     */
    private void resetChecked(){
        stopPlay();
        for(int i = 0; i < ringItemList.size(); i ++){
            boolean isChecked = i == lastChecked;
            ringItemList.get(i).setChecked(isChecked);
            if (isChecked && ringItemList.get(i).position != -1) {
                mRingtone = ringtoneManager.getRingtone(ringItemList.get(i).position);
                mRingtone.play();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void stopPlay(){
        if(mRingtone != null && mRingtone.isPlaying()){
            mRingtone.stop();
        }
    }

    private List<RingItem> getRingList(){
        List<RingItem> list = new ArrayList<>();
        list.add(new RingItem(-1, "关闭"));
        Cursor cursor = ringtoneManager.getCursor();
        // Column 1 is RingtoneManager's title column. i counts rows from 0 to match the positions
        // that getRingtone and getRingtoneUri take. An empty cursor leaves only the first entry.
        if(cursor.moveToFirst()) {
            int i = 0;
            do{
                list.add(new RingItem(i, cursor.getString(1)));
                i ++;
            }while (cursor.moveToNext());
        }
        return list;
    }

    private class RingItem{
        /**
         * The cursor row, or -1 for the no-ringtone entry.
         */
        int position;
        String ringName;
        boolean checked;

        public RingItem(int position, String ringName){
            this.position = position;
            this.ringName = ringName;
        }

        boolean isChecked() {
            return checked;
        }

        void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    private class RingItemListAdapter extends BaseAdapter {

        List<RingItem> itemList;
        void setItemList(List<RingItem> itemList){
            this.itemList = itemList;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    lastChecked = i;
                    resetChecked();
                }
            };
            // Reuses the recycled row view when the list supplies one.
            if(view == null){
                view = LayoutInflater.from(context).inflate(R.layout.item_reservation_ring, null, false);
            }
            TextView itemName = (TextView) view.findViewById(R.id.rr_item_name);
            RadioButton itemRadio = (RadioButton) view.findViewById(R.id.rr_item_radio);
            RingItem ringItem = itemList.get(i);
            itemName.setText(ringItem.ringName);
            itemRadio.setChecked(ringItem.isChecked());
            itemName.setClickable(false);
            itemRadio.setClickable(false);
            itemName.setOnClickListener(onClickListener);
            itemRadio.setOnClickListener(onClickListener);
            view.setClickable(true);
            view.setOnClickListener(onClickListener);

            return view;
        }
    }
}
