/*
 * Runs one workflow node as a task in a dependency graph, deciding first whether to run and then
 * performing that decision. The constructor resolves the registered node type for the processor's
 * annotation id, prepares this iteration's input/output storage and calls init. The scheduler
 * calls shouldExecute with the parents' results. It returns a fill-properties, skip, resend or
 * full-run decision based on the iteration's start type, the targeted node, parent outcomes and
 * the stored config revision. execute then either collects property definitions, re-sends stored
 * outputs, or passes the stored inputs to the subclass. Status, progress and messages are written
 * to the execution node and the manager's message store, and MDC logging keys are set at the start
 * of each phase and removed when execute ends.
 */
package com.draradex.workflow.engine.core.processor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.TextHelper;
import com.draradex.noms.app.modules.SequenceGeneratorLong;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.LicenseExpiredException;
import com.draradex.workflow.engine.core.exceptions.NodeAbortException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowIterationThread;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodePortType;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDefinition;
import com.draradex.workflow.engine.dag.task.ExecutionResult;
import com.draradex.workflow.engine.dag.task.ExecutionResults;
import com.draradex.workflow.engine.dag.task.Task;
import com.draradex.workflow.graphql.models.execution.ExecutionStartType;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * IN and OUT are the node's input and output data types, and CF is its configuration data.
 * Subclasses supply init, validate, both execute overloads and onAbort; the String task id is the
 * processor id taken from the context.
 */
