package com.evrevio.security.dlic.rest.api.access;

import com.evrevio.security.configuration.ConfigurationRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.DocWriteResponse;
import org.easysearch.action.delete.DeleteRequest;
import org.easysearch.action.get.GetRequest;
import org.easysearch.action.get.GetResponse;
import org.easysearch.action.index.IndexRequest;
import org.easysearch.action.search.SearchRequest;
import org.easysearch.action.search.SearchResponse;
import org.easysearch.action.support.WriteRequest;
import org.easysearch.client.Client;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.index.query.BoolQueryBuilder;
import org.easysearch.index.query.QueryBuilder;
import org.easysearch.index.query.QueryBuilders;
import org.easysearch.search.builder.SearchSourceBuilder;
import org.easysearch.search.sort.SortOrder;
import org.easysearch.threadpool.ThreadPool;

/**
 * Access tokens are documents of the security index with ids under TOKEN_DOC_PREFIX. A document
 * holds the token's name, description, permissions, expiry (epoch seconds, null = never) and the
 * SHA-256 hash of the raw value; the raw value itself is only handed out on creation.
 */
public class AccessTokenService {

    private static final Logger log = LogManager.getLogger(AccessTokenService.class);

    private static final String TOKEN_DOC_PREFIX = "access_token_";
    /**
     * The node enrollment handler must hand out the same access token again for the same
     * enrollment token, so the raw value has to be kept somewhere: a document named by the hash of
     * the enrollment token maps it to the token. Its prefix differs from TOKEN_DOC_PREFIX (and from
     * the enrollment tokens' own prefix), so the token search and the enrollment cleanup never
     * cover it.
     */
    private static final String ENROLL_MAPPING_DOC_PREFIX = "enroll_access_token_";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_CLUSTER = "cluster";
    private static final String FIELD_INDICES = "indices";
    private static final String FIELD_EXPIRE_IN = "expire_in";
    private static final String FIELD_TOKEN_HASH = "token_hash";
    private static final String FIELD_TOKEN_ID = "token_id";
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String[] SEARCH_INCLUDES = { FIELD_NAME, FIELD_DESCRIPTION, FIELD_CLUSTER, FIELD_INDICES, FIELD_EXPIRE_IN };
    private static final String[] SEARCH_EXCLUDES = { FIELD_TOKEN_HASH };
    // An enrolled node only needs to watch the cluster it joins (the action group of that name).
    private static final List<String> ENROLL_NODE_CLUSTER_PRIVILEGES = List.of("cluster_monitor");

    private final SecureRandom secureRandom = new SecureRandom();
    private final Client client;
    private final ThreadPool threadPool;
    private final String securityIndex;

    public AccessTokenService(final Settings settings, final Client client, final ThreadPool threadPool, final ConfigurationRepository cr) {
        this.client = client;
        this.threadPool = threadPool;
        // The same setting the configuration repository reads, so tokens live beside the configuration.
        this.securityIndex = settings.get("security.config_index_name", ".security");
    }

    public CreatedToken createToken(final String name, final String description, final PermissionDescriptor permissions, final Long expireIn) {
        final byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        final String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        final Map<String, Object> source = new LinkedHashMap<>();
        source.put(FIELD_NAME, name);
        source.put(FIELD_DESCRIPTION, description);
        permissions.putInto(source);
        source.put(FIELD_EXPIRE_IN, expireIn);
        source.put(FIELD_TOKEN_HASH, sha256(token));
        // A random id: the hash must not be reachable through the id, which searches show.
        final String id = TOKEN_DOC_PREFIX + UUID.randomUUID();
        index(id, source);
        return new CreatedToken(id, token, expireIn);
    }

    /**
     * A null description, permissions or expiry keeps the stored one. False when no token has the id.
     */
    public boolean updateToken(final String id, final String name, final String description, final PermissionDescriptor permissions, final Long expireIn) {
        final Map<String, Object> source = getTokenSource(id);
        if (source == null) {
            return false;
        }
        source.put(FIELD_NAME, name);
        if (description != null) {
            source.put(FIELD_DESCRIPTION, description);
        }
        if (permissions != null) {
            permissions.putInto(source);
        }
        if (expireIn != null) {
            source.put(FIELD_EXPIRE_IN, expireIn);
        }
        index(id, source);
        return true;
    }

    public boolean deleteToken(final String id) {
        // Only token ids: the API must not delete the configuration documents beside them.
        if (id == null || !id.startsWith(TOKEN_DOC_PREFIX)) {
            return false;
        }
        final DeleteRequest request = new DeleteRequest(securityIndex, id).setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        return executeAsConfigRequest(() -> client.delete(request).actionGet()).getResult() == DocWriteResponse.Result.DELETED;
    }

