/*
 * Length-based Validator: isValid returns an error message for text outside the minimum and
 * maximum, and an empty string otherwise. getLimitString describes the same rule so InputDialog
 * can append it to its prompt. A maximum of zero or less means no upper bound.
 */
package com.elvator.support.app;

import com.elvator.support.Fusion;

public class InputValidator implements Validator {
	protected final int minLength, maxLength;
	protected final boolean multi;

	public InputValidator(int minLength, int maxLength, boolean multi) {
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.multi = multi;
	}

	public InputValidator() {
		this.minLength = 0;
		this.maxLength = 40;
		this.multi = false;
	}

	@Override
	public String isValid(String str) {
		StringBuilder sb = new StringBuilder();
		// Empty text is rejected outright only when a minimum above zero is set.
		if (Fusion.isEmpty(str)) {
			if(this.minLength > 0){
				return "您当前的输入为空";
			}
		}
		int length = str.length();

		if (length < minLength) {
			return "您需要输入至少" + minLength
				+"个字符，您已输入" + length + "个字符";
		}
		if (maxLength > 0 && length > maxLength) {
			return "您最多可以输入" + maxLength
				+"个字符，您已输入" + length + "个字符";
		}
		return sb.toString();
	}

	/**
	 * Examples: (11, 11) gives the fixed-length message with 11; the default (0, 40) gives the
	 * "leave empty to clear" text followed by the 40-character maximum.
	 */
	@Override
	public String getLimitString() {
		if(minLength > 0 && maxLength == minLength){
			return "字数限制为" + maxLength + "字";
		}
		StringBuilder sb = new StringBuilder();
		if(minLength > 1){
			sb.append("需要输入至少" + minLength + "个字符");
		}else if(minLength == 1){
			sb.append("内容不能为空");
		}else{
			sb.append("留空清除内容");
		}
		if(maxLength > 0){
			sb.append("，最多可输入" + maxLength + "个字符");
		}
		if(isMultiLine()){
			sb.append("，允许输入多行");
		}
		return sb.toString();
	}

	@Override
	public boolean isMultiLine() {
		return multi;
	}

	@Override
	public int getMaxLength() {
		return maxLength;
	}
}
