/* Stand-in for the host's ThreadContext: headers and transients of the work running on the current thread. */
package org.easysearch.common.util.concurrent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.easysearch.common.settings.Settings;

public final class ThreadContext {

    private final ThreadLocal<Context> current = ThreadLocal.withInitial(Context::new);

    /**
     * The settings are ignored here; the host builds default headers from the request.headers.
     * group of the settings, and every fresh context starts with them.
     */
    public ThreadContext(final Settings settings) {
    }

    public void putHeader(final String key, final String value) {
        put(current.get().headers, key, value);
    }

    public String getHeader(final String key) {
        return current.get().headers.get(key);
    }

    public Map<String, String> getHeaders() {
        return Collections.unmodifiableMap(current.get().headers);
    }

    public void putTransient(final String key, final Object value) {
        put(current.get().transients, key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getTransient(final String key) {
        return (T) current.get().transients.get(key);
    }

    /** Puts a fresh empty context on this thread; the returned one puts the old context back. */
    public StoredContext stashContext() {
        final Context previous = current.get();
        current.set(new Context());
        return () -> current.set(previous);
    }

    private static <V> void put(final Map<String, V> map, final String key, final V value) {
        if (map.putIfAbsent(key, value) != null) {
            throw new IllegalArgumentException("value for key [" + key + "] already present");
        }
    }

    public interface StoredContext extends AutoCloseable {

        void restore();

        @Override
        default void close() {
            restore();
        }
    }

    private static final class Context {
        private final Map<String, String> headers = new HashMap<>();
        private final Map<String, Object> transients = new HashMap<>();
    }
}
