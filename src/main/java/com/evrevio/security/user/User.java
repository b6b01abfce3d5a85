/*
 * An authenticated caller: its name, the backend roles it brings and the security roles its
 * internal user entry names.
 */
package com.evrevio.security.user;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class User {
    private final String name;
    private final Set<String> backendRoles;
    private final Set<String> securityRoles;

    public User(final String name, final Collection<String> backendRoles, final Collection<String> securityRoles) {
        this.name = name;
        this.backendRoles = backendRoles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(backendRoles));
        this.securityRoles = securityRoles == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(securityRoles));
    }

    public String getName() {
        return name;
    }

    public Set<String> getBackendRoles() {
        return backendRoles;
    }

    public Set<String> getSecurityRoles() {
        return securityRoles;
    }

    @Override
    public String toString() {
        return "User[name=" + name + ", backend_roles=" + backendRoles + ", security_roles=" + securityRoles + "]";
    }
}
