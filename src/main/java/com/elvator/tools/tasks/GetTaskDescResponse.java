package com.elvator.tools.tasks;

import com.elvator.support.auth.ApiResponse;

import java.util.List;

/**
 * Reply with the automation task descriptions. object is JSON of a ResultObjec, whose fields are
 * JSON of ResultTasksList.
 */
public class GetTaskDescResponse extends ApiResponse {
	private String object;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public static class ResultObjec {
		private String installerTasks;
		private String settingTasks;
		private String systemManagerTasks;

		public String getInstallerTasks() {
			return installerTasks;
		}

		public void setInstallerTasks(String installerTasks) {
			this.installerTasks = installerTasks;
		}

		public String getSettingTasks() {
			return settingTasks;
		}

		public void setSettingTasks(String settingTasks) {
			this.settingTasks = settingTasks;
		}

		public String getSystemManagerTasks() {
			return systemManagerTasks;
		}

		public void setSystemManagerTasks(String systemManagerTasks) {
			this.systemManagerTasks = systemManagerTasks;
		}
	}

	public static class ResultTasksList {
		private List<IndependentTask> tasks;

		public List<IndependentTask> getTasks() {
			return tasks;
		}

		public void setTasks(List<IndependentTask> tasks) {
			this.tasks = tasks;
		}
	}
}
