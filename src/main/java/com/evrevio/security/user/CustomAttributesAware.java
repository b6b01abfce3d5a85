/*
 * Lets an implementing object expose its custom attributes as a map of string keys to string
 * values.
 */
package com.evrevio.security.user;

import java.util.Map;

/**
 *
 * Designate implementing class that you can have custom attributes
 *
 */
public interface CustomAttributesAware {
    Map<String, String> getCustomAttributesMap();
}
