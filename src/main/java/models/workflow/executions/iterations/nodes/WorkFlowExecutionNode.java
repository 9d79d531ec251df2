/*
 * Stores one node of a workflow execution iteration as an Ebean entity and reacts to its own
 * inserts and updates. Nodes are built through static factories. createExecutionNode and
 * createTriggerNode attach the node to an iteration and save it at once.
 * createTriggerTemporaryNode builds a detached node flagged temporary, and save and update refuse
 * to write such a node. The private constructors assign a generated id, seed a fresh
 * NodeProcessorState, copy path, execution index, dependencies and successors from graph data, and
 * mark the state dirty. After each write, postPersist calls IterationsChangePublisher for the
 * owning iteration unless that iteration is still loading.
 */
package models.workflow.executions.iterations.nodes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.helpers.NodeGraphData;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.IterationsChangePublisher;

import io.ebean.DB;
import io.ebean.Model;
import io.ebean.annotation.DbDefault;
import io.ebean.annotation.DbJsonB;
import io.ebean.annotation.Index;
import io.ebean.annotation.WhenCreated;
import io.ebean.annotation.WhenModified;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;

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

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.SneakyThrows;
import lombok.ToString;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * equals, hashCode and toString leave out parent and state, so they do not walk into the iteration
 * relation or the JSON state.
 */
@Getter
@Setter
@ToString(exclude = {"parent", "state"})
@NoArgsConstructor
@EqualsAndHashCode(exclude = {"parent", "state"})
@JsonIgnoreProperties(ignoreUnknown = true)
@Entity
@Table(name = "workflows_executions_nodes")
public class WorkFlowExecutionNode extends Model implements Comparable<WorkFlowExecutionNode> {

  private static final Logger log = LoggerFactory.getLogger(WorkFlowExecutionNode.class);

  @Id
  @Column(name = "id", length = 24)
  private String id;

  @Index
  @Column(name = "process_id", length = 64)
  private String processId;

  @Column(name = "process_type", length = 64)
  private String processType;

  // Both trigger factories set this to true. Regular execution nodes keep the default of false.
  @Column(name = "trg")
  private boolean trigger;

  @JsonIgnore
  @Index
  @ManyToOne
  @JoinColumn(name = "parent_id", referencedColumnName = "id")
  private WorkFlowExecutionIteration parent;

  // The iteration constructor copies this from the parent's iteration number, so it can be queried
  // without a join.
  @Index
  @DbDefault("0")
  @Column(name = "iteration")
  private long iteration = 0;

  // compareTo orders nodes by this value. Both trigger factories force it to 0.
  @Index
  @Column(name = "exec_index")
  private int executionIndex = 0;

  @DbDefault("0")
  @Column(name = "path_id")
  private int pathId = 0;

  @DbDefault("1")
  @Column(name = "rev")
  private int revision;

  @Index
  @Column(name = "status")
  private ExecutionNodeStatus status;

  @Column(name = "time_start")
  private Instant startedAt;

  @Column(name = "time_end")
  private Instant endAt;

  // Stored as a JSONB column and rebuilt on each constructor call.
  @DbJsonB
  @Column(name = "state")
  private NodeProcessorState state;

  // Ebean's optimistic-locking version, bumped on each update.
  @Version
  private long version;

  @Index
  @WhenCreated
  private Instant created;

  @Index
  @WhenModified
  private Instant updated;

  // Not persisted. When true, save and update throw.
  @Transient
  @JsonIgnore
  private transient boolean temporary;
  
  // Set only by the iteration constructor. postPersist publishes only when both ids are non-null,
  // so nodes built without an iteration never publish.
  @Transient
  @JsonIgnore
  private transient String executionId = null;
  
  @Transient
  @JsonIgnore
  private transient String iterationId = null;
  
  @Transient
  @JsonIgnore
  private transient int ganttFrom = -1;

  @Transient
  @JsonIgnore
  private transient int ganttTo = -1;

  private WorkFlowExecutionNode(String processId, String processTypeId, NodeGraphData graphData) {
    super();
    // The id is generated before any save, so log messages can show it even for temporary nodes.
    setId(SequenceGeneratorLong.nextIdString());
    setStatus(ExecutionNodeStatus.NEW);
    setProcessId(processId);
    setProcessType(processTypeId);
    setState(new NodeProcessorState());
    if (graphData != null) {
      setPathId(graphData.getPathId());
      setExecutionIndex(graphData.getExecutionIndex());
      // The sets are copied into new HashSets, so adding to the node's dependencies or successors
      // leaves the graph data's collections unchanged.
      getState().setDependencies(new HashSet<>(graphData.getDependencies()));
      getState().setSuccessors(new HashSet<>(graphData.getSuccessors()));
    }
    getState().setMarkedDirty(true);
  }

  private WorkFlowExecutionNode(String processId, String processTypeId, WorkFlowExecutionIteration iteration, NodeGraphData graphData) {
    this(processId, processTypeId, graphData);
    setParent(iteration);
    setIteration(iteration.getIteration());
    // Precondition: the iteration must be non-null and have a parent execution, or this line
    // throws a NullPointerException.
    this.executionId = iteration.getParent().getId();
    this.iterationId = iteration.getId();
  }

