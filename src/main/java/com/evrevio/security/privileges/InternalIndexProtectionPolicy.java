/*
 * Decides which internal resources (the model provider index, the rules index, and audit indices
 * matched by configured patterns) a request targets, and which of them are protected for the
 * caller. A Scope is built per request from two access markers and the mapped roles. The query
 * methods then test the resolved indices, aliases and original expressions against it. Each name
 * is checked directly, then through its index abstraction so that aliases and data streams resolve
 * to their backing indices. Wildcard expressions are checked both against the fixed names and
 * against every existing abstraction in the metadata.
 */
package com.evrevio.security.privileges;

import com.evrevio.security.resolver.IndexResolverReplacer;
import com.evrevio.security.support.ConfigConstants;
import com.evrevio.security.support.WildcardMatcher;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.easysearch.cluster.metadata.IndexAbstraction;
import org.easysearch.cluster.metadata.IndexMetadata;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.common.settings.Settings;
import org.easysearch.indices.SystemIndexDescriptor;

final class InternalIndexProtectionPolicy {
    static final String MODEL_PROVIDER_INDEX = ".model_provider";
    static final String RULES_INDEX = ".match_rules";
    static final String AUDIT_DATA_STREAM = "audit_log";
    static final String ALWAYS_ALLOWED_AUDIT_ROLE = "superuser";

    /**
     * The three kinds of internal resource a Scope can leave protected.
     */
    private enum ResourceType {
        MODEL_PROVIDER,
        RULES,
        AUDIT
    }

    /**
     * Holds the set of resource types still protected for one request; an empty set means nothing
     * is protected.
     */
    static final class Scope {
        private final EnumSet<ResourceType> protectedTypes;

        private Scope(EnumSet<ResourceType> protectedTypes) {
            this.protectedTypes = protectedTypes;
        }
    }

    private final SystemIndexDescriptor modelProviderDescriptor = new SystemIndexDescriptor(MODEL_PROVIDER_INDEX, "Stores model provider definitions");
    private final SystemIndexDescriptor rulesDescriptor = new SystemIndexDescriptor(RULES_INDEX, "Stores match rule repositories");
    /**
     * The raw audit patterns are kept because an expression that equals one of them counts as
     * targeting audit, even when it is a wildcard.
     */
    private final List<String> auditPatterns;
    private final WildcardMatcher auditMatcher;
    private final Set<String> auditAllowedRoles;

    InternalIndexProtectionPolicy(Settings settings) {
        this.auditPatterns = Collections.unmodifiableList(
            settings.getAsList(
                "security.audit.index_patterns",
                ConfigConstants.SECURITY_AUDIT_INDEX_PATTERNS_DEFAULT
            )
        );
        this.auditMatcher = WildcardMatcher.from(auditPatterns);
        // Stored as a set so that the role check can use Collections.disjoint.
        this.auditAllowedRoles = Collections.unmodifiableSet(
            new HashSet<String>(
                settings.getAsList(
                    "security.audit.index_allowed_roles",
                    ConfigConstants.SECURITY_AUDIT_INDEX_ALLOWED_ROLES_DEFAULT
                )
            )
        );
    }

    /**
     * Starts with every type protected and removes a type only when its marker is set or, for
     * audit, when the roles allow it.
     */
    Scope scope(boolean modelProviderMarked, boolean rulesMarked, Set<String> mappedRoles) {
        EnumSet<ResourceType> protectedTypes = EnumSet.allOf(ResourceType.class);
        if (modelProviderMarked) {
            protectedTypes.remove(ResourceType.MODEL_PROVIDER);
        }
        if (rulesMarked) {
            protectedTypes.remove(ResourceType.RULES);
        }
        if (isAuditAccessAllowed(mappedRoles)) {
            protectedTypes.remove(ResourceType.AUDIT);
        }
        return new Scope(protectedTypes);
    }

    /**
     * Null or empty roles never allow audit access. Otherwise the superuser role, or any role
     * shared with the configured allowed roles, grants it.
     */
    boolean isAuditAccessAllowed(Set<String> mappedRoles) {
        if (mappedRoles == null || mappedRoles.isEmpty()) {
            return false;
        }
        return mappedRoles.contains(ALWAYS_ALLOWED_AUDIT_ROLE)
            || !Collections.disjoint(mappedRoles, auditAllowedRoles);
    }

    boolean targetsAudit(IndexResolverReplacer.Resolved resolved, Metadata metadata) {
        return targets(resolved, metadata, EnumSet.of(ResourceType.AUDIT));
    }

    boolean targetsProtectedResource(IndexResolverReplacer.Resolved resolved, Metadata metadata, Scope scope) {
        // An empty scope short-circuits, so no metadata is scanned when nothing is protected.
        return !scope.protectedTypes.isEmpty() && targets(resolved, metadata, scope.protectedTypes);
    }

    boolean isProtectedResource(String resource, Metadata metadata, Scope scope) {
        return matchesResourceOrBackingIndex(resource, metadata, scope.protectedTypes);
    }

