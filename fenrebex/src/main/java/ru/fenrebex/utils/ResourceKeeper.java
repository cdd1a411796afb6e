/*
 * Abstract resource holder; its close, overriding AutoCloseable's, declares no checked exception.
 */
package ru.fenrebex.utils;

public abstract class ResourceKeeper<T> implements AutoCloseable {
    public abstract T getResource();

    public abstract void close();
}
