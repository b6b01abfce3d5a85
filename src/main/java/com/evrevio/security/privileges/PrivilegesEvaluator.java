/*
 * Maps a user to security roles and evaluates each action request that reaches the node.
 */
package com.evrevio.security.privileges;

import com.evrevio.security.configuration.ConfigurationRepository;
import com.evrevio.security.resolver.IndexResolverReplacer;
import com.evrevio.security.securityconf.ConfigModel;
import com.evrevio.security.securityconf.ConfigModelV7;
import com.evrevio.security.securityconf.Initializable;
import com.evrevio.security.securityconf.InternalUsersModel;
import com.evrevio.security.securityconf.InternalUsersModelV7;
import com.evrevio.security.securityconf.impl.CType;
import com.evrevio.security.user.User;

import java.util.Collections;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.ActionRequest;
import org.easysearch.cluster.service.ClusterService;
import org.easysearch.common.settings.Settings;
import org.easysearch.common.transport.TransportAddress;
import org.easysearch.tasks.Task;
import org.easysearch.threadpool.ThreadPool;

/**
 * Holds the two models built from the configuration repository; the REST filter asks it for
 * initialization state and users, the action filter calls evaluate.
 */
public class PrivilegesEvaluator implements Initializable {

    private static final Logger log = LogManager.getLogger(PrivilegesEvaluator.class);

    private final ThreadPool threadPool;
    private final ConfigurationRepository configurationRepository;
    /**
     * Resolves each request's index expressions before evaluation and is also handed to the
     * internal index evaluator.
     */
    private final IndexResolverReplacer irr;
    private final InternalIndexAccessEvaluator internalIndexAccessEvaluator;
    // Rebuilt whenever the repository reloads; null until the configuration is first loaded.
    private volatile ConfigModel configModel;
    /**
     * Written only by rebuildModels, right after configModel; volatile lets request threads see a
     * new model without locking.
     */
    private volatile InternalUsersModel internalUsersModel;

    public PrivilegesEvaluator(
        final ClusterService clusterService,
        final ThreadPool threadPool,
        final ConfigurationRepository configurationRepository,
        final IndexResolverReplacer irr,
        final Settings settings
    ) {
        this.threadPool = threadPool;
        this.configurationRepository = configurationRepository;
        this.irr = irr;
        // Subscribing here makes every later configuration reload replace both models; until the
        // first reload isInitialized stays false.
        configurationRepository.subscribeOnChange(this::rebuildModels);
        this.internalIndexAccessEvaluator = new InternalIndexAccessEvaluator(settings, threadPool.getThreadContext(), irr, clusterService);
    }

    /**
     * New models are built and the references swapped, so a request that has already read a model
     * keeps using the whole of that model.
     */
    private void rebuildModels() {
        configModel = new ConfigModelV7(
            configurationRepository.getConfiguration(CType.ROLES),
            configurationRepository.getConfiguration(CType.ROLESMAPPING)
        );
        internalUsersModel = new InternalUsersModelV7(configurationRepository.getConfiguration(CType.INTERNALUSERS));
    }

    @Override
    public boolean isInitialized() {
        // Both models are needed: the REST filter reads the users model, and evaluate maps roles
        // with the config model.
        return configModel != null && internalUsersModel != null;
    }

    public Set<String> mapRoles(final User user, final TransportAddress caller) {
        // The volatile field is read once, so the null check and the call use the same model even
        // if a reload happens in between.
        final ConfigModel model = configModel;
        // Before the first load no role maps, so the user is evaluated with an empty role set.
        return model == null ? Collections.emptySet() : model.mapSecurityRoles(user, caller);
    }

    public InternalUsersModel getInternalUsersModel() {
        return internalUsersModel;
    }

    // Only the internal index protection decides: a request it does not deny is allowed.
    public PrivilegesEvaluatorResponse evaluate(final User user, final String action, final ActionRequest request, final Task task) {
        final PrivilegesEvaluatorResponse response = new PrivilegesEvaluatorResponse();
        // Stored by the REST filter at login; it is null for actions not started over REST, and
        // the role mapping then ignores host patterns.
        final TransportAddress caller = threadPool.getThreadContext().getTransient("_security_remote_address");
        final Set<String> mappedRoles = mapRoles(user, caller);
        // The evaluator receives the resolved indices, the mapped roles and the shared response,
        // and denies by clearing the response's package-visible allowed flag.
        internalIndexAccessEvaluator.evaluate(request, task, action, irr.resolveRequest(request), mappedRoles, response);
        log.debug("{} by {} with roles {} allowed: {}", action, user.getName(), mappedRoles, response.isAllowed());
        // Marked complete only after the evaluator has run, so the returned response carries its
        // final allowed value.
        response.markComplete();
        return response;
    }
}
