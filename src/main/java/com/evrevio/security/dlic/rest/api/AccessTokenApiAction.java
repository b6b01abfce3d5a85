/*
 * Serves REST endpoints that create, update and delete access tokens, turning each request into
 * calls on AccessTokenService. handleApiRequest parses any body into a Jackson tree once, then
 * dispatches on the HTTP method to one handler per operation. Each handler first requires the
 * caller to pass isSuperAdmin() or hold the superuser role, then validates fields through the
 * shared require/optional/read helpers, which signal bad input by throwing the private
 * ValidationException. That exception becomes a 400 response, a false result from the service
 * becomes a 404, and any other exception becomes a 500. Every error body is built by writeError.
 */
package com.evrevio.security.dlic.rest.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.evrevio.security.DefaultObjectMapper;
import com.evrevio.security.auditlog.AuditLog;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.dlic.rest.api.access.AccessTokenService;
import com.evrevio.security.dlic.rest.validation.AbstractConfigurationValidator;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.ssl.transport.PrincipalExtractor;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.inject.Inject;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.threadpool.ThreadPool;

public class AccessTokenApiAction extends AbstractApiAction {
    private static final String SUPERUSER_ROLE = "superuser";

    /**
     * Both POST paths, with and without the trailing slash, lead to create. PUT and DELETE carry
     * the token id as the {token_id} path segment, which the handlers read through request.param.
     */
    private static final List<RestHandler.Route> ROUTES = List.of(
        new RestHandler.Route(RestRequest.Method.POST, "/_security/access_token"),
        new RestHandler.Route(RestRequest.Method.POST, "/_security/access_token/"),
        new RestHandler.Route(RestRequest.Method.DELETE, "/_security/access_token/{token_id}"),
        new RestHandler.Route(RestRequest.Method.PUT, "/_security/access_token/{token_id}")
    );

    private final AccessTokenService accessTokenService;

    @Inject
    public AccessTokenApiAction(
        final Settings settings,
        final Path configPath,
        final RestController controller,
        final Client client,
        final AdminDNs adminDns,
        final ConfigurationRepository cl,
        final ClusterService cs,
        final PrincipalExtractor principalExtractor,
        final PrivilegesEvaluator evaluator,
        final ThreadPool threadPool,
        final AuditLog auditLog,
        final AccessTokenService accessTokenService
    ) {
        super(settings, configPath, controller, client, adminDns, cl, cs, principalExtractor, evaluator, threadPool, auditLog);
        this.accessTokenService = accessTokenService;
    }

    @Override
    public List<RestHandler.Route> routes() {
        return ROUTES;
    }

    @Override
    protected void handleApiRequest(RestChannel channel, RestRequest request, Client client) throws IOException {
        // The body is parsed before the method switch. A malformed body therefore yields 400 for
        // every method, including DELETE, and it does so before any handler runs its role check.
        JsonNode content;
        try {
            content = parseRequestContent(request);
        } catch (Exception e) {
            writeError(channel, RestStatus.BAD_REQUEST, "request body must be valid JSON");
            return;
        }
        // Each case returns right after its handler has sent a response, so exactly one response
        // is written per request.
        switch(request.method()){
            case POST:
                handleCreate(channel, content);
                return;
            case PUT:
                handleUpdate(channel, request, content);
                return;
            case DELETE:
                handleDeleteToken(channel, request);
                return;
            default:
                writeError(channel, RestStatus.BAD_REQUEST, "unsupported method");
        }
    }

    /**
     * Returns null when there is no body, so every caller must null-check. Otherwise the body is
     * read in its declared XContent type into an unordered map and then into a Jackson tree, so
     * every accepted format ends up as the same JsonNode shape. A missing content type throws, and
     * the caller reports that as invalid JSON.
     */
    private JsonNode parseRequestContent(RestRequest request) throws IOException {
        if (!request.hasContent()) {
            return null;
        }
        final XContentType contentType = request.getXContentType();
        if (contentType == null) {
            throw new IOException("request content type is required");
        }
        final Map<String, Object> contentAsMap = XContentHelper.convertToMap(request.content(), false, contentType)
            .v2();
        return DefaultObjectMapper.objectMapper.valueToTree(contentAsMap);
    }

