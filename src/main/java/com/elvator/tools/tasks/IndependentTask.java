/*
 * Runs one configured step sequence, the list of GenericTaskItem, against the SessionManager.
 * execute chooses a run mode from loopId, prepareId, the group of taskId and desc. Each mode walks
 * taskItems in order and remembers the index of the first failing item. Later items that
 * canExecuteWhileError rejects for that index are skipped, and each successful item is followed by
 * its delay through delayIfNeed. Loop modes block on mCountDownLatch after the item at
 * loopItemIndex, and another thread wakes them through signalLoopTaskComplete with the matching
 * loopId. Fields marked serialize=false hold runtime state and are left out of fastjson output.
 */
package com.elvator.tools.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.accessibility.CmdNode;
import com.elvator.accessibility.TaskType;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IndependentTask{
	/**
	 * Passed to every item's execute and to Conditions.ifByID, and used as the Context for
	 * gotoInstall.
	 */
	@JSONField(serialize=false)
	private Activity activity = null;
	private List<GenericTaskItem> taskItems = new ArrayList<GenericTaskItem>();
	@JSONField(serialize=false)
	private int mCheckState = 0;
	/**
	 * Volatile so that signalLoopTaskComplete, running on another thread, sees the latch a loop
	 * mode created. looping and loopingOnlyOnce set it back to null after each wait.
	 */
	@JSONField(serialize=false)
	private volatile CountDownLatch mCountDownLatch = null;
	/**
	 * Result handed to signalLoopTaskComplete, where looping counts only -1 as success. It is
	 * written before countDown, so the waiting thread sees it once await returns.
	 */
	@JSONField(serialize=false)
	private int mLoopResult = 0;
	
	private String desc;
	/**
	 * Zero selects a non-loop mode. Two special values pick the judge and only-once modes, and any
	 * other positive value is the condition that executeLoopTask polls. It must match the id given
	 * to signalLoopTaskComplete.
	 */
	private int loopId = 0;
	/**
	 * Index in taskItems of the item after which a loop mode waits for the completion signal.
	 */
	private int loopItemIndex = 0;
	/**
	 * Wait limit in milliseconds; zero or less skips the wait.
	 */
	private long waitTime = 0;
	private int prepareId = 0;
	private int taskId = 0;
	private boolean ignoreCheckState = false; 
	public IndependentTask() {
	}

	public IndependentTask(int taskId, String desc) {
		super();
		this.desc = desc;
		this.taskId = taskId;
	}

	public String getDesc() {
		return desc;
	}
	
	public int getCheckState() {
		return mCheckState;
	}

	public void setCheckState(int checkState) {
		mCheckState = checkState;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public List<GenericTaskItem> getTaskItems() {
		return taskItems;
	}
	
	public void setTaskItems(List<GenericTaskItem> taskItems) {
		this.taskItems = taskItems;
	}

	public boolean addTaskItem(GenericTaskItem taskItem){
		return taskItems.add(taskItem);
	}
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The order of checks decides the mode, so a positive loopId always loops even when prepareId
	 * is in range. A desc starting with 全部 or equal to 忽略电池优化 first tries the batch mode and falls
	 * back to executeNormalTask when it returns false.
	 */
	public boolean execute(SessionManager sessionManager){
		if(loopId>0){
			if(loopId==Conditions.IS_JUDGE_CONDITION){
				return executeJudgeConditionLoopTask(sessionManager);
			}
			if(loopId==Conditions.IS_LOOP_ONLY_ONCE_CONDITION){
				return executeLoopOnlyOnceTask(sessionManager);
			}
			return executeLoopTask(sessionManager);
		}
		if(prepareId>=Conditions.PREPARED_TASK_MIN&&prepareId<=Conditions.PREPARED_TASK_MAX){
			return executePrepareTask(sessionManager);
		}
		if(Conditions.getGroupIdByTaskId(taskId)==Conditions.GID_INSTALL_DMAPPS){
			return executeInstallDMApps(sessionManager);
		}else if((desc.startsWith("全部")||desc.equals("忽略电池优化"))&&executeBatchTask(sessionManager)){
			return true;
		}
		return executeNormalTask(sessionManager);
	}

	/**
	 * Splits all items but the last into a head and per-app groups, then runs each group when its
	 * separator appears while the page scrolls. The head runs up to and including the first
	 * scrollBackwardUntil, and a copy of that item retyped to scrollForward becomes the scroll
	 * step. Each later scrollBackwardUntil closes the current group, which is keyed by the
	 * key-node text of its first performActionWithNode or ifThenElse item. The method returns
	 * false, having run nothing, if the first separator query is empty.
	 */
	private boolean executeBatchTask(SessionManager sessionManager){
		List<GenericTaskItem> headTasks = new ArrayList<GenericTaskItem>();
		Map<String, List<GenericTaskItem>> pageAppMap = new HashMap<>();
		List<GenericTaskItem> curAppTasks = new ArrayList<>();
		List<CmdNode> pageSeparaters = new ArrayList<>();
		String curAppName = null;
		boolean isHead = true;
		GenericTaskItem scrollUntilFinishedTaskItem = null;
		for(int i = 0; i<taskItems.size()-1; i++){
			GenericTaskItem taskItem = taskItems.get(i);
			TaskType type = taskItem.getType();
			if(isHead){
				headTasks.add(taskItem);
				if(type==TaskType.scrollBackwardUntil){
					// The JSON round trip yields a separate object, so retyping it leaves the head
					// item unchanged.
					String jsonStr = JSON.toJSONString(taskItem);
					scrollUntilFinishedTaskItem = JSON.parseObject(jsonStr, GenericTaskItem.class);
					scrollUntilFinishedTaskItem.setType(TaskType.scrollForward);
					isHead = false;
				}
			}else{
				if(type==TaskType.scrollBackwardUntil){
					if(curAppName!=null){
						pageAppMap.put(curAppName, curAppTasks);
					}
					curAppTasks = new ArrayList<>();
					curAppName = null;
					continue;
				}
				// Items seen before a name is found still join the group, but a group that closes
				// without a name is dropped. ifThenElse items take their CmdNode from their
				// condition item.
				if(curAppName==null&&(type==TaskType.performActionWithNode||type==TaskType.ifThenElse)){
					String jsonCmdNode = type==TaskType.ifThenElse?taskItem.getCondItem().getParameter():taskItem.getParameter();
					CmdNode separaterCmd = JSON.parseObject(jsonCmdNode, CmdNode.class);
					curAppName = separaterCmd.keyNode().getText();
					pageSeparaters.add(separaterCmd);
				}
				curAppTasks.add(taskItem);
			}
			if(curAppName!=null){
				pageAppMap.put(curAppName, curAppTasks);
			}
		}
		// Only the emptiness of this answer is checked; each pass below issues its own query.
		String jsonPage = sessionManager.requestJsonQuery(JSON.toJSONString(pageSeparaters), null);
		if (TextUtils.isEmpty(jsonPage)) {
			return false;
		}
	
		// Shared by head and group items. Group items record headTasks.size()+j, where j is the
		// index within the group, so a failure at group index 2 after 4 head items records 6.
		int firstErrorIndex = -1;
		for(int i=0; i<headTasks.size(); i++){
			GenericTaskItem taskItem = headTasks.get(i);
			if(!taskItem.canExecuteWhileError(firstErrorIndex)){
				continue;
			}
			if(taskItem.execute(activity, sessionManager, loopId)==-1){
				if(firstErrorIndex==-1){
					firstErrorIndex = i;
					taskItem.isExecuteSuccess(firstErrorIndex);
				}
			}else{
				delayIfNeed(taskItem);
			}
		}
		while(true){
			// Each returned string is looked up in pageAppMap. A null parse means no group runs
			// this round.
			List<String> resultJsonPage = JSON.parseArray(sessionManager.requestJsonQuery(JSON.toJSONString(pageSeparaters), null), String.class);
			if(resultJsonPage==null){
				resultJsonPage = new ArrayList<>();
			}
			for(String appName : resultJsonPage){
				List<GenericTaskItem> list = pageAppMap.get(appName);
				if(list==null){
					continue;
				}
				for(int j = 0; j<list.size(); j++){
					GenericTaskItem taskItem = list.get(j);
					if(!taskItem.canExecuteWhileError(firstErrorIndex)){
						continue;
					}
					if(taskItem.execute(activity, sessionManager, loopId)==-1){
						if(firstErrorIndex==-1){
							firstErrorIndex = headTasks.size()+j;
							taskItem.isExecuteSuccess(firstErrorIndex);
						}
					}else{
						delayIfNeed(taskItem);
					}
				}
				// Removing the separator keeps its group from being queried or run again on later
				// pages.
				Iterator<CmdNode> it_nodeIterator = pageSeparaters.iterator();
				while(it_nodeIterator.hasNext()){
					CmdNode separater = it_nodeIterator.next();
					if(separater.keyNode().getText().equals(appName)){
						it_nodeIterator.remove();
						break;
					}
				}
			}
			//已达最后一页或滑动失败
			if(pageSeparaters.isEmpty()||sessionManager.requestJsonAction(JSON.toJSONString(scrollUntilFinishedTaskItem), null)!=0){
				taskItems.get(taskItems.size()-1).execute(activity, sessionManager, loopId);
				return true;
			}
			delayIfNeed(scrollUntilFinishedTaskItem);
		}
	}
	
	
	/**
	 * Runs the first item; if that counts as success, it checks each .apk in a fixed
	 * external-storage folder with gotoInstall. For each accepted archive it reruns the whole
	 * sequence, with item 0 replaced by a fresh installDMApps item holding the archive path and a
	 * 1000 ms delay. Error tracking restarts for each archive, and a missing folder leaves the
	 * first item's result.
	 */
	private boolean executeInstallDMApps(SessionManager sessionManager) {
		boolean isExecuteSuccess = true;
		GenericTaskItem installDMAppsTask = taskItems.get(0);
		
		if(installDMAppsTask.canExecuteWhileError(-1)){
			if(installDMAppsTask.execute(activity, sessionManager, loopId)==-1){
				isExecuteSuccess = installDMAppsTask.isExecuteSuccess(-1);
			}else{
				delayIfNeed(installDMAppsTask);
			}
		}

		if(isExecuteSuccess){
			String[] apkList  = (new File(Environment.getExternalStorageDirectory(), "点明软件"))
					.list(new FilenameFilter() {  
					    @Override  
					    public boolean accept(File dir, String name) {  
					        return name.endsWith(".apk");  
					    }  
					});  
			if(apkList==null){
				return isExecuteSuccess;
			}
			
			for(String apkName : apkList){
				File apk = new File(new File(Environment.getExternalStorageDirectory(), "点明软件"), apkName);
				if(gotoInstall(getActivity(), apk.getAbsolutePath())){
					GenericTaskItem curTask = null;
					int firstErrorIndex = -1;
					for(int i = 0; i<taskItems.size(); i++){
						if(i==0){
							curTask = new GenericTaskItem(TaskType.installDMApps, apk.getAbsolutePath());
							curTask.setDelayAfterRun(1000);
						}else{
							curTask = taskItems.get(i);
						}
						if(!curTask.canExecuteWhileError(firstErrorIndex)){
							continue;
						}
						
						if(curTask.execute(activity, sessionManager, loopId)==-1){
							if(firstErrorIndex==-1){
								isExecuteSuccess = curTask.isExecuteSuccess(i);
								firstErrorIndex = i;
							}
						}else{
							delayIfNeed(curTask);
						}
					}
				}
			}
		}
		return isExecuteSuccess;
	}
	
	/**
	 * Runs the steps until one run succeeds and records that success in Conditions so later calls
	 * skip them. Always returns true, even when the run fails.
	 */
	private boolean executePrepareTask(SessionManager sessionManager) {
		if(!Conditions.isTaskPrepared(prepareId)){
			if(executeNormalTask(sessionManager)){
				Conditions.setTaskPrepared(prepareId, true);
			}
		}
		return true;
	}

	private boolean executeLoopOnlyOnceTask(SessionManager sessionManager) {
		boolean isExecuteSuccess = true;
		int firstErrorIndex = -1;
		for(int i = 0; i<taskItems.size(); i++){
			GenericTaskItem taskItem = taskItems.get(i);
			if(!taskItem.canExecuteWhileError(firstErrorIndex)){
				continue;
			}
			int ret = taskItem.execute(activity, sessionManager, loopId);
			if(ret==0&&i==loopItemIndex){
				ret = loopingOnlyOnce(taskItem);
			}
			if(ret==-1){
				if(firstErrorIndex==-1){
					isExecuteSuccess = taskItem.isExecuteSuccess(i);
					firstErrorIndex = i;
				}
			}else{
				delayIfNeed(taskItem);
			}
		}
		return isExecuteSuccess;
	}
	
	/**
	 * This has the opposite sense to looping: a signal before waitTime ends returns -1, while a
	 * timeout or interrupt returns 0, and the signalled result is never read. The latch is created
	 * only after the item has run, so signals sent earlier find no latch and are dropped.
	 */
	private int loopingOnlyOnce(GenericTaskItem taskItem) {
		int ret = 0;
		if(waitTime > 0){
			try {
				mCountDownLatch = new CountDownLatch(1);
				//返回false表示倒计时结束
				if(mCountDownLatch.await(waitTime, TimeUnit.MILLISECONDS)){
					ret = -1;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mCountDownLatch = null;
		}
		return ret;
	}

	/**
	 * 循环执行各步骤，直到判断条件成立；之后只执行标记为条件成立时执行的步骤
	 * @param sessionManager
	 * @return
	 */
	private boolean executeJudgeConditionLoopTask(SessionManager sessionManager) {
		// Once a judgeCondition item returns 0, the rest of that pass runs only items marked
		// isExecuteWhileTrue, and then the loop stops. The judge result is inverted, so a met
		// condition becomes the pass's first error if none came earlier. For example, a judge item
		// at index 3 with no earlier error sets firstErrorIndex to 3. The method returns only
		// true.
		boolean reachedJudgeTask = false;
		boolean isExecuteSuccess = false;
		while(!reachedJudgeTask){
			int firstErrorIndex = -1;
			for(int i = 0; i<taskItems.size(); i++){
				GenericTaskItem taskItem = taskItems.get(i);
				if(!taskItem.canExecuteWhileError(firstErrorIndex)){
					continue;
				}
				if(reachedJudgeTask && !taskItem.isExecuteWhileTrue()){
					continue;
				}
				// The latch must exist before the item runs so that a signal sent during its run
				// is not lost.
				if(i==loopItemIndex&&waitTime>0){
					mCountDownLatch = new CountDownLatch(1);
				}
				int ret = taskItem.execute(activity, sessionManager, loopId);
				if(taskItem.getType()==TaskType.judgeCondition){
					if(ret==0){
						reachedJudgeTask = true;
						ret = -1;
					}else{
						ret = 0;
					}
				}
				// When the judge item is also the loop item, only an unmet condition leads into
				// the wait.
				if(ret==0&&i==loopItemIndex){
					ret = looping(taskItem);
				}
				if(ret==-1){
					if(firstErrorIndex==-1){
						firstErrorIndex = i;
					}
				}else{
					delayIfNeed(taskItem);
				}
			}
			isExecuteSuccess = true;
		}
		
		
		return isExecuteSuccess;
	}

	/**
	 * 在waitTime内等待循环结束信号 <br/>
	 * 		超时或收到的结果不为-1时返回-1，否则返回0
	 * @param taskItem
	 * @return 
	 */
	private int looping(GenericTaskItem taskItem) {
		int ret = 0;
		// Relies on the caller having created mCountDownLatch before the item ran. An interrupt
		// leaves the result at 0.
		if(waitTime > 0){
			try {
				//返回false表示倒计时结束
				if(!mCountDownLatch.await(waitTime, TimeUnit.MILLISECONDS)||mLoopResult!=-1){
					ret = -1;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mCountDownLatch = null;
		}
		return ret;
	}

	/**
	 * 循环执行直到loopId对应的条件成立；安装类任务出错时返回false
	 * @param sessionManager
	 * @return
	 */
	private boolean executeLoopTask(SessionManager sessionManager) {
		// The condition is checked only between passes, so if it already holds, no item runs at
		// all.
		while(!Conditions.ifByID(activity, loopId)){
			int firstErrorIndex = -1;
			for(int i = 0; i<taskItems.size(); i++){
				GenericTaskItem taskItem = taskItems.get(i);
				if(!taskItem.canExecuteWhileError(firstErrorIndex)){
					continue;
				}
				if(i==loopItemIndex&&waitTime>0){
					mCountDownLatch = new CountDownLatch(1);
				}
				int ret = taskItem.execute(activity, sessionManager, loopId);
				if(ret==0&&i==loopItemIndex){
					ret = looping(taskItem);
				}
				if(ret==-1){
					if(firstErrorIndex==-1){
						firstErrorIndex = i;
					}
					// For install-type loop ids, the first failing item ends the method at once
					// with false.
					if(Conditions.isInstallTask(loopId)){
						return false;
					}
				}else{
					delayIfNeed(taskItem);
				}
			}
		}
		return true;
	}
	
	/**
	 * 若taskItem不是waitingForActivityUntilTimeout类型，并且运行设置延时，则执行延时操作
	 * @param taskItem
	 */
	private void delayIfNeed(GenericTaskItem taskItem) {
		if(taskItem.getType()!=TaskType.waitingForActivityUntilTimeout&&taskItem.getDelayAfterRun()>0){
			// Sleeps on the calling thread; an interrupt only ends the sleep early and is logged.
			try {
				Thread.sleep(taskItem.getDelayAfterRun());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The result comes from isExecuteSuccess of the first failing item, or stays true if no item
	 * fails. One fixed desc replaces that result with Conditions.ifByID for IS_DM_DESKTOP_DEFAULT.
	 */
	private boolean executeNormalTask(SessionManager sessionManager) {
		boolean isExecuteSuccess = true;
		int firstErrorIndex = -1;
		for(int i = 0; i<taskItems.size(); i++){
			GenericTaskItem taskItem = taskItems.get(i);
			if(!taskItem.canExecuteWhileError(firstErrorIndex)){
				continue;
			}
			if(taskItem.execute(activity, sessionManager, loopId)==-1){
				if(firstErrorIndex==-1){
					isExecuteSuccess = taskItem.isExecuteSuccess(i);
					firstErrorIndex = i;
				}
			}else{
				delayIfNeed(taskItem);
			}
		}
		if(TextUtils.equals("设置点明桌面", desc)){
			return Conditions.ifByID(activity, Conditions.IS_DM_DESKTOP_DEFAULT);
		}
		return isExecuteSuccess;
	}

	public int getLoopId() {
		return loopId;
	}

	public void setLoopId(int loopId) {
		this.loopId = loopId;
	}
		
	public int getPrepareId() {
		return prepareId;
	}

	public void setPrepareId(int prepareId) {
		this.prepareId = prepareId;
	}

	/**
	 * Ignored when no latch is set or loopId differs. The volatile field is read once into a
	 * local, so a concurrent reset to null between the check and countDown does no harm.
	 */
	public void signalLoopTaskComplete(int loopId, int loopResult) {
		CountDownLatch countDownLatch = mCountDownLatch;
		if(countDownLatch!=null && this.loopId==loopId){
			mLoopResult = loopResult;
			countDownLatch.countDown();
		}
	}

	public int getLoopItemIndex() {
		return loopItemIndex;
	}

	public void setLoopItemIndex(int loopItemIndex) {
		this.loopItemIndex = loopItemIndex;
	}

	public long getWaitTime() {
		return waitTime;
	}

	public void setWaitTime(long waitTime) {
		this.waitTime = waitTime;
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public boolean isIgnoreCheckState() {
		return ignoreCheckState;
	}

	public void setIgnoreCheckState(boolean ignoreCheckState) {
		this.ignoreCheckState = ignoreCheckState;
	}

	/**
	 * Decides, without installing, whether an archive should be installed, by parsing it through
	 * the hidden PackageParser via reflection. It uses the String constructor with the
	 * four-argument parsePackage when present, otherwise the no-arg constructor with the
	 * two-argument form. Returns false for a null parse or applicationInfo, null archive info, a
	 * failed signature check, two excluded package names, or any exception. When an installed
	 * same-named package passes its signature check, the answer is true only for a higher archive
	 * versionCode: installed 5 versus archive 7 gives true, equal gives false.
	 */
	private boolean gotoInstall(final Context context, final String apkPath) {		
		File sourceApkFile = new File(apkPath);
		
		try {
	        Class<?> packageParserClass = Class.forName("android.content.pm.PackageParser");
	        Class<?>[] formalParams;
	        Method packageParseMethod;
	        Object[] actualParams = null;
	        Object packageParser;
	        Constructor<?> constructor = null;
	        //根据PackageParser可用的构造方法选择解析方式
	        try {
	            constructor = packageParserClass.getConstructor(new Class[]{String.class});
	        } catch (NoSuchMethodException e) {
	            constructor = null;
	        }
	        if (constructor != null) {
	            actualParams = new Object[]{apkPath};
	            packageParser = constructor.newInstance(actualParams);
	            DisplayMetrics metrics = new DisplayMetrics();
	            metrics.setToDefaults();
	            formalParams = new Class[]{File.class, String.class,
	                    DisplayMetrics.class, int.class};
	            packageParseMethod = packageParserClass.getDeclaredMethod("parsePackage",
	                    formalParams);
	            actualParams = new Object[]{sourceApkFile, apkPath, metrics, 0};   
	        } else {
	            packageParser = packageParserClass.getConstructor().newInstance();
	            formalParams = new Class[] {File.class, int.class};
	            packageParseMethod = packageParserClass.getDeclaredMethod("parsePackage",
	                    formalParams);
	            actualParams = new Object[]{sourceApkFile, 0};
	        }

			//执行,获得Package类实例
			Object parsedPackage = packageParseMethod.invoke(packageParser, actualParams);
			if(parsedPackage == null)return false;
			//从package对象中获取applicationInfo信息
			ApplicationInfo info = null;
			//获取applicationInfo字段对象
			Field appInfoFld = parsedPackage.getClass().getDeclaredField("applicationInfo");
			//从parsedPackage中获取该字段
			if(appInfoFld.get(parsedPackage) == null)return false;
			info = (ApplicationInfo) appInfoFld.get(parsedPackage);
			PackageManager pm = context.getPackageManager();
			PackageInfo pkgInfo = null;
			if(info != null){				
				String packageName = info.packageName;	//安装包包名
				pkgInfo = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
				if(pkgInfo != null && Util.isArchiveSignedByDMCertificate(context, apkPath)){
					int apkVersionCode = pkgInfo.versionCode;		//安装包版本号
			
					//不安装Settings和电话
					if("com.elvator.phoneapp".equals(packageName)
							|| "com.elvator.settings".equals(packageName))
					{
						return false;
					}
					List<PackageInfo> pkgLst = context.getPackageManager().getInstalledPackages(0);
					// A same-named installed package that fails the signature check is skipped, so
					// the loop can finish and return true.
					for(int i = 0; i < pkgLst.size(); i++){
						//包名相同且签名匹配时，仅在安装包版本更高时安装
						if(packageName.equals(pkgLst.get(i).packageName) 
								&& Util.isSignedByDMCertificate(context, pkgLst.get(i).packageName)){
							PackageInfo curPkgInfo = pkgLst.get(i);
							int versionCode = curPkgInfo.versionCode;	//当前包版本
							return versionCode < apkVersionCode;
						}
					}
					return true;
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
