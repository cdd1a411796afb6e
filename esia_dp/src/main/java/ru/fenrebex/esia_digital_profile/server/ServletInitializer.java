/*
 * Boots the application when the servlet context starts and shuts it down when the context ends.
 * Startup reads config file names from a context parameter, loads them into AppProperties, starts
 * the web application, publishes it as a context attribute and starts the auth-status check job.
 * Shutdown stops jobs, then the application, then the TCP clients.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fenrebex.esia_digital_profile.AppProperties;
import ru.fenrebex.esia_digital_profile.application.Application;
import ru.fenrebex.esia_digital_profile.job.CheckAuthStatusJob;
import ru.fenrebex.esia_digital_profile.job.SysJobController;
import ru.fenrebex.esia_digital_profile.tcp_client_exchange.TCPExchange;

public class ServletInitializer implements ServletContextListener {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServletInitializer.class);
	private static final String CONFIG_FILES_PARAM = "EsiaServerConfig";
	private static ServletContext servletContext = null;

	public void contextInitialized(ServletContextEvent servletContextEvent) {
		servletContext = servletContextEvent.getServletContext();
		ResourceProvider resourceProvider = new ServletResourceProvider(servletContext);
		startServer(resourceProvider);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		if (servletContext != null) {
			servletContext = null;
		}
		SysJobController.stopAllJobs();
		WebApplication.stopApplication();
		TCPExchange.closeClients();
	}

	private void startServer(ResourceProvider resourceProvider) {
		String configsParam = servletContext.getInitParameter(CONFIG_FILES_PARAM);
		Collection<String> configs;
		if (configsParam != null) {
			// The parameter holds one name per line; for example " a.xml\n\n b.properties " gives
			// [a.xml, b.properties], because blank lines are dropped.
			String[] configsArray = configsParam.trim().split("\\n");
			configs = new LinkedList<>();
			for (String config : configsArray) {
				String trimmedConfig = config.trim();
				if (!trimmedConfig.isEmpty()) {
					configs.add(trimmedConfig);
				}
			}

		} else {
			configs = Collections.emptyList();
		}

		// Properties must be loaded before startApplication, which reads them. Any exception is
		// only logged, so context startup continues without a started Application.
		try {
			AppProperties appProperties = AppProperties.getInstance();
			appProperties.loadProperties(configs, resourceProvider);
			WebApplication.startApplication(servletContext);
			servletContext.setAttribute(Application.class.getName(), Application.getApplication());
			CheckAuthStatusJob.startJobCheckAuthStatusAfterReboot(Application.getApplication());

		} catch (Exception e) {
			LOGGER.error("Read properties error", e);
		}
	}

}