    private void handleCreate(RestChannel channel, JsonNode content) throws IOException {
        // The permission check runs before body validation. An unauthorized caller with a valid
        // JSON body that lacks required fields still gets 403, not 400.
        if (!isSuperAdmin() && !currentUserHasSecurityRole(SUPERUSER_ROLE)) {
            writeError(channel, RestStatus.FORBIDDEN, "only superadmin or superuser can create access token");
            return;
        }
        if (content == null || !content.isObject()) {
            writeError(channel, RestStatus.BAD_REQUEST, "request body is required");
            return;
        }
        // Fields are checked in a fixed order: name, then the legacy permissions key, then
        // cluster/indices, then expiry. Only the first failure is reported; for example,
        // {"permissions": []} without a name gets "name is required".
        try {
            final String name = requireNonEmptyText(content, "name");
            rejectLegacyPermissionsField(content);
            final AccessTokenService.PermissionDescriptor permissionDescriptor = requirePermissionDescriptor(content);
            // expire_in is optional here, but if the key is present it must be epoch seconds in
            // the future. An absent key passes null to the service.
            final Long expireIn = content.has("expire_in") ? requireFutureEpochSeconds(content, "expire_in") : null;
            final String description = optionalText(content, "description");
            final AccessTokenService.CreatedToken created = accessTokenService.createToken(
                name,
                description,
                permissionDescriptor,
                expireIn
            );
            // The success body carries the token value and the expiry that the service returned in
            // CreatedToken.
            final XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.field("access_token", created.getAccessToken());
            builder.field("expire_in", created.getExpireIn());
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (ValidationException e) {
            writeError(channel, RestStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            writeError(channel, RestStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    private void handleUpdate(RestChannel channel, RestRequest request, JsonNode content) throws IOException {
        if (!isSuperAdmin() && !currentUserHasSecurityRole(SUPERUSER_ROLE)) {
            writeError(channel, RestStatus.FORBIDDEN, "only superadmin or superuser can update access token");
            return;
        }
        // A missing or empty id is rejected before the body is examined, so a PUT that lacks both
        // gets "token_id is required".
        final String tokenId = request.param("token_id");
        if (tokenId == null || tokenId.isEmpty()) {
            writeError(channel, RestStatus.BAD_REQUEST, "token_id is required");
            return;
        }
        if (content == null || !content.isObject()) {
            writeError(channel, RestStatus.BAD_REQUEST, "request body is required");
            return;
        }
        try {
            final String name = requireNonEmptyText(content, "name");
            final String description = optionalText(content, "description");
            rejectLegacyPermissionsField(content);
            // Unlike create, cluster/indices may both be absent on update, in which case null is
            // passed. The name is still required on every update.
            final AccessTokenService.PermissionDescriptor permissionDescriptor = optionalPermissionDescriptor(content);
            final Long expireIn = content.has("expire_in") ? requireFutureEpochSeconds(content, "expire_in") : null;
            final boolean updated = accessTokenService.updateToken(
                tokenId,
                name,
                description,
                permissionDescriptor,
                expireIn
            );
            // The service signals an unknown token id by returning false, which is reported as 404
            // rather than as an exception.
            if (!updated) {
                writeError(channel, RestStatus.NOT_FOUND, "access token not found");
                return;
            }
            final XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.field("_id", tokenId);
            builder.field("result", "updated");
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (ValidationException e) {
            writeError(channel, RestStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            writeError(channel, RestStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * Delete reads only the path id. Any body has already been parsed by handleApiRequest but is
     * otherwise ignored.
     */
    private void handleDeleteToken(RestChannel channel, RestRequest request) throws IOException {
        if (!isSuperAdmin() && !currentUserHasSecurityRole(SUPERUSER_ROLE)) {
            writeError(channel, RestStatus.FORBIDDEN, "only superadmin or superuser can delete access token");
            return;
        }
        final String tokenId = request.param("token_id");
        if (tokenId == null || tokenId.isEmpty()) {
            writeError(channel, RestStatus.BAD_REQUEST, "token_id is required");
            return;
        }
        try {
            final boolean deleted = accessTokenService.deleteToken(tokenId);
            if (!deleted) {
                writeError(channel, RestStatus.NOT_FOUND, "access token not found");
                return;
            }
            final XContentBuilder builder = channel.newBuilder();
            builder.startObject();
            builder.field("_id", tokenId);
            builder.field("result", "deleted");
            builder.endObject();
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, builder));
        } catch (Exception e) {
            writeError(channel, RestStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

    /**
     * asText turns non-text scalars into strings, so 42 is accepted as "42", while an object or
     * array gives "" and is rejected. The value is returned trimmed, so "  ops " becomes "ops".
     */
    private String requireNonEmptyText(JsonNode content, String field) throws ValidationException {
        if (!content.has(field) || content.get(field).isNull()) {
            throw new ValidationException(field + " is required");
        }
        final String value = content.get(field).asText();
        if (value == null || value.trim().isEmpty()) {
            throw new ValidationException(field + " is required");
        }
        return value.trim();
    }

    /**
     * Unlike readOptionalStringField, a blank string comes back as "" rather than null. Only an
     * absent key or an explicit JSON null yields null.
     */
    private String optionalText(JsonNode content, String field) {
        if (!content.has(field) || content.get(field).isNull()) {
            return null;
        }
        final String value = content.get(field).asText();
        return value == null ? null : value.trim();
    }

    /**
     * Any presence of the key fails, even "permissions": null, because only has() is checked.
     */
    private void rejectLegacyPermissionsField(JsonNode content) throws ValidationException {
        if (content.has("permissions")) {
            throw new ValidationException("permissions is no longer supported, use cluster and indices");
        }
    }

    private AccessTokenService.PermissionDescriptor requirePermissionDescriptor(JsonNode content) throws ValidationException {
        final AccessTokenService.PermissionDescriptor descriptor = optionalPermissionDescriptor(content);
        if (descriptor == null) {
            throw new ValidationException("at least one of cluster or indices must be provided");
        }
        return descriptor;
    }

    /**
     * Returns null only when both keys are absent. An absent key passes null to the descriptor,
     * while an explicit JSON null passes an empty list, since readStringArray and readIndices
     * return List.of() for null nodes. An IllegalArgumentException from the descriptor constructor
     * is rethrown as ValidationException so that it reaches the client as 400.
     */
    private AccessTokenService.PermissionDescriptor optionalPermissionDescriptor(JsonNode content) throws ValidationException {
        final boolean hasCluster = content.has("cluster");
        final boolean hasIndices = content.has("indices");
        if (!hasCluster && !hasIndices) {
            return null;
        }
        final List<String> cluster = hasCluster ? readStringArray(content.get("cluster"), false, "cluster") : null;
        final List<AccessTokenService.IndexPermission> indices = hasIndices ? readIndices(content.get("indices")) : null;
        try {
            return new AccessTokenService.PermissionDescriptor(cluster, indices);
        } catch (IllegalArgumentException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    /**
     * Each item must be a non-blank string and is stored trimmed. For example, ["  logs-* "] gives
     * ["logs-*"], while ["", "a"] fails. When required is set, both a null node and an empty array
     * fail with "is required".
     */
    private List<String> readStringArray(JsonNode node, boolean required, String field) throws ValidationException {
        if (node == null || node.isNull()) {
            if (required) {
                throw new ValidationException(field + " is required");
            }
            return List.of();
        }
        if (!node.isArray()) {
            throw new ValidationException(field + " must be an array");
        }
        final List<String> values = new ArrayList<>();
        for (JsonNode item : node) {
            if (item == null || !item.isTextual() || item.asText().trim().isEmpty()) {
                throw new ValidationException(field + " contains invalid value");
            }
            values.add(item.asText().trim());
        }
        if (required && values.isEmpty()) {
            throw new ValidationException(field + " is required");
        }
        return values;
    }

    /**
     * Each array element must be an object. One element that is not an object fails the whole
     * list; elements are never skipped.
     */
    private List<AccessTokenService.IndexPermission> readIndices(JsonNode indicesNode) throws ValidationException {
        if (indicesNode == null || indicesNode.isNull()) {
            return List.of();
        }
        if (!indicesNode.isArray()) {
            throw new ValidationException("indices must be an array");
        }
        final List<AccessTokenService.IndexPermission> indices = new ArrayList<>();
        for (JsonNode indexNode : indicesNode) {
            if (indexNode == null || !indexNode.isObject()) {
                throw new ValidationException("indices contains invalid value");
            }
            // names and privileges must be present non-empty arrays. field_security and field_mask
            // default to empty lists, and a blank query becomes null. The constructor takes
            // privileges last, after the field lists.
            final List<String> names = readRequiredFieldArray(indexNode, "names", "indices.names");
            final List<String> privileges = readRequiredFieldArray(indexNode, "privileges", "indices.privileges");
            final List<String> fieldSecurity = readOptionalFieldArray(indexNode, "field_security", "indices.field_security");
            final List<String> fieldMask = readOptionalFieldArray(indexNode, "field_mask", "indices.field_mask");
            final String query = readOptionalStringField(indexNode, "query", "indices.query");
            indices.add(
                new AccessTokenService.IndexPermission(
                    names,
                    query,
                    fieldSecurity,
                    fieldMask,
                    privileges
                )
            );
        }
        return indices;
    }

    /**
     * The key must exist. The value must then be a non-empty array, because required is passed as
     * true.
     */
    private List<String> readRequiredFieldArray(JsonNode parent, String fieldName, String fullFieldName)
        throws ValidationException {
        if (!parent.has(fieldName)) {
            throw new ValidationException(fullFieldName + " is required");
        }
        return readStringArray(parent.get(fieldName), true, fullFieldName);
    }

    /**
     * An absent key and an explicit null both give an empty list.
     */
    private List<String> readOptionalFieldArray(JsonNode parent, String fieldName, String fullFieldName)
        throws ValidationException {
        if (!parent.has(fieldName)) {
            return List.of();
        }
        return readStringArray(parent.get(fieldName), false, fullFieldName);
    }

    /**
     * The value must be a JSON string if present. Surrounding whitespace is trimmed, and a blank
     * result becomes null.
     */
    private String readOptionalStringField(JsonNode parent, String fieldName, String fullFieldName)
        throws ValidationException {
        if (!parent.has(fieldName) || parent.get(fieldName).isNull()) {
            return null;
        }
        final JsonNode valueNode = parent.get(fieldName);
        if (!valueNode.isTextual()) {
            throw new ValidationException(fullFieldName + " must be a string");
        }
        final String value = valueNode.asText().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * The value must be strictly after the current second. With now at N, a value of N is rejected
     * and N+1 is accepted.
     */
    private long requireFutureEpochSeconds(JsonNode content, String field) throws ValidationException {
        if (!content.has(field) || content.get(field).isNull()) {
            throw new ValidationException(field + " is required");
        }
        final JsonNode node = content.get(field);
        final long value;
        try {
            // Numeric nodes go through asLong, so fractional seconds are truncated. Text such as
            // "1900000000" is parsed as a long. Other values, such as true or "soon", fail parsing
            // and are reported as invalid.
            value = node.isNumber() ? node.asLong() : Long.parseLong(node.asText());
        } catch (Exception e) {
            throw new ValidationException(field + " is invalid");
        }
        final long now = Instant.now().getEpochSecond();
        if (value <= now) {
            throw new ValidationException(field + " is invalid or expired");
        }
        return value;
    }

    /**
     * The error body has the form {"status": <code>, "error": {"reason": <text>}}, with the HTTP
     * status code repeated in the body.
     */
    private void writeError(RestChannel channel, RestStatus status, String reason) throws IOException {
        final XContentBuilder builder = channel.newBuilder();
        builder.startObject();
        builder.field("status", status.getStatus());
        builder.startObject("error");
        builder.field("reason", reason);
        builder.endObject();
        builder.endObject();
        channel.sendResponse(new BytesRestResponse(status, builder));
    }

    @Override
    protected AbstractConfigurationValidator getValidator(RestRequest request, BytesReference ref, Object... params) {
        return new NoopValidator(request, ref, this.settings, params);
    }

    @Override
    protected String getResourceName() {
        return "access_token";
    }

    @Override
    protected CType getConfigName() {
        // No configuration type is returned for this endpoint; token data is handled through
        // AccessTokenService.
        return null;
    }

    @Override
    protected Endpoint getEndpoint() {
        // The search action reports the same endpoint value, so both actions fall under one
        // endpoint.
        return Endpoint.ACCESS_TOKEN;
    }

    @Override
    protected void consumeParameters(RestRequest request) {
        // Reads token_id from the request so that the parameter counts as used for this request.
        request.param("token_id");
    }

    /**
     * A private checked exception that separates client input errors (400) from every other
     * failure (500) in the handler catch blocks.
     */
    private static final class ValidationException extends Exception {
        private ValidationException(final String message) {
            super(message);
        }
    }

    private static final class NoopValidator extends AbstractConfigurationValidator {
        private NoopValidator(final RestRequest request, final BytesReference ref, final Settings esSettings, final Object... param) {
            super(request, ref, esSettings, param);
        }

        @Override
        public boolean validate() {
            return true;
        }
    }
}
