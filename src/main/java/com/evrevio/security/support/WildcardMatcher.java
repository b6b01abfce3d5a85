/*
 * Matches names against one or more patterns in which '*' stands for any run of characters and
 * '?' for exactly one; everything else is literal.
 */
package com.evrevio.security.support;

import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

public final class WildcardMatcher {
    private final Pattern pattern;

    private WildcardMatcher(final Pattern pattern) {
        this.pattern = pattern;
    }

    public static WildcardMatcher from(final String pattern) {
        return from(pattern == null ? Collections.<String>emptyList() : Collections.singletonList(pattern));
    }

    public static WildcardMatcher from(final Collection<String> patterns) {
        // All patterns go into one alternation; with none, the matcher accepts nothing.
        final StringBuilder regex = new StringBuilder();
        if (patterns != null) {
            for (final String p : patterns) {
                if (p == null) {
                    continue;
                }
                if (regex.length() > 0) {
                    regex.append('|');
                }
                regex.append(toRegex(p));
            }
        }
        return new WildcardMatcher(regex.length() == 0 ? null : Pattern.compile(regex.toString()));
    }

    public boolean test(final String candidate) {
        return pattern != null && candidate != null && pattern.matcher(candidate).matches();
    }

    private static String toRegex(final String wildcard) {
        final StringBuilder sb = new StringBuilder();
        final StringBuilder literal = new StringBuilder();
        for (final char c : wildcard.toCharArray()) {
            if (c == '*' || c == '?') {
                if (literal.length() > 0) {
                    sb.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                sb.append(c == '*' ? ".*" : ".");
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            sb.append(Pattern.quote(literal.toString()));
        }
        return "(?:" + sb + ")";
    }
}
