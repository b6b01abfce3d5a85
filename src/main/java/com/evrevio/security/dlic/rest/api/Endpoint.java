/*
 * One value per security REST API handler; the base class decides API access by it.
 */
package com.evrevio.security.dlic.rest.api;

public enum Endpoint {
    INTERNALUSERS,
    ROLES,
    ROLESMAPPING,
    ACTIONGROUPS,
    NODESDN,
    WHITELIST,
    AUDIT,
    CONFIG,
    CACHE,
    PERMISSIONSINFO,
    ACCOUNT,
    VALIDATE,
    AUTHTOKEN,
    ACCESS_TOKEN,
    ENROLL_TOKEN
}
