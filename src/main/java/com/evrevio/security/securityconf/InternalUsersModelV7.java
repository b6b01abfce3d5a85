/*
 * Answers user lookups from the INTERNALUSERS configuration; an unknown user has no hash, no
 * roles and no attributes.
 */
package com.evrevio.security.securityconf;

import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.securityconf.impl.v7.InternalUserV7;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Reads each answer from the held configuration when asked, so the model shows that configuration
 * as it is now. List and map lookups turn a missing entry or a missing field into an empty
 * collection, while description and hash give null.
 */
public class InternalUsersModelV7 extends InternalUsersModel {
    private final SecurityDynamicConfiguration<InternalUserV7> internalUsers;

    public InternalUsersModelV7(final SecurityDynamicConfiguration<InternalUserV7> internalUsers) {
        // The configuration is kept by reference, so entries later put into or removed from it
        // show up in every lookup.
        this.internalUsers = internalUsers;
    }

    @Override
    public boolean exists(final String user) {
        return internalUsers.exists(user);
    }

    @Override
    public List<String> getBackendRoles(final String user) {
        final InternalUserV7 entry = internalUsers.getCEntry(user);
        // The empty fallback is immutable, so a caller that adds to the result fails for an
        // unknown user.
        return entry == null || entry.getBackendRoles() == null ? Collections.emptyList() : entry.getBackendRoles();
    }

    @Override
    public Map<String, String> getAttributes(final String user) {
        final InternalUserV7 entry = internalUsers.getCEntry(user);
        return entry == null || entry.getAttributes() == null ? Collections.emptyMap() : entry.getAttributes();
    }

    @Override
    public String getDescription(final String user) {
        final InternalUserV7 entry = internalUsers.getCEntry(user);
        return entry == null ? null : entry.getDescription();
    }

    @Override
    public String getHash(final String user) {
        final InternalUserV7 entry = internalUsers.getCEntry(user);
        // Null for an unknown user and for an entry without a hash alike; only exists() tells them
        // apart.
        return entry == null ? null : entry.getHash();
    }

    @Override
    public List<String> getSecurityRoles(final String user) {
        final InternalUserV7 entry = internalUsers.getCEntry(user);
        return entry == null || entry.getSecurityRoles() == null ? Collections.emptyList() : entry.getSecurityRoles();
    }
}
