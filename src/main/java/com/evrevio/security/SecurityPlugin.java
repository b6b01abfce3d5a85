/*
 * The class the host loads. It creates the plugin's parts once the host hands over its client,
 * cluster service and thread pool, and joins them: the configuration repository and the
 * privileges evaluator back every REST handler, the REST wrapper authenticates callers, and the
 * action filter guards each action that runs on the node. On node start it loads the security
 * configuration and starts the audit template loader.
 */
package com.evrevio.security;

import com.evrevio.security.auditlog.template.AuditLogIndexTemplateLoader;
import com.evrevio.security.configuration.AdminDNs;
import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.dlic.rest.api.SecurityRestApiActions;
import com.evrevio.security.filter.SecurityFilter;
import com.evrevio.security.filter.SecurityRestFilter;
import com.evrevio.security.privileges.PrivilegesEvaluator;
import com.evrevio.security.resolver.IndexResolverReplacer;
import com.evrevio.security.ssl.SecurityKeyStore;
import com.evrevio.security.ssl.TongsuoSecurityKeyStore;
import com.evrevio.security.ssl.rest.RestGetSSLCertificatesAction;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.support.ActionFilter;
import org.easysearch.client.Client;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.util.concurrent.ThreadContext;
import org.easysearch.env.Environment;
import org.easysearch.plugins.Plugin;
import org.easysearch.rest.RestController;
import org.easysearch.rest.RestHandler;
import org.easysearch.threadpool.ThreadPool;

public final class SecurityPlugin extends Plugin {

    private static final Logger log = LogManager.getLogger(SecurityPlugin.class);

    private final Settings settings;
    private final Path configPath;
    private Client client;
    private ClusterService cs;
    private ThreadPool threadPool;
    private AdminDNs adminDns;
    private ConfigurationRepository cr;
    private PrivilegesEvaluator evaluator;
    private SecurityKeyStore sks;
    private AuditLogIndexTemplateLoader auditLogIndexTemplateLoader;

    public SecurityPlugin(final Settings settings, final Path configPath) {
        this.settings = settings;
        this.configPath = configPath;
    }

    @Override
    public Collection<Object> createComponents(final Client client, final ClusterService clusterService, final ThreadPool threadPool) {
        this.client = client;
        this.cs = clusterService;
        this.threadPool = threadPool;
        this.adminDns = new AdminDNs(settings);
        this.cr = new ConfigurationRepository(settings, configPath, threadPool, client, clusterService);
        final IndexResolverReplacer irr = new IndexResolverReplacer(clusterService);
        this.evaluator = new PrivilegesEvaluator(clusterService, threadPool, cr, irr, settings);
        this.sks = new TongsuoSecurityKeyStore(settings, new Environment(settings, configPath).configDir());
        this.auditLogIndexTemplateLoader = new AuditLogIndexTemplateLoader(client, threadPool, clusterService, settings);
        return List.of(adminDns, cr, irr, evaluator, sks, auditLogIndexTemplateLoader);
    }

    @Override
    public List<RestHandler> getRestHandlers(final Settings settings, final RestController restController) {
        // No principal extractor or audit sink exists yet; the handlers call no member of them.
        final List<RestHandler> handlers = new ArrayList<>(SecurityRestApiActions.getHandler(
            settings, configPath, restController, client, adminDns, cr, cs, null, evaluator, threadPool, null));
        handlers.add(new RestGetSSLCertificatesAction(settings, configPath, restController, sks, threadPool, evaluator));
        return handlers;
    }

    @Override
    public UnaryOperator<RestHandler> getRestHandlerWrapper(final ThreadContext threadContext) {
        return new SecurityRestFilter(threadContext, evaluator)::wrap;
    }

    @Override
    public List<ActionFilter> getActionFilters() {
        return List.of(new SecurityFilter(threadPool, evaluator));
    }

    @Override
    public void onNodeStarted() {
        cr.initOnNodeStart();
        auditLogIndexTemplateLoader.start();
        log.info("Security plugin started");
    }
}
