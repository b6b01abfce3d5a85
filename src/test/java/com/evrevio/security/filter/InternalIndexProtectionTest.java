/*
 * Internal index protection as the node applies it: actions run through the node's client with a
 * logged-in user in the thread context, the way the host runs a REST caller's actions.
 */
package com.evrevio.security.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.test.TestNode;
import com.evrevio.security.user.User;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.easysearch.EasysearchSecurityException;
import org.easysearch.action.admin.cluster.state.ClusterStateRequest;
import org.easysearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.block.ClusterBlock;
import org.easysearch.cluster.block.ClusterBlocks;
import org.easysearch.cluster.metadata.ComposableIndexTemplate;
import org.easysearch.cluster.metadata.DataStream;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.rest.RestStatus;
import org.easysearch.search.SearchHit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * These tests share one node, seeded once with a plain index, two protected indices and the audit
 * data stream. Each test runs searches through as with a chosen user and headers, then checks
 * either which indices the hits came from or that the search was refused with FORBIDDEN.
 */
class InternalIndexProtectionTest {

    /**
     * This user has no backend roles and no own security roles, so it holds neither superuser nor
     * the configured auditor role.
     */
    private static final User PLAIN = new User("alice", List.of(), List.of());
    /**
     * Name of the first backing index of the audit_log data stream that write creates; hits from
     * the stream report this index, not the stream name.
     */
    private static final String BACKING = ".ds-audit_log-000001";

    /**
     * Static so the BeforeAll data is written once. The read-only block that one test adds to
     * .match_rules stays on this node for every later test.
     */
    private static TestNode node;

    @BeforeAll
    static void startNode() throws Exception {
        // Grants the auditor role access to audit data; the audit test's second user holds only
        // that role.
        node = TestNode.start(Settings.builder().putList("security.audit.index_allowed_roles", List.of("auditor")).build());
        // Seeds one document per index; audit_log becomes a data stream, so searches on it return
        // BACKING.
        for (String index : List.of("logs", ".match_rules", ".model_provider", "audit_log")) {
            write(node, index);
        }
    }

    @AfterAll
    static void stopNode() {
        node.close();
    }

    @Test
    void protectedIndicesAloneAreRefusedAndMixedRequestsNarrowed() throws Exception {
        // A protected index named on its own is refused outright, while in a mixed list it is
        // dropped and only logs is searched.
        assertRefused(node, PLAIN, Map.of(), ".match_rules");
        assertRefused(node, PLAIN, Map.of(), ".model_provider");
        assertEquals(Set.of("logs"), search(node, PLAIN, Map.of(), "logs", ".match_rules"));
        // "*" expands to every index, but the protected ones, including the audit stream and its
        // backing index, are removed from the expansion.
        final Set<String> all = search(node, PLAIN, Map.of(), "*");
        assertTrue(all.contains("logs"), all.toString());
        for (String hidden : List.of(".match_rules", ".model_provider", "audit_log", BACKING)) {
            assertFalse(all.contains(hidden), all.toString());
        }
        // A remote expression names another cluster's index, so only the local name is removed.
        final SearchRequest remote = new SearchRequest("other:.match_rules", ".match_rules");
        // The outcome is captured rather than thrown, so the test can require that whatever
        // happens to the remote name, the call is not refused for the local protected index.
        final Exception failure = as(node, PLAIN, Map.of(), () -> {
            try {
                node.node().client().search(remote).actionGet();
                return null;
            } catch (RuntimeException e) {
                return e;
            }
        });
        assertFalse(failure instanceof EasysearchSecurityException, String.valueOf(failure));
        // The filter rewrites the request object in place, which is why the original request's
        // index list can be checked after the call.
        assertEquals(List.of("other:.match_rules"), List.of(remote.indices()));
    }

    @Test
    void markerHeadersOpenOnlyTheirOwnIndex() throws Exception {
        // Each marker header opens only the index it names; the other protected index stays
        // refused in the same context.
        final Map<String, String> rules = Map.of("_security_rules_index_access", "true");
        assertEquals(Set.of(".match_rules"), search(node, PLAIN, rules, ".match_rules"));
        assertRefused(node, PLAIN, rules, ".model_provider");
        final Map<String, String> models = Map.of("_security_model_provider_index_access", "true");
        assertEquals(Set.of(".model_provider"), search(node, PLAIN, models, ".model_provider"));
        assertRefused(node, PLAIN, models, ".match_rules");
        // The conf marker opens every protected name at once, and audit_log answers from its
        // backing index.
        final Set<String> conf = search(node, PLAIN, Map.of("_security_conf_request", "true"), ".match_rules", ".model_provider", "audit_log");
        assertEquals(Set.of(".match_rules", ".model_provider", BACKING), conf);
    }

