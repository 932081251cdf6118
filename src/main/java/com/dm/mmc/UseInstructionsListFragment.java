/*
 * Shows the app's usage instructions as a list, parsed from use_instructions.xml in the app's
 * files directory or, when that file is missing or empty, from the bundled asset of the same name.
 * Parsing fills two lists: the top-level instructions and the per-function help entries, and the
 * isFunctions flag picks which one fillListView shows. At most once a day, the top-level view
 * posts its stored version to the update service. If a newer file is offered, it is downloaded
 * over the local copy, the new version and check time are saved, and the lists are parsed again.
 */
package com.dm.mmc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Xml;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncDownloadDialog;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mms.entity.UpdateInfo;
import com.dm.mms.enumerate.UpdateType;
import com.dm.ui.activity.tool.ContentShowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class UseInstructionsListFragment extends CommonListFragment {

	public static final String H_ADDMINUTEMANAGER = "H_ADDSUBMANAGER";
	public static final String H_TITLEMANAGER = "H_TITLEMANAGER";
	public static final String H_AUTHORITYMANAGER = "H_AUTHORITYMANAGER";
	public static final String H_SERVICEMANAGER = "H_SERVICEMANAGER";
	public static final String H_CUSTOMERMANAGER = "H_CUSTOMERMANAGER";
	public static final String H_WORKQUEUEMANAGER = "H_WORKQUEUEMANAGER";
	public static final String H_CUSTOMERGRADEMANAGER = "H_CUSTOMERGRADEMANAGER";
	public static final String H_CHARGEACTIVITYMANAGER = "H_CHARGEACTIVITYMANAGER";
	public static final String H_PAYMENTMANAGER = "H_PAYMENTMANAGER";
	public static final String H_PRINTER = "H_PRINTER";
	public static final String H_EMPLOYEEMANAGER = "H_EMPLOYEEMANAGER";
	public static final String H_OPENWORKORDER = "H_OPENWORKORDER";
	public static final String H_APPLICANTMANAGER = "H_APPLICANTMANAGER";
	public static final String H_WORKORDERMANAGER = "H_WORKORDERMANAGER";
	public static final String H_ROOMMANAGER = "H_ROOMMANAGER";
	public static final String H_DATAQUERY = "H_DATAQUERY";
	public static final String H_DATASTATISTICS = "H_DATASTATISTICS";
	public static final String H_THESTORESERVICEMANAGER = "H_THESTORESERVICEMANAGER";
	public static final String H_CHECKOUT = "H_CHECKOUT";
	public static final String H_SMSSETTINGS = "H_SMSSETTINGS";
	public static final String H_FEEDBACK = "H_FEEDBACK";
	public static final String H_EMPLOYEESTATISTIC = "H_EMPLOYEESTATISTIC";
	public static final String H_TOKENMANAGER = "H_TOKENMANAGER";
	
	/**
	 * Shared instance handed out by getInstance; it is created on the first call, and later calls
	 * ignore their activity argument.
	 */
	private static UseInstructionsListFragment instance;
	
	public static UseInstructionsListFragment getInstance(CommonListActivity activity) {
		if (instance == null) {
			instance = new UseInstructionsListFragment(activity);
		}
		return instance;
	}
	
	/**
	 * Splits a title written with full-width parentheses, so "A（B）" yields the command text "A"
	 * and the description "B".
	 */
	private final Pattern TITLE_PATTERN = Pattern.compile("(.+)（(.+)）");
	
	private boolean isFunctions = false;
	private SharedPreferences sp;
	private final String instructionsversion = "instructions_version";
	private final String checkversiontime = "checkversiontime";
	private final String fileName = "use_instructions.xml";
	
	private final ArrayList<InstructionItem> instructionItems = new ArrayList<InstructionItem>(); 
	private final ArrayList<InstructionItem> functionItems = new ArrayList<InstructionItem>();
	
	public UseInstructionsListFragment(CommonListActivity activity) {
		this(activity, false);
	}
	
	/**
	 * The flag and the preferences must be set before initItems runs, because initItems reads both
	 * to decide whether to check for updates.
	 */
	private UseInstructionsListFragment(CommonListActivity activity, boolean isFunctions) {
		super(activity);
		this.isFunctions = isFunctions;
		sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
		initItems();
	}
	
	/**
	 * 设置当前为功能项的说明
	 * 
	 * @param isFunctions
	 */
	public void isFunctions(boolean isFunctions) {
		this.isFunctions = isFunctions;
	}

	/**
	 * 初始化说明内容
	 * 
	 */
	private void initItems() {
		// A stored time of 0 means no check has been recorded, so the first top-level load always
		// checks; the function view never checks.
		long lastCheckTime = sp.getLong(checkversiontime, 0);
		// 每天最多检测一次更新
		if (!isFunctions && Math.abs(System.currentTimeMillis() - lastCheckTime) > 86400000L) {
			checkVersion();
		}
		
		instructionItems.clear();
		functionItems.clear();
		
		File file = new File(mActivity.getFilesDir(), fileName);
		XmlPullParser parser;

		InputStream is = null;
		try {
			// A zero-length file, such as one left by a failed download, falls back to the bundled
			// asset.
			if (file.exists() && file.length() > 0) {
				is = new FileInputStream(file);
			} else {
				is = mActivity.getAssets().open(fileName);
			}
			parser = Xml.newPullParser();
			parser.setInput(is, "UTF-8");

			int index = 0;
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String tag = null;
				if (eventType == XmlPullParser.START_TAG) {
					// Start tags without attributes, such as a root element, add no entry.
					if (parser.getAttributeCount() == 0) {
						eventType = parser.next();
						continue;
					}

					tag = parser.getName();
					// The first attribute is always taken as the title and the second, when
					// present, as the id, whatever their attribute names.
					String title = parser.getAttributeValue(0);
					String id = null;
					if (parser.getAttributeCount() > 1) {
						id = parser.getAttributeValue(1);
					}
					String content = null;
					
					// For every tag except "functions" the parser steps one event and takes that
					// event's text as the content. A "functions" entry keeps null content, which
					// onCmdItemClicked uses to open the function list.
					if (!"functions".equals(tag)) {
						eventType = parser.next();
						content = parser.getText();
					}

					// The index counts across both lists, so function entries do not start at
					// zero.
					InstructionItem item = new InstructionItem(index++,
							id, title);
					item.setContent(content);
					// Only "item" tags go to the function list; every other attributed tag,
					// "functions" included, is a top-level instruction.
					if ("item".equals(tag)) {
						functionItems.add(item);
					} else {
						instructionItems.add(item);
					}
				}

				eventType = parser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}

	@Override
	public void fillListView(List<ListItem> result) {
		// Returns the function help entries in function mode and the top-level instructions
		// otherwise.
		if (isFunctions) {
			result.addAll(functionItems);
		} else {
			result.addAll(instructionItems);
		}
	}
	
	@Override
	public void onCmdItemClicked(CmdListItem item) {
		if (item instanceof InstructionItem) {
			String content = ((InstructionItem) item).getContent();
			// Null content marks the "functions" entry, which opens a second fragment in function
			// mode; any other entry shows its text in ContentShowActivity.
			if (content == null) {
				UseInstructionsListFragment fragment = new UseInstructionsListFragment(
						mActivity, true);
				fragment.isFunctions(true);
				mActivity.enter(fragment);
			} else {
				Intent intent = new Intent(mActivity,
						ContentShowActivity.class);
				intent.putExtra("ContentDetail", content);
				mActivity.startActivity(intent);
			}
		}
	}
	
	/**
	 * List entry for one instruction; when the title matches TITLE_PATTERN, the command text and
	 * description come from its two groups.
	 */
	public class InstructionItem extends MmcListItem {

		private String content = null;
		private String id = null;

		public InstructionItem(int index, String id, String title) {
			super(index, title);

			this.id = id;
			
			Matcher m = TITLE_PATTERN.matcher(title);
			if(m.matches()){
				cmdStr = m.group(1);
				cmdDes = m.group(2);
			}
		}

		public String getId() {
			return id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}
	}

	/**
	 * Sends the locally stored version (0 if none) as the "vc" header and the MOBILE_NOTE update
	 * type as "ut". The check time is saved only after a download succeeds or the server answers
	 * with the empty-list code.
	 */
	private void checkVersion() {
		final int version = sp.getInt(instructionsversion, 0);
		final AsyncPostDialog postDialog = new AsyncPostDialog(mActivity, null, "检测使用说明更新");
		postDialog.setHeader("vc", String.valueOf(version));
		postDialog.setHeader("ut", UpdateType.MOBILE_NOTE.name());
		postDialog.request(MMCUtil.CHECKUPDATE_URL, new AsyncPostDialog.IAsyncPostTask() {
			private DataResponse<UpdateInfo> response;

			@Override
			public boolean onSuccess() {
				// response was set by handleResponse, which runs before these callbacks.
				UpdateInfo updateinfo = response.getObject();
				final int version = updateinfo.getVc();
				final String url = updateinfo.getUrl();
				
				downloadNoteFile(url, version);
				
				return true;
			}

			@Override
			public boolean onFail() {
				// The empty-list code is taken as "nothing newer", so the check time is saved and
				// no new check runs for a day.
				if(MMCUtil.isListEmptyCode(response)){
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong(checkversiontime, System.currentTimeMillis());
					editor.commit();
				}
				return true;
			}

			@Override
			public int handleResponse(String results) throws Exception {
				try {
					Log.d("----------checkversion response:" + results);
					//返回的response结构
					DataResponse<UpdateInfo>	returnObj = JSON.parseObject(results, new TypeReference<DataResponse<UpdateInfo>>() {});
					response = returnObj;
					
					if (returnObj != null) {
						return returnObj.getCode();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}
	
	/**
	 * 
	 * 下载文件
	 * 
	 * @param url
	 */
	private void downloadNoteFile(String url, final int version) {
		// Overrides download so the file is written straight into the instructions file rather
		// than to the outFileName argument, which is passed as null.
		new AsyncDownloadDialog(mActivity, null, "下载新版使用说明") {
			File file = null;
			@Override
			public void download(String url, String outFileName, final IAsyncDownloadTask task) {
				file = new File(mActivity.getFilesDir(), fileName);
				try {
					// Deleting and recreating leaves an empty file, so the append-mode stream
					// below starts from zero bytes.
					file.delete();
					file.createNewFile();
					
					//初始化任务
					Field field = AsyncDownloadDialog.class.getDeclaredField("task");
					field.setAccessible(true);
					field.set(this, task);
				} catch (Exception e) {
					e.printStackTrace();
					task.onFail();
					return;
				}
				
				WebDownloadTask webTask = new WebDownloadTask() {
					@Override
					protected Integer doInBackground(String... params) {
						HttpURLConnection conn = null;
						InputStream is = null;
						FileOutputStream fos = null;
						// 1001 is also the result after any exception; a non-200 HTTP status is
						// returned as the result itself.
						int resultCode = 1001;
						
						try {
							URL downloadUrl;
							long totalLength = 0;
							downloadUrl = new URL(params[0]);
							conn = (HttpURLConnection) downloadUrl.openConnection();
							conn.setConnectTimeout(5000);
							conn.setUseCaches(false);

							int response = conn.getResponseCode();
							if (response != HttpURLConnection.HTTP_OK) {
								return response;
							}
							
							is = conn.getInputStream();
							
							int length = 0;
							byte[] buf = new byte[2048];
							fos = new FileOutputStream(file, true);

							while ((length = is.read(buf)) != -1) {
								fos.write(buf, 0, length);

								// Progress is the file size over the reported content length; with
								// 1024 of 4096 bytes written it is 25 percent. No progress is set
								// when the server reports no length.
								totalLength = file.length(); 
								if (conn.getContentLength() > 0) {
									setPercent((int) (totalLength * 100
											/ conn.getContentLength()));
								}
							}
							
							// Returns 200 from handleDownload below once the stream has ended.
							resultCode = task.handleDownload(file);

						} catch (Exception e) {
							e.printStackTrace();
							resultCode = 1001;
						
						} finally {
							try {
								if(fos!= null)
									fos.close();
								if(is!= null)
									is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (conn != null)
								conn.disconnect();
						}
						
						return resultCode;
					}
				};
				
				// On API 14 and above, the task runs on a new cached thread pool instead of
				// AsyncTask's default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					webTask.executeOnExecutor(
							java.util.concurrent.Executors.newCachedThreadPool(),
							new String[] { url });
				} else {
					webTask.execute(new String[] { url });
				}

				show();
				
				MMCUtil.syncPrompt("正在" + content);
			}
		}.download(url, null, new AsyncDownloadDialog.IAsyncDownloadTask() {
			@Override
			public boolean onSuccess(File file) {
				
				// Saves the check time and the server's version together, so the next check sends
				// the new version.
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(checkversiontime, System.currentTimeMillis());
				editor.putInt(instructionsversion, version);
				editor.commit();
				
				initItems();
				List<ListItem> listItems = getListModel();
				
				// The list is refreshed only when this fragment is currently showing instruction
				// entries.
				if(!Fusion.isEmpty(listItems) && listItems.get(0) instanceof InstructionItem){
					refreshListView();
				}
				return true;
			}

			@Override
			public boolean onFail() {
								
				// Removing the file makes initItems fall back to the bundled asset instead of a
				// partial download.
				File file = new File(mActivity.getFilesDir(), fileName);
				file.delete();
				
				return true;
			}

			@Override
			public int handleDownload(File file) throws Exception {
				return 200;
			}
		});
	}
	
	/**
	 * Only acts when indexItem is R.string.help; it opens the first function entry whose id equals
	 * id, which must not be null.
	 */
	public void helpItemOnClick(Context context, int indexItem, String id) {
		if(indexItem == R.string.help) {
			for(InstructionItem item : functionItems){
				if(id.equals(item.getId())){
					Intent intent = new Intent(context, ContentShowActivity.class);
					intent.putExtra("ContentDetail", item.getContent());
					context.startActivity(intent);
					break;
				}
			}
		}
	}

	public void addHelpItem(List<ListItem> listModel) {
	}

	@Override
	public String getPromptText() {
		return "使用说明界面";
	}
}
