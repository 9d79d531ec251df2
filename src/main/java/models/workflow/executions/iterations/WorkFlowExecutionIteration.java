/*
 * Persists one run (iteration) of a workflow execution as an Ebean entity, together with the
 * queries, status changes and cleanup around it. createExecutionIteration saves a new row and can
 * attach a trigger node. Later changes are written either at once through updateNow or after a
 * short delay through updateDebounce; both call the base update themselves because the overridden
 * update() refuses to run. After each insert or update, an iteration whose status is not LOADING
 * is announced to subscribers. Static finders select an execution's iterations by status, age,
 * rank or page, and deleteIteration removes stored data, node rows, the working directory and the
 * row itself while adjusting shared stats counters.
 */
package models.workflow.executions.iterations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.acls.ACLNoPermissionException;
import com.draradex.noms.acls.ACLPermissionCheck;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDefinition;
import com.draradex.workflow.engine.helpers.NodeGraphData;
import com.draradex.workflow.graphql.models.execution.iteration.ExecutionIterationsFilterInput;
import com.draradex.workflow.graphql.models.history.HistoryFilter;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;

import io.ebean.DB;
import io.ebean.Expr;
import io.ebean.Expression;
import io.ebean.ExpressionList;
import io.ebean.Junction;
import io.ebean.Model;
import io.ebean.PagedList;
import io.ebean.Query;
import io.ebean.annotation.DbDefault;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.Indices;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.io.File;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PostPersist;
import javax.persistence.PostUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import models.acl.defines.ACLSubject;
import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.executions.WorkFlowExecution;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Equality, hashCode and toString leave out parent and nodes, so printing or comparing an
 * iteration does not walk into the execution or its lazily loaded node list.
 */
@Slf4j
@Data
@EqualsAndHashCode(exclude = {"parent", "nodes"})
@ToString(exclude = {"parent", "triggerProcessId", "startedAt", "endAt", "data", "nodes", "executedBy"})
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "workflows_executions_iterations")
@Indices({
        // Each composite index starts with parent_id because every finder filters by one
        // execution, then orders by iteration, filters by updated, or filters by status and
        // updated.
        @Index(columnNames = {"parent_id", "iteration"}),
        @Index(columnNames = {"parent_id", "updated"}),
        @Index(columnNames = {"parent_id", "status", "updated"})
})
public class WorkFlowExecutionIteration extends Model implements Comparable<WorkFlowExecutionIteration> {

    // The key is a string of at most 24 characters. The private constructor fills it from
    // SequenceGeneratorLong; the public no-arg constructor leaves it unset.
    @Id
    @Column(name = "id", length = 24)
    private String id;

    // Links the iteration to its owning execution. It is excluded from JSON, and the working
    // directory path and logger are both derived from it.
    @JsonIgnore
    @Index
    @ManyToOne
    @JoinColumn(name = "parent_id", referencedColumnName = "id")
    private WorkFlowExecution parent;

    // Sequence number of this run within its parent execution. It drives ordering in the finders,
    // compareTo and the directory layout in getIterationDir.
    @DbDefault("0")
    @Column(name = "iteration")
    private long iteration;

    // Lifecycle state. LOADING suppresses the change publication in postPersist and is left out of
    // getLastUpdated.
    @Index
    @Column(name = "status")
    private WorkFlowExecutionIterationStatus status;

    // Process id of the node that triggered this run. It is null when there was no trigger, and
    // then isTriggerNode always returns false.
    @Column(name = "trigger_process_id", length = 64)
    private String triggerProcessId;

    @Column(name = "time_start")
    private Instant startedAt;

    @Column(name = "time_end")
    private Instant endAt;

    // Stored as a JSONB column. It holds the progress message and the property definitions added
    // by appendToDefinedProperties.
    @DbJsonB
    @Column(name = "data")
    private WorkFlowExecutionIterationData data;

