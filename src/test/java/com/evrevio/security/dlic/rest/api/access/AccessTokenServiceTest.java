/*
 * Access tokens end to end through the example node: creation, search, rename and removal over
 * the REST API, and the enrolled node's token reused per enrollment token.
 */
package com.evrevio.security.dlic.rest.api.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.test.TestNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.easysearch.common.settings.Settings;
import org.easysearch.index.query.QueryBuilders;
import org.easysearch.node.ExampleNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tokens alpha, beta and gamma and the user carol are created once and shared by all tests;
 * later tokens such as delta use other descriptions, so searches on sample always match only these
 * three.
 */
class AccessTokenServiceTest {

    /**
     * Epoch seconds one hour after class load, so gamma's expiry lies in the future while the
     * refused request with 1000 lies far in the past.
     */
    private static final long EXPIRE_IN = Instant.now().getEpochSecond() + 3600;
    private static TestNode node;
    /**
     * Creation answers are kept because they are the only place the raw token value is seen.
     */
    private static TestNode.Response alpha;
    private static TestNode.Response beta;
    private static TestNode.Response gamma;
    private static TestNode.Response carol;

    @BeforeAll
    static void start() throws Exception {
        // Both roles are enabled, so carol has API access through api_role without being a
        // superuser.
        node = TestNode.start(Settings.builder().putList("security.restapi.roles_enabled", List.of("superuser", "api_role")).build());
        // alpha carries field security, a field mask and a document query given as a JSON string,
        // which the search test reads back.
        alpha = admin("POST", "/_security/access_token", "{\"name\":\"alpha\",\"description\":\"sample one\",\"cluster\":[\"cluster_monitor\"],"
            + "\"indices\":[{\"names\":[\"logs-*\"],\"privileges\":[\"read\"],\"field_security\":[\"message\"],"
            + "\"field_mask\":[\"client_ip\"],\"query\":\"{\\\"term\\\":{\\\"team\\\":\\\"a\\\"}}\"}]}");
        beta = admin("POST", "/_security/access_token", "{\"name\":\"beta\",\"description\":\"sample two\",\"cluster\":[\"cluster_monitor\"],"
            + "\"indices\":[{\"names\":[\"metrics\"],\"privileges\":[\"crud\"],\"field_security\":[\"host\"],\"field_mask\":[\"ip\"],"
            + "\"query\":\"{\\\"match_all\\\":{}}\"}]}");
        gamma = admin("POST", "/_security/access_token", "{\"name\":\"gamma\",\"description\":\"sample three\","
            + "\"indices\":[{\"names\":[\"logs\"],\"privileges\":[\"read\"]}],\"expire_in\":" + EXPIRE_IN + "}");
        // carol has API access (her role is enabled) but is no superuser.
        carol = admin("PUT", "/_security/user/carol", "{\"password\":\"carol-pass\",\"security_roles\":[\"api_role\"]}");
    }

    @AfterAll
    static void stop() {
        node.close();
    }

