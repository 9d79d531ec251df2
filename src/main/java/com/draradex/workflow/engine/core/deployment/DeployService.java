package com.draradex.workflow.engine.core.deployment;

import com.draradex.workflow.builtin.triggers.inputform.InputFormProcessor;
import com.draradex.workflow.engine.core.manager.WorkFlowBase;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.graphql.models.deplyment.DeployStateFrom;
import com.draradex.workflow.graphql.models.deplyment.WorkFlowDeployInput;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import models.users.User;
import models.workflow.builder.WorkFlow;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.runtime.WorkFlowDeployment;
import models.workflow.builder.runtime.WorkFlowRuntime;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.menus.ReportMenu;
import models.workflow.menus.ReportMenuItem;

import org.apache.commons.math3.util.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Deploys the DEV version of a workflow to PROD and starts it, undeploys it, and publishes it to
 * (or removes it from) the report menus. Deploy and undeploy run under the PROD key lock, the same
 * lock the execution start and stop mutations take.
 */
public class DeployService {

    public enum PublishAction {
        PUBLISH,
        UN_PUBLISH
    }

    /**
     * Starts and stops the execution managers.
     */
    private final WorkFlowFactory workFlowFactory;

    public DeployService(WorkFlowFactory workFlowFactory) {
        this.workFlowFactory = workFlowFactory;
    }

