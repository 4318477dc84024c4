package net.brineza.nativeqml.dynamic;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * A JS function held by native code, which creates the wrapper with its pointer and hands it in
 * where a Java interface is expected. NativeObjectBridge turns it into a proxy of that interface.
 */
public class JsFunctionWrapper
{
	private final long m_nativePtr;

	public JsFunctionWrapper(long nativePtr)
	{
		m_nativePtr = nativePtr;
	}

	/**
	 * Every method of the interface calls the function.
	 */
	public static Object getInterfaceProxy(JsFunctionWrapper function, Class<?> interfaceClass)
	{
		return newProxy(interfaceClass, function, null);
	}

	/**
	 * Each method of the interface calls the function of the same name; a method without one
	 * returns null.
	 */
	public static Object getInterfaceProxy(Map<String, JsFunctionWrapper> functions, Class<?> interfaceClass)
	{
		return newProxy(interfaceClass, null, functions);
	}

	private static Object newProxy(Class<?> interfaceClass, final JsFunctionWrapper function, final Map<String, JsFunctionWrapper> functions)
	{
		return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass }, new InvocationHandler()
		{
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				if (method.getDeclaringClass() == Object.class)
				{
					return method.invoke(this, args);
				}
				JsFunctionWrapper f = (function != null) ? function : functions.get(method.getName());
				if (f == null)
				{
					return null;
				}
				Object result = callFunction(f.m_nativePtr, (args == null) ? new Object[0] : args);
				// JS numbers arrive as Double; convert them to the declared return type
				return (method.getReturnType() == void.class) ? null : NativeObjectBridge.convert(result, method.getReturnType());
			}
		});
	}

	private static native Object callFunction(long nativePtr, Object[] args);
}
