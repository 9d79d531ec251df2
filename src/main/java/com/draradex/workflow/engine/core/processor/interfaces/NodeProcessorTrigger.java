/*
 * Base for trigger nodes, which take no real input and start flow runs either through
 * scheduledProcess or through fireTrigger with an HttpFlowInput. Both paths go through process,
 * which builds a temporary execution node and maps it to the calling thread so that
 * getExecutionNode returns it. process then hands a TriggerDispatcher to the subclass's
 * triggerProcess. Failures count down maxRetry, and when it runs out the trigger asks the
 * manager's pool to stop it. The lifecycle uses start() in place of init, and when no node is
 * attached, messages and counters go to the execution trigger record.
 */
package com.draradex.workflow.engine.core.processor.interfaces;

import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.processor.AbstractNodeProcessor;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.helpers.NodeGraphData;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import models.users.User;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;
import models.workflow.executions.triggers.TriggerExecutionState;
import models.workflow.executions.triggers.TriggerStatus;
import models.workflow.executions.triggers.WorkFlowExecutionTrigger;

import org.apache.commons.lang3.NotImplementedException;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NodeProcessorTrigger<
  OUT extends AbstractData,
  CF extends AbstractNodeConfigurationData>
  extends AbstractNodeProcessor<EmptyData, OUT, CF, EmptyConnectionData> {
  private final static Logger log = LoggerFactory.getLogger(NodeProcessorTrigger.class);
  /**
   * Maps each thread currently inside process to the temporary node it created. It is null unless
   * the context has an execution trigger.
   */
  private final ConcurrentHashMap<Thread, WorkFlowExecutionNode> runningTriggerNodes;
  /**
   * The configuration revision last started; it is set at construction and again after onStart
   * succeeds in start().
   */
  protected int runningRevision;
  /**
   * The number of failures still tolerated before shutdown. It starts at 5 and is reloaded from
   * the execution configuration after each successful triggerProcess call, so only consecutive
   * failures count toward shutdown.
   */
  private int maxRetry;

  @Override
  public final WorkFlowExecutionNode getExecutionNode() {
    // The per-thread lookup lets concurrent process calls each see their own temporary node.
    // Outside process, or when the map is absent, the base node is returned.
    if (runningTriggerNodes != null && runningTriggerNodes.containsKey(Thread.currentThread())) {
      return runningTriggerNodes.get(Thread.currentThread());
    } else {
      return super.getExecutionNode();
    }
  }

  protected NodeProcessorTrigger(ProcessorContext context) {
    super(context, NodePortType.SINGLE);
    this.maxRetry = 5;
    // The per-thread map is only created in trigger mode.
    this.runningTriggerNodes = context.getExecutionTrigger() != null
      ? new ConcurrentHashMap<>() : null;
    this.runningRevision = context.getConfigs().getRevision();

    if (logger().isDebugEnabled()) {
      logger().debug("Trigger Processor {} is created, running node {} revision: {}.",
        this.getId(),
        context.getProcessorId(),
        context.getConfigs().getRevision());
    }
  }

  /**
   * runningRevision is updated only after onStart returns, so an onStart that throws leaves the
   * previous revision recorded.
   */
  public void start() {
    onStart(getConfigs().getRevision(), getConfigs().getData());
    runningRevision = getConfigs().getRevision();
    logger().debug("Trigger {} is started. (Revision {})", this.getId(), runningRevision);
  }

  @Override
  public void init(CF configurations) {
    throw new NotImplementedException("You can't init a trigger use start() instead.");
  }

  public abstract void onStart(int revision, CF configurations);

  public abstract void onDestroy();

  /**
   * Returns true only when the node type is licensed and the annotation declares the THREAD
   * trigger type; an unlicensed node is rejected before the annotation is read.
   */
  public boolean isRunnable() {
    if (!this.getNodeType().licensed()) {
      return false;
    }
    return this.getAnnotation().triggerType() == NodeTriggerType.THREAD;
  }

  public WorkFlowExecutionTrigger executionTrigger() {
    return this.context.getExecutionTrigger();
  }

  /**
   * Runs process in silent mode, so a failure with retries left returns null instead of throwing.
   * A Throwable that still escapes, such as the shutdown exception, is recorded as an error and
   * marks the trigger FAILED, and updateState runs on every path.
   */
  public void scheduledProcess() {
    if (!isForceStopping()) {
      try {
        process(null, true);
      } catch (Throwable e) {
        try {
          this.addError("Trigger Failed",
            "Failure while executing trigger " + e.getMessage(),
            e);
          // Outside trigger mode updateTriggerStatus throws IOException. That exception is only
          // logged, and the original failure is still logged below.
          updateTriggerStatus(TriggerStatus.FAILED, e.getMessage());
        } catch (IOException ex) {
          logger().error("Failed while updating trigger {} status to FAILED", this.getId(), ex);
        }
        logger().error("Failed while running trigger {}", this.getId(), e);
      } finally {
        updateState();
      }
    } else {
      logger().warn("Can't run scheduler {} process(), its stopping or has been stopped.", this.getId());
    }
  }

  /**
   * Runs process non-silently on the given executor, so failures reach the future wrapped in a
   * RuntimeException. A processor that is force-stopping fails the future without calling process.
   */
  public CompletableFuture<HttpFlowTriggerOutput> fireTrigger(HttpFlowInput input, Executor executor) {
    return CompletableFuture.supplyAsync(
      () -> {
        if (!isForceStopping()) {
          try {
            return process(input, false);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        } else {
          throw new RuntimeException("The processor " + this.getId() + " is stopped.");
        }
      }, executor);
  }

  @Nullable
  private HttpFlowTriggerOutput process(HttpFlowInput input, boolean silent) throws Exception {
    NodeGraphData nodeGraphData = manager().getNodeGraphData(this.getId());
    // Each firing gets a fresh temporary node built from this node's graph data, so concurrent
    // firings do not share execution state.
    WorkFlowExecutionNode triggerNode = WorkFlowExecutionNode.createTriggerTemporaryNode(
      this.logger(),
      this.getId(),
      this.getNodeType().getId(),
      nodeGraphData
    );
    // The node is registered just before the try, whose finally removes it. This lets
    // getExecutionNode and the message methods inside triggerProcess resolve to this node.
    this.runningTriggerNodes.put(Thread.currentThread(), triggerNode);
    try {
      setNodeThreadName(triggerNode, triggerNode.getState().getTransactionId());
      triggerNode.setStartedAt(Instant.now());

      TriggerDispatcher<OUT, CF> dispatcher = new TriggerDispatcher<>(
        this.getContext(),
        triggerNode,
        this,
        this.getOutputDataType()
      );

      HttpFlowTriggerOutput triggerOutput = this.triggerProcess(input, dispatcher);

      maxRetry = getConfigs().getExecution().getTriggerShutdownAfterFailures();

      // A null result from triggerProcess is replaced by an output that lists the iterations the
      // dispatcher created.
      if (triggerOutput != null) {
        return triggerOutput;
      } else {
        return HttpFlowTriggerOutput.builder()
          .iterations(dispatcher.getCreatedIterations())
          .build();
      }
    } catch (Throwable e) {
      //Handle failures
      if (maxRetry-- > 0) {
        //Retries left: record the failure, re-throw unless silent
        try {
          this.addError("Trigger Failed",
            "Failure while executing trigger " + e.getMessage(),
            e);
          logger().error("Failure while executing trigger", e);
          // Records a failed iteration against the temporary node. Any error here is only logged,
          // so the original failure still decides the outcome.
          manager().createFailedIteration(manager().getStartedBy(), triggerNode);
        } catch (Exception e1) {
          log.warn("Failed to create failed iteration for trigger {}", this.getId(), e1);
        }
        // Scheduled runs swallow the failure and return null, while fireTrigger runs rethrow it to
        // the caller's future.
        if (silent) {
          return null;
        } else {
          throw e;
        }
      } else {
        //Reached max retry, lets shutdown!
        manager().getTriggersPool().stopTriggerById(this.getId(), manager().getStartedBy());
        // This branch is reached when maxRetry was already 0 before the decrement. For example,
        // with a budget of 3, consecutive failures see 3, 2 and 1 and are handled above, and the
        // fourth lands here. The message quotes the configured count rather than the countdown.
        throw new Exception("Shutting down trigger " + this.getId() + " due to " +
          getConfigs().getExecution().getTriggerShutdownAfterFailures() + " failures.");
      }
    } finally {
      // Cleanup runs on every path, including shutdown, so a reused thread never keeps a stale
      // thread name or node mapping.
      unSetThreadName();
      runningTriggerNodes.remove(Thread.currentThread());
    }
  }

  /**
   * input is null when the call comes from scheduledProcess and non-null only from fireTrigger.
   */
  public abstract HttpFlowTriggerOutput triggerProcess(
    HttpFlowInput input, TriggerDispatcher<OUT, CF> dispatcher)
    throws Exception;

  /**
   * Routing: an attached node uses the base implementation, and otherwise trigger mode publishes
   * to the manager's message store. When there is neither, the message is dropped.
   */
  @Override
  public void addInformation(String title, String message) {
    if (context.getNode() != null) {
      //Running from a node!
      super.addInformation(title, message);
    } else if (executionTrigger() != null) {
      NodeProcessorMessage messageObject = NodeProcessorMessage.buildTriggerInfo(
        this.getId(), title, message);
      manager().messagesStore().onNext(messageObject);
      logger().info("Added {}", messageObject);
    }
  }

  @Override
  public void addWarning(String title, String message) {
    if (context.getNode() != null) {
      //Running from a node!
      super.addWarning(title, message);
    } else if (executionTrigger() != null) {
      NodeProcessorMessage messageObject = NodeProcessorMessage.buildTriggerWarning(
        this.getId(), title, message);
      manager().messagesStore().onNext(messageObject);
      logger().info("Added {}", messageObject);
    }
  }

  @Override
  public void addError(String title, String message, Throwable e) {
    if (context.getNode() != null) {
      //Running from a node!
      super.addError(title, message, e);
    } else if (executionTrigger() != null) {
      NodeProcessorMessage messageObject = NodeProcessorMessage.buildTriggerError(
        this.getId(), title, message, e);
      manager().messagesStore().onNext(messageObject);
      // Only errors increase the trigger's failed count; information and warnings do not.
      executionTrigger().getState().incFailedCount();
      logger().info("Added {}", messageObject);
    }
  }

  public void incCounter() {
    // Needs trigger mode, since executionTrigger() is dereferenced here without a check.
    executionTrigger().getState().incSuccessCount();
    updateState();
  }

  /**
   * Outside trigger mode this throws IOException rather than silently doing nothing.
   */
  public void updateTriggerStatus(TriggerStatus newStatus, String message) throws IOException {
    if (executionTrigger() != null) {
      executionTrigger().setStatus(newStatus);
      executionTrigger().getState().setLastMessage(message);
    } else {
      throw new IOException("You are not running in a trigger mode!");
    }
  }

  /**
   * Null clears the next run. Otherwise the new value is stored only when none is set or it is
   * later than the stored one, so an earlier time never replaces a later one: with 10:00 stored,
   * 09:00 changes nothing and 11:00 replaces it.
   */
  public void updateNextRun(Instant nextRun) {
    if (nextRun == null) {
      executionTrigger().getState().setNextRun(null);
      updateState();
    } else if (executionTrigger().getState().getNextRun() == null
      || nextRun.isAfter(executionTrigger().getState().getNextRun())) {
      executionTrigger().getState().setNextRun(nextRun);
      updateState();
    }
  }

  public void updateStartedBy(User startedBy) throws Exception {
    // The null user is rejected before any state changes. Outside trigger mode,
    // updateTriggerStatus then throws before the user and start time are recorded.
    if (startedBy == null) {
      throw new Exception("Started by user is null");
    }
    updateTriggerStatus(TriggerStatus.RUNNING, "Started by " + startedBy.getUsername());
    executionTrigger().setStartedBy(startedBy);
    executionTrigger().setStartedAt(Instant.now());

    updateState();
  }

  /**
   * This setter and setLastAction each write to the trigger state and persist it at once through
   * updateState.
   */
  public void setAutoDisabled(boolean autoDisabled) {
    executionTrigger().getState().setAutoDisabled(autoDisabled);
    updateState();
  }

  public void setLastAction(TriggerExecutionState.TriggerAction lastAction) {
    executionTrigger().getState().setLastAction(lastAction);
    updateState();
  }

  @Override
  public void updateState() {
    // During process, getExecutionNode returns the temporary node, so the base persistence is
    // skipped. When a trigger record exists, its debounce is refreshed.
    if (this.getExecutionNode() != null && !this.getExecutionNode().isTemporary()) {
      super.updateState();
    }
    if (executionTrigger() != null) {
      executionTrigger().updateDebounce();
    }
  }

  /**
   * Triggers receive EmptyData through the single-input form.
   */
  @Override
  public abstract void execute(NodeDataWrap<EmptyData> input, OutputDispatcher<OUT> out) throws Exception;

  @Override
  public void execute(List<NodeDataWrap<EmptyData>> inputs, OutputDispatcher<OUT> out) throws Exception {
    // Triggers never take batched input.
    throw new NotImplementedException();
  }

  public void setRunningRevision(int runningRevision) {
    this.runningRevision = runningRevision;
  }

  /**
   * This overrides the countdown directly, but process reloads it from configuration after the
   * next success.
   */
  public void setMaxRetry(int maxRetry) {
    this.maxRetry = maxRetry;
  }

  /**
   * Returns the live map rather than a copy, and null when not in trigger mode.
   */
  public ConcurrentHashMap<Thread, WorkFlowExecutionNode> getRunningTriggerNodes() {
    return runningTriggerNodes;
  }

  public int getRunningRevision() {
    return runningRevision;
  }

  public int getMaxRetry() {
    return maxRetry;
  }

}