  @PostPersist
  @PostUpdate
  public void postPersist() {
    if (this.executionId != null && this.iterationId != null) {
      // While the parent iteration is LOADING, node writes are saved but no change is published.
      if (!getParent().getStatus().equals(WorkFlowExecutionIterationStatus.LOADING)) {
        IterationsChangePublisher.publishIteration(this.executionId, this.iterationId);
      } 
    }  
  }

  @NotNull
  public static WorkFlowExecutionNode createExecutionNode(
    @NotNull Logger logger,
    String processId, String processTypeId,
    WorkFlowExecutionIteration iteration,
    NodeGraphData graphData,
    ExecutionNodeStatus status) {

    WorkFlowExecutionNode executionNode = new WorkFlowExecutionNode(
      processId, processTypeId,
      iteration,
      graphData);
    // Replaces the NEW status that the constructor set.
    executionNode.setStatus(status);
    // Goes through the overridden save, which requires the parent set just above.
    executionNode.save();
    logger.trace("Created new Execution node {}, DB id: {}", processId, executionNode.getId());
    return executionNode;
  }

  @NotNull
  public static WorkFlowExecutionNode createTriggerNode(
    @NotNull Logger logger,
    @NotNull WorkFlowExecutionNode triggerNode,
    WorkFlowExecutionIteration iteration,
    NodeGraphData graphData) {

    WorkFlowExecutionNode executionNode = new WorkFlowExecutionNode(
      triggerNode.getProcessId(), triggerNode.getProcessType(),
      iteration,
      graphData);
    executionNode.setTrigger(true);
    executionNode.setExecutionIndex(0);
    executionNode.setStatus(triggerNode.getStatus());
    // Both nodes now reference the same NodeProcessorState object, and the state built by the
    // constructor is dropped.
    executionNode.setState(triggerNode.getState());
    executionNode.setStartedAt(triggerNode.getStartedAt());
    // startedAt comes from the source trigger node, while the end time is when this copy was
    // created.
    executionNode.setEndAt(Instant.now());
    executionNode.save();
    logger.trace("Created new Execution node {}, DB id: {}", triggerNode.getProcessId(), executionNode.getId());
    return executionNode;
  }

  @NotNull
  public static WorkFlowExecutionNode createTriggerTemporaryNode(
    @NotNull Logger logger,
    String processId, String processTypeId,
    NodeGraphData graphData) {

    WorkFlowExecutionNode executionNode = new WorkFlowExecutionNode(
      processId, processTypeId,
      graphData);
    // This node is never saved: it has no parent and is flagged temporary, so save would throw.
    executionNode.setExecutionIndex(0);
    executionNode.setTrigger(true);
    executionNode.setTemporary(true);
    logger.trace("Created new Execution node as a trigger {}, DB id: {}", processId, executionNode.getId());
    return executionNode;
  }

  // Looks a node up by its iteration and processId. Returns null when no row matches.
  public static WorkFlowExecutionNode getNodeById(WorkFlowExecutionIteration iteration, String processId) {
    return DB.find(WorkFlowExecutionNode.class)
             .where()
             .eq("parent", iteration)
             .eq("processId", processId)
             .findOne();
  }

  // Nodes without an iteration and temporary nodes are never persisted.
  @Override
  @SneakyThrows
  public void save() {
    // Each guard failure and each persistence failure is logged with the process id and node id,
    // then rethrown. @SneakyThrows lets the checked Exception escape without being declared.
    try {
      if (getParent() == null) {
        throw new Exception("Can't save node " + getId() + " without an iteration set!");
      }
      if (isTemporary()) {
        throw new Exception("Can't save node " + getId() + " its a temporary node");
      }
      super.save();
    } catch (Throwable e) {
      log.error("Failed while saving processor {}:{}", getProcessId(), getId(), e);
      throw e;
    }
  }

  @Override
  @SneakyThrows
  public void update() {
    try {
      if (getParent() == null) {
        throw new Exception("Can't update node " + getId() + " without an iteration set!");
      }
      if (isTemporary()) {
        throw new Exception("Can't update node " + getId() + " its a temporary node");
      }
      super.update();
    } catch (Throwable e) {
      log.error("Failed while updating processor {}:{}", getProcessId(), getId(), e);
      throw e;
    }
  }

  @Override
  public int compareTo(@NotNull WorkFlowExecutionNode compareWith) {
    // Sorts ascending by execution index. Nodes with equal indexes compare as 0 even though equals
    // may differ.
    return Integer.compare(this.getExecutionIndex(), compareWith.getExecutionIndex());
  }

  public String timeTook() {
    // Returns null unless both timestamps are present.
    if (getStartedAt() != null && getEndAt() != null) {
      return TextHelper.getTimeTookInSeconds(this.getStartedAt(), this.getEndAt());
    }
    return null;
  }

  @NotNull
  public static List<WorkFlowExecutionNode> getAll(int page, int pageLimit) {
    // page is 1-based: with page 3 and pageLimit 20, rows start at offset 40 and at most 20 are
    // returned.
    return DB.find(WorkFlowExecutionNode.class)
             .setFirstRow((page - 1) * pageLimit)
             .setMaxRows(pageLimit)
             .findList();
  }

}
