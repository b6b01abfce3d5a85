/* Stand-in for the host's ActionFilterChain: hands the request to the next filter, or to the action after the last. */
package org.easysearch.action.support;

import org.easysearch.action.ActionListener;
import org.easysearch.action.ActionRequest;
import org.easysearch.action.ActionResponse;
import org.easysearch.tasks.Task;

public interface ActionFilterChain<Request extends ActionRequest, Response extends ActionResponse> {
    void proceed(Task task, String action, Request request, ActionListener<Response> listener);
}
