package com.elvator.accessibility;

/**
 * Kinds of automation steps; the name is what the speech service receives in the task JSON.
 */
public enum TaskType {
    launchActivity,
    downloadInstall,
    downloadUnzip,
    installDMApps,
    suspendTouchExplore,
    resumeTouchExplore,
    showInputMethodPicker,
    clickInstallButtonWhenNextButtonAppear,
    associatedStart,
    clearDefaultLauncher,
    performActionWithNode,
    judgeCondition,
    ifThenElse,
    scrollForward,
    scrollBackwardUntil,
    waitingForActivityUntilTimeout,
    waitingForNodeUntilTimeout,
    globalActionBack
}
