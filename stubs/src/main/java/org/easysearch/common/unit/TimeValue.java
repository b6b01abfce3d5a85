/* Stand-in for the host's TimeValue: a duration with its unit, parsed from text such as "30m". */
package org.easysearch.common.unit;

import java.util.concurrent.TimeUnit;

public final class TimeValue {

    public static final TimeValue MINUS_ONE = new TimeValue(-1, TimeUnit.MILLISECONDS);

    // Longer suffixes come first so that "ms" is not read as "s".
    private static final String[] SUFFIXES = {"nanos", "micros", "ms", "s", "m", "h", "d"};
    private static final TimeUnit[] UNITS = {TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS, TimeUnit.MILLISECONDS,
        TimeUnit.SECONDS, TimeUnit.MINUTES, TimeUnit.HOURS, TimeUnit.DAYS};

    private final long duration;
    private final TimeUnit unit;

    private TimeValue(final long duration, final TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public static TimeValue timeValueMillis(final long millis) {
        return new TimeValue(millis, TimeUnit.MILLISECONDS);
    }

    public static TimeValue timeValueMinutes(final long minutes) {
        return new TimeValue(minutes, TimeUnit.MINUTES);
    }

    public static TimeValue timeValueHours(final long hours) {
        return new TimeValue(hours, TimeUnit.HOURS);
    }

    public long millis() {
        return unit.toMillis(duration);
    }

    /** Null gives the default; a value needs one of the units, anything else is rejected. */
    public static TimeValue parseTimeValue(final String value, final TimeValue defaultValue, final String settingName) {
        // Unlike the host, this stub does not lower-case the text, and it rejects the unitless
        // "-1" and "0", which the host reads as minus one and zero.
        if (value == null) {
            return defaultValue;
        }
        final String text = value.trim();
        for (int i = 0; i < SUFFIXES.length; i++) {
            if (text.endsWith(SUFFIXES[i])) {
                try {
                    return new TimeValue(Long.parseLong(text.substring(0, text.length() - SUFFIXES[i].length()).trim()), UNITS[i]);
                } catch (NumberFormatException e) {
                    break;
                }
            }
        }
        throw new IllegalArgumentException("failed to parse setting [" + settingName + "] with value [" + value + "] as a time value");
    }

    @Override
    public String toString() {
        for (int i = 0; i < UNITS.length; i++) {
            if (UNITS[i] == unit) {
                return duration + SUFFIXES[i];
            }
        }
        return duration + unit.name();
    }
}
