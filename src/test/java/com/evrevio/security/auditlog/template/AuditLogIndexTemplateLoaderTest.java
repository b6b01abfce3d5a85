/*
 * The audit log index template as the node installs it once it has started, and the loader's
 * retry rules when a put fails.
 */
package com.evrevio.security.auditlog.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrevio.security.test.TestNode;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.easysearch.ResourceAlreadyExistsException;
import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.action.support.ActionFilterChain;
import org.easysearch.client.node.NodeClient;
import org.easysearch.cluster.metadata.ComposableIndexTemplate;
import org.easysearch.cluster.metadata.Template;
import org.easysearch.common.settings.Settings;
import org.easysearch.node.ExampleNode;
import org.easysearch.tasks.Task;
import org.junit.jupiter.api.Test;

class AuditLogIndexTemplateLoaderTest {

    private static final String NAME = "audit_log_template";
    private static final Settings INTERNAL = Settings.builder().put("security.audit.type", "internal").build();

    @Test
    void startedNodeHoldsTheTemplateFromTheResource() throws Exception {
        try (TestNode node = TestNode.start()) {
            final ComposableIndexTemplate installed = awaitTemplate(node.node());
            assertEquals(List.of("audit_log"), installed.indexPatterns());
            assertEquals(200L, installed.priority());
            assertEquals("@timestamp", installed.getDataStreamTemplate().getTimestampField().getName());
            final Template template = installed.template();
            assertEquals("1", template.settings().get("index.number_of_shards"));
            assertEquals("0", template.settings().get("index.number_of_replicas"));
            assertTrue(template.mappings().string().contains("\"audit_category\":{\"type\":\"keyword\"}"));
            assertEquals(Set.of("audit"), template.aliases().keySet());
        }
    }

    @Test
    void failedPutIsRetriedByALaterStartAndAnExistingTemplateCountsAsInstalled() throws Exception {
        try (TestNode node = TestNode.start(Settings.builder().put("security.audit.type", "debug").build())) {
            final ExampleNode host = node.node();
            // Without the internal sink the node puts no template.
            assertFalse(host.clusterService().state().metadata().templatesV2().containsKey(NAME));

            final FailingPuts failOnce = new FailingPuts(new IllegalStateException("no master"));
            final AuditLogIndexTemplateLoader retrying = loader(host, failOnce);
            retrying.start();
            failOnce.awaitAttempts(1);
            assertFalse(host.clusterService().state().metadata().templatesV2().containsKey(NAME));
            retrying.start();
            failOnce.awaitAttempts(2);
            assertTrue(host.clusterService().state().metadata().templatesV2().containsKey(NAME));

            final FailingPuts exists = new FailingPuts(new RuntimeException(new ResourceAlreadyExistsException("[{}] exists", NAME)));
            final AuditLogIndexTemplateLoader existing = loader(host, exists);
            existing.start();
            exists.awaitAttempts(1);
            existing.start();
            Thread.sleep(500);
            assertEquals(1, exists.attempts.get());
        }
    }

    private static AuditLogIndexTemplateLoader loader(final ExampleNode host, final ActionFilter filter) {
        final NodeClient client = new NodeClient(INTERNAL, host.threadPool(), host.clusterService());
        client.setActionFilters(List.of(filter));
        return new AuditLogIndexTemplateLoader(client, host.threadPool(), host.clusterService(), INTERNAL);
    }

    private static ComposableIndexTemplate awaitTemplate(final ExampleNode host) throws InterruptedException {
        for (int i = 0; i < 100 && !host.clusterService().state().metadata().templatesV2().containsKey(NAME); i++) {
            Thread.sleep(50);
        }
        return host.clusterService().state().metadata().templatesV2().get(NAME);
    }

    /** Fails the first put with the given exception and lets later ones through. */
    private static final class FailingPuts implements ActionFilter {
        private final Exception failure;
        private final AtomicInteger attempts = new AtomicInteger();

        FailingPuts(final Exception failure) {
            this.failure = failure;
        }

        @Override
        public int order() {
            return 0;
        }

        @Override
        public <Request extends ActionRequest, Response extends ActionResponse> void apply(final Task task, final String action,
            final Request request, final ActionListener<Response> listener, final ActionFilterChain<Request, Response> chain) {
            if (attempts.get() == 0) {
                listener.onFailure(failure);
            } else {
                chain.proceed(task, action, request, listener);
            }
            // Counted after the listener has run, so a waiting test sees the loader's reaction.
            attempts.incrementAndGet();
        }

        void awaitAttempts(final int count) throws InterruptedException {
            for (int i = 0; i < 100 && attempts.get() < count; i++) {
                Thread.sleep(50);
            }
            assertEquals(count, attempts.get());
        }
    }
}