    @Test
    void auditDataIsOpenToSuperuserAndAllowedRolesOnly() throws Exception {
        // Both the stream name and a pattern over its backing indices are refused to the plain
        // user.
        assertRefused(node, PLAIN, Map.of(), "audit_log");
        assertRefused(node, PLAIN, Map.of(), ".ds-audit_log-*");
        // The first user holds no roles of its own and is expected to reach the data as superuser
        // through the node's mappings; the second holds the auditor role directly.
        for (User user : List.of(new User("admin", List.of(), List.of()), new User("carol", List.of(), List.of("auditor")))) {
            final String marker = as(node, user, Map.of(), () -> {
                // The second search in the same context shows that the marker is put only once.
                assertEquals(Set.of(BACKING), hitIndices(node, new SearchRequest("audit_log")));
                assertEquals(Set.of(BACKING), hitIndices(node, new SearchRequest(".ds-audit_log-*")));
                // The header is read inside the call, before as closes the stash and restores the
                // previous context.
                return node.node().threadPool().getThreadContext().getHeader("_security_audit_index_access");
            });
            assertEquals("true", marker, user.getName());
        }
        // For a plain user searching an unprotected index, no audit marker is set, so the header
        // is null.
        assertNull(as(node, PLAIN, Map.of(), () -> {
            hitIndices(node, new SearchRequest("logs"));
            return node.node().threadPool().getThreadContext().getHeader("_security_audit_index_access");
        }));
    }

    @Test
    void clusterStateShownToUsersLacksProtectedIndices() throws Exception {
        // Adds a block on .match_rules to the node's own state, so the test can check that index
        // blocks are filtered from the copy users see, alongside metadata and routing.
        node.node().clusterService().updateState(state -> ClusterState.builder(state)
            .blocks(ClusterBlocks.builder().blocks(state.blocks())
                .addIndexBlock(".match_rules", new ClusterBlock(8, "read-only", RestStatus.FORBIDDEN)).build())
            .build());
        // The state returned to the plain user is the filtered copy, while own, read straight from
        // the cluster service, stays complete.
        final ClusterState shown = as(node, PLAIN, Map.of(),
            () -> node.node().client().admin().cluster().state(new ClusterStateRequest()).actionGet().getState());
        final ClusterState own = node.node().clusterService().state();
        for (String name : List.of(".match_rules", ".model_provider", BACKING)) {
            assertTrue(own.metadata().hasIndex(name) && own.routingTable().hasIndex(name), name);
            assertFalse(shown.metadata().hasIndex(name) || shown.routingTable().hasIndex(name), name);
        }
        assertTrue(own.metadata().dataStreams().containsKey("audit_log"));
        assertFalse(shown.metadata().dataStreams().containsKey("audit_log"));
        assertTrue(own.blocks().indices().containsKey(".match_rules"));
        assertFalse(shown.blocks().indices().containsKey(".match_rules"));
        assertTrue(shown.metadata().hasIndex("logs") && shown.routingTable().hasIndex("logs"));

        // Another stream whose name only starts with audit_log- keeps its backing index.
        try (TestNode fresh = TestNode.start()) {
            // The template is put in a configuration-request context with no user, in a fresh
            // node, so the shared node's streams are not touched.
            fresh.asConfigRequest(() -> fresh.node().client().execute(PutComposableIndexTemplateAction.INSTANCE,
                new PutComposableIndexTemplateAction.Request("old_audit").indexTemplate(new ComposableIndexTemplate(List.of("audit_log-*"),
                    null, null, 100L, null, null, new ComposableIndexTemplate.DataStreamTemplate(new DataStream.TimestampField("@timestamp")))))
                .actionGet());
            // The write creates the audit_log-old stream, whose first backing index is checked
            // below.
            write(fresh, "audit_log-old");
            final ClusterState other = as(fresh, PLAIN, Map.of(),
                () -> fresh.node().client().admin().cluster().state(new ClusterStateRequest()).actionGet().getState());
            assertTrue(other.metadata().dataStreams().containsKey("audit_log-old"));
            assertTrue(other.metadata().hasIndex(".ds-audit_log-old-000001") && other.routingTable().hasIndex(".ds-audit_log-old-000001"));
        }
    }

