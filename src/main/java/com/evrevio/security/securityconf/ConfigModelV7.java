/*
 * Maps users to security roles from the ROLESMAPPING configuration: a role applies when one of
 * its mapping's patterns matches the user's name, one of its backend roles or the caller's host.
 * The roles that the user's own entry names always apply.
 */
package com.evrevio.security.securityconf;

import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.securityconf.impl.v7.RoleMappingsV7;
import com.evrevio.security.support.WildcardMatcher;
import com.evrevio.security.user.User;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.easysearch.common.transport.TransportAddress;

public class ConfigModelV7 extends ConfigModel {
    private final SecurityRoles securityRoles;
    // Matchers are built once per configuration, not per request.
    private final Map<String, Mapping> mappings = new LinkedHashMap<>();

    private record Mapping(WildcardMatcher users, WildcardMatcher backendRoles, WildcardMatcher hosts) {
    }

    public ConfigModelV7(final SecurityDynamicConfiguration<?> roles, final SecurityDynamicConfiguration<RoleMappingsV7> rolesMapping) {
        this.securityRoles = new SecurityRoles(roles.getCEntries().keySet());
        for (final Map.Entry<String, RoleMappingsV7> e : rolesMapping.getCEntries().entrySet()) {
            final RoleMappingsV7 m = e.getValue();
            mappings.put(e.getKey(), new Mapping(
                WildcardMatcher.from(m.getUsers()),
                WildcardMatcher.from(m.getBackendRoles()),
                WildcardMatcher.from(m.getHosts())));
        }
    }

    @Override
    public Set<String> mapSecurityRoles(final User user, final TransportAddress caller) {
        final Set<String> roles = new TreeSet<>(user.getSecurityRoles());
        // Callers without an address (internal checks) are mapped by name and backend roles only.
        final String host = caller == null ? null : caller.getAddress();
        for (final Map.Entry<String, Mapping> e : mappings.entrySet()) {
            final Mapping m = e.getValue();
            if (m.users().test(user.getName())
                || user.getBackendRoles().stream().anyMatch(m.backendRoles()::test)
                || m.hosts().test(host)) {
                roles.add(e.getKey());
            }
        }
        return Collections.unmodifiableSet(roles);
    }

    @Override
    public SecurityRoles getSecurityRoles() {
        return securityRoles;
    }
}