    @Test
    void createAnswersTheTokenOnceAndRefusesUnusableRequests() throws Exception {
        // Tokens are at least 40 characters long and unique; expire_in is null when none was
        // given, otherwise the given value is echoed back.
        assertEquals(200, alpha.status(), alpha.body());
        assertEquals(200, beta.status(), beta.body());
        assertEquals(200, gamma.status(), gamma.body());
        assertTrue(alpha.json().get("access_token").asText().length() >= 40);
        assertNotEquals(alpha.json().get("access_token"), beta.json().get("access_token"));
        assertTrue(alpha.json().get("expire_in").isNull());
        assertEquals(EXPIRE_IN, gamma.json().get("expire_in").asLong());

        // Refused: no name, permissions in place of cluster or indices, no privileges at all,
        // empty lists, an index entry without names, and an expiry in the past.
        for (final String body : List.of(
            "{\"description\":\"no name\",\"cluster\":[\"cluster_monitor\"]}",
            "{\"name\":\"old\",\"permissions\":[\"cluster_monitor\"]}",
            "{\"name\":\"nothing\"}",
            "{\"name\":\"empty\",\"cluster\":[],\"indices\":[]}",
            "{\"name\":\"nameless\",\"indices\":[{\"privileges\":[\"read\"]}]}",
            "{\"name\":\"past\",\"cluster\":[\"cluster_monitor\"],\"expire_in\":1000}")) {
            assertEquals(400, admin("POST", "/_security/access_token", body).status(), body);
        }

        // carol may search, not create.
        assertEquals(201, carol.status());
        // The search route needs API access only, while creation needs a superuser.
        assertEquals(200, node.request("GET", "/_security/access_token/search", "carol", "carol-pass", null).status());
        assertEquals(403, node.request("POST", "/_security/access_token", "carol", "carol-pass",
            "{\"name\":\"mine\",\"cluster\":[\"cluster_monitor\"]}").status());
    }

    @Test
    void searchCoversTokensOnlyAndNeverShowsTheSecret() throws Exception {
        // The name parameter selects a single token.
        final TestNode.Response byName = admin("GET", "/_security/access_token/search?name=alpha", null);
        assertEquals(200, byName.status(), byName.body());
        final JsonNode hits = byName.json().get("hits").get("hits");
        assertEquals(1, hits.size());
        final JsonNode source = hits.get(0).get("_source");
        assertTrue(hits.get(0).get("_id").asText().length() > 0);
        assertEquals("sample one", source.get("description").asText());
        assertEquals("cluster_monitor", source.get("cluster").get(0).asText());
        assertEquals("client_ip", source.get("indices").get(0).get("field_mask").get(0).asText());
        assertTrue(source.has("expire_in"));
        final String token = alpha.json().get("access_token").asText();
        // Neither the raw token, its SHA-256 digest in URL-safe Base64, nor the word hash may
        // appear in the answer.
        assertFalse(byName.body().contains(token));
        assertFalse(byName.body().contains(sha256(token)));
        assertFalse(byName.body().contains("hash"));

        // The query may also be given as a query string.
        assertEquals(List.of("beta"), names(search("{\"query\":\"name:beta\"}")));
        final String sample = "{\"query\":{\"match\":{\"description\":\"sample\"}},";
        // Sorting accepts both the plain order string and the object form with order.
        assertEquals(List.of("alpha", "beta", "gamma"), names(search(sample + "\"sort\":[{\"name\":\"asc\"}]}")));
        assertEquals(List.of("gamma", "beta", "alpha"), names(search(sample + "\"sort\":[{\"name\":\"desc\"}]}")));
        assertEquals(List.of("alpha", "beta", "gamma"), names(search(sample + "\"sort\":[{\"name\":{\"order\":\"asc\"}}]}")));
        // Skipping one and taking one of the three sorted tokens leaves only beta, yet the total
        // still counts all three.
        final JsonNode page = search(sample + "\"sort\":[{\"name\":\"asc\"}],\"from\":1,\"size\":1}");
        assertEquals(List.of("beta"), names(page));
        assertEquals(3, page.get("hits").get("total").get("value").asInt());
        // The configuration documents beside the tokens hold "admin"; the search must not reach them.
        assertEquals(0, search("{\"query\":\"*admin*\"}").get("hits").get("total").get("value").asInt());
        // A body that is not JSON is refused with 400.
        assertEquals(400, admin("POST", "/_security/access_token/search", "not json").status());
    }

