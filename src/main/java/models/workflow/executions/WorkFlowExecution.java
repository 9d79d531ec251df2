/*
 * Ebean entity storing one run of a workflow in one environment: its id, status, start and end
 * times, creating and starting users and a JSON data blob. Static finders query the executions
 * table, while instance methods derive an on-disk working directory from the id, build and cache a
 * per-execution logger, lazily load trigger executions into a map keyed by process id, and fill
 * transient runtime fields from the execution's storage. Deletion closes storage, reloads the row,
 * removes nodes, iterations, triggers and the working folder, and deletes the row last. Plain save
 * is disabled, so writes go through saveNew, updateAll or updateOnly, and each insert or update
 * publishes a change event.
 */
package models.workflow.executions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.draradex.core.defines.Views;
import com.draradex.core.helpers.FileHelper;
import com.draradex.core.helpers.NSystem;
import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.exportimport.ExportHelper;
import com.draradex.workflow.engine.core.logging.WorkflowLogEntity;
import com.draradex.workflow.engine.core.logging.WorkflowLogger;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.session.WorkFlowSession;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.stores.models.ManagerStats;
import com.draradex.workflow.engine.core.storage.stores.models.UnreadCounts;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.ExecutionChangePublisher;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.PagedList;
import io.ebean.annotation.Cache;
import io.ebean.annotation.DbDefault;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import models.users.User;
import models.workflow.builder.WorkFlowEnvironment;
import models.workflow.builder.WorkFlowParent;
import models.workflow.builder.configs.WorkFlowConfigs;
import models.workflow.builder.runtime.WorkFlowRuntime;
import models.workflow.executions.triggers.TriggerExecutionState;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
@Cache
@Entity
@Table(name = "workflows_executions")
@Getter
@Setter
@Slf4j
@NoArgsConstructor
public class WorkFlowExecution extends Model {

  /**
   * Joined with the id to name the execution folder, so an execution with id X lives in folder
   * "exec-X" under the workflow exec directory.
   */
  public static final String FOLDER_PREFIX = "exec-";

  /**
   * Built by generateExecutionId; the column holds at most 24 characters.
   */
  @Id
  @Column(name = "id", length = 24)
  private String id;

  @JsonIgnore
  @ManyToOne
  @JoinColumn(name = "workflow", referencedColumnName = "id")
  private WorkFlowParent workFlow;

  @Index
  @Column(name = "env", length = 4)
  private WorkFlowEnvironment env;

  @Column(name = "time_start")
  private Instant startedAt;

  @Column(name = "time_end")
  private Instant endAt;

  @DbDefault("1")
  @Column(name = "rev")
  private int revision;

  @Index
  @Column(name = "status", length = 24)
  private WorkFlowExecutionStatus status;

  @Index
  @Column(name = "recoverable")
  private boolean recoverable;

  @JsonIgnore
  @ManyToOne(optional = false)
  @JoinColumn(name = "created_by", referencedColumnName = "userid")
  private User createdBy;

  @JsonIgnore
  @ManyToOne
  @JoinColumn(name = "executed_by", referencedColumnName = "userid")
  private User startedBy;

  @DbJsonB
  @Column(name = "data")
  private WorkFlowExecutionData data;

  /**
   * Ebean optimistic-locking version, so an update made from a stale copy of the row is rejected.
   */
  @JsonIgnore
  @Version
  private long version;

  @Index
  @WhenCreated
  private Instant created;

  @Index
  @WhenModified
  private Instant updated;

  /**
   * These three transient fields are not stored; they stay null or false until
   * initManagerAndMessages fills them.
   */
  @JsonIgnore
  @Transient
  private transient UnreadCounts unReads;

  @JsonIgnore
  @Transient
  private transient boolean managerAlive;

  @JsonIgnore
  @Transient
  private transient ManagerStats managerStats;

