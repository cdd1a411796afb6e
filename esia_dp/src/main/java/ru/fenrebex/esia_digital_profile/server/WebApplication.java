/*
 * Application subclass bound to a servlet context, created at most once and driven through static
 * start and stop calls. startApplication initialises the shared Application with the loaded
 * properties, attaches the SYS_CORE JDBC connection factory, and only then starts it.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletContext;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.jdbc.JdbcConnectionFactory;

class WebApplication extends Application {
	private ServletContext context;

	private WebApplication(ServletContext context) {
		this.context = context;
	}

	/**
	 * An existing Application is kept, so a repeated start reuses it instead of replacing it.
	 */
	private static synchronized void newInstance(ServletContext context) {
		if (Application.application == null) {
			Application.application = new WebApplication(context);
		}
	}

	static synchronized void startApplication(ServletContext context) throws IOException, SQLException {
		newInstance(context);
		Map<Object, Object> properties = AppProperties.getInstance().getProperties();
		getApplication().init(properties);
		JdbcConnectionFactory factory = JdbcConnectionFactory.getConnectionFactory(properties, "SYS_CORE");
		getApplication().setConnectionFactory(factory);
		getApplication().start();
	}

	static synchronized void stopApplication() {
		getApplication().stop();
	}
}