    // Inverse side of the node-to-iteration link. It is loaded lazily except in getPaged, which
    // fetches it explicitly.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
    private List<WorkFlowExecutionNode> nodes;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "executed_by", referencedColumnName = "userid")
    private User executedBy;

    // Optimistic-lock version. updateDebounce reads it before and after the update and logs only
    // when it grew.
    @Version
    private long version;

    @WhenCreated
    private Instant created;

    @Index
    @WhenModified
    private Instant updated;

    // Filled by initIteration from the execution storage. It is neither persisted nor serialized,
    // and it starts as an empty list in both constructors.
    @JsonIgnore
    @Transient
    private transient Collection<NodeProcessorMessage>  messages;

    // Runtime-only value: it is not stored in the database and is ignored by JSON.
    @JsonIgnore
    @Transient
    private transient Long                              workFlowId;

    @JsonIgnore
    @Transient
    private transient String                            workFlowName;

    @JsonIgnore
    @Transient
    private transient String                            executionId;

    // Runtime-only flag: it is excluded from both persistence and JSON output.
    @JsonIgnore
    @Transient
    private transient boolean                           deployed;

    // No-arg constructor used when rows are loaded or JSON is read. It sets only the message list
    // and leaves id, status and data unset.
    public WorkFlowExecutionIteration() {
        messages = new ArrayList<>();
    }

    // Builds a fresh iteration in LOADING state with a newly generated id, empty data and an empty
    // node list, ready for createExecutionIteration to adjust and save.
    private WorkFlowExecutionIteration(long iterationIndex, WorkFlowExecution workFlowExecution) {
        super();
        messages = new ArrayList<>();
        setId(SequenceGeneratorLong.nextIdString());
        setIteration(iterationIndex);
        setStatus(WorkFlowExecutionIterationStatus.LOADING);
        setParent(workFlowExecution);
        setData(new WorkFlowExecutionIterationData());
        setNodes(new ArrayList<>());
    }

    // Runs after every insert or update. It publishes the parent execution id and this id so
    // subscribers can refresh, skipping iterations still in LOADING or with no status.
    @PostPersist
    @PostUpdate
    public void postPersist() {
        if (getStatus() != null && !getStatus().equals(WorkFlowExecutionIterationStatus.LOADING)) {
            IterationsChangePublisher.publishIteration(
                    getParent().getId(), this.getId()
            );
        }
    }

    // Must be called with the execution storage before messages are used, because it swaps the
    // empty default list for the stored messages keyed by this id.
    public void initIteration(@NotNull ExecutionStorage storage) {
        this.messages = storage.getMessagesStore().getIterationMessages(this.getId());
    }

    // Loads one iteration by primary key, returning null when none matches. Passing readOnly true
    // asks Ebean for an instance that is not meant to be modified.
    public static WorkFlowExecutionIteration getById(String executionIterationId, boolean readOnly) {
        return DB.find(WorkFlowExecutionIteration.class)
                .setId(executionIterationId)
                .setReadOnly(readOnly)
                .findOne();
    }

    @NotNull
    public static WorkFlowExecutionIteration createExecutionIteration(@NotNull WorkFlowExecutionManager manager, long iterationIndex, WorkFlowExecutionIterationStatus status, @NotNull User executedBy, WorkFlowExecutionNode tmpTriggerNode) {
        WorkFlowExecutionIteration newIteration = new WorkFlowExecutionIteration(iterationIndex, manager.getExecution());
        newIteration.setExecutedBy(executedBy);
        newIteration.setStatus(status);
        newIteration.setTriggerProcessId((tmpTriggerNode != null ? tmpTriggerNode.getProcessId() : null));
        newIteration.save();

        if (tmpTriggerNode != null) {
            final NodeGraphData nodeGraphData = manager.getNodeGraphData(tmpTriggerNode.getProcessId());
            WorkFlowExecutionNode newTriggerNode = WorkFlowExecutionNode.createTriggerNode(
                    manager.logger(), tmpTriggerNode, newIteration, nodeGraphData
            );
            newIteration.getNodes().add(newTriggerNode);
        }

        manager.statsStorage().getTotal().incrementAndGet();
        manager.logger().debug("Created new Iteration {}, DB id: {}", iterationIndex, newIteration.getId());
        return newIteration;
    }

    @NotNull
    public static List<WorkFlowExecutionIteration> olderThanIterations(WorkFlowExecution execution, Duration olderThan, int limit) {
        return DB.find(WorkFlowExecutionIteration.class)
                .where()
                .eq("parent", execution)
                .lt("updated", Instant.now().minus(olderThan))
                .add(Expr.or(
                        Expr.eq("status", WorkFlowExecutionIterationStatus.COMPLETED),
                        Expr.eq("status", WorkFlowExecutionIterationStatus.FAILED)
                ))
                .setMaxRows(limit)
                .order("iteration ASC")
                .findList();
    }


    @NotNull
    public static List<WorkFlowExecutionIteration> greaterThanLimit(WorkFlowExecution execution, int afterLimit, int limit) {
        return DB.find(WorkFlowExecutionIteration.class)
                .where()
                .eq("parent", execution)
                .add(Expr.or(
                        Expr.eq("status", WorkFlowExecutionIterationStatus.COMPLETED),
                        Expr.eq("status", WorkFlowExecutionIterationStatus.FAILED)
                ))
                .order("iteration DESC")
                .setFirstRow(afterLimit)
                .setMaxRows(limit)
                .findList();
    }

    @NotNull
    public static List<WorkFlowExecutionIteration> getRunningIterations(WorkFlowExecution execution) {
        return DB.find(WorkFlowExecutionIteration.class)
                .where()
                .eq("parent", execution)
                .add(Expr.or(
                        Expr.eq("status", WorkFlowExecutionIterationStatus.RUNNING),
                        Expr.eq("status", WorkFlowExecutionIterationStatus.STOPPING)
                ))
                .setMaxRows(1000)
                .findList();
    }

    @NotNull
    private static ExpressionList<WorkFlowExecutionIteration> getQueuedIterationsQuery(WorkFlowExecution execution) {
        return DB.find(WorkFlowExecutionIteration.class)
                .where()
                .eq("parent", execution)
                .add(Expr.or(
                        Expr.eq("status", WorkFlowExecutionIterationStatus.QUEUED),
                        Expr.eq("status", WorkFlowExecutionIterationStatus.LOADING)
                ))
                .order("iteration ASC");
    }

    public static int getQueuedIterationsCount(WorkFlowExecution execution) {
        return getQueuedIterationsQuery(execution).findCount();
    }

    @NotNull
    public static List<WorkFlowExecutionIteration> getQueuedIterations(WorkFlowExecution execution) {
        return getQueuedIterationsQuery(execution).findList();
    }


    @NotNull
    public static PagedList<WorkFlowExecutionIteration> getPagedIterations(User user, @NotNull HistoryFilter input) throws ACLNoPermissionException {

        Query<WorkFlowExecutionIteration> q = DB.createQuery(WorkFlowExecutionIteration.class);

        boolean hasManagerAccess = ACLPermissionCheck.permSystemCheck(user, ACLSubject.B2DATA_MOD, true);
        Junction<WorkFlowExecutionIteration> junction = q.where().conjunction();

        // Only iterations whose execution environment is PROD are ever listed here.
        junction.eq("parent.env", WorkFlowEnvironment.PROD);

        if (hasManagerAccess) {
            if (input.getExecutedById() > 0) {
                junction.eq("executedBy", User.getuserbyid(input.getExecutedById()));
            }
        } else {
            junction.eq("executedBy", user);
        }

        if (input.getStatus() != null)
            junction.eq("status", input.getStatus());

        if (input.getWorkFlowId() > 0) {
            WorkFlowParent workFlowParent = WorkFlowParent.getById(input.getWorkFlowId());
            assert workFlowParent != null;
            junction.eq("parent.workFlow", workFlowParent);
        }

        // The from day is turned into midnight UTC, and only updates strictly after that instant
        // match.
        if (input.getFrom() != null) {
            Instant startOfDay = input.getFrom()
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant();
            junction.gt("updated", startOfDay);
        }
        // The to day is turned into midnight UTC of the following day with a strict less-than, so
        // every update on the to day itself is included.
        if (input.getTo() != null) {
            Instant endOfTo = input.getTo()
                    .plusDays(1)
                    .atStartOfDay(ZoneOffset.UTC)
                    .toInstant();
            junction.lt("updated", endOfTo);
        }

        // Pages are 1-based. With page 3 and limit 20 the first row is (3-1)*20 = 40, so rows 41
        // to 60 are returned, newest id first.
        return q.setDisableLazyLoading(false)
                .order("id DESC")
                .setFirstRow((input.getPage() - 1) * input.getLimit())
                .setMaxRows(input.getLimit())
                .setReadOnly(true)
                .findPagedList();
    }

    // Removes everything tied to this iteration. Any failure is caught and only logged, so callers
    // cannot tell whether the deletion finished.
    public void deleteIteration(@NotNull ExecutionStorage storage, Logger logger) {
        try {
            // The size is measured before any files are removed, because it is later subtracted
            // from the data-size counter. Note that getWorkingDir creates the directory if it is
            // missing.
            long totalSize = totalSize();
            File workingDir = new File(getWorkingDir());

            // The trigger node is looked up before storage and node rows are deleted. A missing
            // node or a lookup error leaves trigger null, and storage cleanup still runs.
            WorkFlowExecutionNode trigger = null;
            String triggerNodeId = this.getTriggerProcessId();
            if (triggerNodeId != null) {
                try {
                    trigger = this
                            .getNodeByProcessId(triggerNodeId)
                            .orElseGet(() -> {
                                logger.warn("Trigger node {} not found in iteration {}!", triggerNodeId, this.getId());
                                return null;
                            });
                } catch (Exception e) {
                    logger.warn("Failed while getting trigger node {} in iteration {}!", triggerNodeId, this.getId(), e);
                }
            }
            storage.deleteIterationData(this, trigger);

            // Node rows for this iteration are removed with a single SQL statement before the
            // iteration row itself is deleted.
            String iterationsSql = "DELETE FROM workflows_executions_nodes where parent_id = :parentId";
            int deletedIterations = DB.sqlUpdate(iterationsSql).setParameter("parentId", this.getId()).execute();

            logger.debug("- Deleted Iteration {}, nodes: {}", this.getId(), deletedIterations);
            // The data-size counter is reduced only when the directory was actually removed. After
            // that, the parent group folder is removed if it is now empty.
            if (FileHelper.deleteDirectory(workingDir, true)) {
                logger.debug("Deleted iteration {}:{} - Directory: {} deleted.",
                        this.getId(), this.getIteration(), workingDir.getAbsolutePath()
                );
                FileHelper.deleteIfEmptyDir(workingDir.getParent());

                // Delete Stats
                storage.getStatsStorage().getDataSizeBytes().addAndGet(-totalSize);
            } else {
                logger.error("Deleted iteration {}:{} - Failed to delete Directory: {}!",
                        this.getId(), this.getIteration(), workingDir.getAbsolutePath()
                );
            }

            // The row is deleted and the total counter decremented even when directory removal
            // failed.
            this.delete();
            storage.getStatsStorage().getTotal().decrementAndGet();
            logger.debug("Deleted iteration {}:{} from Db finished", this.getId(), this.getIteration());

        } catch (Throwable e) {
            logger.error("Failed while deleting {}:{} ", this.getId(), this.getIteration(), e);
        }
    }


    @JsonIgnore
    public boolean isStopping() {
        // Throws if status is null, since equals is called on it.
        return getStatus().equals(WorkFlowExecutionIterationStatus.STOPPING);
    }

    @JsonIgnore
    public boolean isRunning() {
        // LOADING counts as running here, while the queued query also treats LOADING as waiting.
        return (getStatus().equals(WorkFlowExecutionIterationStatus.RUNNING) ||
                getStatus().equals(WorkFlowExecutionIterationStatus.LOADING));
    }

    // Returns elapsed milliseconds: end minus start once ended, otherwise now minus start.
    // startedAt must be set.
    public long currentTotalTime() {
        if (this.getEndAt() != null) {
            long startedMs = getStartedAt().toEpochMilli();
            return getEndAt().toEpochMilli() - startedMs;
        } else {
            return Instant.now().toEpochMilli() - getStartedAt().toEpochMilli();

        }
    }

    @JsonIgnore
    public List<WorkFlowExecutionNode> getCurrentNodes() {
        if (this.getStartedAt() != null) {
            try {
                long startedMs = getStartedAt().toEpochMilli();
                long totalMs = currentTotalTime();

                for (WorkFlowExecutionNode node : getNodes()) {
                    if (node.getStartedAt() != null) {
                        final long nodeStartedMs = node.getStartedAt().toEpochMilli();
                        final long nodeRelativeStartedMs = nodeStartedMs - startedMs;
                        final long nodeRelativeEndedMs = (node.getEndAt() != null ? node.getEndAt().toEpochMilli() : Instant.now().toEpochMilli()) - startedMs;
                        node.setGanttFrom((int) (nodeRelativeStartedMs * 100L / totalMs));
                        node.setGanttTo((int) (nodeRelativeEndedMs * 100L / totalMs));
                    }
                }
            } catch (Exception e) {
                logger().warn("Failed while getting gant percentages: {}", e.getMessage());
            }
        }
        return getNodes();
    }

    // True only when a trigger process id is set and equals the given id.
    public boolean isTriggerNode(String processId) {
        boolean fromTrigger = (this.getTriggerProcessId() != null);
        return fromTrigger && this.getTriggerProcessId().equals(processId);
    }

    public String getWorkingDir() {
        return getIterationDir(getParent(), getIteration());
    }

    @NotNull
    public static String getIterationDir(@NotNull WorkFlowExecution execution, long iteration) {
        // Groups every MAX_IN_FOLDER iterations into one sub-directory
        final int MAX_IN_FOLDER = 1500;
        long dirGroup = iteration / MAX_IN_FOLDER;
        long modFolder = dirGroup % MAX_IN_FOLDER;

        String iterationDir = FileHelper.combine(
                execution.getWorkingDir(),
                (modFolder) + File.separator + "i-" + iteration
        );
        FileHelper.createDir(iterationDir);
        return iterationDir;
    }

    @JsonIgnore
    public Logger logger() {
        return getParent().logger();
    }

    // Merges the given property definitions into the JSON data. The change is persisted only by a
    // later save or update.
    public void appendToDefinedProperties(List<NodePropertyDefinition> props) {
        getData().addProps(props);
    }

    @Override
    public void save() {
        try {
            WorkFlowFactory.current.debounceService.remove(this.getClass(), getId());
            // Exceptions are logged and then rethrown, so callers see a failed save.
            super.save();
            logger().debug("Iteration {} Saved to db", getId());
        } catch (Throwable e) {
            logger().error("Iteration {} failed to save", getId(), e);
            throw e;
        }
    }

    @Override
    public void update() {
        throw new UnsupportedOperationException();
    }

    // Schedules the base update to run 120 ms later under this class and id. Repeated calls within
    // that window are grouped by the debounce service. Failures inside the delayed task are only
    // logged and never reach the caller.
    public void updateDebounce() {
        try {
                WorkFlowFactory.current.debounceService
                    .debounce(this.getClass(), getId(), () -> {
                        try {
                            long prev = getVersion();
                            super.update();
                            if (getVersion() > prev)
                                logger().debug("Updating Iteration {}:{}, Version {}", getId(), getIteration(), this.getVersion());

                        } catch (Exception e) {
                            logger().warn("Failed while updating iteration {}:{}", getId(), getIteration(), e);
                        }
                    }, 120L, TimeUnit.MILLISECONDS);

        } catch (Throwable e) {
            throw e;
        }
    }

    // Writes immediately after cancelling any pending debounced write for this id. At trace level
    // it also logs the calling stack.
    public void updateNow() {
        try {
            WorkFlowFactory.current.debounceService.remove(this.getClass(), getId());
            if (logger().isTraceEnabled())
                logger().trace("Updating Iteration Now {}:{}, Version {}", getId(), getIteration(), this.getVersion(), NSystem.getCurrentStackAsException("Saving Iteration"));
            super.update();
        } catch (Throwable e) {
            logger().error("Iteration {} failed to update", getId(), e);
            // Like save, failures here are rethrown after logging.
            throw e;
        }
    }

    
    // Both environment checks are read from the parent execution, so each call needs parent to be
    // set.
    @JsonIgnore
    public boolean isProd() {
        return !getParent().isDev();
    }

    
    @JsonIgnore
    public boolean isDev() {
        return getParent().isDev();
    }


    // Returns a seconds text between start and end, or between start and now while still running.
    // It returns null if the iteration never started.
    public String totalTime() {
        if (getStartedAt() != null) {
            if (getEndAt() != null) {
                return TextHelper.getTimeTookInSeconds(getStartedAt(), getEndAt());
            } else {
                return TextHelper.getTimeTookInSeconds(getStartedAt(), Instant.now());
            }
        }
        return null;
    }

    // Wraps the node lookup so that a missing node comes back as an empty Optional.
    public Optional<WorkFlowExecutionNode> getNodeByProcessId(String processId) {
        return Optional.ofNullable(WorkFlowExecutionNode.getNodeById(this, processId));
    }

    @NotNull
    public static List<WorkFlowExecutionIteration> getLastUpdated(WorkFlowExecution parent, int limit, Instant after, boolean disableLazyLoad) {
        Query<WorkFlowExecutionIteration> q = DB.createQuery(WorkFlowExecutionIteration.class)
                .setReadOnly(true)
                .setDisableLazyLoading(disableLazyLoad);

        ExpressionList<WorkFlowExecutionIteration> where = q.where().eq("parent", parent);
        Expression isNotLoading = Expr.ne("status", WorkFlowExecutionIterationStatus.LOADING);

        if (after != null) {
            final Expression updatedAfter = Expr.gt("updated", after);
            where = where.and(updatedAfter, isNotLoading);
        } else {
            where = where.add(isNotLoading);
        }

        return where.order("iteration DESC")
                .setMaxRows(limit)
                .findList();
    }

    @NotNull
    public static PagedList<WorkFlowExecutionIteration> getPaged(
            WorkFlowExecution execution, @NotNull ExecutionIterationsFilterInput input) {
        Query<WorkFlowExecutionIteration> q = DB.createQuery(WorkFlowExecutionIteration.class).setReadOnly(true).fetch("nodes");

        ExpressionList<WorkFlowExecutionIteration> where = q.where()
                .eq("parent", execution);

        if (input.getStatus() != null)
            where.eq("status", input.getStatus());

        return where.order("iteration DESC")
                .setFirstRow((input.getPage() - 1) * input.getLimit())
                .setMaxRows(input.getLimit())
                .findPagedList();
    }

    // Counts iterations of all executions, with no filter.
    public static int getTotal() {
        return DB.find(WorkFlowExecutionIteration.class)
                .findCount();
    }

    @Override
    public int compareTo(@NotNull WorkFlowExecutionIteration compareWith) {
        if (this.getIteration() > compareWith.getIteration()) return 1;
        else if (this.getIteration() < compareWith.getIteration()) return -1;
        return 0;
    }

    // Each setAs method sets the status, writes at once through updateNow, and then logs. The
    // failure variants also store the message as the progress text.
    public void setAsQueued() {
        this.setStatus(WorkFlowExecutionIterationStatus.QUEUED);
        this.updateNow();
        logger().info("Iteration Thread {} marked as QUEUED.", this.getId());
    }

    public void setAsDropped(String errorMessage) {
        this.setStatus(WorkFlowExecutionIterationStatus.FAILED);
        this.getData().setProgressMsg(errorMessage);
        this.updateNow();
        logger().info("Iteration Thread {} marked as FAILED, Error: {}.", this.getId(), errorMessage);
    }

    public void setAsLoading() {
        this.setStatus(WorkFlowExecutionIterationStatus.LOADING);
        this.updateNow();
        logger().debug("Iteration Thread {} marked as LOADING.", this.getId());
    }

    public void setAsAborted(String errorMessage) {
        this.setStatus(WorkFlowExecutionIterationStatus.ABORTED);
        this.getData().setProgressMsg(errorMessage);
        this.updateNow();
        logger().info("Iteration Thread {} marked as ABORTED, Error: {}.", this.getId(), errorMessage);
    }

    // Returns the total bytes under the working directory, creating the directory first through
    // getWorkingDir if it does not exist.
    @JsonIgnore
    public long totalSize() {
        return FileUtils.sizeOfDirectory(new File(getWorkingDir()));
    }
}
