/* Stand-in for the host's EasysearchParseException: content that could not be parsed. */
package org.easysearch;

public class EasysearchParseException extends RuntimeException {

    public EasysearchParseException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
