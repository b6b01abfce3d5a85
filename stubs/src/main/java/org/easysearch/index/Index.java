/* Stand-in for the host's Index: an index's name and the UUID it got when created. */
package org.easysearch.index;

public class Index {
    private final String name;
    private final String uuid;

    public Index(String name, String uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }
}
