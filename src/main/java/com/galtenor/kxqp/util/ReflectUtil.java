/*
 * Reflection helpers that resolve classes through the shared static classLoader and turn each
 * caught failure into a logged null result. The single-argument helpers wrap their one type and
 * value into arrays and delegate to newInstance, invokeStatic and invokeMethod.
 */
package com.galtenor.kxqp.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 封装反射工具类
 * 
 */
public class ReflectUtil {
	/**
	 * Must be set before any lookup. A null loader makes Class.forName use the bootstrap loader,
	 * which finds only platform classes.
	 */
	public static ClassLoader classLoader;

	/** 反射的标记 */
	private static String TAG = "Reflecting";

	public static Class loadClass(String text) {
		Class clazz = null;
		try {
			// initialize is false, so the class is loaded without running its static initializers.
			clazz = Class.forName(text,false, classLoader);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			logException(e);
			Log.d(TAG, text);
		}
		return clazz;
	}

	public static Object newInstanceOf(Class clazz, Object para,
			String className) {
		return newInstance(new Class[] { clazz }, new Object[] { para },
				className);
	}

	public static Object invokeStaticMethod(Class clazz, Object o,
			String method, Class sourceClass) {
		return invokeStatic(new Class[] { clazz }, new Object[] { o }, method,
				sourceClass);
	}

	public static Object invokeMethodOnInstance(Class clazz, Object o,
			String method, Object obj) {
		return invokeMethod(new Class[] { clazz }, new Object[] { o }, method,
				obj);
	}

	/**
	 * 按参数类型调用构造函数返回新实例
	 * 
	 * @param paramTypes
	 * @param args
	 * @param className
	 * @return
	 */
	public static Object newInstance(Class[] paramTypes, Object[] args,
			String className) {
		Log.d("Reflecting", "share className = " + className);
		Object newInstance = null;
		try {
			Class cls = Class.forName(className, false, classLoader);
			// getDeclaredConstructor also finds non-public constructors, but without
			// setAccessible, calling one throws and the result is null.
			Constructor constructor = cls.getDeclaredConstructor(paramTypes);
			newInstance = constructor.newInstance(args);
		} catch (Exception e) {
			e.printStackTrace();
			logException(e);
		}
		return newInstance;

	}

	public static Object invokeStatic(Class[] paramTypes, Object[] args,
			String method, Class clazz) {
		Object result = null;
		try {
			Method found = null;
			try {
				// getMethod sees only public methods, inherited ones included. For a static
				// method, invoke ignores the receiver passed to it.
				found = clazz.getMethod(method, paramTypes);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				logException(e);
				return result;
			}
			result = found.invoke(clazz, args);
		} catch (IllegalAccessException e) {
			logException(e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			logException(e);
		}
		return result;
	}

	public static Object invokeMethod(Class[] paramTypes, Object[] args,
			String method, Object obj) {
		Object result = null;
		try {
			// The method is looked up on the runtime class of obj. A null obj or wrong argument
			// types throw exceptions that are not caught here.
			Method found = obj.getClass().getMethod(method, paramTypes);
			result = found.invoke(obj, args);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void logException(Exception e) {
		Log.e(TAG + "  getMessage", e.getMessage() + " ");
		// For an InvocationTargetException, getCause holds the exception that the called method
		// threw.
		Log.e(TAG + "   getCause", e.getCause() + " ");
		Log.e(TAG + "   getLocalizedMessage", e.getLocalizedMessage() + " ");
	}
}
