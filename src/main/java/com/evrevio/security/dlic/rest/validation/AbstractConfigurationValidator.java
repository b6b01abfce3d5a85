/*
 * Checks a REST API request body before its handler runs. The base check accepts no body or a
 * JSON object; subclasses add the rules of their endpoint.
 */
package com.evrevio.security.dlic.rest.validation;

import com.evrevio.security.DefaultObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestRequest;

public abstract class AbstractConfigurationValidator {

    private final BytesReference content;
    /**
     * The parsed body after validate(), null when the request has none.
     */
    protected JsonNode body;
    private String errorMessage;

    protected AbstractConfigurationValidator(
        final RestRequest request,
        final BytesReference ref,
        final Settings esSettings,
        final Object... param
    ) {
        this.content = ref;
    }

    public boolean validate() {
        if (content == null || content.length() == 0) {
            return true;
        }
        try {
            body = DefaultObjectMapper.objectMapper.readTree(content.utf8ToString());
        } catch (IOException e) {
            return fail("Request body is not valid JSON");
        }
        return body.isObject() || fail("Request body must be a JSON object");
    }

    protected boolean fail(final String message) {
        this.errorMessage = message;
        return false;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
