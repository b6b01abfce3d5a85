/*
 * Checks the node's HTTP front end. On first start the default security configuration is written
 * to the .security index, REST calls are checked against Basic credentials, and the enrollment
 * endpoint is reached without them. The node also answers 503 while no configuration is loaded.
 * One shared node serves every test except the 503 case, which starts its own node with default
 * init turned off so that its security index stays empty.
 */
package com.evrevio.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.test.TestNode;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.common.settings.Settings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityRestFilterTest {

    private static TestNode node;

    @BeforeAll
    static void startNode() throws Exception {
        node = TestNode.start();
    }

    @AfterAll
    static void stopNode() {
        node.close();
    }

    @Test
    void defaultConfigurationIsIndexedOnFirstStart() throws Exception {
        // Each configuration type is stored as its own document, whose id is the type's lower-case
        // name.
        for (final CType type : CType.values()) {
            final GetResponse doc = node.node().client().get(new GetRequest(".security", type.toLCString())).actionGet();
            assertTrue(doc.isExists(), type.toLCString());
        }
        final GetResponse users = node.node().client().get(new GetRequest(".security", "internalusers")).actionGet();
        // The document field holds the configuration as a JSON string, so it is parsed a second
        // time before the admin entry is read; the $2y$ prefix marks a bcrypt hash, not a plain
        // password.
        final JsonNode admin = DefaultObjectMapper.objectMapper.readTree((String) users.getSourceAsMap().get("internalusers")).get("admin");
        assertTrue(admin.get("hash").asText().startsWith("$2y$"));
        final GetResponse groups = node.node().client().get(new GetRequest(".security", "actiongroups")).actionGet();
        final JsonNode crud = DefaultObjectMapper.objectMapper.readTree((String) groups.getSourceAsMap().get("actiongroups")).get("crud");
        // The crud action group is compared as JSON text, so the check holds only for exactly read
        // then write, in that order.
        assertEquals("[\"read\",\"write\"]", crud.get("privileges").toString());
    }

    @Test
    void adminReachesThePluginAsCallerWithSuperuserMapped() throws Exception {
        final TestNode.Response account = node.request("GET", "/_security/account", "admin", "admin", null);
        assertEquals(200, account.status());
        assertEquals("admin", account.json().get("user_name").asText());
        assertTrue(account.json().get("roles").toString().contains("\"superuser\""), account.body());
    }

    @Test
    void badOrMissingCredentialsAreChallenged() throws Exception {
        // The three cases are a wrong password, an unknown user name, and no Authorization header
        // at all, since a null user makes request send none.
        for (final String[] credentials : new String[][] { { "admin", "wrong" }, { "nobody", "admin" }, { null, null } }) {
            final TestNode.Response refused = node.request("GET", "/_security/account", credentials[0], credentials[1], null);
            assertEquals(401, refused.status());
            // Each refusal must carry both a Basic challenge header and a JSON body whose status
            // field repeats 401.
            assertTrue(refused.headers().firstValue("WWW-Authenticate").orElse("").startsWith("Basic "));
            assertEquals(401, refused.json().get("status").asInt());
        }
    }

    @Test
    void enrollNodeIsNotAskedForCredentials() throws Exception {
        // The 401 comes from the enrollment handler (no X-API-TOKEN), not from authentication.
        final TestNode.Response enroll = node.request("POST", "/_cluster/enroll/node", Map.of(), null);
        assertEquals(401, enroll.status());
        assertTrue(enroll.body().contains("X-API-TOKEN"), enroll.body());
        // No challenge header means authentication never refused the call; the 401 came from the
        // handler itself.
        assertTrue(enroll.headers().firstValue("WWW-Authenticate").isEmpty());
    }

    @Test
    void answers503UntilTheConfigurationIsLoaded() throws Exception {
        // A fresh node's security index is empty, and without default init it stays so.
        try (TestNode empty = TestNode.start(Settings.builder().put("security.allow_default_init_securityindex", false).build())) {
            // The same admin credentials that return 200 on the shared node get 503 here, because
            // no configuration has been loaded.
            assertEquals(503, empty.request("GET", "/_security/account", "admin", "admin", null).status());
        }
    }
}
