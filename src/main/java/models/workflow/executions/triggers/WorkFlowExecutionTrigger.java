/*
 * Persists the run state of one workflow node within an execution as an Ebean entity, linked to
 * its execution and, optionally, to the user who started it. New triggers come from
 * createExecutionNode, which builds a STOPPED trigger with a generated id and an empty state and
 * then saves it. Later writes must go through updateNow or updateDebounce, because the overridden
 * update always throws. After each insert or update, the entity hooks republish the owning
 * execution. The non-persisted alias is filled only by initTransients, and sorting puts running
 * triggers first.
 */
package models.workflow.executions.triggers;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;

import io.ebean.DB;
import io.ebean.ExpressionList;
import io.ebean.Model;
import io.ebean.Query;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

import models.users.User;
import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow Execution -> Trigger
 *
 * Holds the "running" state of one process (node) of a workflow execution.
 * Trigger id format: trg-{execution_env_short_id}-{random_id}
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
@Table(name = "workflows_executions_triggers")
@SuppressWarnings("unused")
@Data
@NoArgsConstructor
@EqualsAndHashCode(onlyExplicitlyIncluded = false)
public class WorkFlowExecutionTrigger extends Model implements Comparable<WorkFlowExecutionTrigger> {

    /**
     * Class-wide logger used by save, updateNow and clearState; createExecutionNode logs through
     * the logger its caller passes in.
     */
    private static final Logger log = LoggerFactory.getLogger(WorkFlowExecutionTrigger.class);

    /**
     * Primary key set once in the constructor from generateTriggerId, so it must fit the
     * 24-character column.
     */
    @EqualsAndHashCode.Include
    @Id
    @Column(name = "id", length = 24)
    private String id;

    /**
     * Excluded from equality, toString and JSON, so comparing, printing or serializing a trigger
     * never walks into its execution; save and updateNow refuse to run while it is null.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "execution_id", referencedColumnName = "id")
    private WorkFlowExecution execution;

    /**
     * Instance id of the node this trigger runs
     */
    @EqualsAndHashCode.Include
    @Index
    @Column(name = "process_id", length = 64)
    private String processId;

    /**
     * Drives compareTo ordering; updateStopped and the constructor set it to STOPPED.
     */
    @EqualsAndHashCode.Include
    @Index
    @Column(name = "status")
    private TriggerStatus status;

    /**
     * Cleared to null by updateStopped together with startedAt.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "started_by", referencedColumnName = "userid")
    private User startedBy;

    @EqualsAndHashCode.Include
    @Column(name = "time_start")
    private Instant startedAt;

    /**
     * Stored as JSONB; clearState resets its lastAction to INIT and its nextRun to null, then
     * writes immediately.
     */
    @EqualsAndHashCode.Include
    @DbJsonB
    @Column(name = "state")
    private TriggerExecutionState state;

    /**
     * Ebean optimistic-lock column: each update checks and bumps it, so an update from a stale
     * copy fails instead of overwriting newer data.
     */
    @EqualsAndHashCode.Include
    @Version
    private long version;

    @EqualsAndHashCode.Include
    @Index
    @WhenCreated
    private Instant created;

    @EqualsAndHashCode.Include
    @Index
    @WhenModified
    private Instant updated;

    /**
     * Neither persisted nor serialized; it stays null after loading until initTransients finds a
     * matching node.
     */
    @JsonIgnore
    @Transient
    private transient String alias;

    /**
     * Private so that callers create triggers through createExecutionNode; the execution must
     * carry an env, because the id is built from it before the execution field is set.
     */
    private WorkFlowExecutionTrigger(@NotNull WorkFlowExecution execution, String processId) {
        this.setId(generateTriggerId(execution));
        this.setStatus(TriggerStatus.STOPPED);
        this.setProcessId(processId);
        this.setState(new TriggerExecutionState());
        this.setExecution(execution);
    }

    public void initTransients(@NotNull List<NodeConfiguration<? extends AbstractNodeConfigurationData>> nodes ) {
        // Matches a node whose instance id equals this trigger's processId; the first match wins,
        // and with no match the alias keeps its previous value.
        final Optional<NodeConfiguration<? extends AbstractNodeConfigurationData>> option =
                nodes
                    .stream()
                    .filter(node -> node.getInstanceId().equals(getProcessId()))
                    .findFirst();
        option.ifPresent(nodeConfiguration -> this.alias = nodeConfiguration.getAlias());
    }

    /**
     * Generating the new ID
     *
     * @param execution WorkFlowExecution
     *
     * @return the new trigger id
     */
    public static @NotNull String generateTriggerId( @NotNull WorkFlowExecution execution ) {
        // For an env short id of ab12, the result looks like trg-ab12-x7k2qp, with six random
        // characters lowercased.
        final String idPrefix = "trg-" + execution.getEnv().getShortId() + "-";
        return idPrefix + NSystem.getRandomIdentifier(6).toLowerCase();
    }

