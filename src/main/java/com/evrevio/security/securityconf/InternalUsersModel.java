/*
 * Answers lookups keyed by user name for an internal user: existence, backend roles via
 * getBackendRoles, attributes, description, stored hash and security roles.
 */
package com.evrevio.security.securityconf;

import java.util.List;
import java.util.Map;

public abstract class InternalUsersModel {
    public abstract boolean exists(String user);
    public abstract List<String> getBackendRoles(String user);
    public abstract Map<String, String> getAttributes(String user);
    public abstract String getDescription(String user);
    public abstract String getHash(String user);
    public abstract List<String> getSecurityRoles(String user);
}
