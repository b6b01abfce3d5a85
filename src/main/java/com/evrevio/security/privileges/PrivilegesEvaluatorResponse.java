/*
 * The outcome of evaluating one action request: allowed unless an evaluator denies it.
 */
package com.evrevio.security.privileges;

public class PrivilegesEvaluatorResponse {
    // Package-visible so that the evaluators of this package can deny the request.
    boolean allowed = true;
    private boolean complete;

    public boolean isAllowed() {
        return allowed;
    }

    public void markComplete() {
        complete = true;
    }

    public boolean isComplete() {
        return complete;
    }
}
