/*
 * Serves one manager subscription by building permission-filtered workflow summaries for one user
 * and filter and pushing them as ManagerUpdateData. On construction it pushes the first page of
 * workflows matching the filter. After that, the shared ManagerPublisher calls pushWorkflows with
 * changed workflows. Both paths use the static builder, which decides visibility and which version
 * and execution to show. onClose removes the subscriber from ManagerPublisher, which may stop the
 * shared pipeline.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.manager;

import com.draradex.noms.app.auth.AbstractGraphQLPublisher;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.graphql.models.manager.WorkFlowManagerFilter;

import graphql.execution.ExecutionId;

import io.ebean.PagedList;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.TimeUnit;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManagerPublisherSubscriber extends AbstractGraphQLPublisher<ManagerUpdateData> {

    private static final Logger log = LoggerFactory.getLogger(ManagerPublisherSubscriber.class);
    private final WorkFlowFactory workFlowFactory;
    private final User user;
    private final WorkFlowManagerFilter filter;

    public ManagerPublisherSubscriber(WorkFlowFactory workFlowFactory, @NotNull User user, ExecutionId transactionId, WorkFlowManagerFilter filter) {
        super(transactionId, null, 0, 0, TimeUnit.MILLISECONDS);
        this.workFlowFactory = workFlowFactory;
        this.user = user;
        this.filter = filter;
        // The initial page is pushed synchronously, before ManagerPublisher.create registers this
        // instance.
        pushInitData();
        log.trace("Started ManagerPublisher for user {}", user.getUsername());
    }

    private void pushInitData() {
        PagedList<WorkFlowParent> result = WorkFlowParent.getPagedWorkFlows(user, this.filter, null);
        ManagerUpdateData updates = new ManagerUpdateData();
        for (WorkFlowParent workFlowParent : result.getList()) {
            try {
                // Build failures are caught per workflow, so one bad workflow is logged and
                // skipped instead of aborting the initial push.
                WorkFlowBase workFlowBase = initWorkFlowBeforeSendToManager(workFlowFactory, workFlowParent, user, this.filter.getTab());
                if (workFlowBase != null) {
                    updates.getList().add(workFlowBase);
                }
            } catch (Exception e) {
                log.error("Failed while init workflow {}", workFlowParent.getId(), e);
            }
        }
        pushUpdate(updates);
    }

    public void pushWorkflows(@NotNull List<WorkFlowParent> workFlows) {
        ManagerUpdateData updates = new ManagerUpdateData();
        for (WorkFlowParent workFlowParent : workFlows) {
            // Workflows the user cannot read come back null and are left out, so different
            // subscribers can get different lists from the same batch.
            WorkFlowBase workFlowBase = initWorkFlowBeforeSendToManager(workFlowFactory, workFlowParent, user, this.filter.getTab());
            if (workFlowBase != null) {
                updates.getList().add(workFlowBase);
                // Sets the reload flag when a workflow is deleted or was created within the last
                // five seconds. For one created three seconds ago, created plus five lies two
                // seconds ahead of now, so reload is set. A single such workflow sets the flag for
                // the whole update.
                if (workFlowParent.isDeleted() || workFlowParent.getCreated().plusSeconds(5).isAfter(Instant.now())) {
                    updates.setReload(true);
                }
            }
        }
        pushUpdate(updates);
    }

    @Nullable
    public static WorkFlowBase initWorkFlowBeforeSendToManager(@NotNull WorkFlowFactory workFlowFactory, @NotNull WorkFlowParent workFlowParent, User user, WorkFlowManagerFilter.ManagerTab managerTab) {
        try {
            // Fills the workflow's permission flags for this user; aclRead is read right after.
            workFlowParent.initBeanPerms(
                    user,
                    ACLSubject.B2DATA_READ,
                    ACLSubject.B2DATA_MOD,
                    ACLSubject.B2DATA_CHGPERM
            );
            if (!workFlowParent.aclRead) return null;
            // The deployed tab shows the PROD version; every other tab shows DEV.
            WorkFlowEnvironment env = managerTab.equals(WorkFlowManagerFilter.ManagerTab.DEPLOYED) ? WorkFlowEnvironment.PROD : WorkFlowEnvironment.DEV;
            WorkFlow current = workFlowParent.current(env);
            // The execution is always taken from PROD whatever the tab, but it is only prepared
            // for the deployed tab.
            WorkFlowExecution lastExecution = workFlowParent.getExecutionByEnv(WorkFlowEnvironment.PROD);

            if (managerTab.equals(WorkFlowManagerFilter.ManagerTab.DEPLOYED) && lastExecution != null) {
                lastExecution.initManagerAndMessages(workFlowFactory);
                try {
                    List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodesConfigs = current.getNodes();
                    // Sets each trigger's transient fields from the node configurations of the
                    // version being shown.
                    for (WorkFlowExecutionTrigger trigger : lastExecution.getTriggersMap().values()) {
                        trigger.initTransients(nodesConfigs);
                    }
                } catch (IndexOutOfBoundsException e) {
                    log.warn("Expected the workflow {} to have at least one trigger, none found, Message: {}", workFlowParent.getId(), e.getMessage());
                }
            }

            return WorkFlowBase.build(workFlowParent, current, lastExecution);
        } catch (Exception e) {
            log.warn("Failed to init workflow {}, Error: {}", workFlowParent.getId(), e.getMessage());
            return null;
        }
    }

    @Override
    public ManagerUpdateData getUpdate() {
        return null;
    }

    public void onClose() {
        // Delegates to the shared publisher, which stops its pipeline if this was the last
        // subscriber.
        ManagerPublisher.removeSubscriber(this.transactionId);
    }

    @Override
    public int hashCode() {
        return transactionId.hashCode();
    }
}
