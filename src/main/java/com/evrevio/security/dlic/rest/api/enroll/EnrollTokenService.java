/*
 * Issues and checks single-scope enrollment tokens for nodes joining a cluster, storing each
 * token's cluster name, cluster UUID, scope and expiry either in a concurrent in-memory map or as
 * documents in the security config index. Which store is used depends on the constructor: the
 * settings-based one uses the index whenever a client, a thread pool and a non-empty index name
 * are present, and the others keep tokens in memory. issueNodeToken writes an entry, and
 * validateNodeToken reads it back and checks, in order, expiry, scope and cluster identity.
 * Expired entries are pruned on each in-memory issue, on a fixed-delay timer for index documents,
 * and whenever validation meets one.
 */
package com.evrevio.security.dlic.rest.api.enroll;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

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
import org.easysearch.common.Strings;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.unit.TimeValue;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.index.query.QueryBuilders;
import org.easysearch.search.SearchHit;
import org.easysearch.search.builder.SearchSourceBuilder;
import org.easysearch.threadpool.Scheduler;
import org.easysearch.threadpool.ThreadPool;

public class EnrollTokenService {

    private static final Logger log = LogManager.getLogger(EnrollTokenService.class);

    /**
     * Every issued token gets this scope, and validation returns FORBIDDEN_SCOPE for any stored
     * entry carrying a different one.
     */
    public static final String ENROLL_NODE_SCOPE = "enroll:node";

    public static final TimeValue DEFAULT_TIMEOUT = TimeValue.timeValueMinutes(30);
    public static final TimeValue MIN_TIMEOUT = TimeValue.timeValueMinutes(1);
    public static final TimeValue MAX_TIMEOUT = TimeValue.timeValueHours(24);

    private static final TimeValue CLEANUP_INTERVAL = TimeValue.timeValueMinutes(10);
    private static final int CLEANUP_BATCH_SIZE = 256;
    /**
     * Token documents share the security index with other config documents, so the cleanup search
     * filters on this id prefix to touch only token documents.
     */
    private static final String TOKEN_DOC_PREFIX = "enroll_token_node_";
    private static final String FIELD_CLUSTER_NAME = "cluster_name";
    private static final String FIELD_CLUSTER_UUID = "cluster_uuid";
    private static final String FIELD_SCOPE = "scope";
    private static final String FIELD_EXPIRES_AT = "expires_at";

    private final SecureRandom secureRandom;
    private final Clock clock;
    /**
     * In memory this is keyed by the raw token value; in index mode it is null and the index is
     * the only store.
     */
    private final Map<String, TokenContext> tokens;
    private final Client client;
    private final ThreadPool threadPool;
    private final String securityIndex;
    private final Scheduler.Cancellable cleanupTask;

    /**
     * Uses the UTC system clock and in-memory storage, with no index access and no cleanup timer.
     */
    public EnrollTokenService() {
        this(Clock.systemUTC());
    }

    public EnrollTokenService(Settings settings, Client client, ThreadPool threadPool) {
        this.clock = Clock.systemUTC();
        this.secureRandom = new SecureRandom();
        this.tokens = null;
        this.client = client;
        this.threadPool = threadPool;
        // Falls back to ".security" when the setting is absent.
        this.securityIndex = settings.get("security.config_index_name", ".security");
        // Index mode runs the document cleanup every 10 minutes on the "generic" pool; in-memory
        // mode has no timer, because expired map entries are pruned during issueNodeToken.
        this.cleanupTask = useIndexStore()
            ? threadPool.scheduleWithFixedDelay(this::cleanupExpiredTokenDocumentsSafely, CLEANUP_INTERVAL, "generic")
            : null;
    }

    /**
     * Package-private so a fixed or controllable Clock can be injected; always in-memory because
     * client, thread pool and index name are null.
     */
    EnrollTokenService(Clock clock) {
        this.clock = clock;
        this.secureRandom = new SecureRandom();
        this.tokens = new ConcurrentHashMap<>();
        this.client = null;
        this.threadPool = null;
        this.securityIndex = null;
        this.cleanupTask = null;
    }

