package com.elvator.support.net;

/**
 * Marks the dialogs that run a request or a task and report its result code.
 */
public interface IRC {
}