    /**
     * Stops the running PROD manager, copies the DEV workflow onto PROD (keeping the previous PROD
     * as a revision), records the deployment, optionally publishes it and starts the PROD manager.
     *
     * @return the PROD manager and the new deployment
     */
    public Pair<WorkFlowExecutionManager, WorkFlowDeployment> deploy(
            User user,
            @NotNull WorkFlowParent workFlowParent,
            @NotNull WorkFlowSession session,
            @NotNull WorkFlowDeployInput input
    ) throws Exception {
        // Both the lock and the stop use this PROD key, so the same PROD manager is locked and
        // stopped.
        final WorkFlowBase.Key key = WorkFlowBase.buildKey(workFlowParent.getId(), WorkFlowEnvironment.PROD);

        // Held for the whole deploy, so no PROD start or stop can run between stopping the old
        // manager and starting the new one.
        return WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {
            try {
                // The key is handed on so the stop inside uses the key the lock was taken with.
                return deployLocked(user, workFlowParent, session, input, key);
            } catch (Exception e) {
                // The lock callback cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        });
    }

    private Pair<WorkFlowExecutionManager, WorkFlowDeployment> deployLocked(
            @NotNull User user,
            @NotNull WorkFlowParent workFlowParent,
            @NotNull WorkFlowSession session,
            @NotNull WorkFlowDeployInput input,
            @NotNull WorkFlowBase.Key key
    ) throws Exception {
        final WorkFlowRuntime runtime = workFlowParent.getRuntime();
        final WorkFlow devWorkFlow = runtime.getDevWorkFlow();
        final WorkFlow prodWorkFlow = runtime.getProdWorkFlow();

        session.info(user, "Deploying workflow #{} {} (DEV revision {}), input: {} ...",
                workFlowParent.getId(), workFlowParent.getName(), devWorkFlow.getRevision(), input);

        // An unknown report menu is refused before anything changes.
        if (input.isAddToReports() && input.getMenuId() != null) {
            // Called only for its exception: a missing menu aborts the deploy before the PROD
            // manager is stopped.
            getMenu(input.getMenuId());
        }

        // 1. Stop the running PROD manager; its storage stays open so the states can be read.
        stopProd(user, session, key, input.isForceStop(), false, "Stopped for a new deployment by " + user.getUsername());

        // 2. The states the new deployment starts with, read before the old execution is dropped.
        final DeployStateFrom preserveStateFrom = input.getPreserveStateFrom();
        // Empty for NEW_STATE, UPLOAD or no choice, and when the chosen source execution does not
        // exist.
        final List<StateValue> stateValues = readStates(runtime, preserveStateFrom);
        if (!stateValues.isEmpty()) {
            session.info(user, "- Carrying {} states from {}.", stateValues.size(), preserveStateFrom);
        }

        // 3. Copy DEV onto PROD, the previous PROD content is kept as a revision.
        prodWorkFlow.copyFrom(session, user, devWorkFlow, prodWorkFlow.getNodesJson() != null);

        // 4. Record the deployment.
        final WorkFlowDeployment deployment = new WorkFlowDeployment();
        deployment.setType(input.getType());
        deployment.setWorkers(new ArrayList<>());
        deployment.setComments(input.getComments());
        // Read after the copy, so it is the revision PROD got from DEV.
        deployment.setRevision(prodWorkFlow.getRevision());
        deployment.setPreserveStateFrom(preserveStateFrom);
        deployment.setDeployedAt(Instant.now());
        deployment.setDeployedByUserId(user.getId());
        // Copied into a new set, so later changes to the input don't reach the deployment; a null
        // list throws here.
        deployment.setStartTriggers(new HashSet<>(input.getStartTriggers()));
        // Stays published when the workflow already sits in a menu, even if this deploy doesn't
        // add it.
        deployment.setPublished(input.isAddToReports() || ReportMenuItem.workFlowHasMenuItem(workFlowParent));
        // True when the copied PROD workflow holds an input form node.
        deployment.setHasInputForm(
                prodWorkFlow.getNodeByProcessorType(InputFormProcessor.class, true) != null);
        // Recorded before publishing and starting, so the deployment exists even when one of those
        // later steps throws.
        runtime.updateDeployment(session, user, true, input.isNewExecution(), deployment);

        // 5. Publish to the report menus.
        if (input.isAddToReports()) {
            // updateDeployment is false: the published flag was already set on the deployment
            // above.
            publishUnPublishReportAction(workFlowParent, session, user, PublishAction.PUBLISH,
                    input.getMenuId(), false);
        }

        // 6. Start PROD, on the kept execution or on a new one.
        final WorkFlowExecution execution = runtime.getProdExecution();
        // Null when there is no kept execution; the manager is then started with
        // autoCreateExecution set.
        if (execution != null) {
            // The kept execution is moved to the new revision and saved before the manager starts
            // on it.
            execution.setRevision(deployment.getRevision());
            execution.updateAll();
        }

        // For UPLOAD, preserveStateFrom is passed as null and stateValues is empty, since those
        // states are imported separately.
        final WorkFlowExecutionManager manager = workFlowFactory.start(
                WorkFlowExecutionManager.StartInputs.builder()
                        .base(WorkFlowBase.build(workFlowParent, prodWorkFlow, execution))
                        .revision(deployment.getRevision())
                        .autoCreateExecution(true)
                        .startedByUser(user)
                        .startMessage("Deployed by " + user.getUsername())
                        .preserveStateFrom(preserveStateFrom == DeployStateFrom.UPLOAD ? null : preserveStateFrom)
                        .stateValues(stateValues)
                        .autoStart(input.isAutoStart())
                        .startQueued(prodWorkFlow.getConfigs().getAutoStartQueued().get())
                        .startedTriggers(deployment.getStartTriggers())
                        .build()
        );

        session.info(user, "Deployed workflow #{} revision {} to PROD, execution {}, started: {}.",
                workFlowParent.getId(), deployment.getRevision(), manager.getExecution().getId(),
                input.isAutoStart());
        return new Pair<>(manager, deployment);
    }

    /**
     * Stops the PROD manager, removes the workflow from every report menu and clears the
     * deployment (the last PROD execution is unlinked and PROD goes back to revision 0).
     */
    public void unDeploy(User user, @NotNull WorkFlowParent workFlowParent, @NotNull WorkFlowSession session)
            throws Exception {
        // Checked before the lock is taken; a workflow that isn't deployed fails with a plain
        // Exception.
        if (!workFlowParent.deployed()) {
            throw new Exception("The workflow " + workFlowParent.getName() + " is not deployed!");
        }
        final WorkFlowBase.Key key = WorkFlowBase.buildKey(workFlowParent.getId(), WorkFlowEnvironment.PROD);

        WorkFlowFactory.lockManagerLong.executeLocked(key, () -> {
            try {
                session.info(user, "Undeploying workflow #{} {} ...", workFlowParent.getId(), workFlowParent.getName());
                // Not forced, and the storage is closed, unlike the stop in deploy, which keeps it
                // open to read the states. user may be null here; the message then ends with an
                // empty name.
                stopProd(user, session, key, false, true,
                        "Stopped for undeploy by " + (user != null ? user.getUsername() : ""));
                // A null menuId removes every menu item; updateDeployment is false because the
                // deployment is cleared next.
                publishUnPublishReportAction(workFlowParent, session, user, PublishAction.UN_PUBLISH, null, false);
                // Done last, after the manager is stopped and the menus are emptied.
                workFlowParent.getRuntime().updateDeployment(session, user, false, false, null);
                session.info(user, "Undeployed workflow #{}.", workFlowParent.getId());
            } catch (Exception e) {
                // The lock callback cannot throw checked exceptions.
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * PUBLISH adds the workflow to the menu menuId, or to the default menu when menuId is null.
     * UN_PUBLISH removes it from the menu menuId, or from every menu when menuId is null.
     *
     * @param updateDeployment when true, the deployment's published flag is updated and saved
     *                         (only for a deployed workflow)
     */
    public void publishUnPublishReportAction(
            @NotNull WorkFlowParent workFlowParent,
            @NotNull WorkFlowSession session,
            User user,
            @NotNull PublishAction action,
            String menuId,
            boolean updateDeployment
    ) throws Exception {
        if (action == PublishAction.PUBLISH) {
            final ReportMenu menu = (menuId != null) ? getMenu(menuId) : ReportMenu.getDefaultMenu();
            // Publishing to a menu that already lists the workflow adds no second item; it only
            // logs.
            if (ReportMenuItem.menuHasWorkFlow(menu, workFlowParent)) {
                session.info(user, "Workflow #{} is already in menu {}.", workFlowParent.getId(), menu.getId());
            } else {
                ReportMenuItem item = new ReportMenuItem(menu, workFlowParent, workFlowParent.getName());
                item.save();
                session.info(user, "Published workflow #{} to menu {} (Item {}).",
                        workFlowParent.getId(), menu.getId(), item.getId());
            }
        } else {
            final List<ReportMenuItem> items = new ArrayList<>();
            if (menuId != null) {
                // An unknown menuId throws; a known menu without this workflow removes nothing.
                ReportMenuItem item = ReportMenuItem.getItemByWorkFlow(getMenu(menuId), workFlowParent);
                if (item != null) {
                    items.add(item);
                }
            } else {
                items.addAll(ReportMenuItem.getMenuItemsByWorkFlow(workFlowParent));
            }
            for (ReportMenuItem item : items) {
                item.delete();
                session.info(user, "Removed workflow #{} from menu {} (Item {}).",
                        workFlowParent.getId(), item.parentId(), item.getId());
            }
        }

        // Runs after the menu change, so the published flag matches the menus as they are now, for
        // either action.
        if (updateDeployment) {
            final WorkFlowDeployment deployment = workFlowParent.deployment();
            // Nothing to update for a workflow that isn't deployed.
            if (deployment != null) {
                deployment.setPublished(ReportMenuItem.workFlowHasMenuItem(workFlowParent));
                workFlowParent.getRuntime().updateDeployment(session, user, deployment);
            }
        }
    }

    @NotNull
    private ReportMenu getMenu(@NotNull String menuId) throws Exception {
        // Throws instead of returning null, so callers never get a null menu.
        ReportMenu menu = ReportMenu.getById(menuId);
        if (menu == null) {
            throw new Exception("Can't find report menu " + menuId);
        }
        return menu;
    }

    /**
     * Stops the PROD manager when one is registered.
     */
    private void stopProd(User user, @NotNull WorkFlowSession session, @NotNull WorkFlowBase.Key key,
                          boolean force, boolean closeStorage, @NotNull String message) throws Exception {
        // Not recoverable and not marked paused; forced only when deploy asks for it.
        WorkFlowExecutionManager stopped = workFlowFactory.stop(WorkFlowExecutionManager.StopInputs.builder()
                .key(key)
                .byUser(user)
                .stopMessage(message)
                .recoverable(false)
                .force(force)
                .markPaused(false)
                .closeStorage(closeStorage)
                .build());
        // Null when no PROD manager was registered; nothing is logged then.
        if (stopped != null) {
            session.info(user, "- Stopped running PROD manager {}.", stopped);
        }
    }

    /**
     * NEW_STATE starts from no state; PREVIOUS_STATE and CURRENT_PROD take the states of the last
     * PROD execution, CURRENT_DEV those of the last DEV execution. UPLOAD carries nothing: the
     * states are imported separately.
     */
    @NotNull
    private List<StateValue> readStates(@NotNull WorkFlowRuntime runtime, DeployStateFrom from) {
        WorkFlowExecution source = null;
        if (from == DeployStateFrom.PREVIOUS_STATE || from == DeployStateFrom.CURRENT_PROD) {
            source = runtime.getProdExecution();
        } else if (from == DeployStateFrom.CURRENT_DEV) {
            source = runtime.getDevExecution();
        }
        // Also reached for NEW_STATE, UPLOAD, a null choice, or a missing execution.
        if (source == null) {
            return new ArrayList<>();
        }
        // Copied into a new list, so the caller can change it without touching the storage's map.
        return new ArrayList<>(source.storage().getAllStates().values());
    }
}
