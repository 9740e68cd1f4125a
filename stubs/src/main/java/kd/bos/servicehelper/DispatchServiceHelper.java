// Stand-in of the Cosmic host: kd.bos.servicehelper.DispatchServiceHelper, calls to a named micro-service (found in services.properties).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.dataentity.TypesContainer;
import kd.bos.stub.Registry;

public class DispatchServiceHelper {

	@SuppressWarnings("unchecked")
	public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
		// Here the call stays in-process, calling by reflection the first fitting public method of
		// the class named in services.properties; the host sends it to the named app's
		// micro-service.
		String className = Registry.lookup("services.properties", cloudId + "." + appId + "." + serviceName);
		if (className == null) {
			throw new IllegalArgumentException("No service " + cloudId + "." + appId + "." + serviceName);
		}
		Object service = TypesContainer.createInstance(className);
		for (Method method : service.getClass().getMethods()) {
			if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
				try {
					return (T) method.invoke(service, params);
				} catch (InvocationTargetException e) {
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
							: new IllegalStateException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("No method " + methodName + " on service " + serviceName);
	}

	private static boolean accepts(Class<?>[] types, Object[] params) {
		if (types.length != params.length) {
			return false;
		}
		for (int i = 0; i < types.length; i++) {
			if (params[i] != null && !wrap(types[i]).isInstance(params[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		return type == double.class ? Double.class : Object.class;
	}
}
