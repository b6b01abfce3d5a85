/*
 * Stand-in for the host's ComposableIndexTemplate: index patterns, a template, a priority and,
 * for data streams, a DataStreamTemplate. Component templates, version and metadata are accepted
 * as the host's constructor takes them; nothing here reads them.
 */
package org.easysearch.cluster.metadata;

import java.util.List;
import java.util.Map;

public class ComposableIndexTemplate {
    private final List<String> indexPatterns;
    private final Template template;
    private final Long priority;
    private final DataStreamTemplate dataStreamTemplate;

    public ComposableIndexTemplate(List<String> indexPatterns, Template template, List<String> componentTemplates, Long priority,
                                   Long version, Map<String, Object> metadata, DataStreamTemplate dataStreamTemplate) {
        this.indexPatterns = indexPatterns;
        this.template = template;
        this.priority = priority;
        this.dataStreamTemplate = dataStreamTemplate;
    }

    public List<String> indexPatterns() {
        return indexPatterns;
    }

    public Template template() {
        return template;
    }

    public Long priority() {
        return priority;
    }

    public DataStreamTemplate getDataStreamTemplate() {
        return dataStreamTemplate;
    }

    /** Marks a template whose matching names become data streams. */
    public static class DataStreamTemplate {
        private final DataStream.TimestampField timestampField;

        public DataStreamTemplate() {
            this(new DataStream.TimestampField("@timestamp"));
        }

        public DataStreamTemplate(DataStream.TimestampField timestampField) {
            this.timestampField = timestampField;
        }

        public DataStream.TimestampField getTimestampField() {
            return timestampField;
        }
    }
}
