// Stand-in of the Cosmic host: kd.bos.stub.Registry, the stand-in's registries read from properties files on the class path.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@code services.properties}: {@code <cloud>.<app>.<service> = <class>} for DispatchServiceHelper and KDTX services;
 * {@code opbizrules.properties}: {@code <rule id> = <operation plug-in class>} for operation business rules.
 * Every file of that name on the class path is read (the module's and the stand-in's).
 */
public final class Registry {

	private static final Map<String, Properties> FILES = new ConcurrentHashMap<>();

	private Registry() {
	}

	public static String lookup(String file, String key) {
		return FILES.computeIfAbsent(file, Registry::read).getProperty(key);
	}

	private static Properties read(String file) {
		Properties all = new Properties();
		try {
			// stub/<file>: other products' stand-ins register there (the module's file of the same name would hide theirs)
			for (String name : new String[] {file, "stub/" + file}) {
				Enumeration<URL> urls = Registry.class.getClassLoader().getResources(name);
				while (urls.hasMoreElements()) {
					try (InputStream in = urls.nextElement().openStream()) {
						all.load(new InputStreamReader(in, StandardCharsets.UTF_8));
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
		return all;
	}
}
