/*
 * Exposes one Java object to native code through reflection, looking up public methods,
 * constructors and fields by name and converting loosely typed incoming values to the Java
 * parameter types. At construction, the public methods are indexed by name. Instance methods of
 * the target's runtime class go in one map and, when the target is itself a Class, that class's
 * static methods go in another. invokeMethod and newInstance wrap their work in a Runnable, run it
 * on the thread selected by threadInt, and hand the result back through methodInvoked with the
 * caller's callbackId. Field access runs synchronously on the calling thread, and convert is
 * shared by every path, also turning JS function wrappers into interface proxies.
 */
package net.brineza.nativeqml.dynamic;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.qtproject.qt5.android.QtNative;

public class NativeObjectBridge
{
	/**
	 * Values accepted for threadInt by callRunnableOnThread: run inline, post to the Qt activity's
	 * UI thread, or hand to the background executor.
	 */
	private static final int THREAD_CURRENT = 0;
	private static final int THREAD_UI = 1;
	private static final int THREAD_BACKGROUND = 2;

	/**
	 * Opaque native handle, passed back unchanged with every methodInvoked call so native code can
	 * route the result.
	 */
	private final long m_nativePtr;
	private Object m_target;
	private final Class<?> m_targetClass;
	/**
	 * Non-static public methods, inherited ones included, of the target's runtime class, grouped
	 * by name so that overloads can be tried in turn.
	 */
	private Map<String, List<Method>> m_allMethodsByName = new HashMap<>();
	/**
	 * Static public methods of the target when the target is a Class object; it stays empty
	 * otherwise, so static calls on a plain object find nothing.
	 */
	private Map<String, List<Method>> m_allClassMethodsByName = new HashMap<>();
	/**
	 * Cached pool: idle threads are reused and new ones are created on demand, so background calls
	 * do not queue behind each other.
	 */
	private Executor m_backgroundExecutor = Executors.newCachedThreadPool();

	public NativeObjectBridge(long nativePtr, Object target)
	{
		m_nativePtr = nativePtr;
		m_target = target;
		m_targetClass = m_target.getClass();
		getMethods(m_targetClass, m_allMethodsByName, false);
		if (m_target instanceof Class)
		{
			getMethods((Class)m_target, m_allClassMethodsByName, true);
		}
	}

	/**
	 * Appends each public method of c whose static-ness equals wantStatic to the list for its
	 * name, creating that list on first sight; overloads of one name share a list in the order
	 * getMethods returns them.
	 */
	private static void getMethods(Class<?> c, Map<String, List<Method>> methodMap, boolean wantStatic)
	{
		Method[] allMethods = c.getMethods();
		for (final Method m : allMethods)
		{
			boolean isStatic = ((m.getModifiers() & Modifier.STATIC) != 0);
			if (isStatic != wantStatic)
			{
				continue;
			}
			List<Method> overloads;
			String name = m.getName();
			if (!methodMap.containsKey(name))
			{
				overloads = new ArrayList<>();
				methodMap.put(name, overloads);
			}
			else
			{
				overloads = methodMap.get(name);
			}
			overloads.add(m);
		}
	}

	public Object getTarget()
	{
		return m_target;
	}