    /**
     * The timeout is added as given, e.g. issued at epoch millis 1000 with a 30-minute timeout
     * (1,800,000 ms) gives expiresAt 1,801,000. In index mode a store failure surfaces as
     * IllegalStateException from executeAsConfigRequest and no token is returned.
     */
    public IssuedToken issueNodeToken(String clusterName, String clusterUuid, TimeValue timeout) {
        final Instant now = clock.instant();
        final String token = generateTokenValue();
        final Instant expiresAt = now.plusMillis(timeout.millis());
        final TokenContext context = new TokenContext(clusterName, clusterUuid, ENROLL_NODE_SCOPE, expiresAt);

        if (useIndexStore()) {
            indexToken(token, context);
        } else {
            // Pruning on each issue keeps the map from growing with tokens that were never
            // validated.
            cleanupExpiredTokens(now);
            tokens.put(token, context);
        }

        return new IssuedToken(token, now, expiresAt);
    }

    /**
     * Checks run in a fixed order, so an expired token reports EXPIRED even when its cluster would
     * also mismatch. Index read failures propagate as IllegalStateException instead of becoming
     * INVALID_TOKEN. A valid token is not removed, so it can be validated again until it expires.
     */
    public ValidationResult validateNodeToken(String token, String requestedClusterName, String requestedClusterUuid) {
        final Instant now = clock.instant();

        if (Strings.isNullOrEmpty(token)) {
            return ValidationResult.invalidToken();
        }

        final TokenContext context;
        if (useIndexStore()) {
            context = readToken(token);
            if (context == null) {
                return ValidationResult.invalidToken();
            }
        } else {
            context = tokens.get(token);
            if (context == null) {
                return ValidationResult.invalidToken();
            }
        }

        // Expired entries are removed when found so later lookups return INVALID_TOKEN without
        // reaching the expiry check.
        if (isExpired(context.expiresAt, now)) {
            if (useIndexStore()) {
                deleteToken(token);
            } else {
                tokens.remove(token);
            }
            return ValidationResult.expiredToken();
        }

        if (!ENROLL_NODE_SCOPE.equals(context.scope)) {
            return ValidationResult.forbiddenScope();
        }

        // Both name and UUID must match exactly; a null on both sides counts as equal.
        if (!Objects.equals(context.clusterName, requestedClusterName)
            || !Objects.equals(context.clusterUuid, requestedClusterUuid)) {
            return ValidationResult.clusterMismatch();
        }

        return ValidationResult.success(context);
    }

    /**
     * Delegates unchanged to validateNodeToken, so a successful check leaves the token stored.
     */
    @Deprecated
    public ValidationResult validateAndConsumeNodeToken(String token, String requestedClusterName, String requestedClusterUuid) {
        return validateNodeToken(token, requestedClusterName, requestedClusterUuid);
    }

    /**
     * Returns -1 in index mode, where there is no local map to count.
     */
    public int size() {
        return tokens == null ? -1 : tokens.size();
    }

    private void cleanupExpiredTokens(Instant now) {
        tokens.entrySet().removeIf(entry -> {
            final TokenContext context = entry.getValue();
            return context != null && isExpired(context.expiresAt, now);
        });
    }

    /**
     * A token whose expiry equals the current instant already counts as expired, the same boundary
     * the cleanup query uses with lte.
     */
    private boolean isExpired(Instant expiresAt, Instant now) {
        return expiresAt.isBefore(now) || expiresAt.equals(now);
    }

