/*
 * Decides, while privileges are evaluated, whether a request that reaches protected internal
 * indices may go ahead, must be narrowed, or is denied. Requests carrying the internal
 * configuration header skip every check. Other requests are checked against cluster metadata,
 * using the scope that InternalIndexProtectionPolicy builds from the thread-context markers and
 * the mapped roles. A request that targets only protected resources is denied through the shared
 * PrivilegesEvaluatorResponse. A mixed request has its protected abstractions removed by
 * IndexResolverReplacer and is then resolved again.
 */
package com.evrevio.security.privileges;

import com.evrevio.security.resolver.IndexResolverReplacer;
import com.evrevio.security.support.HeaderHelper;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.ActionRequest;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.tasks.Task;

final class InternalIndexAccessEvaluator {
    private static final Logger log = LogManager.getLogger(InternalIndexAccessEvaluator.class);

    private final ThreadContext threadContext;
    private final IndexResolverReplacer indexResolverReplacer;
    private final ClusterService clusterService;
    private final InternalIndexProtectionPolicy policy;

    InternalIndexAccessEvaluator(
        Settings settings,
        ThreadContext threadContext,
        IndexResolverReplacer indexResolverReplacer,
        ClusterService clusterService
    ) {
        this.threadContext = threadContext;
        this.indexResolverReplacer = indexResolverReplacer;
        this.clusterService = clusterService;
        this.policy = new InternalIndexProtectionPolicy(settings);
    }

    IndexResolverReplacer.Resolved evaluate(
        ActionRequest request,
        Task task,
        String action,
        IndexResolverReplacer.Resolved requestedResolved,
        Set<String> mappedRoles,
        PrivilegesEvaluatorResponse response
    ) {
        // Without a resolved request or a cluster state nothing can be checked, so the request's
        // resolution is returned unchanged.
        if (isInternalRequest()
            || requestedResolved == null
            || clusterService == null
            || clusterService.state() == null) {
            return requestedResolved;
        }

        Metadata metadata = clusterService.state().metadata();
        if (metadata == null) {
            return requestedResolved;
        }

        // A null role set is treated as having no roles, which never grants audit access.
        Set<String> roles = mappedRoles == null ? Collections.<String>emptySet() : mappedRoles;
        boolean auditAllowed = policy.isAuditAccessAllowed(roles);
        // The audit marker is set only when the roles allow audit access and the request actually
        // touches audit data, so later code sharing this thread context sees it only for real
        // audit reads.
        if (auditAllowed && policy.targetsAudit(requestedResolved, metadata)) {
            markAuditAccess();
        }

        // The two header markers each lift protection from one resource type, and the roles can
        // lift protection from audit; whatever remains stays protected.
        InternalIndexProtectionPolicy.Scope scope =
            policy.scope(
                isAccessMarked("_security_model_provider_index_access"),
                isAccessMarked("_security_rules_index_access"),
                roles
            );
        if (!policy.targetsProtectedResource(requestedResolved, metadata, scope)) {
            return requestedResolved;
        }

        // When every requested resource is protected, filtering would leave nothing, so the
        // request is denied outright.
        if (policy.isDirectProtectedRequest(requestedResolved, metadata, scope)) {
            deny(action, response);
            return requestedResolved;
        }

        // The filter uses the same scope, so it removes exactly the resources that were detected
        // above.
        IndexResolverReplacer.IndexFilterResult result = indexResolverReplacer.filterLocalIndexAbstractions(
            request,
            metadata,
            resource -> policy.isProtectedResource(resource, metadata, scope)
        );
        if (result == IndexResolverReplacer.IndexFilterResult.FILTERED) {
            if (log.isDebugEnabled()) {
                log.debug("{} filtered protected internal indices from {}", action, requestedResolved);
            }
            // FILTERED means the request itself was rewritten and must be resolved again.
            return indexResolverReplacer.resolveRequest(request);
        }

        // Any other filter result means the protected indices could not be removed, so the request
        // is denied.
        deny(action, response);
        return requestedResolved;
    }

    private boolean isInternalRequest() {
        return isAccessMarked("_security_conf_request");
    }

    private boolean isAccessMarked(String header) {
        return "true".equals(HeaderHelper.getSafeFromHeader(threadContext, header));
    }

    private void markAuditAccess() {
        // The null check makes the marker write-once within a thread context, so a repeated
        // evaluation does not put it again.
        if (threadContext.getHeader("_security_audit_index_access") == null) {
            threadContext.putHeader("_security_audit_index_access", "true");
        }
    }

    private void deny(String action, PrivilegesEvaluatorResponse response) {
        log.warn("{} for protected internal indices is not allowed", action);
        // Sets the response to not allowed and marks it complete; evaluate still returns the
        // resolution, so callers must read the outcome from the response.
        response.allowed = false;
        response.markComplete();
    }
}
