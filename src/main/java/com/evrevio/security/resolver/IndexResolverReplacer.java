/*
 * Resolves the index expressions of a request against the cluster metadata, and rewrites a
 * request's local expressions so that names matching a predicate are left out. Expressions with a
 * cluster prefix ("cluster:index") are remote: they are reported and kept, never resolved here.
 */
package com.evrevio.security.resolver;

import com.evrevio.security.support.WildcardMatcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.IndicesRequest;
import org.easysearch.cluster.metadata.IndexAbstraction;
import org.easysearch.cluster.metadata.IndexMetadata;
import org.easysearch.cluster.metadata.Metadata;
import org.easysearch.cluster.service.ClusterService;

/**
 * resolveRequest reads the current cluster state on each call, while filterLocalIndexAbstractions
 * works on the metadata the caller passes and changes the request in place.
 */
public class IndexResolverReplacer {
    private static final Logger log = LogManager.getLogger(IndexResolverReplacer.class);

    /**
     * FILTERED means the request's indices were replaced, NOT_APPLICABLE that it names no indices,
     * NOT_REPLACEABLE that they cannot be rewritten, EMPTY that nothing would remain and the
     * request is unchanged.
     */
    public enum IndexFilterResult {
        FILTERED,
        NOT_APPLICABLE,
        NOT_REPLACEABLE,
        EMPTY
    }

    private final ClusterService clusterService;