    /**
     * 32 random bytes give 256 bits; URL-safe Base64 without padding encodes them as 43 characters
     * (30 bytes to 40 characters plus 2 bytes to 3), with no characters that need escaping in a
     * URL.
     */
    private String generateTokenValue() {
        final byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * All three conditions must hold; the in-memory constructors leave client and thread pool
     * null, so they always return false here.
     */
    private boolean useIndexStore() {
        return client != null && threadPool != null && !Strings.isNullOrEmpty(securityIndex);
    }

    /**
     * Runs on the scheduler, so every exception is logged at debug level and swallowed, leaving
     * the next scheduled run to try again.
     */
    private void cleanupExpiredTokenDocumentsSafely() {
        try {
            cleanupExpiredTokenDocuments(clock.instant().toEpochMilli());
        } catch (Exception e) {
            log.debug("failed to cleanup expired enrollment token documents", e);
        }
    }

    /**
     * Works in batches of CLEANUP_BATCH_SIZE. A full batch of 256 all deleted means more may
     * remain, so it searches again; a shorter batch means the last matches were seen. Each round
     * re-queries with the same cutoff, so already deleted documents drop out. A delete that failed
     * or found nothing would bring the same ids back, so the rest is left to the next scheduled run.
     */
    private void cleanupExpiredTokenDocuments(long nowEpochMillis) {
        if (!useIndexStore()) {
            return;
        }

        while (true) {
            final List<String> expiredDocIds = findExpiredTokenDocumentIds(nowEpochMillis);
            if (expiredDocIds.isEmpty()) {
                return;
            }

            int deleted = 0;
            for (String docId : expiredDocIds) {
                if (deleteTokenDocumentById(docId)) {
                    deleted++;
                }
            }

            if (deleted < CLEANUP_BATCH_SIZE) {
                return;
            }
        }
    }

    /**
     * Only document ids are needed for deletion, so source fetching is turned off; the range
     * filter uses lte to match isExpired's equal-means-expired rule.
     */
    private List<String> findExpiredTokenDocumentIds(long nowEpochMillis) {
        final SearchRequest searchRequest = new SearchRequest(securityIndex);
        searchRequest.source(new SearchSourceBuilder()
            .query(QueryBuilders.boolQuery()
                .filter(QueryBuilders.prefixQuery("_id", TOKEN_DOC_PREFIX))
                .filter(QueryBuilders.rangeQuery(FIELD_EXPIRES_AT).lte(nowEpochMillis)))
            .size(CLEANUP_BATCH_SIZE)
            .fetchSource(false));

        final SearchResponse response = executeAsConfigRequest(() -> client.search(searchRequest).actionGet());
        // Any missing level of the response is treated as no matches, which ends the cleanup loop.
        if (response == null || response.getHits() == null || response.getHits().getHits() == null || response.getHits().getHits().length == 0) {
            return Collections.emptyList();
        }

        final SearchHit[] hits = response.getHits().getHits();
        final List<String> docIds = new ArrayList<>(hits.length);
        for (SearchHit hit : hits) {
            if (hit != null && !Strings.isNullOrEmpty(hit.getId())) {
                docIds.add(hit.getId());
            }
        }
        return docIds;
    }

    /**
     * A failed delete is logged and skipped so the remaining ids in the batch are still processed.
     * The refresh keeps a deleted document out of the next round's search.
     */
    private boolean deleteTokenDocumentById(String docId) {
        try {
            return executeAsConfigRequest(() -> client.delete(new DeleteRequest(securityIndex, docId)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE))
                .actionGet()
                .getResult() == DocWriteResponse.Result.DELETED);
        } catch (Exception e) {
            log.debug("failed to delete expired enrollment token document [{}]", docId, e);
            return false;
        }
    }

    /**
     * The document id comes from the SHA-256 hash of the token, and the raw token is not written
     * to the source, so the index holds only the hash. Expiry is stored as epoch millis so the
     * range query can compare it numerically.
     */
    private void indexToken(String token, TokenContext context) {
        final String tokenHash = hashToken(token);
        final String docId = tokenDocumentId(tokenHash);

        final Map<String, Object> source = new HashMap<>();
        source.put(FIELD_CLUSTER_NAME, context.clusterName);
        source.put(FIELD_CLUSTER_UUID, context.clusterUuid);
        source.put(FIELD_SCOPE, context.scope);
        source.put(FIELD_EXPIRES_AT, context.expiresAt.toEpochMilli());

        // IMMEDIATE refresh makes the new document visible to searches as soon as the call
        // returns.
        final IndexRequest request = new IndexRequest(securityIndex)
            .id(docId)
            .source(source)
            .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);

