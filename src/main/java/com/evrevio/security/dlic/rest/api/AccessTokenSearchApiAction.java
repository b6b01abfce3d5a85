/*
 * Serves search requests over access tokens, built from an optional body and a name request
 * parameter, and passes them to AccessTokenService. handleApiRequest parses the body into a
 * Jackson tree and derives the query, the paging window and the sort list from it through helper
 * methods. It then returns the service's SearchResponse as JSON through convertToJson. Malformed
 * JSON and invalid sort input become a 400, and other failures become a 500, all in writeError's
 * status/reason shape.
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.easysearch.action.search.SearchResponse;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.inject.Inject;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.xcontent.XContentBuilder;
import org.easysearch.common.xcontent.XContentHelper;
import org.easysearch.common.xcontent.XContentType;
import org.easysearch.index.query.BoolQueryBuilder;
import org.easysearch.index.query.QueryBuilder;
import org.easysearch.index.query.QueryBuilders;
import org.easysearch.rest.BytesRestResponse;
import org.easysearch.rest.RestChannel;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.rest.RestRequest;
import org.easysearch.rest.RestStatus;
import org.easysearch.search.sort.SortOrder;
import org.easysearch.threadpool.ThreadPool;

public class AccessTokenSearchApiAction extends AbstractApiAction {

    /**
     * GET and POST, each with or without the trailing slash, reach the same handler, and a body is
     * read for either method.
     */
    private static final List<RestHandler.Route> ROUTES = List.of(
        new RestHandler.Route(RestRequest.Method.GET, "/_security/access_token/search"),
        new RestHandler.Route(RestRequest.Method.GET, "/_security/access_token/search/"),
        new RestHandler.Route(RestRequest.Method.POST, "/_security/access_token/search"),
        new RestHandler.Route(RestRequest.Method.POST, "/_security/access_token/search/")
    );

    private final AccessTokenService accessTokenService;

    @Inject
    public AccessTokenSearchApiAction(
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
        // A request with no body still searches: the query may come only from the name parameter,
        // and paging uses its defaults.
        JsonNode content;
        try {
            content = parseRequestContent(request);
        } catch (Exception e) {
            writeError(channel, RestStatus.BAD_REQUEST, "request body must be valid JSON");
            return;
        }

        // Of these steps only parseSort throws ValidationException. Bad from or size values are
        // corrected to defaults or limits rather than rejected.
        try {
            final QueryBuilder userQuery = buildUserQuery(request, content);
            final int from = parseFrom(content);
            final int size = parseSize(content);
            final List<AccessTokenService.SortField> sortFields = parseSort(content);

            final SearchResponse response = accessTokenService.search(
                userQuery,
                from,
                size,
                sortFields
            );
            channel.sendResponse(new BytesRestResponse(RestStatus.OK, convertToJson(channel, response)));
        } catch (ValidationException e) {
            writeError(channel, RestStatus.BAD_REQUEST, e.getMessage());
        } catch (Exception e) {
            writeError(channel, RestStatus.INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }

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

    /**
     * A textual "query" becomes a query_string query. Any other JSON value is passed as raw JSON
     * in a wrapper query. A non-empty name parameter adds a required match on the name field,
     * combined with the body query in a bool query. With neither input the result is null.
     */
    private QueryBuilder buildUserQuery(final RestRequest request, final JsonNode content) {
        final String nameFilter = request.param("name");
        QueryBuilder contentQuery = null;
        if (content != null && content.has("query")) {
            final JsonNode queryNode = content.get("query");
            if (queryNode.isTextual()) {
                contentQuery = QueryBuilders.queryStringQuery(queryNode.asText());
            } else {
                contentQuery = QueryBuilders.wrapperQuery(queryNode.toString());
            }
        }

        if (nameFilter != null && !nameFilter.isEmpty()) {
            final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("name", nameFilter));
            if (contentQuery != null) {
                boolQueryBuilder.must(contentQuery);
            }
            return boolQueryBuilder;
        }
        return contentQuery;
    }

    /**
     * Negative offsets become 0. Jackson's asInt(0) also maps text that is not an integer to 0;
     * for example, -5 gives 0 and "abc" gives 0.
     */
    private int parseFrom(final JsonNode content) {
        if (content == null || !content.has("from")) {
            return 0;
        }
        return Math.max(0, content.get("from").asInt(0));
    }

    /**
     * Defaults to 10 and clamps the value to the range 1..1000. For example, 0 gives 1, 5000 gives
     * 1000, and "abc" falls back to 10 through asInt.
     */
    private int parseSize(final JsonNode content) {
        if (content == null || !content.has("size")) {
            return 10;
        }
        final int size = content.get("size").asInt(10);
        if (size < 1) {
            return 1;
        }
        return Math.min(size, 1000);
    }

    /**
     * Each array item is an object whose keys are field names, and a single item may hold several
     * keys. The resulting list keeps item order and then key order.
     */
    private List<AccessTokenService.SortField> parseSort(final JsonNode content) throws ValidationException {
        if (content == null || !content.has("sort") || content.get("sort").isNull()) {
            return Collections.emptyList();
        }
        if (!content.get("sort").isArray()) {
            throw new ValidationException("sort must be an array");
        }
        final List<AccessTokenService.SortField> sortFields = new ArrayList<>();
        for (final JsonNode sortItem : content.get("sort")) {
            // Items that are not objects are skipped silently rather than rejected.
            if (sortItem == null || !sortItem.isObject()) {
                continue;
            }
            final Iterator<Map.Entry<String, JsonNode>> fields = sortItem.fields();
            while (fields.hasNext()) {
                final Map.Entry<String, JsonNode> entry = fields.next();
                final String field = entry.getKey();
                // The order is given as text ("asc") or as an object holding it ({"order": "asc"}).
                final JsonNode order = entry.getValue() != null && entry.getValue().isObject() ? entry.getValue().get("order") : entry.getValue();
                // Only a case-insensitive "asc" sorts ascending. A missing order, JSON null, a
                // number or any other text gives descending. For example, {"name": "ASC"} sorts
                // ascending and {"name": {"order": "up"}} sorts descending.
                final String orderText = order == null ? null : order.asText("desc");
                sortFields.add(new AccessTokenService.SortField(field, "asc".equalsIgnoreCase(orderText) ? SortOrder.ASC : SortOrder.DESC));
            }
        }
        return sortFields;
    }

    /**
     * Uses the same {"status", "error": {"reason"}} body shape as the access token action.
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
        // The returned validator accepts every body, so all checks happen in the parse helpers.
        return new NoopValidator(request, ref, this.settings, params);
    }

    @Override
    protected String getResourceName() {
        return "access_token";
    }

    @Override
    protected CType getConfigName() {
        return null;
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.ACCESS_TOKEN;
    }

    @Override
    protected void consumeParameters(RestRequest request) {
        // Reads the name, from and size parameters so that they count as used. Only name feeds the
        // search, in buildUserQuery.
        request.param("name");
        request.param("from");
        request.param("size");
    }

    /**
     * A private checked exception that lets handleApiRequest map sort errors to 400 and everything
     * else to 500.
     */
    private static final class ValidationException extends Exception {
        private ValidationException(final String message) {
            super(message);
        }
    }

    /**
     * Its validate always returns true, so the base validation step never rejects a search body.
     */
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
