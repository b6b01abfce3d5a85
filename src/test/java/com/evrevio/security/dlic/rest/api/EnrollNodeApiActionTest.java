/*
 * Node enrollment on the example node: tokens issued by POST /_cluster/enroll/token and the
 * bundle that POST /_cluster/enroll/node hands a joining node.
 */
package com.evrevio.security.dlic.rest.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.dlic.rest.api.enroll.EnrollTokenService;
import com.evrevio.security.test.TestNode;
import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.action.delete.DeleteRequest;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.action.support.ActionFilterChain;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.client.node.NodeClient;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.unit.TimeValue;
import org.easysearch.tasks.Task;
import org.easysearch.threadpool.Scheduler;
import org.easysearch.threadpool.ThreadPool;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EnrollNodeApiActionTest {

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
    void issuesTokensWithTheRequestedTimeout() throws Exception {
        final TestNode.Response issued = node.request("POST", "/_cluster/enroll/token", "admin", "admin", null);
        assertEquals(200, issued.status(), issued.body());
        final Instant expiresAt = Instant.parse(issued.json().get("expires_at").asText());
        assertTrue(Math.abs(Duration.between(Instant.now().plus(Duration.ofMinutes(30)), expiresAt).toSeconds()) < 60);

        final JsonNode payload = decode(issued.json().get("token").asText());
        final List<String> keys = new ArrayList<>();
        payload.fieldNames().forEachRemaining(keys::add);
        assertEquals(List.of("endpoint", "endpoints", "cluster_name", "cluster_uuid", "access_token", "issued_at", "expires_at", "scope"), keys);
        assertEquals("http://" + node.node().httpAddress(), payload.get("endpoints").get(0).asText());
        assertEquals(node.node().clusterService().state().metadata().clusterUUID(), payload.get("cluster_uuid").asText());
        assertEquals("enroll:node", payload.get("scope").asText());
        // Only the hash names the stored document; the raw token is nowhere in it.
        final String accessToken = payload.get("access_token").asText();
        final Map<String, Object> stored = node.asConfigRequest(() -> node.node().client()
            .get(new GetRequest(".security", "enroll_token_node_" + sha256(accessToken))).actionGet().getSourceAsMap());
        assertFalse(stored.toString().contains(accessToken));

        final TestNode.Response twoHours = node.request("POST", "/_cluster/enroll/token", "admin", "admin", "{\"timeout\":\"2h\"}");
        assertEquals(200, twoHours.status(), twoHours.body());
        final Instant later = Instant.parse(twoHours.json().get("expires_at").asText());
        assertTrue(Math.abs(Duration.between(Instant.now().plus(Duration.ofHours(2)), later).toSeconds()) < 60);

        for (String body : List.of("{\"timeout\":\"30s\"}", "{\"timeout\":\"25h\"}", "{\"timeout\":30}")) {
            final TestNode.Response refused = node.request("POST", "/_cluster/enroll/token", "admin", "admin", body);
            assertEquals(400, refused.status(), body);
            assertTrue(refused.body().contains("invalid_timeout"), refused.body());
        }
        assertEquals(400, node.request("POST", "/_cluster/enroll/token", "admin", "admin", "{\"ttl\":\"2h\"}").status());
    }

    @Test
    void enrollsANodeWithAValidToken() throws Exception {
        final String token = issueAccessToken();
        final TestNode.Response bundle = enroll(token);
        assertEquals(200, bundle.status(), bundle.body());
        final JsonNode json = bundle.json();
        assertEquals("easysearch", json.get("cluster_name").asText());
        assertEquals(node.node().clusterService().state().metadata().clusterUUID(), json.get("cluster_uuid").asText());
        assertTrue(json.get("security.ssl.transport.cert_file").asText().startsWith("-----BEGIN CERTIFICATE-----"));
        assertTrue(json.get("security.ssl.transport.key_file").asText().startsWith("-----BEGIN PRIVATE KEY-----"));
        assertTrue(json.get("security.ssl.transport.ca_file").asText().startsWith("-----BEGIN CERTIFICATE-----"));
        assertFalse(json.has("security.ssl.http_ca_file"));
        assertEquals("127.0.0.1:9300", json.get("seed_addresses").get(0).asText());
        assertEquals("security", json.get("plugins").get(0).asText());
        assertEquals(System.getProperty("java.version"), json.get("jdk").get("version").asText());
        assertEquals("green", json.get("health").get("status").asText());
        assertEquals(1, json.get("health").get("number_of_nodes").asInt());
        assertTrue(json.get("health").get("active_primary_shards").asInt() > 0);
        // The same enrollment token gives the same access token again.
        assertEquals(json.get("access_token").asText(), enroll(token).json().get("access_token").asText());

        assertEquals(401, enroll("unknown").status());
        assertEquals(401, node.request("POST", "/_cluster/enroll/node", Map.of(), null).status());
    }

    @Test
    void refusesExpiredAndForeignTokens() throws Exception {
        final String expired = "expired-token";
        storeToken(expired, "easysearch", node.node().clusterService().state().metadata().clusterUUID(), Instant.now().minusSeconds(5));
        final TestNode.Response gone = enroll(expired);
        assertEquals(410, gone.status(), gone.body());
        assertFalse(node.asConfigRequest(() -> node.node().client()
            .get(new GetRequest(".security", "enroll_token_node_" + sha256(expired))).actionGet().isExists()));

        final String foreign = "foreign-token";
        storeToken(foreign, "easysearch", "another-cluster-uuid", Instant.now().plusSeconds(600));
        assertEquals(400, enroll(foreign).status());
    }

    @Test
    void bundlesHttpMaterialWhenHttpTlsIsOn() throws Exception {
        try (TestNode tlsNode = TestNode.start(Settings.builder()
            .put("security.ssl.http.enabled", true)
            .put("security.ssl.http.tlcp.sign_certificate", "certs/sign.crt")
            .put("security.ssl.http.tlcp.sign_key", "certs/sign.key")
            .put("security.ssl.http.tlcp.enc_certificate", "certs/enc.crt")
            .put("security.ssl.http.tlcp.enc_key", "certs/enc.key")
            .put("security.ssl.http.tlcp.trusted_ca_certificate", "certs/ca.crt")
            .build())) {
            final TestNode.Response issued = tlsNode.request("POST", "/_cluster/enroll/token", "admin", "admin", null);
            final JsonNode payload = decode(issued.json().get("token").asText());
            assertTrue(payload.get("endpoint").asText().startsWith("https://"));
            final JsonNode json = tlsNode.request("POST", "/_cluster/enroll/node",
                Map.of("X-API-TOKEN", payload.get("access_token").asText()), null).json();
            assertTrue(json.get("security.ssl.http.enabled").asBoolean());
            assertTrue(json.get("security.ssl.http_ca_file").asText().startsWith("-----BEGIN CERTIFICATE-----"));
            assertTrue(json.get("security.ssl.http.cert_file").asText().startsWith("-----BEGIN CERTIFICATE-----"));
            assertTrue(json.get("security.ssl.http.key_file").asText().startsWith("-----BEGIN PRIVATE KEY-----"));
        }
    }

    @Test
    void cleanupTimerRemovesExpiredTokenDocuments() throws Exception {
        // Runs the service's own cleanup timer at a short interval instead of every ten minutes.
        final ThreadPool fastPool = new ThreadPool(Settings.EMPTY) {
            @Override
            public Scheduler.Cancellable scheduleWithFixedDelay(final Runnable command, final TimeValue interval, final String executor) {
                return super.scheduleWithFixedDelay(command, TimeValue.timeValueMillis(100), executor);
            }
        };
        final String uuid = node.node().clusterService().state().metadata().clusterUUID();
        storeToken("old-token", "easysearch", uuid, Instant.now().minusSeconds(60));
        storeToken("live-token", "easysearch", uuid, Instant.now().plusSeconds(600));
        try {
            new EnrollTokenService(node.node().settings(), node.node().client(), fastPool);
            final long deadline = System.currentTimeMillis() + 5000;
            while (exists("old-token") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertFalse(exists("old-token"));
            assertTrue(exists("live-token"));
        } finally {
            fastPool.shutdown();
        }
    }

    @Test
    void cleanupRoundThatCannotDeleteLeavesTheRestToTheNextRun() throws Exception {
        final List<Runnable> scheduled = new ArrayList<>();
        final ThreadPool capturing = new ThreadPool(Settings.EMPTY) {
            @Override
            public Scheduler.Cancellable scheduleWithFixedDelay(final Runnable command, final TimeValue interval, final String executor) {
                scheduled.add(command);
                return null;
            }
        };
        final AtomicInteger searches = new AtomicInteger();
        final NodeClient client = new NodeClient(node.node().settings(), capturing, node.node().clusterService());
        // Every delete fails; searches past the third fail too, so a loop that never stops ends here.
        client.setActionFilters(List.of(new ActionFilter() {
            @Override
            public int order() {
                return 0;
            }

            @Override
            public <Request extends ActionRequest, Response extends ActionResponse> void apply(final Task task, final String action,
                final Request request, final ActionListener<Response> listener, final ActionFilterChain<Request, Response> chain) {
                if (request instanceof DeleteRequest || (request instanceof SearchRequest && searches.incrementAndGet() > 3)) {
                    listener.onFailure(new IllegalStateException("shard not available"));
                } else {
                    chain.proceed(task, action, request, listener);
                }
            }
        }));
        try {
            for (int i = 0; i < 300; i++) {
                client.index(new IndexRequest(".security").id("enroll_token_node_" + i)
                    .source(Map.of("expires_at", Instant.now().minusSeconds(60).toEpochMilli()))).actionGet();
            }
            new EnrollTokenService(node.node().settings(), client, capturing);
            scheduled.get(0).run();
            assertEquals(1, searches.get());
        } finally {
            capturing.shutdown();
        }
    }

    private static String issueAccessToken() throws Exception {
        final TestNode.Response issued = node.request("POST", "/_cluster/enroll/token", "admin", "admin", null);
        return decode(issued.json().get("token").asText()).get("access_token").asText();
    }

    private static TestNode.Response enroll(final String token) throws Exception {
        return node.request("POST", "/_cluster/enroll/node", Map.of("X-API-TOKEN", token), null);
    }

    private static JsonNode decode(final String token) throws Exception {
        return DefaultObjectMapper.objectMapper.readTree(Base64.getDecoder().decode(token));
    }

    private static boolean exists(final String token) throws Exception {
        return node.asConfigRequest(() -> node.node().client()
            .get(new GetRequest(".security", "enroll_token_node_" + sha256(token))).actionGet().isExists());
    }

    // Writes a token document the way the service stores one: named by the token's hash.
    private static void storeToken(final String token, final String clusterName, final String clusterUuid, final Instant expiresAt)
        throws Exception {
        node.asConfigRequest(() -> node.node().client().index(new IndexRequest(".security")
            .id("enroll_token_node_" + sha256(token))
            .source(Map.of("cluster_name", clusterName, "cluster_uuid", clusterUuid, "scope", "enroll:node",
                "expires_at", expiresAt.toEpochMilli()))
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)).actionGet());
    }

    private static String sha256(final String token) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