    public IndexResolverReplacer(final ClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public Resolved resolveRequest(final Object request) {
        // Cluster-level actions touch no index, so they resolve to nothing rather than to all.
        if (!(request instanceof IndicesRequest)) {
            // localAll is false here as well, so a check for all indices does not fire on such
            // actions.
            return new Resolved(Set.of(), Set.of(), Set.of(), Set.of(), false);
        }
        final List<String> requested = expressions((IndicesRequest) request);
        // The lookup holds concrete indices and the other abstractions such as aliases, keyed by
        // name, so one scan covers both.
        final Map<String, IndexAbstraction> lookup = clusterService.state().metadata().getIndicesLookup();
        final Set<String> indices = new LinkedHashSet<>();
        final Set<String> aliases = new LinkedHashSet<>();
        final Set<String> remote = new LinkedHashSet<>();
        // An empty expression list means all indices to the host, so it counts as localAll from
        // the start.
        boolean localAll = requested.isEmpty();
        for (final String expression : requested) {
            if (isRemote(expression)) {
                remote.add(expression);
                continue;
            }
            // "_all" and "*" are treated alike: a request for ["_all"] sets localAll and then
            // resolves every name in the lookup.
            final String local = "_all".equals(expression) ? "*" : expression;
            localAll |= "*".equals(local);
            // A plain name that does exist also goes through the matcher below; without a wildcard
            // it matches only itself, so an alias name adds the alias and its indices.
            if (!isWildcard(local) && !lookup.containsKey(local)) {
                // A missing index still counts as requested by its name.
                indices.add(local);
                continue;
            }
            final WildcardMatcher matcher = WildcardMatcher.from(local);
            // The whole lookup is scanned for each wildcard or existing name, so the cost grows
            // with expressions times abstractions.
            for (final IndexAbstraction abstraction : lookup.values()) {
                if (!matcher.test(abstraction.getName())) {
                    continue;
                }
                // Anything that is not a concrete index is recorded as an alias, and its indices
                // still count below.
                if (abstraction.getType() != IndexAbstraction.Type.CONCRETE_INDEX) {
                    aliases.add(abstraction.getName());
                }
                // Example: "logs-*" matching an alias logs-all over idx1 and idx2 adds logs-all to
                // the aliases and idx1 and idx2 to the indices.
                for (final IndexMetadata index : abstraction.getIndices()) {
                    indices.add(index.getIndex().getName());
                }
            }
        }
        // The requested set keeps the expressions as sent, remote ones and "_all" included, in
        // request order with duplicates dropped.
        return new Resolved(indices, aliases, new LinkedHashSet<>(requested), remote, localAll);
    }

    /**
     * isRemoved is asked once per candidate name; the request is changed only when the result is
     * FILTERED.
     */
    public IndexFilterResult filterLocalIndexAbstractions(
        final Object request,
        final Metadata metadata,
        final Predicate<String> isRemoved
    ) {
        if (!(request instanceof IndicesRequest)) {
            return IndexFilterResult.NOT_APPLICABLE;
        }
        // A request that names indices but cannot be rewritten is reported, so the caller decides
        // what to do with it.
        if (!(request instanceof IndicesRequest.Replaceable)) {
            return IndexFilterResult.NOT_REPLACEABLE;
        }
        final List<String> requested = expressions((IndicesRequest) request);
        final Set<String> kept = new LinkedHashSet<>();
        // An empty list is read as "*", as in resolveRequest, so filtering never leaves a request
        // meaning "all".
        for (final String expression : requested.isEmpty() ? List.of("*") : requested) {
            if (isRemote(expression)) {
                // Remote expressions are kept without asking the predicate, since only local names
                // are filtered.
                kept.add(expression);
                continue;
            }
            final String local = "_all".equals(expression) ? "*" : expression;
            // A name without a wildcard, including an alias or a missing index, is kept or dropped
            // as a whole; an alias is not expanded here.
            if (!isWildcard(local)) {
                if (!isRemoved.test(local)) {
                    kept.add(local);
                }
                continue;
            }
            // A wildcard becomes the concrete indices it matches, so that aliases over them do not
            // bring the removed ones back and no index is searched twice.
            final WildcardMatcher matcher = WildcardMatcher.from(local);
            for (final IndexAbstraction abstraction : metadata.getIndicesLookup().values()) {
                final String name = abstraction.getName();
                // Example: with idx1, idx2 and .internal matching "*" and isRemoved true only for
                // .internal, the request becomes [idx1, idx2].
                if (abstraction.getType() == IndexAbstraction.Type.CONCRETE_INDEX && matcher.test(name) && !isRemoved.test(name)) {
                    kept.add(name);
                }
            }
        }
        // An empty list would mean "all indices" to the host, so the request is refused instead.
        if (kept.isEmpty()) {
            // The request's indices stay as they were; the caller must act on EMPTY itself.
            return IndexFilterResult.EMPTY;
        }
        log.debug("Replacing indices {} by {}", requested, kept);
        ((IndicesRequest.Replaceable) request).indices(kept.toArray(new String[0]));
        return IndexFilterResult.FILTERED;
    }

    private static List<String> expressions(final IndicesRequest request) {
        final String[] indices = request.indices();
        // Null indices become an empty list, which both public methods read as all indices.
        return indices == null ? List.of() : Arrays.asList(indices);
    }

    private static boolean isRemote(final String expression) {
        // A colon after the first character makes an expression remote, as in "c1:logs"; a leading
        // colon at index 0 leaves it local.
        return expression.indexOf(':') > 0;
    }

    private static boolean isWildcard(final String expression) {
        return expression.indexOf('*') >= 0 || expression.indexOf('?') >= 0;
    }

    /**
     * Result of resolveRequest; each getter returns an unmodifiable view of the set given to the
     * constructor.
     */
    public static final class Resolved {
        private final Set<String> allIndices;
        private final Set<String> aliases;
        private final Set<String> originalRequested;
        private final Set<String> remoteIndices;
        /**
         * True when the request named no indices, "*" or "_all"; a narrower wildcard such as
         * "log*" does not set it.
         */
        private final boolean localAll;

        /**
         * Package-private, so only the resolver in this package builds instances.
         */
        Resolved(
            final Set<String> allIndices,
            final Set<String> aliases,
            final Set<String> originalRequested,
            final Set<String> remoteIndices,
            final boolean localAll
        ) {
            this.allIndices = Collections.unmodifiableSet(allIndices);
            this.aliases = Collections.unmodifiableSet(aliases);
            this.originalRequested = Collections.unmodifiableSet(originalRequested);
            this.remoteIndices = Collections.unmodifiableSet(remoteIndices);
            this.localAll = localAll;
        }

        public Set<String> getAllIndices() {
            return allIndices;
        }

        public Set<String> getAliases() {
            return aliases;
        }

        public Set<String> getOriginalRequested() {
            return originalRequested;
        }

        public Set<String> getRemoteIndices() {
            return remoteIndices;
        }

        public boolean isLocalAll() {
            return localAll;
        }

        @Override
        public String toString() {
            return "Resolved[indices=" + allIndices + ", aliases=" + aliases + ", remote=" + remoteIndices + ", localAll=" + localAll + "]";
        }
    }
}
