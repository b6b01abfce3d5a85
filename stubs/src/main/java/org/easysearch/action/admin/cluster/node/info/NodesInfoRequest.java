/* Stand-in for the host's NodesInfoRequest: which info metrics to return (all by default; clear() then addMetric to narrow). */
package org.easysearch.action.admin.cluster.node.info;

import java.util.HashSet;
import java.util.Set;

import org.easysearch.action.ActionRequest;

public class NodesInfoRequest extends ActionRequest {
    /** The stand-in's nodes only report HTTP info. */
    public enum Metric {
        HTTP("http");

        private final String metricName;

        Metric(String metricName) {
            this.metricName = metricName;
        }

        public String metricName() {
            return metricName;
        }
    }

    private final Set<String> metrics = new HashSet<>();

    public NodesInfoRequest() {
        for (Metric metric : Metric.values()) {
            metrics.add(metric.metricName());
        }
    }

    public NodesInfoRequest clear() {
        metrics.clear();
        return this;
    }

    public NodesInfoRequest addMetric(String metric) {
        metrics.add(metric);
        return this;
    }

    public Set<String> requestedMetrics() {
        return metrics;
    }
}
