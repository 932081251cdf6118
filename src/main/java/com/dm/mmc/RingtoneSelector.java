/*
 * Lists the system ringtones after a leading close entry so the user can pick one. Speaking an
 * entry previews its ringtone; clicking an entry stops the preview and hands the handler its URI
 * string, or null for the close entry. The preview is kept in the static mRingtone so that
 * stopRingtone can stop it from here, on back, or from elsewhere.
 */
package com.dm.mmc;

import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class RingtoneSelector extends CommonListFragment {
    
    private static Ringtone mRingtone;
    /**
     * This initializer runs after the super constructor returns, so the inherited mActivity is
     * already set.
     */
    private RingtoneManager ringtoneManager = new RingtoneManager(mActivity);
    
    public RingtoneSelector(CommonListActivity mActivity,
            RefreshRequestHandler handler) {
        super(mActivity, handler);
    }
    
    @Override
    public void fillListView(List<ListItem> listModel) {
        // Position -1 marks the close entry: getUriStr returns null for it and getSpeakString
        // plays nothing.
        listModel.add(new RingtoneListItem(-1, mActivity.getString(R.string.close)));
        
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        // Column index 1 is RingtoneManager's title column, and it supplies each entry's shown
        // name.
        Cursor c = ringtoneManager.getCursor();    //获取系统提供的铃声列表
        if(c.moveToFirst()) {
            int i = 0;
            do {
                // i counts cursor rows from 0, so each item's position matches the index that
                // getRingtone and getRingtoneUri expect.
                listModel.add(new RingtoneListItem(i ++, c.getString(1)));
            } while(c.moveToNext());
        }
    }


    @Override
    public void onDataItemClicked(ListItem listItem) {
        stopRingtone();
        if(listItem instanceof RingtoneListItem) {
            RingtoneListItem rlt = (RingtoneListItem)listItem;
            handler.onRefreshRequest(rlt.getUriStr());
        }
    }
    
    private class RingtoneListItem extends ListItem {
        String fileName;
        int position;
        RingtoneListItem(int position, String name) {
            this.fileName = name;
            this.position = position;
        }
        @Override
        protected String getItem() {
            return this.fileName;
        }

        @Override
        protected String getDescription() { return ""; }

        @Override
        protected String getSpeakString() {
            // The previous preview is stopped first, so at most one ringtone plays through
            // mRingtone.
            stopRingtone();
            if(position >= 0) {
                mRingtone = ringtoneManager.getRingtone(position);//该音频资源的描述的封装
                mRingtone.play();
            }
            return this.fileName;
        }
        
        protected String getUriStr() {
            if(this.position >= 0) {
                return ringtoneManager.getRingtoneUri(position).toString();
            }
            return null;
        }
        
    }
    
    public static void stopRingtone() {
        if(mRingtone != null && mRingtone.isPlaying()) {
            mRingtone.stop();
        }
    }

    @Override
    public boolean isBackConfirm() {
        stopRingtone();
        // The preview is stopped before the normal back handling runs.
        return super.isBackConfirm();
    }

    @Override
    public String getPromptText() {
        return "音效选择界面";
    }

}
