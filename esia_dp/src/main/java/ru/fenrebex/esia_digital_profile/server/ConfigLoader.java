/*
 * Loads named Properties resources once, caches them by name, and copies them into a caller's map.
 * A name is looked up first through the ResourceProvider given to the first create call and then
 * through the thread context class loader. Names ending in .xml are parsed as XML properties, and
 * all others in the plain key=value format.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import ru.fenrebex.exception.SystemException;

public class ConfigLoader implements ResourceProvider {
	private static volatile ConfigLoader instance;
	private ResourceProvider[] resourceProviders;
	private final Map<String, Properties> configs;

	/**
	 * Double-checked lazy singleton: only the first call's provider is kept, and later arguments
	 * are ignored.
	 */
	public static ConfigLoader create(ResourceProvider resourceProvider) {
		if (instance == null) {
			synchronized (ConfigLoader.class) {
				if (instance == null) {
					return (instance = new ConfigLoader(resourceProvider));
				}
			}
		}
		return instance;
	}

	private ConfigLoader(ResourceProvider resourceProvider) {
		resourceProviders = new ResourceProvider[] { resourceProvider, this };
		configs = new ConcurrentHashMap<String, Properties>(16, 75.0f, 1);
	}

	public void load(Map<Object, Object> properties) {
		load("EsiaServerConfig.xml", properties);
	}

	public void load(Collection<String> names, Map<Object, Object> properties) {
		if (names != null && !names.isEmpty()) {
			for (String name : names) {
				load(name, properties);
			}
		} else {
			load(properties);
		}
	}

	/**
	 * The cache is checked here without locking; a miss goes to the synchronized loader, which
	 * checks again so two threads never parse the same name twice.
	 */
	public void load(String name, Map<Object, Object> properties) {
		Properties loadedProps = configs.get(name);
		if (loadedProps != null) {
			properties.putAll(loadedProps);
		} else
			loadResource(name, properties);
	}

	private synchronized void loadResource(String name, Map<Object, Object> properties) {
		Properties loadedProps = configs.get(name);
		if (loadedProps != null) {
			properties.putAll(loadedProps);

		} else {
			// If no provider returns a stream, the name is skipped silently and nothing is cached.
			for (ResourceProvider resourceProvider : resourceProviders) {
				InputStream inputStream = resourceProvider.getResourceAsStream(name);
				if (inputStream != null) {
					loadResource(name, properties, inputStream);
					return;
				}
			}
		}
	}

	private void loadResource(String name, Map<Object, Object> properties, InputStream inputStream) {
		Properties props = new Properties();
		try {
			try {
				if (name.endsWith(".xml")) {
					props.loadFromXML(inputStream);
				} else
					props.load(inputStream);
				// The caller's map is filled before caching; an IOException becomes a
				// SystemException and leaves the name uncached.
				properties.putAll(props);
				configs.put(name, props);
			} finally {
				inputStream.close();
			}
		} catch (IOException e) {
			throw new SystemException(e, "Error loading config %s", name);
		}
	}

	@Override
	public InputStream getResourceAsStream(String name) {
		return Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
	}
}