        executeAsConfigRequest(() -> {
            client.index(request).actionGet();
            return null;
        });
    }

    /**
     * Looks up the document by recomputing the hashed id from the presented token. Missing
     * documents, empty sources and documents lacking any field or with an unparseable expiry all
     * yield null, which the caller reports as INVALID_TOKEN.
     */
    private TokenContext readToken(String token) {
        final String tokenHash = hashToken(token);
        final String docId = tokenDocumentId(tokenHash);

        final GetRequest request = new GetRequest(securityIndex, docId);
        final GetResponse response = executeAsConfigRequest(() -> client.get(request).actionGet());
        if (response == null || !response.isExists()) {
            return null;
        }

        final Map<String, Object> source = response.getSourceAsMap();
        if (source == null || source.isEmpty()) {
            return null;
        }

        final String clusterName = stringValue(source.get(FIELD_CLUSTER_NAME));
        final String clusterUuid = stringValue(source.get(FIELD_CLUSTER_UUID));
        final String scope = stringValue(source.get(FIELD_SCOPE));
        final Instant expiresAt = epochMillisToInstant(source.get(FIELD_EXPIRES_AT));

        if (Strings.isNullOrEmpty(clusterName)
            || Strings.isNullOrEmpty(clusterUuid)
            || Strings.isNullOrEmpty(scope)
            || expiresAt == null) {
            return null;
        }

        return new TokenContext(clusterName, clusterUuid, scope, expiresAt);
    }

    /**
     * Failures are swallowed because the caller already returns EXPIRED, and the scheduled cleanup
     * will find the document again.
     */
    private void deleteToken(String token) {
        final String tokenHash = hashToken(token);
        final String docId = tokenDocumentId(tokenHash);
        try {
            executeAsConfigRequest(() -> {
                client.delete(new DeleteRequest(securityIndex, docId)
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE))
                    .actionGet();
                return null;
            });
        } catch (Exception ignored) {
            // best-effort deletion only
        }
    }

    private String tokenDocumentId(String tokenHash) {
        return TOKEN_DOC_PREFIX + tokenHash;
    }

    /**
     * A 32-byte SHA-256 digest encodes to 43 URL-safe characters, keeping document ids a fixed
     * length. The same input always gives the same id, which issue, read and delete all rely on.
     */
    private String hashToken(String token) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            final byte[] digest = messageDigest.digest(token.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException("failed to hash enroll token", e);
        }
    }

    private String stringValue(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Accepts a JSON number or a numeric string such as "5000"; anything else, including
     * non-integer text, yields null so readToken rejects the document.
     */
    private Instant epochMillisToInstant(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof Number) {
                return Instant.ofEpochMilli(((Number) value).longValue());
            }
            return Instant.ofEpochMilli(Long.parseLong(value.toString()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stashes the caller's thread context so the request runs without the caller's headers, then
     * marks it as a security config request. Try-with-resources restores the original context
     * afterwards. Any failure, including one from the supplier, is rethrown as
     * IllegalStateException.
     */
    private <T> T executeAsConfigRequest(ThrowingSupplier<T> supplier) {
        try (ThreadContext.StoredContext ignore = threadPool.getThreadContext().stashContext()) {
            threadPool.getThreadContext().putHeader("_security_conf_request", "true");
            return supplier.get();
        } catch (Exception e) {
            throw new IllegalStateException("failed to access enrollment token store", e);
        }
    }

    /**
     * Lets the store lambdas call actionGet and other throwing code without wrapping each in its
     * own try block.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    public enum Status {
        SUCCESS,
        INVALID_TOKEN,
        EXPIRED,
        FORBIDDEN_SCOPE,
        CLUSTER_MISMATCH
    }

    /**
     * Returned to the caller on issue; it holds the only copy of the raw token value, since the
     * index keeps just its hash.
     */
    public static final class IssuedToken {
        private final String token;
        private final Instant issuedAt;
        private final Instant expiresAt;

        private IssuedToken(String token, Instant issuedAt, Instant expiresAt) {
            this.token = token;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }

        public String getToken() {
            return token;
        }

        public Instant getIssuedAt() {
            return issuedAt;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }
    }

    /**
     * Immutable record of what a token grants; held in the map in memory mode and rebuilt from the
     * document source in index mode.
     */
    private static final class TokenContext {
        private final String clusterName;
        private final String clusterUuid;
        private final String scope;
        private final Instant expiresAt;

        private TokenContext(String clusterName, String clusterUuid, String scope, Instant expiresAt) {
            this.clusterName = clusterName;
            this.clusterUuid = clusterUuid;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * Only a successful result carries an expiry; every failure status has expiresAt null.
     */
    public static final class ValidationResult {
        private final Status status;
        private final Instant expiresAt;

        private ValidationResult(Status status, Instant expiresAt) {
            this.status = status;
            this.expiresAt = expiresAt;
        }

        private static ValidationResult success(TokenContext context) {
            return new ValidationResult(Status.SUCCESS, context.expiresAt);
        }

        public static ValidationResult invalidToken() {
            return new ValidationResult(Status.INVALID_TOKEN, null);
        }

        public static ValidationResult expiredToken() {
            return new ValidationResult(Status.EXPIRED, null);
        }

        public static ValidationResult forbiddenScope() {
            return new ValidationResult(Status.FORBIDDEN_SCOPE, null);
        }

        public static ValidationResult clusterMismatch() {
            return new ValidationResult(Status.CLUSTER_MISMATCH, null);
        }

        public Status getStatus() {
            return status;
        }

        public Instant getExpiresAt() {
            return expiresAt;
        }
    }
}