  /**
   * Cached log entity with no accessors, so it is reached only through buildLogEntry and cleared
   * only by resetLogger.
   */
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  @JsonIgnore
  @Transient
  private transient WorkflowLogEntity _buildLogEntry;

  /**
   * When set through its setter, getConfigs returns this value instead of looking up the
   * workflow's current runtime configs.
   */
  @Getter(AccessLevel.NONE)
  @JsonIgnore
  @Transient
  private transient WorkFlowConfigs managerConfigs;

  /**
   * Null until getTriggersMap first loads trigger rows from the database.
   */
  @Getter(AccessLevel.NONE)
  @JsonIgnore
  @Transient
  private transient ConcurrentHashMap<String, WorkFlowExecutionTrigger> triggers;

  /**
   * Constructing an execution persists it at once: it gets a generated id, empty data and LOADING
   * status, and is inserted through saveNew, which also fires postPersist.
   */
  public WorkFlowExecution(@NotNull WorkFlowParent workFlow, @NotNull WorkFlowEnvironment env, User user) {
    _buildLogEntry = null;
    setId(WorkFlowExecution.generateExecutionId(workFlow, env));
    setData(new WorkFlowExecutionData());

    setWorkFlow(workFlow);
    setEnv(env);
    setStatus(WorkFlowExecutionStatus.LOADING);
    setCreatedBy(user);
    saveNew();

    // logger() builds the log entity, which asks for the log file path and so creates the working
    // directory as a side effect.
    logger().info("Creating new WorkFlowExecution with id {}", getId());
  }

  @NotNull
  public static String generateExecutionId(@NotNull WorkFlowParent workFlow, @NotNull WorkFlowEnvironment env) {
    // The id is the workflow id, a dash, the environment short id and a dash, followed by six
    // random lowercase characters; for workflow "wf1" and short id "S" it looks like "wf1-S-" plus
    // six characters.
    String idPrefix = workFlow.getId() + "-" + env.getShortId() + "-";
    return idPrefix + NSystem.getRandomIdentifier(6).toLowerCase();
  }

  /**
   * Runs after every Ebean insert or update, and saveNew, updateAll and updateOnly all end in one,
   * so each of them pushes the current state to subscribers.
   */
  @PostPersist
  @PostUpdate
  public void postPersist() {
    ExecutionChangePublisher.publishExecution(this);
  }

  /**
   * Fills unReads, managerAlive and managerStats; the storage passed in should belong to this
   * execution, because the counts and stats are read from it.
   */
  public void initManagerAndMessages(WorkFlowFactory workFlowFactory, @NotNull ExecutionStorage storage) {
    this.setUnReads(
            storage.getConfigurationStorage()
                    .getUnreadCounts(storage.getMessagesStore()));

    // True only when the factory holds a manager for this execution that is both running and
    // started.
    this.managerAlive = isManagerAliveAndRunning(workFlowFactory);
    this.managerStats = storage.getStatsStorage().getSnapshot();
  }

  public void initManagerAndMessages(@NotNull WorkFlowFactory workFlowFactory) {
    // Resolves this execution's storage through the factory's storage loader before delegating.
    ExecutionStorage storage = workFlowFactory.getStorageLoader().get(this);
    initManagerAndMessages(workFlowFactory, storage);
  }

  private boolean isManagerAliveAndRunning(@NotNull WorkFlowFactory workFlowFactory) {
    WorkFlowExecutionManager manager = workFlowFactory.getPerExecution(this);
    return manager != null &&
            manager.isRunning() &&
            manager.isStarted();
  }

  /**
   * An explicitly set managerConfigs wins; otherwise the configs come from the workflow's current
   * runtime for this execution's environment.
   */
  @JsonIgnore
  public WorkFlowConfigs getConfigs() {
    if (managerConfigs != null) {
      return managerConfigs;

    }
    return this.getWorkFlow().current(this.getEnv()).getConfigs();
  }

  public static WorkFlowExecution getById(String executionId) {
    return DB.find(WorkFlowExecution.class, executionId);
  }

