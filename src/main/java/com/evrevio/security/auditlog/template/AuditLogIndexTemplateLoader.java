/*
 * Installs a composable index template named audit_log_template from a bundled JSON resource, but
 * only when the setting security.audit.type is internal. start launches a generic-pool task that
 * polls the cluster state until no SERVICE_UNAVAILABLE global block remains, then builds the
 * request and sends it asynchronously. The JSON is parsed into a map, and helper methods pull out
 * index patterns, priority, settings, mappings, aliases and data stream options, with fixed
 * fallbacks where a key is absent. An atomic flag shared by the sending code and the response
 * listener keeps at most one installation attempt active, and it is cleared when an attempt fails.
 */
package com.evrevio.security.auditlog.template;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.ResourceAlreadyExistsException;
import org.easysearch.action.ActionListener;
import org.easysearch.action.admin.indices.template.put.PutComposableIndexTemplateAction;
import org.easysearch.action.support.master.AcknowledgedResponse;
import org.easysearch.client.Client;
import org.easysearch.cluster.ClusterState;
import org.easysearch.cluster.metadata.AliasMetadata;
import org.easysearch.cluster.metadata.ComposableIndexTemplate;
import org.easysearch.cluster.metadata.DataStream;
import org.easysearch.cluster.metadata.Template;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.bytes.BytesArray;
import org.easysearch.common.compress.CompressedXContent;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

/**
 * Installs the audit log index template into the cluster.
 *
 * This loader:
 *
 *   Reads the audit log template from the plugin resources
 *   Converts the JSON to a composable index template
 *   Sends it through the client with a stashed thread context marked as a security config request
 *   Installs the template only when the internal audit sink is configured
 *
 */
public class AuditLogIndexTemplateLoader {

    private static final Logger LOGGER = LogManager.getLogger(AuditLogIndexTemplateLoader.class);

    /**
     * Name under which the template is stored in the cluster; it is also repeated in every log
     * message about the install.
     */
    private static final String TEMPLATE_NAME = "audit_log_template";
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than
     * relative to this class's package.
     */
    private static final String TEMPLATE_RESOURCE_PATH = "/audit_log.json";

    /**
     * Used only to serialize the parsed mappings map back into a JSON string.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 10 * 60 * 1000 gives 600,000 ms; with a two-second poll, the wait loop runs roughly 300
     * times before giving up.
     */
    private static final long CLUSTER_READY_TIMEOUT_MILLIS = 10 * 60 * 1000L; // 10 minutes max wait
    private static final long POLL_INTERVAL_SECONDS = 2;

    private final Client client;
    private final ThreadPool threadPool;
    private final ClusterService clusterService;
    private final Settings settings;
    /**
     * Set to true before the request is sent. It stays true after an acknowledgement or an
     * already-exists failure, and it returns to false on any other failure so a later
     * installTemplateAsync call may try again.
     */
    private final AtomicBoolean templateInstalled = new AtomicBoolean(false);

    public AuditLogIndexTemplateLoader(final Client client,
                                       final ThreadPool threadPool,
                                       final ClusterService clusterService,
                                       final Settings settings) {
        this.client = client;
        this.threadPool = threadPool;
        this.clusterService = clusterService;
        this.settings = settings;
    }

    /**
     * Starts audit template installation. When the internal audit sink is enabled,
     * this waits for cluster state before installing the template.
     */
    public void start() {
        // Checked on the calling thread, so no background task is scheduled at all when the sink
        // type is not internal.
        if (!isInternalESSinkEnabled()) {
            LOGGER.debug("Audit log internal sink is not enabled, skipping index template installation");
            return;
        }

        LOGGER.info("Starting audit log index template loader");
        // Runs on the generic pool because waitForClusterReady blocks with sleeps for up to ten
        // minutes; any exception, including its timeout, only reaches the log.
        threadPool.generic().execute(() -> {
            try {
                waitForClusterReady();
                installTemplateAsync();
            }
            catch (final Exception e) {
                LOGGER.error("Audit log index template installation failed", e);
            }
        });
    }

