/*
 * A unit of work that runs once and returns its result.
 */
package ru.fenrebex.esia_digital_profile.application.system;

public interface Work<T> {
    T execute();
}
