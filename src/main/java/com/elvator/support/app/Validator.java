/*
 * Checks input text; the defaults mean no length cap (-1), single-line input, and a message saying
 * the content must not be empty.
 */
package com.elvator.support.app;

public interface Validator {
	String isValid(String text);
	
	default int getMaxLength(){ return -1; }
	
	default boolean isMultiLine(){ return false; }
	
	default String getLimitString(){
		return "内容不能为空";
	}
	
}