    private void waitForClusterReady() {
        final long startTime = System.currentTimeMillis();

        // Readiness is tested before the timeout, so a cluster that becomes ready on the final
        // poll still proceeds. A null state and a state with a global block reporting
        // SERVICE_UNAVAILABLE both count as not ready.
        while (true) {
            final ClusterState state = clusterService.state();

            if (state == null) {
                LOGGER.debug("Waiting for ClusterState to be initialized...");
            }
            else if (!state.blocks().hasGlobalBlockWithStatus(RestStatus.SERVICE_UNAVAILABLE)) {
                LOGGER.info("Cluster is ready, proceeding with audit log template installation");
                return;
            }
            else {
                LOGGER.debug("Waiting for cluster to be available...");
            }

            if (System.currentTimeMillis() - startTime > CLUSTER_READY_TIMEOUT_MILLIS) {
                throw new IllegalStateException("Timeout waiting for cluster to become available");
            }

            // Checked before sleeping, so a thread that is already interrupted stops without
            // waiting another interval.
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Interrupted while waiting for cluster");
            }

            try {
                TimeUnit.SECONDS.sleep(POLL_INTERVAL_SECONDS);
            }
            catch (final InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared, so the
                // executor running this task can still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for cluster", e);
            }
        }
    }

    private boolean isInternalESSinkEnabled() {
        // A missing setting yields null, which equalsIgnoreCase rejects, so the sink is off by
        // default; values such as INTERNAL or Internal also match.
        final String defaultSinkType = settings.get("security.audit.type", null);
        return "internal".equalsIgnoreCase(defaultSinkType);
    }

    private void installTemplateAsync() {
        // Only the caller that flips the flag from false to true continues; any other caller
        // returns while an attempt is active or after a success.
        if (!templateInstalled.compareAndSet(false, true)) {
            LOGGER.debug("Template already installed or installation in progress");
            return;
        }

        try {
            final String templateJson = loadTemplateFromClasspath();
            // Null and empty content are both treated as a missing template.
            if (templateJson == null || templateJson.isEmpty()) {
                LOGGER.warn("Could not load audit log index template from classpath");
                return;
            }

            final PutComposableIndexTemplateAction.Request request = buildTemplateRequest(templateJson);

            // Stashing gives the request a fresh thread context, so the header below is not left
            // on this thread. Closing the try block restores the previous context right after
            // execute is called, while the listener may run later.
            try (ThreadContext.StoredContext ctx = threadPool.getThreadContext().stashContext()) {
                // Added after stashing so that it lands in the fresh context rather than the
                // caller's.
                threadPool.getThreadContext().putHeader("_security_conf_request", "true");

                client.execute(PutComposableIndexTemplateAction.INSTANCE, request, new ActionListener<AcknowledgedResponse>() {
                    @Override
                    public void onResponse(final AcknowledgedResponse response) {
                        // An unacknowledged put is only logged, and it leaves the flag set.
                        if (response.isAcknowledged()) {
                            LOGGER.info("Successfully installed audit log index template '{}' for data stream 'audit_log'", TEMPLATE_NAME);
                        }
                        else {
                            LOGGER.warn("Audit log index template '{}' installation was not acknowledged", TEMPLATE_NAME);
                        }
                    }

                    @Override
                    public void onFailure(final Exception e) {
                        // An existing template is treated as success, so the flag stays true and
                        // no retry is allowed.
                        if (isResourceAlreadyExistsException(e)) {
                            LOGGER.info("Audit log index template '{}' already exists", TEMPLATE_NAME);
                        }
                        else {
                            LOGGER.error("Failed to install audit log index template '{}'", TEMPLATE_NAME, e);
                            // Clearing the flag lets a later call to installTemplateAsync attempt
                            // the install again.
                            templateInstalled.set(false);
                        }
                    }
                });
            }
        }
        catch (final Exception e) {
            // Catches read, parse and request-building errors thrown before the asynchronous send;
            // it clears the flag just as a send failure does.
            LOGGER.error("Failed to prepare audit log index template installation", e);
            templateInstalled.set(false);
        }
    }

    /**
     * Walks the cause chain looking for a ResourceAlreadyExistsException.
     */
    private boolean isResourceAlreadyExistsException(final Throwable e) {
        // Example: for a wrapper exception whose cause is a ResourceAlreadyExistsException, the
        // loop returns true on its second step; a chain without one ends when getCause returns
        // null.
        Throwable current = e;
        while (current != null) {
            if (current instanceof ResourceAlreadyExistsException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    private String loadTemplateFromClasspath() throws IOException {
        try (InputStream is = getClass().getResourceAsStream(TEMPLATE_RESOURCE_PATH)) {
            if (is == null) {
                LOGGER.warn("Audit log template resource not found: {}", TEMPLATE_RESOURCE_PATH);
                return null;
            }
            // Reads the whole resource into memory and decodes it as UTF-8; try-with-resources
            // closes the stream on every path.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private PutComposableIndexTemplateAction.Request buildTemplateRequest(final String templateJson) throws Exception {
        // The tuple's v2 holds the parsed map, and the detected content type in v1 is discarded.
        final Map<String, Object> templateMap = XContentHelper.convertToMap(
            new BytesArray(templateJson.getBytes(StandardCharsets.UTF_8)),
            false,
            XContentType.JSON
        ).v2();

        if (templateMap == null) {
            throw new IllegalArgumentException("Invalid template JSON: could not parse");
        }

        final List<String> indexPatterns = extractIndexPatterns(templateMap);
        final Long priority = extractPriority(templateMap);
        final Template template = extractTemplate(templateMap);
        final ComposableIndexTemplate.DataStreamTemplate dataStreamTemplate = extractDataStreamTemplate(templateMap);

        // Arguments in order: patterns, template body, an empty component template list, priority,
        // a null version, null metadata, and then the data stream options.
        final ComposableIndexTemplate composableTemplate = new ComposableIndexTemplate(
            indexPatterns,
            template,
            Collections.emptyList(),
            priority,
            null,
            null,
            dataStreamTemplate
        );

        // The cause string travels with the request to describe why the template was put.
        return new PutComposableIndexTemplateAction.Request(TEMPLATE_NAME)
            .indexTemplate(composableTemplate)
            .cause("Auto-installed by security plugin during node startup");
    }

    private List<String> extractIndexPatterns(final Map<String, Object> templateMap) {
        final Object patterns = templateMap.get("index_patterns");
        // Any list passes this check, and its elements are used as strings. A missing or non-list
        // value falls back to the single pattern audit_log.
        if (patterns instanceof List) {
            return (List<String>) patterns;
        }
        return Collections.singletonList("audit_log");
    }

    private ComposableIndexTemplate.DataStreamTemplate extractDataStreamTemplate(final Map<String, Object> templateMap) {
        final Object dataStreamObj = templateMap.get("data_stream");
        // With no data_stream key, null is returned and the template carries no data stream
        // options.
        if (dataStreamObj == null) {
            return null;
        }

        if (dataStreamObj instanceof Map) {
            final Object tsFieldObj = ((Map<?, ?>) dataStreamObj).get("timestamp_field");
            if (tsFieldObj instanceof Map) {
                final Object nameObj = ((Map<?, ?>) tsFieldObj).get("name");
                if (nameObj instanceof String) {
                    return new ComposableIndexTemplate.DataStreamTemplate(new DataStream.TimestampField((String) nameObj));
                }
            }
        }
        // Example: {"data_stream":{"timestamp_field":{"name":"ts"}}} yields a timestamp field
        // named ts. A data_stream present without a string timestamp_field.name falls through to
        // the default constructor.
        return new ComposableIndexTemplate.DataStreamTemplate();
    }

    private Long extractPriority(final Map<String, Object> templateMap) {
        final Object priority = templateMap.get("priority");
        // JSON integers parse as Integer or Long; for example, "priority": 200 becomes 200L, while
        // a missing or non-numeric value becomes 100.
        if (priority instanceof Number) {
            return ((Number) priority).longValue();
        }
        return 100L;
    }

    private Template extractTemplate(final Map<String, Object> templateMap) throws Exception {
        final Object templateObj = templateMap.get("template");
        // Only the template object is required. Its absence throws, and that exception is caught
        // in installTemplateAsync, which then clears the flag.
        if (!(templateObj instanceof Map)) {
            throw new IllegalArgumentException("Template JSON must contain 'template' object");
        }

        @SuppressWarnings("unchecked")
        final Map<String, Object> template = (Map<String, Object>) templateObj;

        // Each of the three sections is optional; missing ones become empty settings, null
        // mappings and no aliases.
        Settings settings = Settings.EMPTY;
        final Object settingsObj = template.get("settings");
        if (settingsObj instanceof Map) {
            settings = settingsFromMap((Map<String, Object>) settingsObj);
        }

        CompressedXContent mappings = null;
        final Object mappingsObj = template.get("mappings");
        if (mappingsObj instanceof Map) {
            mappings = mappingsFromMap((Map<String, Object>) mappingsObj);
        }

        Map<String, AliasMetadata> aliases = Collections.emptyMap();
        final Object aliasesObj = template.get("aliases");
        if (aliasesObj instanceof Map) {
            aliases = parseAliases((Map<String, Object>) aliasesObj);
        }

        return new Template(settings, mappings, aliases);
    }

    /**
     * Converts a settings Map to a Settings object using the builder.
     */
    private Settings settingsFromMap(final Map<String, Object> settingsMap) {
        final Settings.Builder builder = Settings.builder();
        for (Map.Entry<String, Object> entry : settingsMap.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            // Scalars go through the typed builder overloads. Other non-map types, such as lists,
            // are stored via toString, and null values are skipped.
            if (value instanceof String) {
                builder.put(key, (String) value);
            } else if (value instanceof Boolean) {
                builder.put(key, (Boolean) value);
            } else if (value instanceof Integer) {
                builder.put(key, (Integer) value);
            } else if (value instanceof Long) {
                builder.put(key, (Long) value);
            } else if (value instanceof Double) {
                builder.put(key, (Double) value);
            } else if (value instanceof Float) {
                builder.put(key, (Float) value);
            } else if (value instanceof Map) {
                // Nested map: flatten with dots
                @SuppressWarnings("unchecked")
                final Map<String, Object> nestedMap = (Map<String, Object>) value;
                // Flattens only one level: {"index":{"number_of_shards":1}} becomes
                // index.number_of_shards set to "1", and a deeper map is stored as its toString
                // text.
                for (Map.Entry<String, Object> nestedEntry : nestedMap.entrySet()) {
                    builder.put(key + "." + nestedEntry.getKey(), nestedEntry.getValue().toString());
                }
            } else if (value != null) {
                builder.put(key, value.toString());
            }
        }
        return builder.build();
    }

    /**
     * Converts a mappings Map to a CompressedXContent object.
     */
    private CompressedXContent mappingsFromMap(final Map<String, Object> mappingsMap) throws Exception {
        // The map is turned back into JSON text because CompressedXContent is built here from a
        // string.
        final String json = OBJECT_MAPPER.writeValueAsString(mappingsMap);
        return new CompressedXContent(json);
    }

    private Map<String, AliasMetadata> parseAliases(final Map<String, Object> aliasesObj) {
        final Map<String, AliasMetadata> aliases = new HashMap<>();
        for (Map.Entry<String, Object> entry : aliasesObj.entrySet()) {
            final String aliasName = entry.getKey();
            // Only the alias name is read; the alias body is ignored, so each alias gets metadata
            // built from its name alone.
            final AliasMetadata aliasMetadata = AliasMetadata.newAliasMetadataBuilder(aliasName).build();
            aliases.put(aliasName, aliasMetadata);
        }
        return aliases;
    }
}
