/* Stand-in for the host's Plugin: the hooks through which the node hands its services to a plugin. */
package org.easysearch.plugins;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.easysearch.action.support.ActionFilter;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.threadpool.ThreadPool;

/** Subclasses have a public (Settings, Path configPath) constructor, which the node calls. */
public abstract class Plugin {

    public Collection<Object> createComponents(final Client client, final ClusterService clusterService, final ThreadPool threadPool) {
        return Collections.emptyList();
    }

    public List<RestHandler> getRestHandlers(final Settings settings, final RestController restController) {
        return Collections.emptyList();
    }

    /** At most one plugin of a node may give a wrapper; null means none. */
    public UnaryOperator<RestHandler> getRestHandlerWrapper(final ThreadContext threadContext) {
        return null;
    }

    public List<ActionFilter> getActionFilters() {
        return Collections.emptyList();
    }

    public void onNodeStarted() {
    }
}
