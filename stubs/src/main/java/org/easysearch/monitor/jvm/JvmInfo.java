/* Stand-in for the host's JvmInfo: version and vendor of the running JVM. */
package org.easysearch.monitor.jvm;

public final class JvmInfo {

    private static final JvmInfo INSTANCE = new JvmInfo();

    private JvmInfo() {
    }

    public static JvmInfo jvmInfo() {
        return INSTANCE;
    }

    public String getVersion() {
        return System.getProperty("java.version");
    }

    public String getVmVendor() {
        return System.getProperty("java.vm.vendor");
    }
}
