/* Stand-in for the host's SpecialPermission: the permission checked before privileged plugin code. */
package org.easysearch;

import java.security.BasicPermission;

public final class SpecialPermission extends BasicPermission {

    public SpecialPermission() {
        super("*");
    }
}
