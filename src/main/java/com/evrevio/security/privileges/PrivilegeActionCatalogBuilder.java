/*
 * Builds a sorted catalog of the action names a privilege API can show, split into cluster and
 * index categories. Actions come from two sources: the configured privilege groups, whose nested
 * group references are expanded recursively with cycle and depth guards, and the actions
 * registered on the node's client. Every candidate is passed through one filter that drops
 * internal, wildcard-only and transport sub-actions. PrivilegeActionCategoryResolver then decides
 * which category each remaining action goes to.
 */
package com.evrevio.security.privileges;

import com.evrevio.security.securityconf.impl.SecurityDynamicConfiguration;
import com.evrevio.security.securityconf.impl.v7.ActionGroupsV7;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.easysearch.action.ActionType;
import org.easysearch.client.Client;
import org.easysearch.client.node.NodeClient;
import org.easysearch.common.Strings;

public class PrivilegeActionCatalogBuilder {
    private static final Logger log = LogManager.getLogger(PrivilegeActionCatalogBuilder.class);
    /**
     * Deepest chain of group-in-group references that is expanded; a name found beyond it is kept
     * as a literal.
     */
    private static final int MAX_PRIVILEGE_GROUP_NESTING = 16;
    /**
     * Matches names ending in a bracketed suffix, such as "indices:data/read/search[phase/query]",
     * which are excluded.
     */
    private static final Pattern TRANSPORT_INTERNAL_ACTION_SUFFIX = Pattern.compile(".*\\[[^\\]]+\\]$");

    public DetailedPrivilegeActionCatalog build(
        SecurityDynamicConfiguration<ActionGroupsV7> privilegeConfiguration,
        Client client
    ) {
        // TreeSets sort the names and merge duplicates found in both sources.
        Set<String> clusterActions = new TreeSet<String>();
        Set<String> indexActions = new TreeSet<String>();

        collectConfiguredActions(privilegeConfiguration, clusterActions, indexActions);
        collectRuntimeActions(client, clusterActions, indexActions);

        return new DetailedPrivilegeActionCatalog(
            new ArrayList<String>(clusterActions),
            new ArrayList<String>(indexActions)
        );
    }

    private void collectConfiguredActions(
        SecurityDynamicConfiguration<ActionGroupsV7> privilegeConfiguration,
        Set<String> clusterActions,
        Set<String> indexActions
    ) {
        if (privilegeConfiguration == null || privilegeConfiguration.getCEntries() == null) {
            return;
        }

        for (ActionGroupsV7 privilegeGroup : privilegeConfiguration.getCEntries().values()) {
            if (privilegeGroup == null || privilegeGroup.getPrivileges() == null || privilegeGroup.getPrivileges().isEmpty()) {
                continue;
            }

            // A fresh path is passed for each top-level privilege, so cycle detection only sees
            // the current chain of references.
            Set<String> resolvedPrivileges = new LinkedHashSet<String>();
            for (String privilege : privilegeGroup.getPrivileges()) {
                resolvePrivilege(privilege, privilegeConfiguration, resolvedPrivileges, new ArrayList<String>(), 1);
            }

            for (String action : resolvedPrivileges) {
                addAction(action, clusterActions, indexActions);
            }
        }
    }

    private void collectRuntimeActions(Client client, Set<String> clusterActions, Set<String> indexActions) {
        for (String action : resolveRuntimeActions(client)) {
            addAction(action, clusterActions, indexActions);
        }
    }

    private Collection<String> resolveRuntimeActions(Client client) {
        // Runtime discovery only works on a NodeClient; any other client, or null, adds nothing.
        if (!(client instanceof NodeClient)) {
            log.debug(
                "Privilege detailed action catalog skipped runtime action discovery for client type {}",
                client == null ? "null" : client.getClass().getName()
            );
            return Collections.emptyList();
        }

        try {
            // the registered actions are only reachable through NodeClient's private field
            Field actionsField = NodeClient.class.getDeclaredField("actions");
            actionsField.setAccessible(true);
            // The map's keys are the registered action types; only their names are used.
            Map<ActionType<?>, ?> actions = (Map<ActionType<?>, ?>) actionsField.get(client);
            if (actions == null || actions.isEmpty()) {
                return Collections.emptyList();
            }

            List<String> actionNames = new ArrayList<String>(actions.size());
            for (ActionType<?> actionType : actions.keySet()) {
                if (actionType == null || Strings.isNullOrEmpty(actionType.name())) {
                    continue;
                }
                actionNames.add(actionType.name());
            }
            return actionNames;
        } catch (ReflectiveOperationException e) {
            log.warn("Unable to collect runtime registered actions for privilege detailed API", e);
            return Collections.emptyList();
        }
    }