    public String getWorkingDir() {
        // Joins the execution's working directory with processId and creates that directory on
        // every call, so this getter has a filesystem side effect and needs execution set.
        final String iterationDir = FileHelper.combine(
                this.execution.getWorkingDir(),
                getProcessId()
        );
        FileHelper.createDir(iterationDir);

        return  iterationDir;
    }

    /**
     * Runs after both insert and update, so every successful write, including a debounced one,
     * pushes the owning execution to subscription listeners.
     */
    @PostPersist
    @PostUpdate
    public void postPersist() {
        // Publish changes in the execution triggers
        ExecutionChangePublisher.publishExecution(this.getExecution());
    }

    /**
     * Creating new Execution Node
     *
     * @param execution the execution this trigger belongs to
     *
     * @param logger the logger
     *
     * @param processId node ID that will use this trigger
     *
     * @return WorkFlowExecutionTrigger instance
     */
    public static @NotNull WorkFlowExecutionTrigger createExecutionNode(
            WorkFlowExecution execution,
            @NotNull Logger logger,
            String processId
    ) {

        WorkFlowExecutionTrigger executionTrigger = new WorkFlowExecutionTrigger(execution, processId);

        // Goes through the overridden save, which throws if execution is missing.
        executionTrigger.save();

        logger.trace("Created new Execution node {}, DB id: {}", processId, executionTrigger.getId());

        return executionTrigger;
    }

    /**
     * Find a trigger by its id
     * @param id trigger id
     * @return  WorkFlowExecutionTrigger
     */
    public static WorkFlowExecutionTrigger getById(String id) {
        // Ebean returns null when no row has this id.
        return DB.find(WorkFlowExecutionTrigger.class, id);
    }

    /**
     * Get triggers by execution
     *
     * @param execution the execution
     * @return List of triggers
     */
    public static @NotNull List<WorkFlowExecutionTrigger> getByExecution(WorkFlowExecution execution) {
        // Returns every trigger of the execution in database order; callers can sort the list by
        // using compareTo.
        final Query<WorkFlowExecutionTrigger> q = DB.createQuery(WorkFlowExecutionTrigger.class);
        final ExpressionList<WorkFlowExecutionTrigger> where = q.where()
                .eq("execution", execution);
        return where.findList();
    }

    @Override
    @SneakyThrows
    public void save() {
        // SneakyThrows lets this checked Exception escape as if unchecked, so callers see it
        // without a throws clause.
        if (this.getExecution() == null)
            throw new Exception("Can't save trigger " + this.getId() + " without an execution set!");

        super.save();
        log.trace("Trigger {} Saving to db", this.getId());
    }

    @Override
    @SneakyThrows
    public void update() {
        // Always fails, which forces writes through updateNow or updateDebounce; both call the
        // superclass update directly.
        throw new Exception("can't run!");
    }

    /**
     * Resets the trigger to its idle form and persists immediately rather than debounced.
     */
    public void updateStopped() {
        this.setStartedBy(null);
        this.setStartedAt(null);
        this.setStatus(TriggerStatus.STOPPED);
        this.updateNow();
    }

    /**
     * Clear the state of this trigger
     */
    public void clearState() {
        this.getState().setLastAction(TriggerExecutionState.TriggerAction.INIT);
        this.getState().setNextRun(null);
        this.updateNow();
        log.debug("Cleared state for trigger {} to DB id {}", this.getProcessId(), this.getId());
    }

    /**
     * Writes the trigger to the DB right away, dropping any pending debounced update
     */
    @SneakyThrows
    public void updateNow() {
        if (this.getExecution() == null)
            throw new Exception("Can't update trigger " + this.getId() + " without an execution set!");

        // Drops any queued debounced write for this id, so a delayed update cannot run again after
        // this immediate one.
        WorkFlowFactory.current.debounceService.remove(this.getClass(), this.getId());
        super.update();

        log.debug("Updating state for trigger {} to DB id {}", this.getProcessId(), this.getId());
    }

    @SneakyThrows
    public void updateDebounce() {
        // Coalesces calls made within 50 ms that share the same class and id into one superclass
        // update; unlike updateNow, it does not check that execution is set.
        WorkFlowFactory.current.debounceService.debounce(this.getClass(), this.getId(), super::update, 50L, TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(@NotNull WorkFlowExecutionTrigger other) {
        // Running triggers sort before all others; otherwise ids decide, so RUNNING trg-a-zz sorts
        // before STOPPED trg-a-aa, and two STOPPED triggers sort by id.
        if (this.getStatus() == TriggerStatus.RUNNING && other.getStatus() != TriggerStatus.RUNNING) {
            return -1;
        } else if (this.getStatus() != TriggerStatus.RUNNING && other.getStatus() == TriggerStatus.RUNNING) {
            return 1;
        } else {
            return this.getId().compareTo(other.getId());
        }
    }
}