    public SearchResponse search(final QueryBuilder userQuery, final int from, final int size, final List<SortField> sortFields) {
        final BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.prefixQuery("_id", TOKEN_DOC_PREFIX));
        if (userQuery != null) {
            query.must(userQuery);
        }
        final SearchSourceBuilder source = new SearchSourceBuilder().query(query)
            .from(from)
            .size(size)
            .fetchSource(SEARCH_INCLUDES, SEARCH_EXCLUDES);
        for (final SortField sortField : sortFields) {
            source.sort(sortField.field, sortField.order);
        }
        final SearchRequest request = new SearchRequest(securityIndex).source(source);
        return executeAsConfigRequest(() -> client.search(request).actionGet());
    }

    /**
     * Synchronized so that two calls with the same enrollment token cannot both create a token.
     */
    public synchronized CreatedToken getOrCreateEnrollNodeToken(final String enrollToken, final long ttlSeconds) {
        final String mappingId = ENROLL_MAPPING_DOC_PREFIX + sha256(enrollToken);
        final GetResponse mapping = executeAsConfigRequest(() -> client.get(new GetRequest(securityIndex, mappingId)).actionGet());
        final long now = Instant.now().getEpochSecond();
        if (mapping.isExists()) {
            final Map<String, Object> m = mapping.getSourceAsMap();
            final Long expireIn = m.get(FIELD_EXPIRE_IN) instanceof Number ? ((Number) m.get(FIELD_EXPIRE_IN)).longValue() : null;
            // Reused only while it lasts and while the token itself has not been deleted.
            if (expireIn != null && expireIn > now && getTokenSource((String) m.get(FIELD_TOKEN_ID)) != null) {
                return new CreatedToken((String) m.get(FIELD_TOKEN_ID), (String) m.get(FIELD_ACCESS_TOKEN), expireIn);
            }
        }
        final CreatedToken created = createToken(
            "enroll-node",
            "access token of a node enrolled into the cluster",
            new PermissionDescriptor(ENROLL_NODE_CLUSTER_PRIVILEGES, null),
            now + ttlSeconds
        );
        final Map<String, Object> source = new LinkedHashMap<>();
        source.put(FIELD_TOKEN_ID, created.id);
        source.put(FIELD_ACCESS_TOKEN, created.accessToken);
        source.put(FIELD_EXPIRE_IN, created.expireIn);
        index(mappingId, source);
        log.debug("created access token {} for an enrolling node", created.id);
        return created;
    }

    /**
     * A mutable copy of the token's source, or null when the id is not a stored token.
     */
    private Map<String, Object> getTokenSource(final String id) {
        if (id == null || !id.startsWith(TOKEN_DOC_PREFIX)) {
            return null;
        }
        final GetResponse response = executeAsConfigRequest(() -> client.get(new GetRequest(securityIndex, id)).actionGet());
        return response.isExists() ? new LinkedHashMap<>(response.getSourceAsMap()) : null;
    }

    private void index(final String id, final Map<String, Object> source) {
        final IndexRequest request = new IndexRequest(securityIndex).id(id)
            .source(source)
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        executeAsConfigRequest(() -> client.index(request).actionGet());
    }

    private static String sha256(final String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException("failed to hash token", e);
        }
    }

    /**
     * As EnrollTokenService: runs without the caller's headers, marked as a security config
     * request, so the index protection lets it reach the security index.
     */
    private <T> T executeAsConfigRequest(final ThrowingSupplier<T> supplier) {
        try (ThreadContext.StoredContext ignore = threadPool.getThreadContext().stashContext()) {
            threadPool.getThreadContext().putHeader("_security_conf_request", "true");
            return supplier.get();
        } catch (Exception e) {
            throw new IllegalStateException("failed to access access token store", e);
        }
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    /**
     * The raw token value lives only here, for the caller to hand out.
     */
    public static final class CreatedToken {
        private final String id;
        private final String accessToken;
        private final Long expireIn;

        private CreatedToken(final String id, final String accessToken, final Long expireIn) {
            this.id = id;
            this.accessToken = accessToken;
            this.expireIn = expireIn;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public Long getExpireIn() {
            return expireIn;
        }
    }

    public static final class PermissionDescriptor {
        private final List<String> cluster;
        private final List<IndexPermission> indices;

        /**
         * Either list may be null; a token granting nothing is refused.
         */
        public PermissionDescriptor(final List<String> cluster, final List<IndexPermission> indices) {
            this.cluster = cluster == null ? List.of() : List.copyOf(cluster);
            this.indices = indices == null ? List.of() : List.copyOf(indices);
            if (this.cluster.isEmpty() && this.indices.isEmpty()) {
                throw new IllegalArgumentException("at least one of cluster or indices must be provided");
            }
        }

        private void putInto(final Map<String, Object> source) {
            source.put(FIELD_CLUSTER, cluster);
            final List<Map<String, Object>> list = new ArrayList<>();
            for (final IndexPermission index : indices) {
                final Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("names", index.names);
                entry.put("query", index.query);
                entry.put("field_security", index.fieldSecurity);
                entry.put("field_mask", index.fieldMask);
                entry.put("privileges", index.privileges);
                list.add(entry);
            }
            source.put(FIELD_INDICES, list);
        }
    }

    public static final class IndexPermission {
        private final List<String> names;
        private final String query;
        private final List<String> fieldSecurity;
        private final List<String> fieldMask;
        private final List<String> privileges;

        public IndexPermission(
            final List<String> names,
            final String query,
            final List<String> fieldSecurity,
            final List<String> fieldMask,
            final List<String> privileges
        ) {
            this.names = names;
            this.query = query;
            this.fieldSecurity = fieldSecurity;
            this.fieldMask = fieldMask;
            this.privileges = privileges;
        }
    }

    public static final class SortField {
        private final String field;
        private final SortOrder order;

        public SortField(final String field, final SortOrder order) {
            this.field = field;
            this.order = order;
        }
    }
}