    private void addAction(String action, Set<String> clusterActions, Set<String> indexActions) {
        if (!isExposedAction(action)) {
            return;
        }
        if (PrivilegeActionCategoryResolver.isClusterAction(action)) {
            clusterActions.add(action);
        } else {
            indexActions.add(action);
        }
    }

    private boolean isExposedAction(String action) {
        // A name needs a colon to look like an action, so plain group names and "*" are dropped.
        if (Strings.isNullOrEmpty(action) || "*".equals(action) || !action.contains(":")) {
            return false;
        }
        if (action.startsWith("internal:") || action.startsWith("cluster:internal/") || action.startsWith("indices:internal/")) {
            return false;
        }
        if (TRANSPORT_INTERNAL_ACTION_SUFFIX.matcher(action).matches()) {
            return false;
        }
        return true;
    }

    private void resolvePrivilege(
        String privilege,
        SecurityDynamicConfiguration<ActionGroupsV7> privilegeConfiguration,
        Set<String> resolvedPrivileges,
        List<String> path,
        int depth
    ) {
        if (Strings.isNullOrEmpty(privilege)) {
            return;
        }
        // Without a configuration, a name cannot be expanded and is taken literally.
        if (privilegeConfiguration == null) {
            resolvedPrivileges.add(privilege);
            return;
        }
        if (depth > MAX_PRIVILEGE_GROUP_NESTING) {
            log.warn(
                "Privilege group nesting exceeds max depth {} while resolving {} -> {}",
                MAX_PRIVILEGE_GROUP_NESTING,
                String.join(" -> ", path),
                privilege
            );
            resolvedPrivileges.add(privilege);
            return;
        }
        // A name already on the current path is a cycle; it is kept as a literal instead of being
        // expanded again.
        if (path.contains(privilege)) {
            log.warn("Detected cyclic privilege group reference while resolving {} -> {}", String.join(" -> ", path), privilege);
            resolvedPrivileges.add(privilege);
            return;
        }

        ActionGroupsV7 privilegeGroup = privilegeConfiguration.getCEntry(privilege);
        // A name with no group entry, or with an empty group, is a leaf action.
        if (privilegeGroup == null || privilegeGroup.getPrivileges() == null || privilegeGroup.getPrivileges().isEmpty()) {
            resolvedPrivileges.add(privilege);
            return;
        }

        path.add(privilege);
        for (String nestedPrivilege : privilegeGroup.getPrivileges()) {
            resolvePrivilege(nestedPrivilege, privilegeConfiguration, resolvedPrivileges, path, depth + 1);
        }
        // Popping the path lets sibling groups reuse a name. For example, with A -> [B, C] and B
        // -> [read], the path goes [A], then [A, B], then back to [A] before C.
        path.remove(path.size() - 1);
    }

    public static class DetailedPrivilegeActionCatalog {
        private final ActionCategory cluster;
        private final ActionCategory index;

        DetailedPrivilegeActionCatalog(List<String> clusterActions, List<String> indexActions) {
            this.cluster = new ActionCategory(clusterActions);
            this.index = new ActionCategory(indexActions);
        }

        public ActionCategory getCluster() {
            return cluster;
        }

        public ActionCategory getIndex() {
            return index;
        }
    }

    public static class ActionCategory {
        private final List<String> actions;

        ActionCategory(List<String> actions) {
            // Wraps the list in a read-only view; build passes a new list for each category, so no
            // other code holds it.
            this.actions = Collections.unmodifiableList(actions);
        }

        public List<String> getActions() {
            return actions;
        }
    }
}
