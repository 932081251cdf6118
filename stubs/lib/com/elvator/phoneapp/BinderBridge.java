// Stand-in for the AIDL-generated marshalling code of the other app's speech service (package com.elvator.phoneapp).
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Generic Binder marshalling for the hand-written interfaces of this package: each method of the
 * interface gets a transaction code from its position in name order; arguments and the result
 * travel with Parcel.writeValue, and interface arguments travel as their binders.
 */
final class BinderBridge {
	private BinderBridge() {
	}

	static Method[] methods(Class<?> itf) {
		Method[] ms = itf.getDeclaredMethods();
		Arrays.sort(ms, new Comparator<Method>() {
			@Override
			public int compare(Method a, Method b) {
				int c = a.getName().compareTo(b.getName());
				return c != 0 ? c : Arrays.toString(a.getParameterTypes()).compareTo(Arrays.toString(b.getParameterTypes()));
			}
		});
		return ms;
	}

	static <T extends IInterface> T asInterface(IBinder obj, String descriptor, final Class<T> itf) {
		if (obj == null) {
			return null;
		}
		IInterface iin = obj.queryLocalInterface(descriptor);
		if (itf.isInstance(iin)) {
			return itf.cast(iin);
		}
		return itf.cast(Proxy.newProxyInstance(itf.getClassLoader(), new Class<?>[] {itf}, new Remote(obj, descriptor, itf)));
	}

	private static final class Remote implements InvocationHandler {
		private final IBinder remote;
		private final String descriptor;
		private final Method[] methods;

		Remote(IBinder remote, String descriptor, Class<?> itf) {
			this.remote = remote;
			this.descriptor = descriptor;
			this.methods = methods(itf);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			if ("asBinder".equals(method.getName())) {
				return remote;
			}
			int code = Arrays.asList(methods).indexOf(method) + IBinder.FIRST_CALL_TRANSACTION;
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(descriptor);
				if (args != null) {
					for (Object a : args) {
						data.writeValue(a instanceof IInterface ? ((IInterface) a).asBinder() : a);
					}
				}
				remote.transact(code, data, reply, 0);
				reply.readException();
				return method.getReturnType() == void.class ? null : reply.readValue(BinderBridge.class.getClassLoader());
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}

	/**
	 * Service side of the marshalling: unpacks a call and runs it on the local implementation.
	 */
	static boolean onTransact(Binder stub, Class<?> itf, String descriptor, int code, Parcel data, Parcel reply)
			throws RemoteException {
		Method[] ms = methods(itf);
		int index = code - IBinder.FIRST_CALL_TRANSACTION;
		if (index < 0 || index >= ms.length) {
			return false;
		}
		data.enforceInterface(descriptor);
		Method m = ms[index];
		Class<?>[] types = m.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object v = data.readValue(BinderBridge.class.getClassLoader());
			if (v instanceof IBinder && IInterface.class.isAssignableFrom(types[i])) {
				v = wrap((IBinder) v, types[i]);
			}
			args[i] = v;
		}
		try {
			Object result = m.invoke(stub, args);
			reply.writeNoException();
			if (m.getReturnType() != void.class) {
				reply.writeValue(result);
			}
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				reply.writeException((RuntimeException) e.getCause());
			} else {
				throw new RemoteException(String.valueOf(e.getCause()));
			}
		} catch (IllegalAccessException e) {
			throw new RemoteException(e.toString());
		}
		return true;
	}

	private static Object wrap(IBinder binder, Class<?> type) {
		if (type == ISpeakCallback.class) {
			return ISpeakCallback.Stub.asInterface(binder);
		}
		if (type == ISpeakServiceCallback.class) {
			return ISpeakServiceCallback.Stub.asInterface(binder);
		}
		if (type == IActionFinishedCallback.class) {
			return IActionFinishedCallback.Stub.asInterface(binder);
		}
		return binder;
	}
}
