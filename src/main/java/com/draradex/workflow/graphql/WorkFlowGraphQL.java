/*
 * Gathers, in one injected singleton, the GraphQL schema file paths and the resolver objects for
 * the workflow API. The injector supplies every query, mutation and subscription resolver through
 * the constructor, which appends each of the 24 parameters to resolvers exactly once. graphQLFiles
 * is fixed when the field is initialized. Both lists are public and mutable, so whatever reads
 * them sees the constructor's state plus any later changes made by other code.
 */
package com.draradex.workflow.graphql;

import com.draradex.workflow.graphql.resolvers.mutations.CodeEditorMutation;
import com.draradex.workflow.graphql.resolvers.mutations.DeploymentMutation;
import com.draradex.workflow.graphql.resolvers.mutations.ExecutionActionsMutation;
import com.draradex.workflow.graphql.resolvers.mutations.ExportImportMutation;
import com.draradex.workflow.graphql.resolvers.mutations.InputFormMutation;
import com.draradex.workflow.graphql.resolvers.mutations.IterationMutation;
import com.draradex.workflow.graphql.resolvers.mutations.MessagesMutation;
import com.draradex.workflow.graphql.resolvers.mutations.StateMutation;
import com.draradex.workflow.graphql.resolvers.mutations.TriggerMutation;
import com.draradex.workflow.graphql.resolvers.mutations.WorkFlowMutation;
import com.draradex.workflow.graphql.resolvers.queries.execution.CodeEditorQuery;
import com.draradex.workflow.graphql.resolvers.queries.execution.ExecutionsQuery;
import com.draradex.workflow.graphql.resolvers.queries.history.WorkflowHistoryQuery;
import com.draradex.workflow.graphql.resolvers.queries.inputform.InputFormQuery;
import com.draradex.workflow.graphql.resolvers.queries.manager.WorkflowManageQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.ColumnSystemNameQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.FileBrowserQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.LabelsQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.NodeTypesQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.NodesPreDefinedDataQuery;
import com.draradex.workflow.graphql.resolvers.queries.workflow.WorkflowBuilderQuery;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.ExecutionSubscription;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerSubscription;
import com.draradex.workflow.graphql.resolvers.subscriptions.session.SessionSubscription;

import graphql.kickstart.tools.GraphQLResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scoped as a javax.inject singleton, so a container that honors the scope builds the resolver
 * list once and hands the same instance to every injection point.
 */
@Singleton
public class WorkFlowGraphQL {

    private static final Logger log = LoggerFactory.getLogger(WorkFlowGraphQL.class);

    /**
     * Typed as the kickstart GraphQLResolver interface so that query, mutation and subscription
     * classes can share one list; it is filled by the constructor below, in the order of its add
     * calls.
     */
    public List<GraphQLResolver<?>> resolvers = new ArrayList<>();

    /**
     * Wrapping Arrays.asList in a new ArrayList makes the list growable, since Arrays.asList alone
     * is fixed-size and would throw on add or remove. The entries are relative paths, so their
     * base directory depends on whatever opens them.
     */
    public List<String> graphQLFiles = new ArrayList<>(Arrays.asList(
        "./graphql/b2data/schema.graphql",
        "./graphql/b2data/types/workflow_builder.graphql",
        "./graphql/b2data/types/workflow_configs.graphql",
        "./graphql/b2data/types/workflow_labels.graphql",
        "./graphql/b2data/types/workflow_types.graphql",
        "./graphql/b2data/types/workflow_properties.graphql",
        "./graphql/b2data/types/workflow_inputform.graphql",
        "./graphql/b2data/types/workflow_execution.graphql",
        "./graphql/b2data/types/input_output_datatypes.graphql",
        "./graphql/b2data/types/code_editor.graphql",
        "./graphql/b2data/api/systemname/schema.graphql"
    ));

    /**
     * The container resolves every parameter, so each resolver class must itself be injectable.
     * Adding a resolver means adding a parameter here and an add call below, and its type must be
     * a GraphQLResolver subtype for the add to compile.
     */
    @Inject
    public WorkFlowGraphQL(WorkflowBuilderQuery workflowQuery,
                           ExecutionsQuery executionsQuery,
                           MessagesMutation messagesMutation,
                           WorkflowManageQuery workflowManageQuery,
                           WorkflowHistoryQuery workflowHistoryQuery,
                           NodeTypesQuery nodeTypesQuery,
                           NodesPreDefinedDataQuery nodesPreDefinedDataQuery,
                           InputFormQuery inputFormQuery,
                           FileBrowserQuery fileBrowserQuery,
                           LabelsQuery labelsQuery,
                           ColumnSystemNameQuery columnSystemNameQuery,
                           CodeEditorQuery propertiesQuery,
                           CodeEditorMutation propertyMutation,
                           WorkFlowMutation workFlowMutation,
                           ExecutionActionsMutation executionMutation,
                           DeploymentMutation workFlowDeployMutation,
                           IterationMutation iterationMutation,
                           TriggerMutation triggerMutation,
                           InputFormMutation inputFormMutation,
                           ExecutionSubscription executionSubscription,
                           SessionSubscription sessionSubscription,
                           ManagerSubscription managerSubscription,
                           ExportImportMutation exportImportMutation,
                           StateMutation stateMutation
    ) {
        // Registration order differs from parameter order; every parameter still reaches the list
        // exactly once, so reordering these calls only changes the list's iteration order.
        resolvers.add(workflowQuery);
        resolvers.add(executionsQuery);
        resolvers.add(messagesMutation);
        resolvers.add(workFlowMutation);
        resolvers.add(workflowManageQuery);
        resolvers.add(workflowHistoryQuery);
        resolvers.add(fileBrowserQuery);
        resolvers.add(columnSystemNameQuery);
        resolvers.add(labelsQuery);
        // Properties:
        resolvers.add(propertiesQuery);
        // The CodeEditor query and mutation sit under the Properties heading and are named
        // propertiesQuery and propertyMutation in the parameter list.
        resolvers.add(propertyMutation);

        resolvers.add(executionMutation);

        // List of node types:
        resolvers.add(nodeTypesQuery);

        // Subscription
        resolvers.add(executionSubscription);

        // Pre-Defined data:
        resolvers.add(nodesPreDefinedDataQuery);

        // Deployments & Iterations:
        resolvers.add(workFlowDeployMutation);
        resolvers.add(iterationMutation);
        resolvers.add(triggerMutation);

        resolvers.add(sessionSubscription);
        resolvers.add(managerSubscription);
        resolvers.add(inputFormQuery);
        resolvers.add(inputFormMutation);

        resolvers.add(exportImportMutation);

        // Last registration; after construction the list holds 24 resolvers, one per constructor
        // parameter.
        resolvers.add(stateMutation);
    }

}
