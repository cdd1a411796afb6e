package ru.fenrebex.esia_digital_profile.server;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Has the container parse the request parameters, form body included, before Jersey takes the
 * request's input stream: once that stream is taken, Jetty no longer reads form fields into the
 * parameters, and ServiceApi reads code, state and error with request.getParameter.
 * init and destroy are defined here, as servlet API 3.1 (Jetty 9.4) has no defaults for them.
 */
public class FormParametersFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        request.getParameterMap();
        chain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
