// Stand-in of the Cosmic host: kd.bos.dataentity.TypesContainer, creates instances of classes by name.
package kd.bos.dataentity;

public class TypesContainer {

	public static Object createInstance(String className) {
		try {
			Class<?> type = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create an instance of " + className, e);
		}
	}
}
