/*
 * Serves two GraphQL history queries for the user taken from the request environment: a page of
 * workflow execution iterations with a total count, and a short list of deployed workflows
 * matching a search term. Both first pass the static license check on WorkFlowFactory, then read
 * through model-level paged queries, and rethrow any failure as a GraphQLException.
 */
package com.draradex.workflow.graphql.resolvers.queries.history;

import com.draradex.core.defines.OrderDir;
import com.draradex.noms.app.auth.AbstractGraphQLResolver;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.graphql.models.history.HistoryFilter;
import com.draradex.workflow.graphql.models.history.HistoryResult;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerDisplayType;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerStatus;

import graphql.GraphQLException;
import graphql.schema.DataFetchingEnvironment;

import io.ebean.PagedList;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import models.users.User;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.WorkFlowSortBy;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class WorkflowHistoryQuery extends AbstractGraphQLResolver {

    private static final Logger log = LoggerFactory.getLogger(WorkflowHistoryQuery.class);

    /**
     * Injections
     */
    private final WorkFlowFactory workFlowFactory;

    @Inject
    public WorkflowHistoryQuery(WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
    }

    /**
     * Paging and filtering come from getPagedIterations with the user and input. The total is the
     * paged list's total count, not the size of the returned page.
     */
    public HistoryResult iterationsHistory(HistoryFilter input, DataFetchingEnvironment environment) {
        User user = getUser(environment);
        try {
            // This check sits inside the try, so the license error is itself caught below and
            // wrapped in a second GraphQLException.
            if (!WorkFlowFactory.hasB2dataOrB2OutputLicense()) {
                throw new GraphQLException("You don't have license to use B2Data");
            }

            PagedList<WorkFlowExecutionIteration> iterations = WorkFlowExecutionIteration.getPagedIterations(user, input);

            // Copies the parent execution's id and its workflow's id, name and deployed flag onto
            // each iteration, so the returned page carries these values alongside the iteration
            // data.
            iterations.getList().forEach(iteration -> {
                WorkFlowParent workFlowParent = iteration.getParent().getWorkFlow();
                iteration.setWorkFlowId(workFlowParent.getId());
                iteration.setWorkFlowName(workFlowParent.getName());
                iteration.setExecutionId(iteration.getParent().getId());
                iteration.setDeployed(workFlowParent.deployed());
            });

            return new HistoryResult(
                    iterations.getList(),
                    iterations.getTotalCount()
            );
        } catch (Exception e) {
            // Any exception becomes a GraphQLException with the original as its cause.
            throw new GraphQLException(e);
        }
    }

    /**
     * Returns only the list from the first page, with no total count, so callers cannot tell
     * whether more workflows matched.
     */
    public List<WorkFlowParent> iterationsHistoryWorkFlows(String filterBy, DataFetchingEnvironment environment) {

        User user = getUser(environment);
        try {
            if (!WorkFlowFactory.hasB2dataOrB2OutputLicense()) {
                throw new GraphQLException("You don't have license to use B2Data");
            }

            WorkFlowManagerFilter filter = new WorkFlowManagerFilter();
            filter.setDisplay(WorkFlowManagerDisplayType.ALL);
            filter.setStatus(WorkFlowManagerStatus.DEPLOYED);
            filter.setSearch(filterBy);
            filter.setSortBy(WorkFlowSortBy.DEFAULT);
            filter.setOrder(OrderDir.ASC);
            filter.setTab(WorkFlowManagerFilter.ManagerTab.DEPLOYED);
            // Page 1 with limit 25 means a search matching, say, 40 deployed workflows returns
            // only the first 25 in ascending default order.
            filter.setPage(1);
            filter.setLimit(25);

            PagedList<WorkFlowParent> workFlows = WorkFlowParent.getPagedWorkFlows(
                    user,
                    filter,
                    null
            );
            return workFlows.getList();
        } catch (Exception e) {
            throw new GraphQLException(e);
        }
    }

}
