/*
 * Defaults of the plugin's node settings.
 */
package com.evrevio.security.support;

import java.util.List;

public final class ConfigConstants {

    /** The audit data stream and its backing indices. */
    public static final List<String> SECURITY_AUDIT_INDEX_PATTERNS_DEFAULT = List.of("audit_log", ".ds-audit_log-*");
    /** Only superuser reads audit data unless more roles are configured. */
    public static final List<String> SECURITY_AUDIT_INDEX_ALLOWED_ROLES_DEFAULT = List.of();
    public static final boolean SECURITY_SYSTEM_INDICES_ENABLED_DEFAULT = false;
    public static final List<String> SECURITY_SYSTEM_INDICES_DEFAULT = List.of();

    private ConfigConstants() {}
}
