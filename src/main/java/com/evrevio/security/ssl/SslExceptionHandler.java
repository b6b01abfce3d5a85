/*
 * Receives errors seen on REST or transport requests; every method defaults to doing nothing, so
 * implementers override only the cases they log.
 */
package com.evrevio.security.ssl;

import org.easysearch.rest.RestRequest;
import org.easysearch.tasks.Task;
import org.easysearch.transport.TransportRequest;

public interface SslExceptionHandler {

    default void logError(Throwable t, RestRequest request, int requestCount) {}

    default void logError(Throwable t, boolean httpExceptionLogged) {}

    default void logError(Throwable t, TransportRequest request, final String action, final Task task, int requestCount) {}
}