public abstract class AbstractNodeProcessor<IN extends AbstractData, OUT extends AbstractData, CF extends AbstractNodeConfigurationData, CN extends AbstractNodeConnectionData>
		extends Task<String, NodeResults> {

	private static final Logger log = LoggerFactory.getLogger(AbstractNodeProcessor.class);

	/* Logging tag with Node tag*/
	final public static String NODE = "node";

	/* The annotation controls the processor */
	private final NodeProcessor annotation;

	/* Input Port type SINGLE or MULTIPLE*/
	private final @NotNull NodePortType inputPortType;

	/* The process context that holds configurations and more*/
	@JsonIgnore
	protected final @NotNull ProcessorContext context;

	/**
	 * These classes come from the registered node type at runtime, not from the generic arguments.
	 * They are used to initialise and clear storage and to build the OutputDispatcher.
	 */
	private final Class<IN> inputDataType;
	private final Class<OUT> outputDataType;
	private final Class<? extends AbstractNodeConfigurationData> configDataType;
	/**
	 * Denominator for progress percentages. It starts at 1, and executeAndSend overwrites it with
	 * the number of inputs before running.
	 */
	private int totalToProcess = 1;

	/**
	 * Returns the first property declared on the NodeProcessor annotation whose id matches, or an
	 * empty Optional if none does.
	 */
	public Optional<NodeProcessorProperty> findProperty(String propertyId) {
		Stream<NodeProcessorProperty> optionalProperty = Arrays.stream(annotation.properties())
				.filter(p -> p.id().equals(propertyId));
		return optionalProperty.findFirst();
	}

	/**
	 * Looks up the registered type by the annotation id on every call. The constructor,
	 * shouldExecuteWrapper and execute all call it.
	 */
	public RegisteredNodeType getNodeType() {
		return PluginsSystemService.getNodeTypeById(getAnnotation().id());
	}

	/**
	 * The order matters here: the annotation must be read before getNodeType, and the id must be
	 * set before storage is queried by getId. init runs inside this constructor, so subclass field
	 * initialisers have not run yet when init is called.
	 */
	@SuppressWarnings("unchecked")
	protected AbstractNodeProcessor(@NotNull ProcessorContext context, final NodePortType inputPortType) {

		annotation = this.getClass().getAnnotation(NodeProcessor.class);
		this.inputPortType = inputPortType;
		this.setId(context.getProcessorId());
		this.context = context;

		final RegisteredNodeType nodeType = getNodeType();
		this.inputDataType = (Class<IN>) nodeType.getInputDataType();
		this.outputDataType = (Class<OUT>) nodeType.getOutputDataType();
		this.configDataType = nodeType.getConfigClassType();

		// Storage is prepared only when there is an iteration thread and the node is not a
		// trigger. It is prepared when the input carries no iteration id, or when storage has no
		// entry for this id at the current iteration index.
		if (iterationThread() != null) {
			if (!context.getNode().isTrigger()) {
				if (!getContext().getInput().hasIterationId() ||
						!storage().getInputOutputStorage()
								.hasInputOutput(getId(), getIterationIndex())) {
					//Its new
					context.getIterationTransaction().initProcessorInputOutput(
							getId(), inputDataType, this.inputPortType, outputDataType
					);
				}
			}
		}

		// Trigger node types never get init called from here.
		if (!nodeType.trigger()) init(getConfigs().getData());

	}

	private AbstractNodeProcessor() {
		annotation = null;
		this.context = null;
		inputPortType = null;
		inputDataType = null;
		outputDataType = null;
		configDataType = null;
	}

	/**
	 * Returns null when the context holds no execution node.
	 */
	public String transactionId() {
		if (this.getExecutionNode() != null)
			return this.getExecutionNode().getState().getTransactionId();
		return null;
	}

	/**
	 * Fills MDC logging keys rather than renaming the thread. Without an execution node it uses
	 * the trigger form with a fresh sequence id; otherwise it uses the node form with an empty
	 * transaction id. Failures are only logged, so shouldExecute, execute and abort continue
	 * regardless.
	 */
	public void setThreadName() {
		try {
			var node = getExecutionNode();
			if (node == null) {
				setTriggerThreadName(
						context.getProcessorId()
				);
				return;
			}
			setNodeThreadName(
					node,
					""
			);
		} catch (Exception e) {
			this.logger().warn("Failure while setting thread name", e);
		}
	}

	/**
	 * Puts the process id, the given transaction id and the iteration index into the MDC. The
	 * index is "0" when there is no iteration thread.
	 */
	public void setNodeThreadName(
			WorkFlowExecutionNode node,
			String transactionId
	) {
		try {
			MDC.put(
					NODE,
					node.getProcessId()
			);
			MDC.put(
					WorkFlowIterationThread.LOG_MDC_TRIGGER_TRANSACTION,
					transactionId
			);
			MDC.put(
					WorkFlowIterationThread.LOG_MDC_ITERATION,
					String.valueOf(getIterationIndex())
			);
		} catch (Exception e) {
			this.logger().warn("Failure while setting thread name", e);
		}
	}

	/**
	 * The trigger form sets no iteration key, only the node id and a newly generated transaction
	 * id.
	 */
	private void setTriggerThreadName(String processId) {
		try {
			MDC.put(
					NODE,
					processId
			);
			MDC.put(
					WorkFlowIterationThread.LOG_MDC_TRIGGER_TRANSACTION,
					SequenceGeneratorLong.nextIdString()
			);
		} catch (Exception e) {
			this.logger().warn("Failure while setting thread name", e);
		}
	}

	/**
	 * Removes only the node and transaction keys. An iteration key set by setNodeThreadName stays
	 * in the MDC.
	 */
	public void unSetThreadName() {
		MDC.remove(NODE);
		MDC.remove(WorkFlowIterationThread.LOG_MDC_TRIGGER_TRANSACTION);
	}

	/**
	 * Falls back to this class's static logger if the context logger cannot be obtained.
	 */
	public Logger logger() {
		try {
			return getContext().logger();
		} catch (Exception e) {
			return log;
		}
	}

	final public WorkFlowExecutionManager manager() {
		return context.getManager();
	}

	/**
	 * An Iteration Could be
	 * 1- Prepare Properties Iteration
	 * 2- Run All Iteration
	 * 3- Run Specific Node Iteration
	 */
	private WorkFlowIterationThread iterationThread() {
		// May return null. The constructor and getIterationIndex check for this, but the
		// fill-properties branch of execute calls it directly.
		return context.getIterationThread();
	}

	final public ExecutionStorage storage() {
		return context.storage();
	}

	public WorkFlowExecutionNode getExecutionNode() {
		return context.getNode();
	}

	final public NodeConfiguration<CF> getConfigs() {
		return context.getConfigs();
	}

	/**
	 * Every storage read and write in this class is keyed by processor id plus this index.
	 */
	public long getIterationIndex() {
		return context.getIterationThread() != null ?
				context.getIterationThread().getIterationIndex() : 0;
	}

	/**
	 * True once abort has set this node's stopping flag, or when the manager is stopping
	 * everything.
	 */
	public boolean isForceStopping() {
		return context.isStopping() || manager().isForceStopping();
	}

	/**
	 * Exceptions are logged and swallowed, so calls from finally blocks do not replace the
	 * exception already being thrown.
	 */
	public void updateState() {
		try {
			if (getExecutionNode() != null) {
				getExecutionNode().update();
			}
		} catch (Exception e) {
			logger().error("Failed while updating state {}", this.getId(), e);
		}
	}

	/**
	 * Receives the configuration data once, from the constructor, for non-trigger node types only.
	 */
	abstract public void init(final CF configs);

	/**
	 * Called at the start of executeAndSend, before the status becomes RUNNING. A thrown exception
	 * ends in onExecutionFailed.
	 */
	abstract public void validate(NodeInputs<IN> inputs) throws WorkFlowDataInvalidException;

	/**
	 * Used for SINGLE input ports and called once per input wrap. Progress advances after each
	 * successful call.
	 */
	abstract public void execute(NodeDataWrap<IN> input, OutputDispatcher<OUT> outputDispatcher) throws Exception;

	/**
	 * Used for any port type other than SINGLE and called once with the whole list of inputs.
	 */
	abstract public void execute(List<NodeDataWrap<IN>> inputs, OutputDispatcher<OUT> outputDispatcher) throws Exception;

	/**
	 * A null timeout is returned when timeout checking is disabled in the execution config.
	 */
	@Override
	public Duration getTimeout() {
		return getConfigs().getExecution().isTimeOutCheck() ?
				getConfigs().getExecution().getExecutionTimeout() : null;
	}

	@Override
	public String toString() {
		return getId();
	}

	/**
	 * Returns no properties by default. Subclasses override this to contribute definitions during
	 * a fill-properties pass in execute.
	 */
	public List<NodePropertyDefinition> definedProperties(
			@NotNull NodeConfiguration<CF> configurations) {
		return new ArrayList<>();
	}

	/**
	 * A property found by id wins, and its text is returned as is. Otherwise the given value is
	 * evaluated as an expression, with null treated the same as an empty value.
	 */
	public String readConfigValue(String value, String propertyId) throws ExecutionException {
		String currentValue = (value != null && !value.isEmpty()) ?
				value : "";
		var prop = context.getPropertyById(propertyId);

		return prop != null ? prop.asText() : context.evalExpression(currentValue);
	}

	/**
	 * A RUNNING node becomes STOPPING and a QUEUED node becomes ABORTED; other statuses are left
	 * as they are. The stopping flag is set in every case, so isForceStopping turns true and the
	 * running input loop and execute stop at their next check.
	 */
	public void abort(@NotNull StopEvent event) {
		try {
			if (getExecutionNode() != null) {
				this.setThreadName();
				logger().info("{} Received stop event {}", this.getId(), event);
				if (getExecutionNode().getStatus().equals(ExecutionNodeStatus.RUNNING))
					getExecutionNode().setStatus(ExecutionNodeStatus.STOPPING);
				else if (getExecutionNode().getStatus().equals(ExecutionNodeStatus.QUEUED))
					getExecutionNode().setStatus(ExecutionNodeStatus.ABORTED);
			}
			context.setStopping(true);
			try {
				// Errors from the subclass hook are logged and not rethrown, so the state update
				// in finally still runs.
				onAbort(event);
			} catch (Throwable e) {
				logger().error("Failed while aborting using the processor abort() function", e);
			}
		} finally {
			this.updateState();
		}
	}

	abstract public void onAbort(@NotNull StopEvent event);

	/**
	 * Pushes a message tagged with the iteration id and this processor id to the manager's message
	 * store. Information messages are also logged, but only at debug level.
	 */
	public void addInformation(@NotNull String title, @NotNull String message) {
		final NodeProcessorMessage messageObject =
				NodeProcessorMessage.buildNodeInfo(
						context.iterationId(),
						this.getId(),
						title,
						message
				);
		manager().messagesStore().onNext(messageObject);
		if (logger().isDebugEnabled()) {
			logger().debug("Added info {}", messageObject);
		}
	}

	/**
	 * The throwable may be null, as when shouldExecuteWrapper reports an unconfigured node.
	 */
	public void addError(@NotNull String title, @NotNull String message, Throwable e) {
		final NodeProcessorMessage messageObject =
				NodeProcessorMessage.buildNodeError(
						context.iterationId(),
						this.getId(),
						title,
						message,
						e
				);
		manager().messagesStore().onNext(messageObject);
		logger().error("Added error {}", messageObject);
	}

	public void addWarning(@NotNull String title, @NotNull String message) {
		final NodeProcessorMessage messageObject =
				NodeProcessorMessage.buildNodeWarning(
						context.iterationId(),
						this.getId(),
						title,
						message
				);
		manager().messagesStore().onNext(messageObject);
		logger().warn("Added warning {}", messageObject);
	}

	/**
	 * The with-data variants only publish the message and write nothing to the log.
	 */
	public void addWarningWithData(
			@NotNull String title,
			@NotNull String message,
			@NotNull JsonNode data,
			@NotNull Collection<String> tags
	) {
		final NodeProcessorMessage messageObject =
				NodeProcessorMessage.buildNodeWarningWithData(
						context.iterationId(),
						this.getId(),
						title,
						message,
						data,
						tags
				);
		manager().messagesStore().onNext(messageObject);
	}

	public void addErrorWithData(
			@NotNull String title,
			@NotNull String message,
			@NotNull JsonNode data,
			@NotNull Collection<String> tags
	) {
		final NodeProcessorMessage messageObject =
				NodeProcessorMessage.buildNodeErrorWithData(
						context.iterationId(),
						this.getId(),
						title,
						message,
						data,
						tags
				);
		manager().messagesStore().onNext(messageObject);
	}

	/**
	 * Does nothing when the context holds no execution node.
	 */
	public void updateProgressMessage(@NotNull String message) {
		if (getExecutionNode() != null) {
			getExecutionNode().getState().setProgressMessage(message);
		}
	}

	/**
	 * Skipped when this node is the target of a preview run. Example: completed 1 of
	 * totalToProcess 3 gives 33.333..., which times 100 rounds to 3333, divided by 100 gives
	 * 33.33.
	 */
	public void updateProgress(int completed) {
		final IterationStartInput inputOptions = getContext().getInput();
		if (!inputOptions.isForPreview() ||
				!inputOptions.getProcessId().equals(this.getId())) {

			double doubleValue = (completed * 100.0) / totalToProcess;
			double roundOff = (double) Math.round(doubleValue * 100) / 100;

			getExecutionNode().getState().setProgress(roundOff);
		}
	}

	//Sub-Classes could call this to define how much items to iterate over
	public void setTotalToProcess(int totalToProcess) {
		// A value set from inside execute replaces the input count for later progress updates. In
		// the non-SINGLE path it is also the count added to processed inputs.
		this.totalToProcess = totalToProcess;
	}

	/*
	Check and if any of the parents has been deleted we will delete the relative inputs
	for the deleted parents
	 */
	private void hasDeletedInputs(
			@NotNull NodeInputs<IN> inputs,
			@NotNull ExecutionResults<String, NodeResults> parentResults,
			boolean cleanOutputs
	) {
		// Nothing to prune when no inputs are stored.
		if (!inputs.hasInputs()) return;

		final HashSet<String> deleted = getDeletedSources(inputs, parentResults);

		if (!deleted.isEmpty()) {
			for (String sourceId : deleted) {
				inputs.deleteInputFrom(context, sourceId);
				logger().warn("hasDeletedInputs {} delete input from source {}",
						this.getId(), sourceId);
			}

			// The pruned inputs are written back so the next run does not see data from removed
			// parents.
			storage().getInputOutputStorage()
					.setInputs(this.getId(), getIterationIndex(), inputs);

			// Only the targeted node in an UNTIL_BEFORE_NODE run also has its stored outputs
			// emptied.
			if (cleanOutputs) {
				NodeOutputs<IN> outputs = storage().getInputOutputStorage()
						.getOutputs(this.getId(), getIterationIndex());
				outputs.getOutputs().clear();
				storage().getInputOutputStorage().setOutputs(
						this.getId(),
						getIterationIndex(),
						outputs
				);
				logger().info("hasDeletedInputs {} deleted all outputs.", this.getId());
			}
		}
	}

	/**
	 * Returns the source ids of stored inputs that match no parent result id, excluding the init
	 * value id. Example: inputs from A and B with only A among the parents gives {B}.
	 */
	@NotNull
	private HashSet<String> getDeletedSources(
			@NotNull NodeInputs<IN> inputs,
			@NotNull ExecutionResults<String, NodeResults> parentResults
	) {
		HashSet<String> deleted = new HashSet<>();

		for (NodeDataWrap<IN> value : inputs.getInputs().values()) {
			final String sourceId = value.getSourceId();
			boolean beenFound = false;

			for (ExecutionResult<String, NodeResults> parent : parentResults.getAll()) {
				if (parent.getId().equals(sourceId)) {
					beenFound = true;
					break;
				}
			}
			if (!beenFound && !sourceId.equals(NodeInputs.INIT_VALUE_ID)) {
				deleted.add(sourceId);
			}
		}
		return deleted;
	}

	/**
	 * Loads this node's stored inputs. A node with no graph dependencies hangs off the init node:
	 * if it has no inputs yet, an init wrap with null data is created and stored, so the node has
	 * something to process.
	 */
	private NodeInputs<IN> initInputsFill() {
		NodeInputs<IN> inputs =
				storage().getInputOutputStorage().getInputs(this.getId(), this.getIterationIndex());

		var graphData = manager().getNodeGraphData(this.getId());
		var dependentOnNode = graphData.getDependencies().stream().findFirst();

		if (dependentOnNode.isEmpty()) {
			//Node connected directly to the init node!
			NodeDataKey newKey = new NodeDataKey(context, NodeDataDirection.INPUT);

			//Node has init connection, put the init value as input.
			if (!inputs.hasInputs()) {
				final NodeDataWrap<IN> firstValue =
						NodeDataWrap.createInstance(
								context,
								newKey,
								null,
								null,
								inputs.getClassType(),
								null,
								false
						);

				inputs.updateInitValue(getContext(), firstValue);
				storage().getInputOutputStorage()
						.setInputs(this.getId(), this.getIterationIndex(), inputs);
			}

			logger().debug("Updating first value with the init input");
		}

		return inputs;
	}

	/**
	 * Checks if both the process id and its trigger node will be sending the data to the same nodeId
	 * That node should be a Multiple input; otherwise we will skip the execution
	 * because the trigger node will fill the data.
	 */
	private boolean isDestinationAlreadyFilledByAnotherNode() {
		// Applies only to nodes without dependencies when the iteration has a trigger. Example:
		// trigger T and this node N both feed X, and X's port is SINGLE, so this returns true and
		// N is skipped, leaving X to T.
		final var graphData = manager().getNodeGraphData(this.getId());
		final String triggerId = context.triggerProcessId();

		if (graphData.getDependencies().isEmpty() && triggerId != null) {
			var triggerNodeGraphData = manager().getNodeGraphData(triggerId);

			for (String triggerDestination : triggerNodeGraphData.getSuccessors()) {
				if (graphData.getSuccessors().contains(triggerDestination)) {
					//Both nodes output to the same node :(
					//Then if that node is not a Multiple then it will be filled from the Trigger Node
					var inputs = storage().getInputOutputStorage().getInputs(triggerDestination, this.getIterationIndex());
					if (inputs.getInputPortType().equals(NodePortType.SINGLE)) {
						logger().debug("Both trigger {} and {} output to the same nodeId {} which is not a Multiple ",
								triggerId, this.getId(), triggerDestination);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks if any of the destinations/successors of this Node, Has an input from it!
	 * if it dont have an input eg first run and some win destination has failed
	 * Please note if any of the destinations actually failed it will run anyway so
	 * this method will not be used.
	 */
	private ShouldExecuteResult reSendOutput() {
		// Returns Resend at the first successor that has no stored inputs or no input key from
		// this node. Skip is returned when every successor already holds it, including when there
		// are no successors.
		final var graphData = manager().getNodeGraphData(this.getId());

		for (String successor : graphData.getSuccessors()) {
			var successorInputs = storage().getInputOutputStorage().getInputs(successor, this.getIterationIndex());
			if (successorInputs == null) {
				return ShouldExecuteResult.Resend();
			} else if (successorInputs.findInputKeyFrom(this.getId()) == null) {
				logger().warn("Input for {} from {} doesn't exists, will re-execute to send the data to it.",
						successor, this.getId());
				return ShouldExecuteResult.Resend();
			}
		}

		return ShouldExecuteResult.Skip();
	}

	/**
	 * Main method that checks if this processor should execute.
	 * Here we will check all the conditions and states.
	 */
	public ShouldExecuteResult shouldExecuteWrapper(ExecutionResults<String, NodeResults> parentResults) throws Exception {
		final IterationStartInput inputOptions = getContext().getInput();

		// A trigger has already produced its data, so Resend forwards the stored outputs and
		// completes it.
		if (getExecutionNode().isTrigger()) {
			logger().debug("Node {} is a trigger already executed, proceeding out to mark it completed.", getId());
			return ShouldExecuteResult.Resend();
		}

		// Invalid configuration is ignored in preview runs. In UNTIL_NODE runs the node is cleared
		// and skipped without an error message; in any other mode an error message is added before
		// skipping.
		if (!getConfigs().getUi().isValid() && !inputOptions.isForPreview()) {

			if (inputOptions.getStartType().equals(ExecutionStartType.UNTIL_NODE)) {
				//Delete this node data if not equal to targetId
				clearNodeData();
				return ShouldExecuteResult.Skip();
			}

			String invalidCause = getConfigs().getUi().getValidationCause() != null ?
					getConfigs().getUi().getValidationCause().getType().toString() : "Unknown";
			logger().debug("Node {} is not valid for execution. (Cause: {})", getId(), invalidCause);
			addError("Configuration Error", "Node is not configured", null);

			return ShouldExecuteResult.Skip();
		}

		// updateProgress(1) reports 100 here as long as totalToProcess still holds its default of
		// 1.
		if (getNodeType().isTriggerOnly()) {
			logger().debug("Node {} skipped, Its a trigger only node can't run manually", getId());
			this.updateProgress(1);
			getExecutionNode().setStatus(ExecutionNodeStatus.SKIPPED);
			return ShouldExecuteResult.Skip();
		}

		//If both triggers and other node is sending data to the same SINGLE
		//Node then we skip it and let trigger fill in the data.
		if (isDestinationAlreadyFilledByAnotherNode()) {
			this.updateProgress(1);
			getExecutionNode().setStatus(ExecutionNodeStatus.SKIPPED);
			return ShouldExecuteResult.Skip();
		}

		// Runs before any mode check, so a node attached to init gets its init input even in
		// run-all mode.
		final NodeInputs<IN> inputs = initInputsFill();
		final ExecutionStartType executionStartType = inputOptions.getStartType();

		// In run-all mode, one skipped parent skips this node; otherwise the node always runs in
		// full.
		if (inputOptions.isRunAll()) {
			//If any of the previous has been skipped let's skip this
			if (parentResults.anySkipped()) {
				if (logger().isDebugEnabled()) {
					logger().debug("Node {} skipped, one of the previous has been skipped {}",
							this.getId(), parentResults.getSkipped()
					);
				}
				this.updateProgress(1);
				this.getExecutionNode().setStatus(ExecutionNodeStatus.SKIPPED);
				return ShouldExecuteResult.Skip();
			}
			//RunAll Mode, Let's run it
			return ShouldExecuteResult.Full();
		}

		final String processNodeId = inputOptions.getProcessId();
		boolean isTargetedNode = this.getId().equals(processNodeId);

		// In START_FROM mode the target always runs. Any other node runs only if at least one
		// parent succeeded, so nodes with no successful parent are skipped.
		if (executionStartType.equals(ExecutionStartType.START_FROM)) {
			/*
				StartFrom: From the target node and beyond Run all
				but if there are any previous nodes sent data then we run this node.
			 */
			if (isTargetedNode) return ShouldExecuteResult.Full();
			else {

				boolean hasAnySuccess = !parentResults.getSuccess().isEmpty();
				if (hasAnySuccess) {
					logger().info("Found success previous nodes then we proceed to run this {}", this.getId());
					//We will re-run if anything success and this will send the data to all nodes
					return ShouldExecuteResult.Full();
				} else {
					return ShouldExecuteResult.Skip();
				}
			}
		}

		// In the remaining modes the target drops inputs from parents that are gone. Under
		// UNTIL_BEFORE_NODE it also drops its outputs and returns a non-executing result, so
		// nothing runs.
		if (isTargetedNode) {
			boolean isUntilBeforeNode = executionStartType.equals(ExecutionStartType.UNTIL_BEFORE_NODE);
			hasDeletedInputs(inputs, parentResults, isUntilBeforeNode);
			return ShouldExecuteResult.builder()
					.execute(!isUntilBeforeNode)
					.build();
		} else {
			// Nodes upstream of the target are checked in this order: a failed parent means clear
			// and skip; a stale config revision means full run; a parent that actually executed
			// means full run; a status other than COMPLETED means full run; otherwise resend only
			// if some successor lacks this node's output.
			boolean isPreviousOfTargetNodeId = manager().isConnectedNodes(this.getId(), processNodeId);

			if (isPreviousOfTargetNodeId) {
				//Skip if any of the parent has failed
				if (hasParentFailed(parentResults)) {
					//This process has parent failed!

					//Clear node if connected to the targetNode
					clearNodeData();

					//Skip anyway because of the parent failure
					return ShouldExecuteResult.Skip();
				}

				//Node config has been updated
				if (!hasUpdatedConfigData())
					//Node has been updated outside the context we need to re-execute to fetch the new config data
					return ShouldExecuteResult.Full();
				//Parent has been executed so we will run again
				//Let it run to create new definitions
				if (hasParentBeenExecuted(parentResults))
					return ShouldExecuteResult.Full();

				//Node has been ran, This node has been executed
				if (!getExecutionNode().getStatus().equals(ExecutionNodeStatus.COMPLETED)) {
					//Hasn't been ran, lets run it and all the after it.
					return ShouldExecuteResult.Full();
				}

				//Check if any of destinations doesn't have an input sent from this node
				return reSendOutput();
			} else {
				//Check if the processNodeId is connected to this node
				boolean isAfterTargetNodeId = manager().isConnectedNodes(processNodeId, this.getId());
				// Nodes downstream of the target lose their old data before being skipped.
				// Unrelated nodes are skipped untouched.
				if (isAfterTargetNodeId) {
					clearNodeData();
				}

				//If not connected to this node its out-of-scope then skip!
				return ShouldExecuteResult.Skip();
			}
		}
	}

	/**
	 * A node still NEW is left alone. Otherwise its messages, timestamps and status are reset and
	 * persisted, then its storage is re-created with this node's data types and port type.
	 */
	private void clearNodeData() {
		WorkFlowExecutionNode executionNode = getExecutionNode();

		if (!executionNode.getStatus().equals(ExecutionNodeStatus.NEW)) {
			logger().debug("Clearing node {} data ...", getId());

			manager().messagesStore()
					.clearNodeMessages(context.iterationId(), getId());

			executionNode.setStartedAt(null);
			executionNode.setEndAt(null);
			executionNode.setStatus(ExecutionNodeStatus.NEW);

			updateState();

			storage().getInputOutputStorage()
					.clearNodeData(
							this.getId(),
							getIterationIndex(),
							inputDataType,
							inputPortType,
							outputDataType
					);

			logger().info("Clearing node {} data finished.", getId());
		}
	}

	/**
	 * What this method does is simply telling the system to either ignore the execution of this node
	 * or to proceed and execute it.
	 * In addition, It will do many tasks such as initialisation, Clean-up
	 */
	@Override
	public ShouldExecuteResult shouldExecute(
			ExecutionResults<String, NodeResults> parentResults
	) {
		// The MDC is filled first so that every log line of this check carries the node keys. A
		// stop request skips before any storage work is done.
		this.setThreadName();

		if (isForceStopping()) {
			logger().warn("Iteration or node was aborted, skipping {} execution.", this.getId());
			return ShouldExecuteResult.Skip();
		}

		long startTime = TextHelper.startTime();
		final var executionNode = getExecutionNode();
		try {
			final IterationStartInput inputOptions = getContext().getInput();

			// A properties pass skips every other check; execute then only gathers property
			// definitions.
			if (inputOptions.isFillProperties()) {
				//The execution method will fill the properties for this node
				return ShouldExecuteResult.FillProperties();
			} else {
				ShouldExecuteResult returnValue = shouldExecuteWrapper(parentResults);
				if (returnValue.isExecute() && inputOptions.isRunAll() && executionNode.isTrigger()) {
					//Its a trigger node and it receive a RunAll iterationStart, We will execute it
				}
				return returnValue;
			}

		} catch (Throwable e) {
			//Node error
			executionNode.setStatus(ExecutionNodeStatus.FAILED);

			// Any failure in the checks marks the node FAILED and returns Skip instead of
			// propagating. The error is reported both as a message and as the progress text.
			addError("Pre-Node Check", e.getMessage(), e);
			updateProgressMessage("Node is not valid for execution: " + e.getMessage());

			logger().error("Process check execute {} Failed", this.getId(), e);

			return ShouldExecuteResult.Skip();
		} finally {
			// Always persists the node state, whichever branch returned.
			this.updateState();
			if (logger().isDebugEnabled()) {
				logger().debug("Finished shouldExecute {} took {}", getId(), TextHelper.endTime(startTime));
			}
		}
	}

	/**
	 * Checks whether the node was last executed with the current configuration revision.
	 * Returns false when the node never ran or its configuration changed since, so it should re-execute.
	 */
	private boolean hasUpdatedConfigData() {
		// Example: node revision 3 and config revision 3 gives true. A node revision of 0, which
		// is the value onExecutionFailed writes, always gives false and so forces a full run.
		int currentDataRevision = getExecutionNode().getRevision();
		return (currentDataRevision > 0) &&
				currentDataRevision == getConfigs().getRevision();
	}

	private boolean hasParentFailed(@NotNull ExecutionResults<String, NodeResults> parentResults) {
		return !parentResults.getErrored().isEmpty();
	}

	/**
	 * Counts only parents whose results record that their processor logic ran, not those that were
	 * resent or skipped.
	 */
	private boolean hasParentBeenExecuted(@NotNull ExecutionResults<String, NodeResults> parentResults) {
		for (var success : parentResults.getSuccess()) {
			if (success.getResult().isExecuted()) return true;
		}
		return false;
	}

	/**
	 * The main method that we use for executing only
	 */
	@Override
	@SneakyThrows
	public NodeResults execute(ShouldExecuteResult shouldExecuteResult) {
		// The @SneakyThrows annotation lets the checked ExecutionException from the catch block
		// escape without being declared.
		this.setThreadName();
		boolean processorExecuted = false;
		try {
			// A stop request made before start goes straight to onExecutionFailed, which marks the
			// node ABORTED.
			if (isForceStopping()) throw new NodeAbortException();

			if (!this.getNodeType().licensed())
				throw new LicenseExpiredException("You don't have a license to use " + annotation.id());

			if (logger().isTraceEnabled()) {
				logger().trace("Processor {} got execution index #{}",
						this.getId(),
						this.getExecutionNode().getExecutionIndex()
				);
			}

			// Appends both the processor-defined properties and the properties from the node
			// configuration to the iteration's list. An empty list is never appended.
			if (shouldExecuteResult.isFillProps()) {
				//Update the properties for the first time!
				List<NodePropertyDefinition> props = this.definedProperties(this.getConfigs());
				if (!props.isEmpty()) {
					iterationThread().appendToDefinedProperties(props);
					logger().debug("Filling defined properties for node {}, Total: {}",
							this.getId(), props.size());
				}
				if (!getConfigs().getProperties().isEmpty()) {
					List<NodePropertyDefinition> nodeConfigProperties =
							NodePropertyDefinition.definedProperties(
									this.getId(),
									getConfigs().getProperties()
							);
					iterationThread().appendToDefinedProperties(nodeConfigProperties);
					logger().debug("Filling config properties for node {}, Total: {}",
							this.getId(), nodeConfigProperties.size());
				}

			} else if (shouldExecuteResult.isExecute()) {

				// Outputs are dispatched under the node type's first output port name.
				String firstOutputPortId = getNodeType().firstOutputPortName();

				final OutputDispatcher<OUT> outputDispatcher =
						new OutputDispatcher<OUT>(
								this.getContext(),
								inputDataType,
								outputDataType,
								firstOutputPortId
						);

				// Resend forwards existing outputs without reading inputs or calling the subclass,
				// so processorExecuted stays false.
				if (shouldExecuteResult.isReSend()) {
					outputDispatcher.reSend();

					logger().info("Resend outputs to destinations only.");
				} else {
					final NodeInputs<IN> inputs =
							storage().getInputOutputStorage().getInputs(this.getId(), getIterationIndex());

					//Check if inputted are not empty or encountered an exception.
					if (!inputs.hasInputs()) {
						String message = "No inputs arrived to this node, skipping execution.";
						getExecutionNode().setStatus(ExecutionNodeStatus.SKIPPED);

						addInformation("Node Inputs", message);
						updateProgressMessage(message);
					} else {
						executeAndSend(inputs, outputDispatcher);
						processorExecuted = true;
					}
				}
			}

			// A stop request that arrives during processing still becomes an ABORTED failure once
			// the processing has finished.
			if (isForceStopping()) throw new NodeAbortException();

			// The arguments are the original decision, a true flag, and whether the subclass
			// actually ran. The last of these is what hasParentBeenExecuted checks in the
			// children.
			return new NodeResults(
					shouldExecuteResult, true, processorExecuted
			);
		} catch (Throwable e) {
			// Every Throwable, including an abort, records the failure and is then rethrown
			// wrapped in an ExecutionException.
			onExecutionFailed(e);
			throw new ExecutionException(e);
		} finally {
			// The state is persisted before the context is freed, and the MDC keys are removed
			// last so that the final debug line still has them.
			this.updateState();
			context.free();
			this.unSetThreadName();
			logger().debug("Process {} Completed, Should Check: {}", this.getId(), shouldExecuteResult);
		}
	}

	private void executeAndSend(
			@NotNull final NodeInputs<IN> inputs,
			@NotNull final OutputDispatcher<OUT> outputDispatcher
	) throws Exception {
		// Validation and the properties compiler's start hook run before the status becomes
		// RUNNING, so a failure here leaves no start time.
		long startTime = TextHelper.startTime();

		validate(inputs);
		logger().debug("Finished Validating the input data.");

		//Call the properties Compiler and let it do some prep work for this node.
		context.getManager().getPropertiesCompiler().onNodeStarts(context, getId(), getConfigs());

		// Old messages are kept during run-all runs and cleared when only this node or part of the
		// graph runs.
		if (!getContext().getInput().isRunAll()) {
			manager().messagesStore().clearNodeMessages(context.iterationId(), getId());
		}

		getExecutionNode().setStatus(ExecutionNodeStatus.RUNNING);
		getExecutionNode().setStartedAt(Instant.now());
		// A new execution index is drawn from the iteration thread only in run-all mode.
		if (getContext().getInput().isRunAll()) {
			//Only Generate NEW incremental Index IF
			//its a run all execution
			getExecutionNode().setExecutionIndex(
					this.iterationThread().generateExecutionIndex()
			);
		}
		updateProgressMessage("Preparing to Execute ...");
		updateState();

		logger().debug("Executing {} started ...", getId());
		updateProgressMessage("Execution started ...");

		final var genericList = inputs.getGenericList();

		// SINGLE processes each wrap on its own; the progress denominator is the number of wraps.
		if (getInputPortType().equals(NodePortType.SINGLE)) {
			final var failureCount = new AtomicInteger();
			final var i = new AtomicInteger(0);
			totalToProcess = genericList.size();

			for (NodeDataWrap<IN> input : genericList) {
				try {
					if (isForceStopping()) throw new NodeAbortException();
					logger().debug("Starting {} on the input: {} ...", getId(), input);

					// A wrap that is not flagged empty but carries null data counts as a failed
					// input.
					if (!input.isEmpty() && input.getData() == null) {
						throw new IOException("The input has an empty data!");
					}

					execute(input, outputDispatcher);
					getExecutionNode().getState().incProcessedInputs();

					this.updateProgress(i.incrementAndGet());
				} catch (Exception e) {
					// A lone input's failure fails the whole node. With several inputs each
					// failure is reported and counted, and the loop continues.
					if (genericList.size() == 1) {
						throw e;
					}
					/* In case of
					 * Multiple Inputs to the same node
					 * and any of them contains an Error we will skip it
					 * */
					logger().error("Failed to process input {}", input, e);
					addError("Input process failed",
							"Failed to process input " + input + ", Error: " + e.getMessage(),
							e
					);
					failureCount.getAndIncrement();
				}
			}

			//After last log Clear properties
			context.getManager().getPropertiesCompiler().onNodeFinish(
					context.getIterationReadOnly(),
					getId(),
					List.of(),
					context.getNodeStates()
			);

			// The counter i counts only successful inputs. Example with three inputs: one failure
			// gives i 2 and failureCount 1, which completes with one error message. Two failures
			// throw because failureCount is above 1, and three failures throw because i is 0.
			if (i.get() == 0) {
				throw new Exception("Nothing has been executed, " +
						"check if you have any input data available on init.");
			}
			if (failureCount.get() > 1) {
				throw new Exception("You have " + failureCount.get() + " of failed inputs!");
			}
		} else {
			// For any other port type the subclass receives every wrap in one call.
			totalToProcess = genericList.size();

			execute(genericList, outputDispatcher);
			this.getExecutionNode().getState().incProcessedInputs(totalToProcess);
		}

		// Progress is set to 100 using the current total.
		this.updateProgress(totalToProcess);
		this.updateProgressMessage("Finished running.");
		this.getExecutionNode().setEndAt(Instant.now());
		this.getExecutionNode().setStatus(ExecutionNodeStatus.COMPLETED);
		// The stored revision is what hasUpdatedConfigData compares later to decide whether this
		// node must re-run.
		this.getExecutionNode().setRevision(this.getConfigs().getRevision());

		if (logger().isDebugEnabled()) {
			logger().debug("Executing {} #{}, finished in ({})",
					this.getId(), this.getExecutionNode().getExecutionIndex(),
					TextHelper.endTime(startTime)
			);
		}
	}

	/**
	 * A stop request means ABORTED; any other failure means FAILED. The revision is reset to 0 so
	 * the next partial run re-executes the node, and the task is flagged as an execution error.
	 */
	private void onExecutionFailed(Throwable e) {

		this.getExecutionNode().setEndAt(Instant.now());
		if (isForceStopping()) {
			this.getExecutionNode().setStatus(ExecutionNodeStatus.ABORTED);
		} else {
			this.getExecutionNode().setStatus(ExecutionNodeStatus.FAILED);
		}

		// Exceptions without a message are reported by their simple class name instead.
		String errorMessage = e.getMessage();
		if (errorMessage == null) {
			errorMessage = "Unknown error occurred with type " + e.getClass().getSimpleName() +
					", check the logs for more details";
		}

		this.getExecutionNode().setRevision(0);
		this.updateProgressMessage("Runtime Error " + errorMessage);
		this.addError("Runtime Error", errorMessage, e);
		logger().error("Process {} Failed", this.getId(), e);
		setConsiderExecutionError(true);
	}

	public NodeProcessor getAnnotation() {
		return annotation;
	}

	public NodePortType getInputPortType() {
		return inputPortType;
	}

	public ProcessorContext getContext() {
		return context;
	}

	public Class<IN> getInputDataType() {
		return inputDataType;
	}

	public Class<OUT> getOutputDataType() {
		return outputDataType;
	}

	public Class<? extends AbstractNodeConfigurationData> getConfigDataType() {
		return configDataType;
	}

	/**
	 * Returns the input count set by the last run, or the value a subclass set afterwards.
	 */
	public int getTotalToProcess() {
		return totalToProcess;
	}
}
