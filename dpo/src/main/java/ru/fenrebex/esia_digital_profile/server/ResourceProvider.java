/*
 * Abstraction for opening a named resource as an input stream.
 */
package ru.fenrebex.esia_digital_profile.server;

import java.io.InputStream;

/**
 * Позволяет получить ресурс
 */
public interface ResourceProvider {
    InputStream getResourceAsStream(String resourceName);
}
