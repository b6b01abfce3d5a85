/* Stand-in for the host's ActionType: names an action and the response type it answers; equal by name. */
package org.easysearch.action;

public class ActionType<Response extends ActionResponse> {
    private final String name;

    public ActionType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ActionType && name.equals(((ActionType<?>) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
