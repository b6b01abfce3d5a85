/*
 * The security REST API handlers end to end through the example node: configuration routes,
 * internal users and their passwords, the detailed privilege catalog, cache flush and validation,
 * and who may use which route.
 */
package com.evrevio.security.dlic.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.test.TestNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.common.settings.Settings;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One node is started for the whole class and every test shares it, so entries one test creates,
 * such as bob, carol or h4_direct, stay visible to the others and names are kept distinct to avoid
 * clashes.
 */
class SecurityRestApiTest {

    /**
     * Listed under admin_dn at start-up; the access test also creates an internal user with
     * exactly this name to show that the listed name alone grants API access.
     */
    private static final String ADMIN_DN = "CN=opsadmin,O=Sample";
    private static TestNode node;

    @BeforeAll
    static void start() throws Exception {
        // Two settings drive the access checks: holding api_role grants API access, and ADMIN_DN
        // is named as an admin DN.
        node = TestNode.start(Settings.builder()
            .putList("security.restapi.roles_enabled", List.of("api_role"))
            .putList("security.authcz.admin_dn", List.of(ADMIN_DN))
            .build());
    }

    @AfterAll
    static void stop() {
        node.close();
    }

    @Test
    void configRoutesListReadCreateReplaceAndDelete() throws Exception {
        // Insertion order is kept so the routes run in the listed order; each value is a minimal
        // body the route accepts as one entry.
        final Map<String, String> routes = new LinkedHashMap<>();
        routes.put("/_security/role", "{\"cluster\":[\"cluster_monitor\"]}");
        routes.put("/_security/role_mapping", "{\"users\":[\"nobody\"]}");
        routes.put("/_security/privilege", "{\"privileges\":[\"indices:data/read/get\"]}");
        routes.put("/_security/nodesdn", "{\"nodes_dn\":[\"CN=node\"]}");
        routes.put("/_security/whitelist", "{\"enabled\":false}");
        routes.put("/_security/audit", "{\"enabled\":true}");
        routes.put("/_security/config", "{\"description\":\"x\"}");
        // Each route goes through a full cycle under the same entry name, and each assertion
        // carries the path so a failure names the route.
        for (final Map.Entry<String, String> route : routes.entrySet()) {
            final String path = route.getKey() + "/h4_entry";
            // The first PUT creates the entry (201), and the identical second PUT replaces it
            // (200).
            assertEquals(201, admin("PUT", path, route.getValue()).status(), path);
            assertEquals(200, admin("PUT", path, route.getValue()).status(), path);
            assertTrue(admin("GET", route.getKey(), null).json().has("h4_entry"), path);
            // Reading one entry answers an object holding only that entry, keyed by its name.
            final JsonNode one = admin("GET", path, null).json();
            assertEquals(1, one.size(), path);
            assertTrue(one.get("h4_entry").isObject(), path);
            assertEquals(200, admin("DELETE", path, null).status(), path);
            // After a delete, both a read and a second delete of the same name answer 404.
            assertEquals(404, admin("GET", path, null).status(), path);
            assertEquals(404, admin("DELETE", path, null).status(), path);
        }
        // Text that is not JSON, a JSON array instead of an object, and a missing body are each
        // refused with 400.
        assertEquals(400, admin("PUT", "/_security/role/bad", "not json").status());
        assertEquals(400, admin("PUT", "/_security/role/bad", "[1]").status());
        assertEquals(400, admin("PUT", "/_security/role/bad", null).status());
        // An entry that does not fit the type's entry class
        assertEquals(400, admin("PUT", "/_security/role_mapping/bad", "{\"nope\":1}").status());
        // The enrollment route also answers 400 to a body whose only key is other.
        assertEquals(400, admin("POST", "/_cluster/enroll/token", "{\"other\":\"2h\"}").status());
    }