  /**
   * Both storage lookups go through the static WorkFlowFactory.current rather than an injected
   * factory.
   */
  public ExecutionStorage storage() throws RuntimeException {
    return WorkFlowFactory.current.getStorageLoader().get(this);
  }

  public ExecutionStorage storageIfPresent() {
    return WorkFlowFactory.current.getStorageLoader().getIfPresent(this);
  }

  @NotNull
  public static PagedList<WorkFlowExecution> getWorkFlowExecutions(@NotNull WorkFlowParent workFlow,
                                                                   @NotNull WorkFlowEnvironment env,
                                                                   int page, int limit) {

    // Pages are 1-based: page 1 with limit 20 starts at row 0 and page 3 at row 40, newest
    // executions first.
    return DB.find(WorkFlowExecution.class)
            .where()
            .eq("workFlow", workFlow)
            .eq("env", env)
            .order("created DESC")
            .setFirstRow((page - 1) * limit)
            .setMaxRows(limit)
            .findPagedList();
  }

  @NotNull
  public static List<WorkFlowExecution> getAllRunning() {
    // LIVE is the same status that isRunning tests.
    return DB.find(WorkFlowExecution.class)
            .where()
            .eq("status", WorkFlowExecutionStatus.LIVE)
            .findList();
  }

  @NotNull
  public static List<WorkFlowExecution> getAll() {
    return DB.find(WorkFlowExecution.class)
            .findList();
  }

  public static int getTotalExecutions(@NotNull WorkFlowParent workFlow, @NotNull WorkFlowEnvironment env) {
    return DB.find(WorkFlowExecution.class)
            .where()
            .eq("workFlow", workFlow)
            .eq("env", env)
            .findCount();
  }

  @JsonIgnore
  @NotNull
  public static List<WorkFlowExecution> getStopping() {
    return DB.find(WorkFlowExecution.class)
            .where()
            .eq("status", WorkFlowExecutionStatus.STOPPING)
            .findList();
  }

  /**
   * The first call loads every trigger row for this execution, sets its back-reference and keys it
   * by process id; later calls return the cached map without rereading the database.
   */
  public ConcurrentHashMap<String, WorkFlowExecutionTrigger> getTriggersMap() {

    if (this.triggers == null) {
      this.triggers = new ConcurrentHashMap<>();
      //Initialize the triggers from DB
      WorkFlowExecutionTrigger.getByExecution(this)
              .forEach((trigger) -> {
                trigger.setExecution(this);
                // If two rows share a process id, the one loaded later replaces the earlier one in
                // the map.
                this.triggers.put(trigger.getProcessId(), trigger);
              });
    }
    return this.triggers;
  }

  public Collection<WorkFlowExecutionTrigger> triggers() {
    return this.getTriggersMap().values();
  }

  /**
   * Returns the cached trigger for processId or creates one through createExecutionNode and caches
   * it under the process id it reports.
   */
  public WorkFlowExecutionTrigger createOrGetTriggerExecution(@NotNull org.slf4j.Logger logger,
                                                              String processId) {
    ConcurrentHashMap<String, WorkFlowExecutionTrigger> triggersMap = this.getTriggersMap();

    if (triggersMap.containsKey(processId)) {
      return triggersMap.get(processId);
    }

    //Create the TriggerExecution from the Trigger
    WorkFlowExecutionTrigger newTriggerExecution = WorkFlowExecutionTrigger
            .createExecutionNode(this, logger, processId);
    triggersMap.put(newTriggerExecution.getProcessId(), newTriggerExecution);
    return newTriggerExecution;
  }