	/**
	 * Resolution and invocation happen inside the Runnable, so with THREAD_UI or THREAD_BACKGROUND
	 * this returns before the call is made and the result arrives later via methodInvoked. A null
	 * result from a missing method, an unmatched overload or an exception is reported the same
	 * way.
	 */
	public void invokeMethod(final String methodName, final Object parameters, int threadInt, final long callbackId, final boolean isStatic)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Object result = invokeMethodFrom(methodName, parameters, isStatic ? m_allClassMethodsByName : m_allMethodsByName);
				methodInvoked(m_nativePtr, callbackId, result);
			}
		};
		callRunnableOnThread(threadInt, runnable);
	}

	/**
	 * A List of parameters is spread into separate arguments; any other value, null included,
	 * becomes a single argument, so a call with one null argument only matches one-parameter
	 * overloads.
	 */
	private Object invokeMethodFrom(String methodName, Object parameters, Map<String, List<Method>> allMethodsByName)
	{
		Object[] paramArray;
		if (parameters instanceof List)
		{
			paramArray = ((List<?>)parameters).toArray();
		}
		else
		{
			// Use single param in array directly
			paramArray = new Object[] { parameters };
		}

		List<Method> matchingMethods = allMethodsByName.get(methodName);
		if (matchingMethods != null)
		{
			// Go through all methods with that name and find a match
			for (final Method m : matchingMethods)
			{
				// The first overload whose count and types accept the values wins; if it throws,
				// null is returned and later overloads are not tried.
				Object[] convertedParams = convertParams(m.getParameterTypes(), paramArray);
				if (convertedParams != null)
				{
					try
					{
						// Static methods get a null receiver, all others the target.
						if ((m.getModifiers() & Modifier.STATIC) != 0)
						{
							return m.invoke(null, convertedParams);
						}
						else
						{
							return m.invoke(m_target, convertedParams);
						}
					}
					catch (Exception e)
					{
						// Proper exception would be nicer to pass along...
						Log.w("NativeObject", "Method " + m + " threw Exception.", e);
					}
					return null;
				}
			}
			Log.w("NativeObject", "No overload for method \"" + methodName + "\" found in class \"" + m_targetClass.getName() + "\" for given parameters.");
		}
		else
		{
			Log.w("NativeObject", "Method \"" + methodName + "\" not found in class \"" + m_targetClass.getName() + "\".");
		}
		return null;
	}

	/**
	 * Only a Class target can construct; for any other target the callback is answered at once
	 * with null on the calling thread, without dispatching.
	 */
	public void newInstance(final Object parameters, int threadInt, final long callbackId)
	{
		if (!(m_target instanceof Class))
		{
			Log.w("NativeObject", "newInstance() can only be called on Class objects.");
			methodInvoked(m_nativePtr, callbackId, null);
			return;
		}
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				Object result = doCreateInstance(parameters);
				methodInvoked(m_nativePtr, callbackId, result);
			}
		};
		callRunnableOnThread(threadInt, runnable);
	}

	private Object doCreateInstance(Object parameters)
	{
		Object[] paramArray;
		if (parameters instanceof List)
		{
			paramArray = ((List<?>)parameters).toArray();
		}
		else
		{
			// Use single param in array directly
			paramArray = new Object[] { parameters };
		}

		// Public constructors are tried in getConstructors order; the first that accepts the
		// values is called, and if it throws the loop stops, the warning below is logged and null
		// returned.
		final Class<?> targetClass = (Class<?>)m_target;
		Constructor<?>[] allConstructors = targetClass.getConstructors();
		for (final Constructor<?> constructor : allConstructors)
		{
			Object[] convertedParams = convertParams(constructor.getParameterTypes(), paramArray);
			if (convertedParams != null)
			{
				try
				{
					return constructor.newInstance(convertedParams);
				}
				catch (Exception e)
				{
					// Proper exception would be nicer to pass along...
					Log.w("NativeObject", "Constructor " + constructor + " threw Exception.", e);
				}
				break;
			}
		}
		Log.w("NativeObject", "No overload for constructor found in class \"" + targetClass.getSimpleName() + "\" for given parameters.");
		return null;
	}

	/**
	 * Reads a public field, inherited ones included, declared on the target's runtime class;
	 * static fields are read without a receiver.
	 */
	public Object getField(String name)
	{
		return getFieldFrom(m_targetClass, name);
	}

	/**
	 * Static fields are only reachable when the target is a Class; for any other target this
	 * returns null without logging.
	 */
	public Object getStaticField(String name)
	{
		if (m_target instanceof Class)
		{
			return getFieldFrom((Class)m_target, name);
		}
		return null;
	}

	private Object getFieldFrom(Class<?> targetClass, String name)
	{
		try
		{
			// Use getField() instead of getDeclaredField() because
			// getDeclaredField() throws NoSuchFieldException when passing
			// an inherited field name (returns only members declared in the
			// class itself.)
			final Field f = targetClass.getField(name);
			if ((f.getModifiers() & Modifier.STATIC) != 0)
			{
				return f.get(null);
			}
			return f.get(m_target);
		}
		catch (NoSuchFieldException ex)
		{
			Log.w("NativeObject", "No field \"" + name + "\" found in class \"" + targetClass.getName() + "\".");
		}
		catch (IllegalAccessException | IllegalArgumentException e)
		{
			Log.w("NativeObject", "Field \"" + name  + "\" in class \"" + targetClass.getName() + "\" is not accessible.");
		}
		return null;
	}

	public void setField(String name, Object value)
	{
		setFieldFrom(m_targetClass, name, value);
	}

	public void setStaticField(String name, Object value)
	{
		if (m_target instanceof Class)
		{
			setFieldFrom((Class)m_target, name, value);
		}
	}

	private void setFieldFrom(Class<?> targetClass, String name, Object value)
	{
		try
		{
			// C.f. ::getFieldFrom()
			final Field f = targetClass.getField(name);
			// Uses the same conversion as method arguments, e.g. a Double 2.9 becomes int 2 for an
			// int field.
			Object converted = convert(value, f.getType());
			// A null value passes through and is assigned as null; only a non-null value that
			// cannot be converted is rejected here.
			if ((converted == null) && (value != null))
			{
				Log.w("NativeObject", "Value of type " + value.getClass().getSimpleName() + " cannot be set to field of type " + f.getType().getSimpleName() + ".");
				return;
			}

			if ((f.getModifiers() & Modifier.STATIC) != 0)
			{
				f.set(null, converted);
			}
			else
			{
				f.set(m_target, converted);
			}
		}
		catch (NoSuchFieldException ex)
		{
			Log.w("NativeObject", "No field \"" + name + "\" found in class \"" + targetClass.getName() + "\".");
		}
		catch (IllegalAccessException | IllegalArgumentException e)
		{
			Log.w("NativeObject", "Field \"" + name  + "\" in class \"" + targetClass.getName() + "\" is not accessible.");
		}
	}

	/**
	 * Returns the converted arguments, or null when the counts differ or any non-null value fails
	 * to convert. For example, types (int, String) with values [Double 5.0, "a"] give [5, "a"],
	 * while [Double 5.0] alone gives null.
	 */
	private static Object[] convertParams(Class<?>[] paramTypes, Object[] params)
	{
		if (paramTypes.length != params.length)
		{
			return null;
		}
		Object[] converted = new Object[params.length];
		int idx = 0;
		for (final Class<?> paramType : paramTypes)
		{
			Object paramValue = params[idx];
			Object convertedValue = convert(paramValue, paramType);
			// We don't tolerate null corresponding to non-null QJSValues
			// (it is deemed an error in this bridge – user should be aware
			// that the corresponding JS values are not defined.)
			if ((convertedValue == null) && (paramValue != null))
			{
				return null;
			}
			converted[idx++] = convertedValue;
		}
		return converted;
	}

	/**
	 * Null and already assignable values pass through unchanged. A primitive type never accepts a
	 * boxed class through isAssignableFrom, so an Integer for an int parameter goes through the
	 * Number branch and a Boolean for boolean through the Boolean branch.
	 */
	static Object convert(Object paramValue, Class<?> paramType)
	{
		if (paramValue == null || paramType.isAssignableFrom(paramValue.getClass()))
		{
			return paramValue;
		}
		if (paramValue instanceof Number)
		{
			// Narrowing uses the Number accessors, so fractions are truncated and out-of-range
			// values wrap: Double 3.9 to int gives 3, and Integer 300 to byte gives 44.
			Number numValue = ((Number)paramValue);
			if (paramType == int.class || paramType == Integer.class)
			{
				return numValue.intValue();
			}
			else if (paramType == long.class || paramType == Long.class)
			{
				return numValue.longValue();
			}
			else if (paramType == short.class || paramType == Short.class)
			{
				return numValue.shortValue();
			}
			else if (paramType == byte.class || paramType == Byte.class)
			{
				return numValue.byteValue();
			}
			else if (paramType == float.class || paramType == Float.class)
			{
				return numValue.floatValue();
			}
			else if (paramType == double.class || paramType == Double.class)
			{
				return numValue.doubleValue();
			}
		}
		else if (paramValue instanceof Boolean)
		{
			if (paramType == boolean.class || paramType == Boolean.class)
			{
				return paramValue;
			}
		}
		else if (paramValue instanceof List)
		{
			// JS arrays in QJSValue are converted to java.util.List
			if (paramType.isArray())
			{
				try
				{
					// toArray with a zero-length array of the component type yields an array of
					// that type; a primitive component type makes the Object[] cast fail, which
					// lands in the catch and ends in null.
					return ((List<?>)paramValue).toArray((Object[])Array.newInstance(paramType.getComponentType(), 0));
				}
				catch (Exception ex)
				{
					// Cast from List to component array can fail and
					// throws ArrayStoreException -- returning null then
				}
			}
		}

		// 'wrapped' JS functions go in here.
		if (paramType.isInterface())
		{
			// Check if we can convert JS function to Java interface
			if (paramValue instanceof JsFunctionWrapper)
			{
				return JsFunctionWrapper.getInterfaceProxy((JsFunctionWrapper)paramValue, paramType);
			}
			else if (paramValue instanceof Map)
			{
				// Only entries whose values are function wrappers are kept, keyed by the key's
				// string form; a map without any yields null.
				Map<String, JsFunctionWrapper> functions = new HashMap<>();
				for (final Map.Entry<?, ?> entry: ((Map<?, ?>)paramValue).entrySet())
				{
					if (entry.getValue() instanceof JsFunctionWrapper)
					{
						functions.put(entry.getKey().toString(), (JsFunctionWrapper)entry.getValue());
					}
				}
				if (functions.size() > 0)
				{
					return JsFunctionWrapper.getInterfaceProxy(functions, paramType);
				}
			}
		}

		return null;
	}

	/**
	 * Any value other than the three constants runs nothing.
	 */
	private void callRunnableOnThread(int threadInt, Runnable runnable)
	{
		switch (threadInt)
		{
			case THREAD_CURRENT:
				runnable.run();
				break;
			case THREAD_UI:
				QtNative.activity().runOnUiThread(runnable);
				break;
			case THREAD_BACKGROUND:
				m_backgroundExecutor.execute(runnable);
				break;
		}
	}

	/**
	 * Implemented in native code; receives the result for the given callbackId.
	 */
	public static native void methodInvoked(long nativePtr, long callbackId, Object result);
}
