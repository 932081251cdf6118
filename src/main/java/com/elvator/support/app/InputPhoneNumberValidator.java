/*
 * Phone-number length rules on top of InputValidator: the shared Instance accepts 6 to 16
 * characters, while the no-argument constructor requires exactly 11 and marks itself mobile.
 */
package com.elvator.support.app;

public class InputPhoneNumberValidator extends InputValidator {
	public static InputPhoneNumberValidator Instance = new InputPhoneNumberValidator(6, 16);

	private final boolean isMobile;
	
	public InputPhoneNumberValidator(int minimum, int maximum) {
		super(minimum, maximum, false);
		isMobile = false;
	}

	public InputPhoneNumberValidator() {
		super(11, 11, false);
		isMobile = true;
	}


	public boolean isMobile() {
		return isMobile;
	}
}