  /**
   * Deletes every execution of the workflow, DEV first and then PROD, passing updateParent as
   * false so no runtime is modified.
   */
  public static void deleteWorkFlowExecutions(@NotNull WorkFlowFactory workFlowFactory,
                                              User user,
                                              @NotNull WorkFlowSession session,
                                              WorkFlowParent workFlow) throws InterruptedException {

    // Delete DEV executions
    List<WorkFlowExecution> executionsDev = WorkFlowExecution.getWorkFlowExecutions(workFlow, WorkFlowEnvironment.DEV, 1,
            Math.max(1, WorkFlowExecution.getTotalExecutions(workFlow, WorkFlowEnvironment.DEV))).getList();
    for (WorkFlowExecution workFlowExecution : executionsDev) {
      WorkFlowExecution.deleteExecution(workFlowFactory, workFlowExecution, user, session, false);
    }
    session.info(user, "Deleted {} executions Env: {}", executionsDev.size(), WorkFlowEnvironment.DEV);

    // Delete PROD executions
    List<WorkFlowExecution> executionsProd = WorkFlowExecution.getWorkFlowExecutions(workFlow, WorkFlowEnvironment.PROD, 1,
            Math.max(1, WorkFlowExecution.getTotalExecutions(workFlow, WorkFlowEnvironment.PROD))).getList();
    for (WorkFlowExecution execution : executionsProd) {
      WorkFlowExecution.deleteExecution(workFlowFactory, execution, user, session, false);
    }
    session.info(user, "Deleted {} executions Env: {}", executionsProd.size(), WorkFlowEnvironment.PROD);

  }


  /**
   * SneakyThrows lets the InterruptedException from Thread.sleep and other checked exceptions
   * escape without a throws clause.
   */
  @SneakyThrows
  public static void deleteExecution(@NotNull WorkFlowFactory workFlowFactory,
                                     @NotNull WorkFlowExecution execution,
                                     User user, @NotNull WorkFlowSession session,
                                     boolean updateParent) {

    String id = execution.getId();
    long startTime = TextHelper.startTime();
    session.info(user, "Removing execution {} started ...", execution.getId());

    session.info(user, "Closing storage for execution {} ...", id);
    // Close Storage
    workFlowFactory.getStorageLoader().closeExecutionStorage(execution);
    Thread.sleep(350);

    // Reloads a fresh copy by id; if the row is already gone, the else branch only logs a warning
    // and nothing is removed.
    execution = WorkFlowExecution.getById(id);
    if (execution != null) {

      // Only when updateParent is set does the runtime that uses this execution drop it from its
      // latest-execution record.
      if (updateParent) {
        WorkFlowRuntime workFlowRuntimeUsing = WorkFlowRuntime.getExecutionUsed(execution);
        if (workFlowRuntimeUsing != null) {
          //Remove the Execution from WorkFlow Latest
          workFlowRuntimeUsing.deleteExecutionFromWorkFlowLast(session, user, execution);
          session.info(user, "Removed execution {} from WorkFlowRuntime {}", execution.getId(), workFlowRuntimeUsing.getId());
        }
      }

      // Iterations and nodes go first, then triggers and the folder, and the execution row goes
      // last, so a failure part way leaves the row in place for a retry.
      execution.deleteAllIterations(user, session);

      Collection<WorkFlowExecutionTrigger> triggers = execution.getTriggersMap().values();
      for (WorkFlowExecutionTrigger trigger : triggers) {
        trigger.delete();
      }

      // Find and remove the execution folder
      session.info(user, "Deleting directory {} with it's sub-folders ...", execution.getWorkingDir());
      try {
        // The logger is closed before deleting the folder because its main.log file lives inside
        // the working directory.
        execution.closeLogger();
        session.info(user, "Closed logger for execution {}.", execution.getId());
        int total = FileHelper.deleteFolderInParallel(session.logger(), new File(execution.getWorkingDir()));
        session.info(user, "Deleted directory {} finished, Total Files: {}.", execution.getWorkingDir(), total);

      } catch (Exception e) {
        // Any failure is logged and rethrown as a RuntimeException, so execution.delete() is
        // skipped and the row remains.
        session.error(user, "Failed while deleting directory {}, do this manually and retry.", execution.getWorkingDir(), e);
        throw new RuntimeException("Failed while deleting directory " + execution.getWorkingDir());
      }

      execution.delete();

      session.info(user, "Deleted Execution {} finished, Took {}.", id, TextHelper.endTime(startTime));
    } else {
      session.warn(user, "Execution {} already been deleted.", id);
    }
  }

