/* Stand-in for the host's ActionFilter: runs before an action, in order(), and proceeds the chain or answers itself. */
package org.easysearch.action.support;

import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.tasks.Task;

public interface ActionFilter {
    int order();

    <Request extends ActionRequest, Response extends ActionResponse> void apply(Task task, String action, Request request,
        ActionListener<Response> listener, ActionFilterChain<Request, Response> chain);
}
