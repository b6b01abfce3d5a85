/* Stand-in for the host's Build: the version that this node reports. */
package org.easysearch;

public final class Build {

    public static final Build CURRENT = new Build("1.0.0");

    private final String version;

    private Build(final String version) {
        this.version = version;
    }

    public String getQualifiedVersion() {
        return version;
    }
}
