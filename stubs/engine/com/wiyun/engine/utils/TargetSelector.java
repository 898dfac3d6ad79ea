// Stand-in for the engine: calls a target's public method named "name" or "name(int,float,...)" by reflection; schedules pass the frame delta.
package com.wiyun.engine.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TargetSelector {
	private final Object target;
	private final String name;
	private final Class<?>[] types;
	private final Object[] args;
	private Method method;

	public TargetSelector(Object target, String selector, Object[] args) {
		this.target = target;
		this.args = args;
		int p = selector.indexOf('(');
		name = p < 0 ? selector : selector.substring(0, p);
		String list = p < 0 ? "" : selector.substring(p + 1, selector.indexOf(')')).trim();
		String[] names = list.isEmpty() ? new String[0] : list.split(",");
		types = new Class<?>[names.length];
		for (int i = 0; i < names.length; i++)
			types[i] = type(names[i].trim());
	}

	private static Class<?> type(String name) {
		switch (name) {
		case "int":
			return int.class;
		case "float":
			return float.class;
		case "boolean":
			return boolean.class;
		default:
			throw new IllegalArgumentException("unknown selector argument type " + name);
		}
	}

	public void invoke() {
		call(0, false);
	}

	public void invoke(float delta) {
		call(delta, true);
	}

	private void call(float delta, boolean scheduled) {
		Object[] a = new Object[types.length];
		for (int i = 0; i < a.length; i++) {
			Object v = args != null && i < args.length ? args[i] : null;
			if (types[i] == float.class)
				a[i] = scheduled ? delta : ((Number) v).floatValue();
			else if (types[i] == int.class)
				a[i] = ((Number) v).intValue();
			else
				a[i] = v;
		}
		try {
			if (method == null)
				method = target.getClass().getMethod(name, types);
			method.invoke(target, a);
		} catch (InvocationTargetException e) {
			Throwable c = e.getCause();
			if (c instanceof RuntimeException)
				throw (RuntimeException) c;
			if (c instanceof Error)
				throw (Error) c;
			throw new RuntimeException(c);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
