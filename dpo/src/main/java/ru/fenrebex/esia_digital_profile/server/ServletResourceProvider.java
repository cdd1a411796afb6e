/*
 * Servlet-backed ResourceProvider that resolves every name under /WEB-INF/ through the servlet
 * context, so bundled configuration files can be read.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.io.InputStream;

import javax.servlet.ServletContext;

/**
 * Загружает ресурсы из каталога WEB-INF веб-приложения
 */
public class ServletResourceProvider implements ResourceProvider {
    private ServletContext servletContext;

    public ServletResourceProvider(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public InputStream getResourceAsStream(String resourceName) {
        // For example, app.properties opens /WEB-INF/app.properties.
        return servletContext.getResourceAsStream("/WEB-INF/"+resourceName);
    }
}
