/*
 * The admin DNs of security.authcz.admin_dn. DNs are compared in X.500 canonical form, so case
 * and spacing around separators do not matter.
 */
package com.evrevio.security.configuration;

import com.evrevio.security.user.User;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.common.settings.Settings;

/**
 * Keeps only canonical strings produced by canonical(), so the lookup in isAdminDN compares like
 * with like; an absent setting leaves the set empty and nobody is admin.
 */
public class AdminDNs {

    private static final Logger log = LogManager.getLogger(AdminDNs.class);

    private final Set<String> adminDns = new HashSet<>();

    public AdminDNs(final Settings settings) {
        for (final String dn : settings.getAsList("security.authcz.admin_dn", Collections.emptyList())) {
            final String canonical = canonical(dn);
            if (canonical == null) {
                // A bad entry is logged and skipped, so one typo does not stop the others from
                // loading.
                log.error("Ignoring admin DN '{}': not a valid DN", dn);
            } else {
                adminDns.add(canonical);
            }
        }
    }

    /**
     * Matches on the user's name, so a user counts as admin only when that name itself parses as a
     * DN equal to a configured one.
     */
    public boolean isAdmin(final User user) {
        return user != null && isAdminDN(user.getName());
    }

    public boolean isAdminDN(final String dn) {
        final String canonical = canonical(dn);
        return canonical != null && adminDns.contains(canonical);
    }

    /**
     * Returns null for null or unparsable input. Example: "CN=Admin, O=Org" and "cn=admin,o=org"
     * give the same canonical string.
     */
    private static String canonical(final String dn) {
        if (dn == null) {
            return null;
        }
        try {
            return new X500Principal(dn).getName(X500Principal.CANONICAL);
        } catch (IllegalArgumentException e) {
            // Plain user names such as "admin" are no DN.
            return null;
        }
    }
}
