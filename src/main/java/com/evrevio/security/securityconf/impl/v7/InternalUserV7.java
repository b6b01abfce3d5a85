/*
 * An internal user: its BCrypt password hash, backend roles, security roles, attributes and
 * description.
 */
package com.evrevio.security.securityconf.impl.v7;

import com.evrevio.security.securityconf.Hashed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
// A cleared hash is left out of the JSON instead of showing as null.
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InternalUserV7 implements Hashed {
    private String hash;
    private List<String> backendRoles = new ArrayList<>();
    private List<String> securityRoles = new ArrayList<>();
    private Map<String, String> attributes = new HashMap<>();
    private String description;

    @Override
    public String getHash() {
        return hash;
    }

    @Override
    public void setHash(final String hash) {
        this.hash = hash;
    }

    @Override
    public void clearHash() {
        this.hash = null;
    }

    public List<String> getBackendRoles() {
        return backendRoles;
    }

    public void setBackendRoles(final List<String> backendRoles) {
        this.backendRoles = backendRoles;
    }

    public List<String> getSecurityRoles() {
        return securityRoles;
    }

    public void setSecurityRoles(final List<String> securityRoles) {
        this.securityRoles = securityRoles;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
