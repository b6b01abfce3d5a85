/*
 * The plugin's action filter: every action that runs on the node passes here first. Requests of a
 * logged-in user are evaluated by the PrivilegesEvaluator, and the cluster state shown to such a
 * user leaves out the protected internal indices.
 */
package com.evrevio.security.filter;

import com.evrevio.security.privileges.InternalIndexClusterStateResponseFilter;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.privileges.PrivilegesEvaluatorResponse;
import com.evrevio.security.support.HeaderHelper;
import com.evrevio.security.user.User;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.EasysearchSecurityException;
import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.action.admin.cluster.state.ClusterStateAction;
import org.easysearch.action.admin.cluster.state.ClusterStateResponse;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.action.support.ActionFilterChain;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.rest.RestStatus;
import org.easysearch.tasks.Task;
import org.easysearch.threadpool.ThreadPool;

/**
 * apply ends each path either by passing the request on through chain.proceed or by answering the
 * listener itself, never both, so the caller's listener is answered once.
 */
public class SecurityFilter implements ActionFilter {
    private static final Logger log = LogManager.getLogger(SecurityFilter.class);

    private final ThreadPool threadPool;
    /**
     * Decides whether a logged-in user's action may run; this filter only reads the outcome of
     * evaluate.
     */
    private final PrivilegesEvaluator evaluator;

    public SecurityFilter(final ThreadPool threadPool, final PrivilegesEvaluator evaluator) {
        this.threadPool = threadPool;
        this.evaluator = evaluator;
    }

    @Override
    public int order() {
        // Runs before any other filter, so that nothing acts on a request that is refused.
        return Integer.MIN_VALUE;
    }

    @Override
    public <Request extends ActionRequest, Response extends ActionResponse> void apply(
        final Task task,
        final String action,
        final Request request,
        final ActionListener<Response> listener,
        final ActionFilterChain<Request, Response> chain
    ) {
        final ThreadContext threadContext = threadPool.getThreadContext();
        // The REST wrapper in this package stores the user under this key after a successful Basic
        // login; a request that skipped that login, such as node enrollment, carries no user here.
        final User user = threadContext.getTransient("_security_user");
        // The plugin's own configuration requests, and node work without a caller, are trusted.
        if (user == null || "true".equals(HeaderHelper.getSafeFromHeader(threadContext, "_security_conf_request"))) {
            chain.proceed(task, action, request, listener);
            return;
        }
        // Evaluation happens once per action and before the chain continues, so a denied request
        // never reaches the later filters or the action itself.
        final PrivilegesEvaluatorResponse response = evaluator.evaluate(user, action, request, task);
        if (!response.isAllowed()) {
            log.debug("{} refused for user {}", action, user.getName());
            // Answers with 403 and the action name; the return that follows keeps the chain from
            // running after the failure has been sent.
            listener.onFailure(new EasysearchSecurityException("no permissions for [{}]", RestStatus.FORBIDDEN, action));
            return;
        }
        // Only the cluster state action has its response changed; every other allowed action
        // continues with the caller's own listener.
        if (!ClusterStateAction.INSTANCE.name().equals(action)) {
            chain.proceed(task, action, request, listener);
            return;
        }
        // A wrapping listener lets the response be rewritten after the action has produced it.
        chain.proceed(task, action, request, new ActionListener<Response>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(final Response r) {
                // The cast holds because this branch is reached only for the cluster state action,
                // whose response is a ClusterStateResponse.
                final ClusterStateResponse state = (ClusterStateResponse) r;
                // The original response is not passed on: the caller gets a new one with the same
                // cluster name and only the state returned by the filter.
                listener.onResponse((Response) new ClusterStateResponse(
                    state.getClusterName(),
                    InternalIndexClusterStateResponseFilter.filter(state.getState())
                ));
            }

            @Override
            public void onFailure(final Exception e) {
                // Failures pass through unchanged, so errors of the cluster state action reach the
                // caller as they are.
                listener.onFailure(e);
            }
        });
    }
}
