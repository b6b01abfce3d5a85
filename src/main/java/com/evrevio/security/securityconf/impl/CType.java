/*
 * The types of security configuration: each is one document of the security index, has the class
 * its entries are read into and the file that fills it on first start.
 */
package com.evrevio.security.securityconf.impl;

import com.evrevio.security.securityconf.impl.v7.ActionGroupsV7;
import com.evrevio.security.securityconf.impl.v7.InternalUserV7;
import com.evrevio.security.securityconf.impl.v7.RoleMappingsV7;

import java.util.Locale;

public enum CType {
    INTERNALUSERS(InternalUserV7.class, "internal_users.yml"),
    // Nothing reads inside these entries, so they stay plain JSON objects.
    ROLES(Object.class, "roles.yml"),
    ROLESMAPPING(RoleMappingsV7.class, "roles_mapping.yml"),
    ACTIONGROUPS(ActionGroupsV7.class, "action_groups.yml"),
    NODESDN(Object.class, "nodes_dn.yml"),
    WHITELIST(Object.class, "whitelist.yml"),
    AUDIT(Object.class, "audit.yml"),
    CONFIG(Object.class, "config.yml");

    private final Class<?> implementationClass;
    private final String defaultFileName;

    CType(final Class<?> implementationClass, final String defaultFileName) {
        this.implementationClass = implementationClass;
        this.defaultFileName = defaultFileName;
    }

    public Class<?> getImplementationClass() {
        return implementationClass;
    }

    public String getDefaultFileName() {
        return defaultFileName;
    }

    public String toLCString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
