/*
 * Serves one page of workflows for a manager view as a GraphQL query. The caller's user comes from
 * the environment, a licence check runs first, and WorkFlowParent.getPagedWorkFlows selects the
 * page for that user and filter. Each row is then turned into a WorkFlowBase for the filter's tab,
 * and the list is returned with the total row count. Every exception raised inside the try,
 * including the licence refusal, reaches the client wrapped in a GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.queries.manager;

import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerResult;
import com.draradex.workflow.graphql.resolvers.subscriptions.manager.ManagerPublisherSubscriber;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import io.ebean.PagedList;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.users.User;
import models.workflow.builder.WorkFlowParent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WorkflowManageQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(WorkflowManageQuery.class);
    /**
     * WorkFlow Factory
     */
    private final WorkFlowFactory workFlowFactory;

    @Inject
    public WorkflowManageQuery(WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
    }

    /**
     * List Workflow from DB And return WorkFlowBase that contains more data
     */
    public WorkFlowManagerResult workFlowsList(
            WorkFlowManagerFilter input, DataFetchingEnvironment environment) {

        // The user is read before the try, so a failure here propagates as is rather than through
        // the GraphQLException wrapper below.
        User user = getUser(environment);
        try {
            // Check for a B2Data / B2Output license
            if (!WorkFlowFactory.hasB2dataOrB2OutputLicense()) {
                // This exception is thrown inside the try, so the catch wraps it in a second
                // GraphQLException.
                throw new GraphQLException("You don't have license to use B2Data");
            }

            PagedList<WorkFlowParent> workFlows = WorkFlowParent
                    .getPagedWorkFlows(user, input, null);

            // getList holds only the current page, while getTotalCount below counts matching rows
            // across all pages so the client can size its pager.
            List<WorkFlowParent> workFlowsArray = workFlows.getList();

            // Convert all to WorkFlowBase and send back to user
            List<WorkFlowBase> list = workFlowsArray.parallelStream()
                    .map(workFlowParent -> ManagerPublisherSubscriber.initWorkFlowBeforeSendToManager
                            (workFlowFactory, workFlowParent, user, input.getTab()))
                    .collect(Collectors.toList());

            return new WorkFlowManagerResult(list, workFlows.getTotalCount());
        } catch (Exception e) {
            throw new GraphQLException(e);
        }
    }

}