    @Test
    void putRenamesAndDeleteRemovesKnownTokensOnly() throws Exception {
        assertEquals(200, admin("POST", "/_security/access_token",
            "{\"name\":\"delta\",\"description\":\"temporary\",\"cluster\":[\"cluster_monitor\"]}").status());
        // The document id found by search is the handle for update and delete.
        final String id = search("{\"query\":\"name:delta\"}").get("hits").get("hits").get(0).get("_id").asText();
        final String path = "/_security/access_token/" + id;
        // Like creation, changing or removing a token takes a superuser.
        assertEquals(403, node.request("PUT", path, "carol", "carol-pass", "{\"name\":\"mine\",\"cluster\":[\"*\"]}").status());
        assertEquals(403, node.request("DELETE", path, "carol", "carol-pass", null).status());
        // The update carries only a new name; the id stays the same.
        assertEquals(200, admin("PUT", path, "{\"name\":\"epsilon\"}").status());
        final JsonNode renamed = search("{\"query\":\"name:epsilon\"}").get("hits").get("hits");
        assertEquals(id, renamed.get(0).get("_id").asText());
        // What the update leaves out stays as it was.
        assertEquals("temporary", renamed.get(0).get("_source").get("description").asText());
        assertEquals(0, search("{\"query\":\"name:delta\"}").get("hits").get("hits").size());

        assertEquals(200, admin("DELETE", path, null).status());
        assertEquals(0, search("{\"query\":\"name:epsilon\"}").get("hits").get("hits").size());
        // Once deleted, the id answers 404 to both update and delete.
        assertEquals(404, admin("PUT", path, "{\"name\":\"zeta\"}").status());
        assertEquals(404, admin("DELETE", path, null).status());
        // A configuration document of the same index is no token.
        assertEquals(404, admin("DELETE", "/_security/access_token/internalusers", null).status());
        // The admin user must still be readable, proving the refused delete left the configuration
        // alone.
        assertEquals(200, admin("GET", "/_security/user/admin", null).status());
    }

    @Test
    void enrolledNodeGetsTheSameTokenPerEnrollmentTokenWhileItLasts() {
        final ExampleNode example = node.node();
        // The service is built directly on the node's client, settings and thread pool, with null
        // as its last argument.
        final AccessTokenService service = new AccessTokenService(example.settings(), example.client(), example.threadPool(), null);
        // The same enrollment token with a live lifetime returns the same access token, while
        // another enrollment token gets a different one.
        final String first = service.getOrCreateEnrollNodeToken("enroll-a", 3600).getAccessToken();
        assertEquals(first, service.getOrCreateEnrollNodeToken("enroll-a", 3600).getAccessToken());
        assertNotEquals(first, service.getOrCreateEnrollNodeToken("enroll-b", 3600).getAccessToken());
        // A lapsed one is replaced.
        final String lapsed = service.getOrCreateEnrollNodeToken("enroll-c", 0).getAccessToken();
        assertNotEquals(lapsed, service.getOrCreateEnrollNodeToken("enroll-c", 0).getAccessToken());
        // The raw value kept for reuse stays out of the token search.
        assertEquals(0, service.search(QueryBuilders.queryStringQuery("*" + first.toLowerCase() + "*"), 0, 10, List.of())
            .getHits().getTotalHits());
    }

    private static TestNode.Response admin(final String method, final String path, final String body) throws Exception {
        return node.request(method, path, "admin", "admin", body);
    }

    /**
     * Posts a search as admin, fails the test with the body as message unless the answer is 200,
     * and returns the JSON.
     */
    private static JsonNode search(final String body) throws Exception {
        final TestNode.Response response = admin("POST", "/_security/access_token/search", body);
        assertEquals(200, response.status(), response.body());
        return response.json();
    }

    /**
     * Reads each hit's name in hit order, so callers can check sorting and paging.
     */
    private static List<String> names(final JsonNode response) {
        final List<String> names = new ArrayList<>();
        response.get("hits").get("hits").forEach(hit -> names.add(hit.get("_source").get("name").asText()));
        return names;
    }

    /**
     * Hashes the token's UTF-8 bytes with SHA-256 and encodes them as URL-safe Base64 without
     * padding, so the test can check that no such digest appears in search results.
     */
    private static String sha256(final String value) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
