/* Stand-in for the host's Task: the record of one action being run. */
package org.easysearch.tasks;

public class Task {

    private final long id;
    private final String type;
    private final String action;
    private final String description;

    public Task(final long id, final String type, final String action, final String description) {
        this.id = id;
        this.type = type;
        this.action = action;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }

    public String getDescription() {
        return description;
    }
}
