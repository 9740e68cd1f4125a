// Stand-in of the Cosmic host: kd.bos.extplugin.PluginProxy, the standard plug-in of an extension point and the extension plug-ins registered for it.
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * Extension plug-ins are registered in the extplugins.properties files on the class path, one per application: the
 * extension point name, then the plug-in class names separated by commas.
 */
public class PluginProxy<T> {

	private static final String REGISTRY = "extplugins.properties";

	private final T defaultPlugin;
	private final Class<T> type;
	private final String extPointName;

	private PluginProxy(T defaultPlugin, Class<T> type, String extPointName) {
		this.defaultPlugin = defaultPlugin;
		this.type = type;
		this.extPointName = extPointName;
	}

	public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
		return new PluginProxy<>(null, type, extPointName);
	}

	public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String extPointName) {
		return new PluginProxy<>(defaultPlugin, type, extPointName);
	}

	/** The extension plug-ins registered for the extension point. */
	public List<T> getPlugins() {
		List<T> plugins = new ArrayList<>();
		List<String> classNames = new ArrayList<>();
		try {
			Enumeration<URL> registries = PluginProxy.class.getClassLoader().getResources(REGISTRY);
			while (registries.hasMoreElements()) {
				Properties registry = new Properties();
				try (InputStream in = registries.nextElement().openStream()) {
					registry.load(in);
				}
				if (registry.getProperty(extPointName) != null) {
					classNames.addAll(Arrays.asList(registry.getProperty(extPointName).split(",")));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (String className : classNames) {
			if (className.trim().isEmpty()) {
				continue;
			}
			try {
				plugins.add(type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("PluginProxy: cannot create " + className, e);
			}
		}
		return plugins;
	}

	/** Calls the standard plug-in, then each extension plug-in; returns their results in that order. */
	public <R> List<R> callAfter(Function<T, R> call) {
		List<R> results = new ArrayList<>();
		if (defaultPlugin != null) {
			results.add(call.apply(defaultPlugin));
		}
		for (T plugin : getPlugins()) {
			results.add(call.apply(plugin));
		}
		return results;
	}
}
