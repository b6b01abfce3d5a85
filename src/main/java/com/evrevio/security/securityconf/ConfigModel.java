/*
 * Maps a user and the caller's transport address to security role names, and exposes the resolved
 * role set.
 */
package com.evrevio.security.securityconf;

import com.evrevio.security.user.User;

import java.util.Set;

import org.easysearch.common.transport.TransportAddress;

public abstract class ConfigModel {
    public abstract Set<String> mapSecurityRoles(final User user, final TransportAddress caller);
    public abstract SecurityRoles getSecurityRoles();
}
