/*
 * Keeps the security configuration: each type is one document of the security index, whose only
 * field (named after the type) holds the type's entries as JSON text. On node start an index
 * without configuration is first filled from the YAML files of the config dir's security/ folder,
 * if the settings allow it. Loaded types are cached; listeners hear of every reload.
 */
package com.evrevio.security.configuration;

import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.env.Environment;
import org.easysearch.threadpool.ThreadPool;

/**
 * The cache holds the last loaded value of each type. getConfiguration hands out deep clones, and
 * saveConfiguration writes a type and then reloads only that type, so the cache changes only after
 * the index write returns.
 */
public class ConfigurationRepository {

    private static final Logger log = LogManager.getLogger(ConfigurationRepository.class);

    private final Settings settings;
    private final Path configDir;
    private final ThreadPool threadPool;
    private final Client client;
    private final ClusterService clusterService;
    private final String configIndex;
    /**
     * A concurrent map, so getConfiguration can read while a reload replaces entries.
     */
    private final Map<CType, SecurityDynamicConfiguration<?>> cache = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a listener can be added while a reload is running the list.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Becomes true after any completed reload, even one of a single type, and is never reset. It
     * stays false when node start finds no configuration and default init is off, or when loading
     * fails.
     */
    private volatile boolean initialized;

    public ConfigurationRepository(
        final Settings settings,
        final Path configPath,
        final ThreadPool threadPool,
        final Client client,
        final ClusterService clusterService
    ) {
        this.settings = settings;
        this.configDir = new Environment(settings, configPath).configDir();
        this.threadPool = threadPool;
        this.client = client;
        this.clusterService = clusterService;
        // Without the setting the index is ".security".
        this.configIndex = settings.get("security.config_index_name", ".security");
    }

    public void initOnNodeStart() {
        try {
            // True as soon as any one type document exists, so a partly filled index is not topped
            // up; its missing types then load as empty.
            if (!hasConfiguration()) {
                if (!settings.getAsBoolean("security.allow_default_init_securityindex", false)) {
                    // Without configuration nobody can be authenticated; the node answers 503 until it is there.
                    log.warn("{} holds no security configuration and default init is disabled", configIndex);
                    return;
                }
                final Path securityDir = configDir.resolve("security");
                log.info("Filling {} with the default configuration from {}", configIndex, securityDir);
                // Every type is written as its own document, and a missing file writes an empty
                // one, so the next start finds configuration and skips this branch.
                for (final CType type : CType.values()) {
                    writeDocument(readYaml(securityDir.resolve(type.getDefaultFileName()), type));
                }
            }
            // Runs whether or not the index was just filled, and loads every type.
            reloadConfiguration(Arrays.asList(CType.values()));
            log.info("Security configuration loaded from {}", configIndex);
        } catch (Exception e) {
            log.error("Cannot load the security configuration from {}", configIndex, e);
        }
    }

    /**
     * Types are replaced one at a time, so a reader may briefly see new values for some types and
     * old ones for others. Listeners run on the calling thread only after all puts. If
     * loadFromIndex throws, earlier types stay replaced and no listener runs.
     */
    public void reloadConfiguration(final Collection<CType> types) {
        for (final CType type : types) {
            cache.put(type, loadFromIndex(type));
        }
        initialized = true;
        for (final Runnable listener : listeners) {
            listener.run();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> SecurityDynamicConfiguration<T> getConfiguration(final CType type) {
        // A type that was never loaded yields an empty configuration rather than null.
        final SecurityDynamicConfiguration<?> config = cache.get(type);
        // Callers get a copy, so their changes reach nobody until saved.
        return config == null ? SecurityDynamicConfiguration.empty(type) : (SecurityDynamicConfiguration<T>) config.deepClone();
    }

    /**
     * The write finishes before the reload, so the cache picks up the saved document; the reload
     * also runs every listener.
     */
    public void saveConfiguration(final SecurityDynamicConfiguration<?> config) {
        writeDocument(config);
        reloadConfiguration(Collections.singletonList(config.getCType()));
    }

    /**
     * A missing index or document gives an empty configuration. A document without a string field
     * under the type's lowercase name throws instead, which stops reloadConfiguration for the
     * remaining types.
     */
    public SecurityDynamicConfiguration<?> loadFromIndex(final CType type) {
        final GetResponse response = readDocument(type);
        if (response == null || !response.isExists()) {
            return SecurityDynamicConfiguration.empty(type);
        }
        final Object json = response.getSourceAsMap().get(type.toLCString());
        if (!(json instanceof String)) {
            throw new IllegalStateException("document " + type.toLCString() + " of " + configIndex + " has no " + type.toLCString() + " field");
        }
        return SecurityDynamicConfiguration.fromJson((String) json, type);
    }

    public void subscribeOnChange(final Runnable listener) {
        listeners.add(listener);
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Stops at the first type found, so it makes at most one get per type.
     */
    private boolean hasConfiguration() {
        for (final CType type : CType.values()) {
            final GetResponse response = readDocument(type);
            if (response != null && response.isExists()) {
                return true;
            }
        }
        return false;
    }

    private GetResponse readDocument(final CType type) {
        // Before the index exists there is nothing to read.
        if (!clusterService.state().metadata().hasIndex(configIndex)) {
            return null;
        }
        // actionGet blocks until the get completes, so every read in this class is synchronous.
        return asConfigRequest(() -> client.get(new GetRequest(configIndex, type.toLCString())).actionGet());
    }

    /**
     * The document id and the field name are both the type's lowercase name, which is the pair
     * that loadFromIndex reads back. The entries are stored as one JSON string rather than as an
     * object.
     */
    private void writeDocument(final SecurityDynamicConfiguration<?> config) {
        final IndexRequest request = new IndexRequest(configIndex)
            .id(config.getCType().toLCString())
            .source(Collections.singletonMap(config.getCType().toLCString(), config.toJson()))
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        asConfigRequest(() -> client.index(request).actionGet());
    }

    /**
     * A missing file gives an empty type instead of an error, so only unreadable or malformed
     * files stop the default init.
     */
    private static SecurityDynamicConfiguration<?> readYaml(final Path file, final CType type) throws IOException {
        if (!Files.exists(file)) {
            log.warn("{} is missing, {} starts empty", file, type.toLCString());
            return SecurityDynamicConfiguration.empty(type);
        }
        // Read through the entry classes, so a broken file stops the default init.
        final JsonNode yaml = DefaultObjectMapper.YAML_MAPPER.readTree(file.toFile());
        // An empty YAML file reads as null or as a missing node, and both become "{}", an empty
        // configuration.
        final boolean blank = yaml == null || yaml.isMissingNode();
        // The YAML tree is written back out as JSON, so files and index documents go through the
        // same fromJson parser.
        return SecurityDynamicConfiguration.fromJson(blank ? "{}" : DefaultObjectMapper.objectMapper.writeValueAsString(yaml), type);
    }

    // As EnrollTokenService does: a clean context marked as a configuration request, which the
    // action filter lets through; the caller's context is back afterwards.
    private <T> T asConfigRequest(final Supplier<T> action) {
        // Stashing clears the caller's headers and transients, including the authenticated user.
        // Closing the try brings them back even when the action throws.
        try (ThreadContext.StoredContext ignore = threadPool.getThreadContext().stashContext()) {
            // The header is set after the stash, so it exists only for this request.
            threadPool.getThreadContext().putHeader("_security_conf_request", "true");
            return action.get();
        }
    }
}