    @Test
    void namesThatDoNotExistYetAndConfiguredAuditPatternsAreProtected() throws Exception {
        // A fresh node without the security index, so that only the indices made here exist.
        try (TestNode fresh = TestNode.start(Settings.builder()
            .put("security.allow_default_init_securityindex", false)
            .putList("security.audit.index_patterns", List.of("secret_audit*"))
            .build())) {
            // Nothing matching .match* exists on this node, yet the pattern is refused, so
            // protection goes by name, not by the indices present.
            assertRefused(fresh, PLAIN, Map.of(), ".match*");
            write(fresh, "secret_audit_1");
            // The configured pattern secret_audit* extends protection to this newly written index.
            assertRefused(fresh, PLAIN, Map.of(), "secret_audit_1");
            // Only protected data exists, so "*" is refused rather than widened to all indices.
            assertRefused(fresh, PLAIN, Map.of(), "*");
            // With the audit patterns set to secret_audit*, the plain user reads audit_log's
            // backing index on this node.
            write(fresh, "audit_log");
            assertEquals(Set.of(BACKING), search(fresh, PLAIN, Map.of(), "audit_log"));
        }
    }

    /**
     * Indexes one document as a configuration request with no user, so protected indices can be
     * written. The refresh policy makes the document visible to the next search.
     */
    private static void write(final TestNode target, final String index) throws Exception {
        // For audit_log it first polls up to 100 times, 50 ms apart (about five seconds), for the
        // audit template; if the template is still missing, the write goes ahead anyway.
        if ("audit_log".equals(index)) {
            // The audit template is put once the node has started; the write then makes the data stream.
            for (int i = 0; i < 100 && !target.node().clusterService().state().metadata().templatesV2().containsKey("audit_log_template"); i++) {
                Thread.sleep(50);
            }
        }
        // A null user means no user transient is set; only the conf marker header is put.
        as(target, null, Map.of("_security_conf_request", "true"), () -> target.node().client()
            .index(new IndexRequest(index).source(Map.of("@timestamp", "2024-01-01T00:00:00Z", "msg", index))
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)).actionGet());
    }

    private static Set<String> search(final TestNode target, final User user, final Map<String, String> headers, final String... indices)
        throws Exception {
        return as(target, user, headers, () -> hitIndices(target, new SearchRequest(indices)));
    }

    /**
     * The index name doubles as the failure message, so a failing loop iteration shows which index
     * was not refused.
     */
    private static void assertRefused(final TestNode target, final User user, final Map<String, String> headers, final String index) {
        final EasysearchSecurityException e = assertThrows(EasysearchSecurityException.class,
            () -> search(target, user, headers, index), index);
        assertEquals(RestStatus.FORBIDDEN, e.status());
    }

    /**
     * A TreeSet collapses duplicate index names and keeps an ordered output for failure messages;
     * it covers only the hits that the response returns.
     */
    private static Set<String> hitIndices(final TestNode target, final SearchRequest request) {
        final Set<String> indices = new TreeSet<>();
        for (SearchHit hit : target.node().client().search(request).actionGet().getHits().getHits()) {
            indices.add(hit.getIndex());
        }
        return indices;
    }

    // Runs the call on a clean thread context holding the caller, as the host does for a logged-in user.
    private static <T> T as(final TestNode target, final User user, final Map<String, String> headers, final Callable<T> call)
        throws Exception {
        final ThreadContext threadContext = target.node().threadPool().getThreadContext();
        // stashContext gives a clean context and restores the previous one when closed, so headers
        // and the user do not leak into the next call.
        try (ThreadContext.StoredContext ignore = threadContext.stashContext()) {
            headers.forEach(threadContext::putHeader);
            if (user != null) {
                // These transient keys carry the caller and its address, which the security code
                // reads as for a REST caller; the loopback address and port are fixed.
                threadContext.putTransient("_security_user", user);
                threadContext.putTransient("_security_remote_address", new TransportAddress(InetAddress.getLoopbackAddress(), 9200));
            }
            return call.call();
        }
    }
}