    /**
     * Returns true only when the request consists entirely of protected resources. Example: the
     * resolved indices [.match_rules, logs] give false at logs, so the caller filters instead of
     * denying. _all, remote indices or remote expressions, and an empty scope always give false.
     */
    boolean isDirectProtectedRequest(IndexResolverReplacer.Resolved resolved, Metadata metadata, Scope scope) {
        if (resolved == null
            || resolved.isLocalAll()
            || !resolved.getRemoteIndices().isEmpty()
            || scope.protectedTypes.isEmpty()) {
            return false;
        }

        for (String expression : resolved.getOriginalRequested()) {
            if (isRemoteExpression(expression)) {
                return false;
            }
        }

        // Every concrete index and alias must be protected; the first unprotected one ends the
        // check with false.
        boolean foundProtectedResource = false;
        for (String resource : resolved.getAllIndices()) {
            if (matchesResourceOrBackingIndex(resource, metadata, scope.protectedTypes)) {
                foundProtectedResource = true;
            } else {
                return false;
            }
        }

        for (String alias : resolved.getAliases()) {
            if (matchesResourceOrBackingIndex(alias, metadata, scope.protectedTypes)) {
                foundProtectedResource = true;
            } else {
                return false;
            }
        }

        if (foundProtectedResource) {
            return true;
        }

        // When nothing resolved to a concrete name, for example a pattern that matched no existing
        // index, the decision falls back to the local original expressions, and at least one of
        // them must exist.
        boolean foundLocalExpression = false;
        for (String expression : resolved.getOriginalRequested()) {
            if (expression == null || resolved.getRemoteIndices().contains(expression)) {
                continue;
            }
            foundLocalExpression = true;
            if (!matchesExpression(expression, metadata, scope.protectedTypes)) {
                return false;
            }
        }
        return foundLocalExpression;
    }

    private boolean targets(IndexResolverReplacer.Resolved resolved, Metadata metadata, EnumSet<ResourceType> types) {
        if (resolved == null || metadata == null || types.isEmpty()) {
            return false;
        }
        // For _all, the request targets protection only if such a resource actually exists in the
        // metadata.
        if (resolved.isLocalAll()) {
            return hasExistingProtectedResource(metadata, types);
        }
        for (String resource : resolved.getAllIndices()) {
            if (matchesResourceOrBackingIndex(resource, metadata, types)) {
                return true;
            }
        }
        for (String alias : resolved.getAliases()) {
            if (matchesResourceOrBackingIndex(alias, metadata, types)) {
                return true;
            }
        }
        // Expressions are checked as well, so that wildcards and names that resolved to nothing
        // still count; remote expressions are skipped.
        for (String expression : resolved.getOriginalRequested()) {
            if (resolved.getRemoteIndices().contains(expression) || isRemoteExpression(expression)) {
                continue;
            }
            if (matchesExpression(expression, metadata, types)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasExistingProtectedResource(Metadata metadata, EnumSet<ResourceType> types) {
        if (metadata.getIndicesLookup() == null) {
            return false;
        }
        for (String resource : metadata.getIndicesLookup().keySet()) {
            if (matchesResourceOrBackingIndex(resource, metadata, types)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesExpression(String expression, Metadata metadata, EnumSet<ResourceType> types) {
        // An expression starting with '-' is an exclusion and never targets a resource.
        if (expression == null || expression.isEmpty() || expression.charAt(0) == '-') {
            return false;
        }
        if ("*".equals(expression) || "_all".equals(expression)) {
            return hasExistingProtectedResource(metadata, types);
        }
        if (matchesResourceName(expression, types)) {
            return true;
        }

        // The wildcard is tested against the fixed names first. For example, ".match*" with RULES
        // in scope matches ".match_rules" even before that index exists.
        WildcardMatcher expressionMatcher = WildcardMatcher.from(expression);
        if (types.contains(ResourceType.MODEL_PROVIDER) && expressionMatcher.test(MODEL_PROVIDER_INDEX)) {
            return true;
        }
        if (types.contains(ResourceType.RULES) && expressionMatcher.test(RULES_INDEX)) {
            return true;
        }
        if (types.contains(ResourceType.AUDIT) && (expressionMatcher.test(AUDIT_DATA_STREAM) || auditPatterns.contains(expression))) {
            return true;
        }
        // Finally, any existing abstraction that the wildcard matches and that is protected,
        // directly or through a backing index, counts.
        if (metadata.getIndicesLookup() != null) {
            for (String resource : metadata.getIndicesLookup().keySet()) {
                if (expressionMatcher.test(resource) && matchesResourceOrBackingIndex(resource, metadata, types)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesResourceOrBackingIndex(String resource, Metadata metadata, EnumSet<ResourceType> types) {
        if (matchesResourceName(resource, types)) {
            return true;
        }
        if (metadata.getIndicesLookup() == null) {
            return false;
        }
        // Resolving through the abstraction lets an alias or data stream count as protected when
        // one of its indices is. For example, the audit_log data stream is matched by the names of
        // its backing indices.
        IndexAbstraction abstraction = metadata.getIndicesLookup().get(resource);
        if (abstraction == null) {
            return false;
        }
        for (IndexMetadata index : abstraction.getIndices()) {
            if (matchesResourceName(index.getIndex().getName(), types)) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesResourceName(String resource, EnumSet<ResourceType> types) {
        if (resource == null) {
            return false;
        }
        // The model provider and rules names are matched through their system index descriptors,
        // while audit names go through the configured wildcard patterns.
        if (types.contains(ResourceType.MODEL_PROVIDER) && modelProviderDescriptor.matchesIndexPattern(resource)) {
            return true;
        }
        if (types.contains(ResourceType.RULES) && rulesDescriptor.matchesIndexPattern(resource)) {
            return true;
        }
        return types.contains(ResourceType.AUDIT) && auditMatcher.test(resource);
    }

    private boolean isRemoteExpression(String expression) {
        if (expression == null) {
            return false;
        }
        // a cluster prefix "remote:index" counts only if the colon precedes any date math "<...>"
        int separator = expression.indexOf(':');
        int dateMathStart = expression.indexOf('<');
        // Example: "remote:idx" gives true; ":idx" gives false because the colon is at position 0;
        // "<logs-{now/d{yyyy.MM.dd|+12:00}}>" gives false because '<' comes first.
        return separator > 0 && (dateMathStart < 0 || separator < dateMathStart);
    }
}