  private void deleteAllIterations(User user, @NotNull WorkFlowSession session) {

    // Deletes nodes whose parent iteration belongs to this execution; it must run before the
    // iterations delete, because afterwards the join would match nothing. The DELETE alias FROM
    // ... JOIN form is MySQL-style syntax.
    String nodesSql = "DELETE nodes FROM workflows_executions_nodes AS nodes"
            + " INNER JOIN workflows_executions_iterations AS iterations"
            + "   ON nodes.parent_id = iterations.id"
            + " WHERE iterations.parent_id = ?";

    session.debug(user, "Running query: {}", nodesSql);
    int deletedNodes = DB.sqlUpdate(nodesSql).setParameter(1, this.getId()).execute();
    session.info(user, "Deleted {} Nodes.", deletedNodes);

    String iterationsSql = "DELETE FROM workflows_executions_iterations where parent_id = ?";
    int deletedIterations = DB.sqlUpdate(iterationsSql).setParameter(1, this.getId()).execute();
    session.info(user, "Deleted {} Iterations.", deletedIterations);
  }

  /**
   * For a known process id this deletes the row, drops it from the map, logs and publishes the
   * change; an unknown id does nothing.
   */
  public void deleteTriggerById(@NotNull org.slf4j.Logger logger, String processId) {
    ConcurrentHashMap<String, WorkFlowExecutionTrigger> triggersMap = this.getTriggersMap();

    if (triggersMap.containsKey(processId)) {
      WorkFlowExecutionTrigger trigger = triggersMap.get(processId);
      trigger.delete();
      triggersMap.remove(processId);
      logger.info("Deleted trigger from DB {}, ProcessId {}", trigger.getId(), processId);
      ExecutionChangePublisher.publishExecution(this);
    }
  }

  /**
   * The database path and its backup are both placed inside the working directory.
   */
  @NotNull
  public String getDbPath() {
    return FileHelper.combine(this.getWorkingDir(), "db");
  }

  @NotNull
  public String getDbBackup() {
    return FileHelper.combine(this.getWorkingDir(), "db_bkp");
  }

  //Relative path of the working directory
  @JsonIgnore
  public String relativeDir() {
    return FileHelper.getRelativePath(this.getWorkingDir());
  }


  /**
   * Every call creates the folder if needed, so getDbPath, getDbBackup, getLogFile, relativeDir
   * and JSON serialization of this public getter all create the directory as a side effect.
   */
  public String getWorkingDir() {
    String workFlowDir = FileHelper.getWorkFlowExecDir();
    String workingDir = FileHelper.combine(workFlowDir, WorkFlowExecution.FOLDER_PREFIX + this.getId());
    FileHelper.createDir(workingDir);
    return workingDir;
  }

  //============ LOGGING =============================
  public void resetLogger() {
    this._buildLogEntry = null;
  }

  /**
   * Built once and then reused until resetLogger clears it, so configs and the log file path are
   * captured at build time. The pattern prints the MDC keys itr, trg and node.
   */
  public WorkflowLogEntity buildLogEntry() {
    if (this._buildLogEntry == null) {
      this._buildLogEntry = WorkflowLogEntity.builder()
              .execution(this)
              .logFile(this.getLogFile())
              .configs(this.getConfigs())
              .pattern("[%date] [%level] [%thread] [I/%X{itr}/%X{trg}/%X{node}] [%C{0}:%M] - %message%n%xException")
              .build();
    }
    return _buildLogEntry;
  }

  public Logger logger() {
    try {
      // The entity is the key into the shared openLogs cache; any failure falls back to the
      // class's static logger.
      return (Logger) WorkflowLogger.openLogs.get(this.buildLogEntry());
    } catch (Exception e) {
      return log;
    }
  }

