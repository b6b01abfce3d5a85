/*
 * Who a role is mapped to: user names, backend roles and caller hosts, each a list of patterns.
 */
package com.evrevio.security.securityconf.impl.v7;

import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.util.ArrayList;
import java.util.List;

@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
public class RoleMappingsV7 {
    private List<String> users = new ArrayList<>();
    private List<String> backendRoles = new ArrayList<>();
    private List<String> hosts = new ArrayList<>();

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(final List<String> users) {
        this.users = users;
    }

    public List<String> getBackendRoles() {
        return backendRoles;
    }

    public void setBackendRoles(final List<String> backendRoles) {
        this.backendRoles = backendRoles;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(final List<String> hosts) {
        this.hosts = hosts;
    }
}
