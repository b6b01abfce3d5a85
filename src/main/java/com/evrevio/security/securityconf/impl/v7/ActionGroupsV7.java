/*
 * A privilege group: the action names or other groups it grants.
 */
package com.evrevio.security.securityconf.impl.v7;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ActionGroupsV7 {
    private List<String> privileges = new ArrayList<>();
    private String description;

    public List<String> getPrivileges() {
        return privileges;
    }

    public void setPrivileges(final List<String> privileges) {
        this.privileges = privileges;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
