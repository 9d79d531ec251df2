/*
 * Serves fixed catalogues to the workflow builder: registered node types from
 * PluginsSystemService, each NodeCategory wrapped as a NodeCategoryDetail, and each
 * WorkFlowConfigGroup. No method reads the user or keeps state between calls.
 */
package com.draradex.workflow.graphql.resolvers.queries.workflow;

import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.graphql.models.NodeCategoryDetail;

import graphql.schema.DataFetchingEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.workflow.builder.configs.WorkFlowConfigGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class NodeTypesQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(NodeTypesQuery.class);

    @Inject
    public NodeTypesQuery() {
    }

    /**
     * List all Registered nodes
     */
    public List<RegisteredNodeType> registeredNodes() {
        // The map's values are copied into a new list, so sorting leaves the service's map
        // untouched. The order is RegisteredNodeType's own natural ordering.
        ArrayList<RegisteredNodeType> registeredNodes = new ArrayList<>(
                PluginsSystemService
                        .registeredNodes().values());
        Collections.sort(registeredNodes);
        return registeredNodes;
    }

    /**
     * List all Node Categories
     */
    public List<NodeCategoryDetail> nodeCategories(
            DataFetchingEnvironment environment) {

        List<NodeCategoryDetail> detailed = new ArrayList<>();
        // Categories keep the enum's declaration order, one detail per constant.
        for (NodeCategory category : NodeCategory.values()) {
            detailed.add(new NodeCategoryDetail(category));
        }

        return detailed;
    }

    /**
     * List of Configuration Groups
     */
    public List<WorkFlowConfigGroup> configGroups() {
        // List.of returns an unmodifiable list in the enum's declaration order.
        return List.of(WorkFlowConfigGroup.values());
    }

}
