package com.elvator.push;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CmdListItem;
import com.elvator.common.ContentDetailView;
import com.elvator.common.DialogActivity;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PushMsgActivity extends ListTouchFormActivity {

	private List<PushMessage> messages;
	
	private PushMessage curPushMessage;
	private CateListItem curCateListItem;
	
	protected final int DELETE_ONE_MSG = 0;
	protected final int DELETE_ALL_MSG = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// If reading the store throws, messages stays null and the activity exits with the spoken
		// notice. An empty list does not exit, and all categories show with no unread count.
		super.onCreate(savedInstanceState);

		Util.initAppParameters(this);
		Util.setContext(this);
		
		try {
			messages = PushDb.getContent();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// 无消息时提示并退出
		if (messages == null) {
			SessionManager.getInstance().speakNowToEnd("没有点明消息!");
			finish();
			return;
		}

		// 初始化分类列表
		Level item0Level = new Level(null, catesClickListener,
				catesPrepare, catesPrepare);
		item0Level.setStrings("点明消息主界面",
				",该界面是个列表界面，列出了所有点明消息分类");
		notifyNewLevelEnter(this, item0Level);
	}

	/**
	 * One category row. cateMsgs is a separate list built from messages when the row is created,
	 * so any removal has to update both lists.
	 */
	class CateListItem extends ListItem{

		private List<PushMessage> cateMsgs;

		private MessageType mt;
		
		public CateListItem(MessageType mt) {
			this.mt = mt;
			cateMsgs = new ArrayList<PushMessage>();
			for (PushMessage pm : messages) {
				// Messages with no type are grouped under OTH.
				if (pm.getMt() == mt || (pm.getMt() == null && mt == MessageType.OTH))
					cateMsgs.add(pm);
			}
		}
		
		protected String getItem() {
			return mt.getName();
		}
		
		protected String getDescription() {
			int count = 0;
			for (PushMessage pm : cateMsgs) {
				if (!pm.isReaded())
					count++;
			}
			// Speaks nothing extra when every message in the category is read.
			if (count > 0)
				return count + "条未读";
			else
				return "";
		}
		
		protected String getSpeakString() {
			return getItem() + "," + getDescription();
		}
		
		public List<PushMessage> getCateMsgs() {
			return cateMsgs;
		}
		
		public int getCount() {
			return cateMsgs.size();
		}
		
		/**
		 * Relies on curPushMessage having been set when the message was picked in the message
		 * list. Persists the whole remaining list, not just this category.
		 */
		public void removeMsg() {
			cateMsgs.remove(curPushMessage);
			messages.remove(curPushMessage);
			
			PushDb.writeContent(messages);
		}
	}
	
	/**
	 * 分类列表
	 */
	private AdapterView.OnItemClickListener catesClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			curCateListItem = (CateListItem)mItemList.get(position);
			// Empty categories stay on this level and only speak a notice.
			if (curCateListItem.getCount() > 0) {
				Level item0Level = new Level(null, readMsgListListener,
						unreadMsgListPrepare, unreadMsgListPrepare);
				item0Level.setStrings(getString(R.string.pushmsgactivity),
						",该界面是个列表界面，列出了所有点明消息");
				notifyNewLevelEnter(PushMsgActivity.this, item0Level);
			}
			else {
				SessionManager.getInstance().speakNow("该分类下没有点明消息。");
			}
		}
	};
	
	private IdsPrepareInterface catesPrepare = new IdsPrepareInterface() {
		
		@Override
		public void doSomethingWithItemList() {
			// Adds one row per MessageType in declaration order, including types with no messages.
			// The click position indexes straight into this list.
			mItemList.clear();
			
			MessageType[] mts = MessageType.values();
			for (int i = 0; i < mts.length; i++) {
				mItemList.add(new CateListItem(mts[i]));
			}
		}
	};
	
	/**
	 * 消息列表
	 */
	private AdapterView.OnItemClickListener readMsgListListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			curPushMessage = (PushMessage) mItemList.get(position);
			// The read flag is set in memory before the write. If the write fails, the error is
			// ignored and the message still shows as read for this session.
			try {
				curPushMessage.setReaded(true);
				PushDb.writeContent(messages);
			}
			catch(Exception e) {}
			Level item0Level = new Level(null, msgListOperateListener,
					msgListOperate, msgListOperate);
			item0Level.setStrings(getString(R.string.pushmsgoperate),
					",该界面可以对消息进行对应的操作，查看，分享，删除或者删除所有消息");
			notifyNewLevelEnter(PushMsgActivity.this, item0Level);
		}
	};
	
	private IdsPrepareInterface unreadMsgListPrepare = new IdsPrepareInterface() {

		public void doSomethingWithItemList() {
			mItemList.clear();
			// Sorts the category list in place, so the positions clicked later match this sorted
			// order.
			comparator();
			mItemList.addAll(curCateListItem.getCateMsgs());
		}
	};
	
	public void comparator(){
		//按未读在已读，时间新到旧排序
		Collections.sort(curCateListItem.getCateMsgs(),new Comparator<PushMessage>(){

			@Override
			public int compare(PushMessage object1,
					PushMessage object2) {
			        //如果未读已读情况相同，比较时间
					if( (object1.isReaded()&&object2.isReaded())||(!object1.isReaded()&&!object2.isReaded()) )
					{
						if( object1.getCdate()!=null&&object2.getCdate()!=null )
						return object1.getCdate().getTime()>object2.getCdate().getTime()?-1:1;
						else
						return 0;
					}
					
					//object1已读，object2未读说明object1在object2后面，否则则object1在前
					if( object1.isReaded()&&!object2.isReaded() )
					{
						return 1;
					}else if( !object1.isReaded()&&object2.isReaded() )
					{
						return -1;
					}
					return 0;
			}
		});
	}
	/**
	 * 消息操作列表
	 */
	private AdapterView.OnItemClickListener msgListOperateListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// These positions must follow the order in which msgListOperate adds its four items.
			switch(position) {
			case 0:	// 打开消息
				SessionManager.getInstance().speakNowToEnd( "进入详细内容界面，");
				Intent detailIntent = new Intent(getApplication(), ContentDetailView.class);
				detailIntent.putExtra("ContentDetail", curPushMessage.getContent());
				detailIntent.putExtra("TextSize", 15);
				startActivity(detailIntent);
				break;
			case 1:	// 共享消息
				SessionManager.getInstance().speakNowToEnd( "进入到分享界面");
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, curPushMessage.getContent());
				try {
					// On this one build key the send intent is started directly instead of through
					// a chooser. The catch covers the case where no activity can handle the send.
					if (Util.getBuildKey().equals("GiONEE_W900_GiONEE"))
						startActivity(shareIntent);
					else
					startActivity(Intent.createChooser(shareIntent, "Share"));
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:	// 删除消息
				Intent deleteOneIntent = new Intent(getApplication(), DialogActivity.class);
				deleteOneIntent.putExtra("PromptString", "您确认删除此消息吗？");
				startActivityForResult(deleteOneIntent, DELETE_ONE_MSG);
				break;
			case 3:	// 删除所有消息
				Intent deleteAllIntent = new Intent(getApplication(), DialogActivity.class);
				deleteAllIntent.putExtra("PromptString", "您确认删除所有消息吗？");
				startActivityForResult(deleteAllIntent, DELETE_ALL_MSG);
				break;
			}
		}
	};
	
	private IdsPrepareInterface msgListOperate = new IdsPrepareInterface() {
		
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CmdListItem(R.string.openmsg, getString(R.string.openmsg)));
			mItemList.add(new CmdListItem(R.string.sharemsg, getString(R.string.sharemsg)));
			mItemList.add(new CmdListItem(R.string.deletemsg, getString(R.string.deletemsg)));
			mItemList.add(new CmdListItem(R.string.deleteallmsg, getString(R.string.deleteallmsg)));
		}
	};
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case DELETE_ONE_MSG:
			if (resultCode == RESULT_OK) {
				curCateListItem.removeMsg();
				SessionManager.getInstance().speakNowToEnd("删除成功");
				// Back one level to the message list while the category still has messages. If it
				// is now empty but others remain, go back two levels to the category list. If
				// nothing remains, close.
				if (curCateListItem.getCount() > 0)
					notifyBackToPreviousLevel(PushMsgActivity.this);
				else {
					if (messages.isEmpty())
						finish();
					else notifyBackToPreviousLevel(PushMsgActivity.this, 2);
				}
			}
			break;
		case DELETE_ALL_MSG:
			if (resultCode == RESULT_OK) {
				// Removes only the current category's messages from the full list. Then goes back
				// two levels to the category list, or closes if nothing is left.
				messages.removeAll(curCateListItem.getCateMsgs());
				PushDb.writeContent(messages);
				
				SessionManager.getInstance().speakNowToEnd("删除成功");
				if (messages.isEmpty())
					finish();
				else
				    notifyBackToPreviousLevel(PushMsgActivity.this, 2);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		SessionManager.getInstance().speakNow("返回");
		// Above the top level, go up one level. At the top, leave the activity.
		if (mCurrentLevel > 1)
			notifyBackToPreviousLevel(this);
		else
			super.onBackPressed();
	}
}
