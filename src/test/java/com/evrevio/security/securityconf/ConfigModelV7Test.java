/*
 * Checks how role mappings turn a user and a caller address into security role names. A user can
 * match on user name, on backend role or on caller host, each with wildcard patterns, and the
 * user's own security roles are added to the result. The roles configuration only declares the
 * three role names, while the mapping configuration carries the patterns. Each test calls
 * mapSecurityRoles and compares the whole resulting set.
 */
package com.evrevio.security.securityconf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.user.User;

import java.net.InetAddress;
import java.util.List;
import java.util.Set;

import org.easysearch.common.transport.TransportAddress;
import org.junit.jupiter.api.Test;

class ConfigModelV7Test {

    // Mappings as they are stored in the security index: snake_case fields, a _meta key that is skipped.
    private final ConfigModel model = new ConfigModelV7(
        SecurityDynamicConfiguration.fromJson("{\"readers\":{},\"writers\":{},\"local\":{}}", CType.ROLES),
        SecurityDynamicConfiguration.fromJson("{\"_meta\":{\"type\":\"rolesmapping\"},"
            + "\"readers\":{\"users\":[\"ali*\",\"bob\"]},"
            + "\"writers\":{\"backend_roles\":[\"team-?\"]},"
            + "\"local\":{\"hosts\":[\"10.0.*\"]}}", CType.ROLESMAPPING)
    );

    /**
     * Only the IP matters to host mappings; the port is fixed and never inspected by these tests.
     */
    private static TransportAddress caller(final String ip) throws Exception {
        return new TransportAddress(InetAddress.getByName(ip), 9200);
    }

    @Test
    void mapsByUserName() throws Exception {
        // ali* matches by prefix and bob matches exactly; the null address in the second call
        // shows that user-name mappings do not need a caller address.
        assertEquals(Set.of("readers"), model.mapSecurityRoles(new User("alice", List.of(), List.of()), caller("192.168.1.1")));
        assertEquals(Set.of("readers"), model.mapSecurityRoles(new User("bob", List.of(), List.of()), null));
    }

    @Test
    void mapsByBackendRole() throws Exception {
        // "?" stands for exactly one character: team-ab is no match.
        final User user = new User("carol", List.of("team-ab", "team-a"), List.of());
        // One matching backend role is enough: team-a matches team-? even though the user's other
        // backend role does not.
        assertEquals(Set.of("writers"), model.mapSecurityRoles(user, caller("192.168.1.1")));
    }

    @Test
    void mapsByCallerHost() throws Exception {
        final User user = new User("dave", List.of(), List.of());
        assertEquals(Set.of("local"), model.mapSecurityRoles(user, caller("10.0.3.4")));
        // Without a caller address, host mappings cannot apply.
        assertEquals(Set.of(), model.mapSecurityRoles(user, null));
    }

    @Test
    void addsTheUsersOwnSecurityRoles() throws Exception {
        final User user = new User("alina", List.of("team-x"), List.of("auditor"));
        assertEquals(Set.of("auditor", "readers", "writers", "local"), model.mapSecurityRoles(user, caller("10.0.0.1")));
    }

    @Test
    void userMatchingNoMappingGetsNoRole() throws Exception {
        final User user = new User("mallory", List.of("guests"), List.of());
        // The name, the backend role guests and the address each miss every pattern, so the set is
        // empty rather than null.
        assertEquals(Set.of(), model.mapSecurityRoles(user, caller("172.16.0.9")));
    }
}
