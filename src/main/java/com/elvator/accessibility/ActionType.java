package com.elvator.accessibility;

/**
 * What a CmdAction does to the node it is applied to.
 */
public enum ActionType {
    clickAction,
    setText,
    swipeAction
}