    @Test
    void usersKeepOnlyHashesAndServeEveryCallerAboutItself() throws Exception {
        // Creates bob with backend role dev; later steps depend on this password and role.
        assertEquals(201, admin("PUT", "/_security/user/bob", "{\"password\":\"bob-pass-1\",\"backend_roles\":[\"dev\"]}").status());
        // Both the list and the single read must show the backend role but no hash or password
        // field, no text beginning with $2, and no part of the plain password.
        for (final String path : List.of("/_security/user", "/_security/user/bob")) {
            final String body = admin("GET", path, null).body();
            assertTrue(body.contains("\"dev\""), body);
            assertFalse(body.contains("\"hash\"") || body.contains("\"password\"") || body.contains("$2") || body.contains("bob-pass"), body);
        }
        // The account route answers about the authenticated caller, not about a named user.
        JsonNode account = node.request("GET", "/_security/account", "bob", "bob-pass-1", null).json();
        assertEquals("bob", account.get("user_name").asText());
        assertEquals("[\"dev\"]", account.get("backend_roles").toString());

        // A replace without a password keeps the stored hash.
        assertEquals(200, admin("PUT", "/_security/user/bob", "{\"backend_roles\":[\"ops\"]}").status());
        // Logging in with the original password after the replace is what shows the hash survived;
        // the answer already carries the new role.
        account = node.request("POST", "/_security/authtoken", "bob", "bob-pass-1", null).json();
        assertEquals("bob", account.get("user_name").asText());
        assertEquals("[\"ops\"]", account.get("backend_roles").toString());

        // bob has no API access, yet answers about himself are served.
        assertEquals(403, node.request("GET", "/_security/role", "bob", "bob-pass-1", null).status());
        final JsonNode info = node.request("GET", "/_security/permissionsinfo", "bob", "bob-pass-1", null).json();
        assertEquals("bob", info.get("user_name").asText());
        assertFalse(info.get("has_api_access").asBoolean());

        // The refused changes come first while the password is still bob-pass-1: a wrong
        // current_password gives 403, a missing one gives 400.
        assertEquals(403, node.request("PUT", "/_security/account", "bob", "bob-pass-1",
            "{\"current_password\":\"wrong\",\"password\":\"bob-pass-2\"}").status());
        assertEquals(400, node.request("PUT", "/_security/account", "bob", "bob-pass-1", "{\"password\":\"bob-pass-2\"}").status());
        assertEquals(200, node.request("PUT", "/_security/account", "bob", "bob-pass-1",
            "{\"current_password\":\"bob-pass-1\",\"password\":\"bob-pass-2\"}").status());
        // After the change the old password fails authentication (401) and the new one works.
        assertEquals(401, node.request("GET", "/_security/account", "bob", "bob-pass-1", null).status());
        assertEquals(200, node.request("GET", "/_security/account", "bob", "bob-pass-2", null).status());
    }

    @Test
    void apiAccessByAdminDnSuperuserOrEnabledRole() throws Exception {
        // carol gets API access only through the enabled role api_role.
        admin("PUT", "/_security/user/carol", "{\"password\":\"carol-pass\",\"security_roles\":[\"api_role\"]}");
        admin("PUT", "/_security/user/" + ADMIN_DN, "{\"password\":\"dn-pass\"}");
        // Three callers reach API access by different paths: admin as superuser, carol through the
        // role, and the user named ADMIN_DN through admin_dn.
        for (final String[] caller : List.of(new String[] {"admin", "admin"}, new String[] {"carol", "carol-pass"},
            new String[] {ADMIN_DN, "dn-pass"})) {
            final JsonNode info = node.request("GET", "/_security/permissionsinfo", caller[0], caller[1], null).json();
            assertTrue(info.get("has_api_access").asBoolean(), caller[0]);
            assertEquals(200, node.request("GET", "/_security/role", caller[0], caller[1], null).status(), caller[0]);
        }
        assertTrue(admin("GET", "/_security/permissionsinfo", null).json().get("roles").toString().contains("\"superuser\""));
    }

