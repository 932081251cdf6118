/*
 * Holds a task's type, its string parameter and a delay to apply after each run, which defaults to
 * 500. run has an empty body, so running the task itself performs nothing.
 */
package com.elvator.accessibility;

public class SingleTask implements Runnable {
    private TaskType type;		// 任务类型
    private String parameter;	// 参数
    /**
     * Only the int constructor and setDelayAfterRun change this; every other constructor keeps
     * 500.
     */
    private int delayAfterRun = 500;	// 线程每次执行后需延时的时间

    public SingleTask()
    {

    }
    public SingleTask(int msDelay)
    {
        this.delayAfterRun = msDelay;
    }
    public SingleTask(TaskType type)
    {
        this.type = type;
    }
    public SingleTask(TaskType type,
                      String para)
    {
        this.type = type;
        this.parameter = para;
    }
    public TaskType getType() {
        return type;
    }
    public void setType(TaskType type) {
        this.type = type;
    }
    public String getParameter() {
        return parameter;
    }
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
    public int getDelayAfterRun() {
        return delayAfterRun;
    }
    public void setDelayAfterRun(int delayAfterRun) {
        this.delayAfterRun = delayAfterRun;
    }
    public void run() {
    }
}
