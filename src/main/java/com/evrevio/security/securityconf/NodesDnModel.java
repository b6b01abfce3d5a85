/*
 * Exposes node DN settings as a map from string keys to WildcardMatcher values.
 */
package com.evrevio.security.securityconf;

import com.evrevio.security.support.WildcardMatcher;

import java.util.Map;

public abstract class NodesDnModel {
    public abstract Map<String, WildcardMatcher> getNodesDn();
}
