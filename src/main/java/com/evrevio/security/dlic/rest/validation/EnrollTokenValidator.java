/*
 * Body of POST /_cluster/enroll/token: none, or an object whose only key is timeout.
 */
package com.evrevio.security.dlic.rest.validation;

import java.util.Iterator;

import org.easysearch.common.bytes.BytesReference;
import org.easysearch.common.settings.Settings;
import org.easysearch.rest.RestRequest;

public class EnrollTokenValidator extends AbstractConfigurationValidator {

    public EnrollTokenValidator(final RestRequest request, final BytesReference ref, final Settings esSettings, final Object... param) {
        super(request, ref, esSettings, param);
    }

    @Override
    public boolean validate() {
        if (!super.validate()) {
            return false;
        }
        // The handler reads only timeout, so another key is a mistake the caller should hear of.
        if (body != null) {
            final Iterator<String> keys = body.fieldNames();
            while (keys.hasNext()) {
                final String key = keys.next();
                if (!"timeout".equals(key)) {
                    return fail("Invalid key '" + key + "': only 'timeout' is allowed");
                }
            }
        }
        return true;
    }
}
