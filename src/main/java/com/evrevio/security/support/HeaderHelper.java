/*
 * Reads the plugin's marker headers from the thread context.
 */
package com.evrevio.security.support;

import org.easysearch.common.util.concurrent.ThreadContext;

public final class HeaderHelper {

    private HeaderHelper() {}

    /** The header's value, or null when the thread context does not carry it. */
    public static String getSafeFromHeader(final ThreadContext context, final String headerName) {
        return context.getHeader(headerName);
    }
}