    @Test
    void detailedCatalogListsClusterAndIndexActionsApart() throws Exception {
        // h4_inner mixes a custom index action with an internal action and a search action
        // carrying a bracketed phase suffix.
        admin("PUT", "/_security/privilege/h4_inner",
            "{\"privileges\":[\"indices:data/read/h4_custom\",\"internal:h4/hidden\",\"indices:data/read/search[phase/query]\"]}");
        // h4_outer nests h4_inner by name beside a cluster action, so the catalog must expand
        // nested groups.
        admin("PUT", "/_security/privilege/h4_outer", "{\"privileges\":[\"h4_inner\",\"cluster:admin/h4_custom\"]}");
        final JsonNode catalog = admin("GET", "/_security/privilege/_detailed", null).json();
        final List<String> cluster = strings(catalog.get("cluster").get("actions"));
        final List<String> index = strings(catalog.get("index").get("actions"));
        // Each list must already be sorted.
        assertEquals(cluster.stream().sorted().toList(), cluster);
        assertEquals(index.stream().sorted().toList(), index);
        // Configured, nested, and registered on the node client only (the template action).
        assertTrue(cluster.containsAll(List.of("cluster:admin/h4_custom", "cluster:monitor/state", "indices:admin/index_template/put")), cluster.toString());
        assertTrue(index.containsAll(List.of("indices:data/read/h4_custom", "indices:data/read/search", "indices:data/write/index")), index.toString());
        // The index list holds only actions starting with indices:, while the cluster list may
        // still hold one of those, such as the template action.
        assertTrue(index.stream().allMatch(a -> a.startsWith("indices:")), index.toString());
        // Internal actions, bracketed sub-actions and group names such as h4_inner or read must
        // appear in neither list.
        for (final String left : List.of("internal:h4/hidden", "indices:data/read/search[phase/query]", "h4_inner", "read")) {
            assertFalse(cluster.contains(left) || index.contains(left), left);
        }
    }

    @Test
    void directIndexChangeNeedsCacheFlushAndValidateReportsEachType() throws Exception {
        // The whole roles document is read, extended by one entry and written back, because a
        // write replaces the type's entire document.
        final ObjectNode roles = (ObjectNode) admin("GET", "/_security/role", null).json();
        roles.putObject("h4_direct").put("description", "written straight into the index");
        writeConfigDocument("roles", roles.toString());
        // The REST view still serves the cached configuration until the cache is flushed.
        assertEquals(404, admin("GET", "/_security/role/h4_direct", null).status());
        assertEquals(200, admin("DELETE", "/_security/cache", null).status());
        assertEquals(200, admin("GET", "/_security/role/h4_direct", null).status());

        // A nodesdn document that is not valid JSON is written to make validation fail for one
        // type.
        writeConfigDocument("nodesdn", "{broken");
        try {
            final JsonNode report = admin("GET", "/_security/validate", null).json();
            // The report holds one entry per configuration type, eight in all, each with a valid
            // flag and, when invalid, an error.
            assertEquals(8, report.size());
            assertFalse(report.get("nodesdn").get("valid").asBoolean());
            assertTrue(report.get("nodesdn").has("error"));
            assertTrue(report.get("roles").get("valid").asBoolean());
        } finally {
            // Restored in finally so later tests on the shared node do not meet the broken
            // document.
            writeConfigDocument("nodesdn", "{}");
        }
    }

    /**
     * Sends the request as admin with password admin, the superuser the tests rely on.
     */
    private static TestNode.Response admin(final String method, final String path, final String body) throws Exception {
        return node.request(method, path, "admin", "admin", body);
    }

    /**
     * Collects the text of each array element in order.
     */
    private static List<String> strings(final JsonNode array) {
        final List<String> values = new ArrayList<>();
        array.forEach(v -> values.add(v.asText()));
        return values;
    }

    /**
     * Writes a type's document as the repository does, bypassing it and its cache.
     */
    private static void writeConfigDocument(final String type, final String json) throws Exception {
        // Stores the JSON text under the type's own key in the document whose id is the type; the
        // immediate refresh lets the next read see it.
        node.asConfigRequest(() -> node.node().client().index(new IndexRequest(".security").id(type).source(Map.of(type, json))
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)).actionGet());
    }
}
