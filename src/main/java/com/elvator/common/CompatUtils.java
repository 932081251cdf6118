package com.elvator.common;

import java.lang.reflect.Method;

/**
 * Reflection helpers for methods that older platforms may lack.
 */
public class CompatUtils {
	/**
	 * The public method, or null when the class does not have it.
	 */
	public static Method getMethod(Class<?> targetClass, String name, Class<?>... parameterTypes) {
		try {
			return targetClass.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Calls method on receiver; returns defaultValue when method is null or the call fails.
	 */
	public static Object invoke(Object receiver, Object defaultValue, Method method, Object... args) {
		if (method == null) {
			return defaultValue;
		}
		try {
			return method.invoke(receiver, args);
		} catch (Exception e) {
			android.util.Log.e("CompatUtils", "failed to invoke " + method.getName(), e);
			return defaultValue;
		}
	}
}
