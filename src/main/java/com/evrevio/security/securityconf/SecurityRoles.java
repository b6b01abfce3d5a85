/*
 * The security roles that the ROLES configuration defines, by name.
 */
package com.evrevio.security.securityconf;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class SecurityRoles {
    private final Set<String> roleNames;

    public SecurityRoles(final Set<String> roleNames) {
        this.roleNames = Collections.unmodifiableSet(new TreeSet<>(roleNames));
    }

    public Set<String> getRoleNames() {
        return roleNames;
    }
}
