/* Stand-in for the host's ActionListener: receives an action's response or its failure. */
package org.easysearch.action;

public interface ActionListener<Response> {
    void onResponse(Response response);

    void onFailure(Exception e);
}
