/* Stand-in for the host's DataStream: a named stream, its timestamp field and its backing indices (the last one takes writes). */
package org.easysearch.cluster.metadata;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.easysearch.index.Index;

public class DataStream {
    private final String name;
    private final TimestampField timeStampField;
    private final List<Index> indices;

    public DataStream(String name, TimestampField timeStampField, List<Index> indices) {
        this.name = name;
        this.timeStampField = timeStampField;
        this.indices = Collections.unmodifiableList(indices);
    }

    public String getName() {
        return name;
    }

    public List<Index> getIndices() {
        return indices;
    }

    /** The n-th backing index of a data stream is named .ds-<name>-<n, six digits>. */
    public static String getDefaultBackingIndexName(String dataStreamName, long generation) {
        return String.format(Locale.ROOT, ".ds-%s-%06d", dataStreamName, generation);
    }

    public static class TimestampField {
        private final String name;

        public TimestampField(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