  public void closeLogger() {
    // Removes the cache entry but keeps _buildLogEntry, so a later logger() call reopens a log for
    // the same entity.
    WorkflowLogger.openLogs.invalidate(this.buildLogEntry());
  }


  public String getLogFile() {
    return FileHelper.combine(this.getWorkingDir(), "main.log");
  }

  @JsonIgnore
  public boolean isStopping() {
    return this.getStatus().equals(WorkFlowExecutionStatus.STOPPING);
  }

  @JsonIgnore
  public boolean isRunning() {
    // LIVE is the same status that getAllRunning queries for.
    return this.getStatus().equals(WorkFlowExecutionStatus.LIVE);
  }

  @JsonIgnore
  public boolean isLoading() {
    return this.getStatus().equals(WorkFlowExecutionStatus.LOADING);
  }

  /**
   * Disabled, always throws. Use saveNew(), updateAll() or updateOnly() instead.
   */
  @Override
  @SneakyThrows
  public void save() {
    // SneakyThrows lets this checked Exception escape without a throws clause, so any caller of
    // save, including Model helpers that use it, fails at runtime.
    throw new Exception("You can't run save");
  }

  public void saveNew() {
    // Performs the insert; the constructor calls this.
    super.save();
  }

  public void updateAll() {
    long startTime = TextHelper.startTime();
    // At trace level the current stack is attached as an exception, showing which caller triggered
    // the save.
    if (this.logger().isTraceEnabled())
      this.logger().trace("Updating execution {} ...", this.getId(), NSystem.getCurrentStackAsException("Saving Execution"));
    super.update();
    this.logger().debug("Execution saved successfully. (Took: {})", TextHelper.endTime(startTime));
  }

  /**
   * Updates without touching the logger, so no log entity is built and no working directory is
   * created.
   */
  public void updateOnly() {
    super.update();
  }

  public boolean isDev() {
    return this.getEnv().equals(WorkFlowEnvironment.DEV);
  }

  public boolean isProd() {
    return this.getEnv().equals(WorkFlowEnvironment.PROD);
  }

  public void export() throws IOException {
    // Writes the JSON export as "workflow-exec-<id>.json" inside the working directory.
    String contextExport = FileHelper.combine(this.getWorkingDir(), "workflow-exec-" + this.getId() + ".json");
    ExportHelper.export(this.logger(), contextExport, this);
  }

  /**
   * The User fields themselves are JsonIgnore, so JSON exposes only the display name under
   * "startedBy", or an empty string when no user is set.
   */
  @JsonView(Views.Public.class)
  @JsonProperty("startedBy")
  public String getStartedByName() {
    return (this.getStartedBy() != null) ? this.getStartedBy().getDisplayName() : "";
  }

  @JsonView(Views.Public.class)
  @JsonProperty("createdBy")
  public String getCreatedNameBy() {
    return (this.getCreatedBy() != null) ? this.getCreatedBy().getDisplayName() : "";
  }

  /**
   * Loads the trigger map if needed and counts the triggers whose last recorded action is START.
   */
  public int startedTriggers() {
    return (int) this.getTriggersMap().values()
            .stream()
            .filter(trigger -> trigger.getState().getLastAction().equals(TriggerExecutionState.TriggerAction.START))
            .count();
  }

  @Override
  public int hashCode() {
    // The hash depends on the id alone, matching equals, so two copies of the same row loaded
    // separately land in the same hash bucket.
    return new HashCodeBuilder().append(getId()).toHashCode();
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == null) return false;

    WorkFlowExecution other = (WorkFlowExecution) obj;
    // Equality compares ids only, so two separately loaded instances of one execution are equal.
    return other.getId().equals(this.getId());
  }

  @Override
  public String toString() {
    // Returning the id makes log placeholders that receive an execution print its id.
    return getId();
  }

}
