/*
 * Pushes a node's output values into the inputs of its downstream nodes and records them in the
 * node's own outputs. send and sendThrough dispatch one value through a port. reSend replays every
 * stored output with override set. Every path ends in outputToDestinations, which first asks
 * outputToDestination whether dispatch is allowed. It then writes the destination inputs of each
 * matching connection under a lock keyed by execution, iteration and destination node. Finally it
 * always stores the value in this node's outputs.
 */
package com.draradex.workflow.engine.core.processor;

import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.connections.NodesConnection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import de.jkeylockmanager.manager.LockCallback;
import de.jkeylockmanager.manager.ReturnValueLockCallback;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDispatcher<OUT extends AbstractData> {

	private final static Logger log = LoggerFactory.getLogger(OutputDispatcher.class);

	/**
	 * Taken from the context at construction, so it is the manager's logger when that lookup
	 * succeeds, and the ProcessorContext class logger otherwise.
	 */
	private final Logger logger;


	private final ProcessorContext context;
	private final Class<? extends AbstractData> inputDataType;
	private final Class<? extends AbstractData> outputDataType;
	/**
	 * Port used by send when the caller names none.
	 */
	private final String firstOutputPortId;

	public OutputDispatcher(
		@NotNull ProcessorContext context,
		Class<? extends AbstractData> inputDataType,
		Class<? extends AbstractData> outputDataType,
		String firstOutputPortId) {
		this.logger = context.logger();
		this.context = context;
		this.inputDataType = inputDataType;
		this.outputDataType = outputDataType;
		this.firstOutputPortId = firstOutputPortId;
	}

	/**
	 * Get Current Node Outputs of this node
	 * @return NodeOutputs
	 */
	private NodeOutputs<OUT> getCurrentOutputs() {
		NodeOutputs<OUT> outputs = context.storage().getInputOutputStorage().getOutputs(context.getProcessorId(), context.iteration());
		// Fails fast with a NullPointerException naming the iteration and node, before any
		// destination input is written.
		Objects.requireNonNull(outputs, "No outputs for node " + context.iteration() + "//" + context.getProcessorId() + " found!");
		return outputs;
	}

	/**
	 * Synchronized on this dispatcher, so concurrent sends from one node do not interleave their
	 * read, update and store of the outputs record.
	 */
	public synchronized void send(NodeDataWrap<OUT> output) {
		sendThrough(firstOutputPortId, output);
	}

	/**
	 * Send through port
	 * @param sourcePortId The port id that this data will be passed through
	 * @param output The data
	 */
	public synchronized void sendThrough(String sourcePortId, NodeDataWrap<OUT> output) {
		NodeOutputs<OUT> currentOutputs = getCurrentOutputs();
		// Uses override false, so destinations receive the value as a fresh send rather than a
		// replay.
		outputToDestinations(sourcePortId, currentOutputs, output, false);
	}

	/**
	 * Re send data to outputs
	 */
	public void reSend() {
		// When dispatch is suppressed or there are no destinations, nothing happens, and even the
		// stored outputs are not rewritten.
		if (outputToDestination()) {
			NodeOutputs<OUT> currentOutputs = getCurrentOutputs();
			// Each port's stored value is dispatched again with override true, and each call also
			// stores this node's outputs record again.
			currentOutputs.getOutputs().forEach((sourcePortId, output) -> outputToDestinations(sourcePortId, currentOutputs, output, true));
		}
	}

	/**
	 * Creating new Data Instance of the given node output data type
	 */
	public <R extends AbstractData> NodeDataWrap<R> newDataInstance() throws InputDataInstanceException {
		return newDataInstance(outputDataType);
	}

	/**
	 * Creating new Data Instance of given new outputDataType
	 * @param _outputDataType outputDataType
	 * @param <R> OutputDataType
	 * @return OutputDataType
	 */
	public <R extends AbstractData> NodeDataWrap<R> newDataInstance(
		Class<? extends AbstractData> _outputDataType) throws InputDataInstanceException {
		try {
			NodeDataKey newKey = new NodeDataKey(context, NodeDataDirection.OUTPUT);
			// Unchecked cast: the wrap is typed R whatever class is passed, so the caller must
			// choose R to match _outputDataType.
			return NodeDataWrap.createInstance(context, newKey, getContext().getProcessorId(), null, (Class<R>) _outputDataType, null, true);
		} catch (Exception e) {
			throw new InputDataInstanceException(e);
		}
	}

	private boolean outputToDestination() {
		//Some debug features
		IterationStartInput inputOptions = context.getInput();
		// Example: a preview run (isForPreview true, runAll false) that selected this same node
		// gives false, so its outputs stay local. Selecting another node, or running all, sends
		// them on.
		boolean sendOutput = (!inputOptions.isForPreview() ||
			inputOptions.isRunAll() ||
			//If the selected process is a different one
			(inputOptions.getProcessId() != null && !inputOptions.getProcessId().equals(context.getProcessorId())));
		if (sendOutput) {
			Collection<NodesConnection<? extends AbstractNodeConnectionData>> destinations = context.getManager().getNodeDestinations(context.getProcessorId());
			//Make sure we have destinations...
			return !destinations.isEmpty();
		}
		return false;
	}

	@NotNull
	@Contract(pure = true)
	public static String lockUniqueId(String executionId, long iteration, String nodeId) {
		// Plain concatenation with no separator; for example "ex1", 2 and "nodeA" give
		// "ex12nodeA".
		return executionId + iteration + nodeId;
	}

	public static <R> R executeLocked(String executionId, long iteration, String nodeId, ReturnValueLockCallback<R> callback) {
		// Lets other code take the same per-node lock used when writing destination inputs, and
		// return a value from inside it.
		return WorkFlowFactory.lockManagerLong.executeLocked(lockUniqueId(executionId, iteration, nodeId), callback);
	}

	private void executeLocked(String executionId, long iteration, String nodeId, LockCallback callback) {
		WorkFlowFactory.lockManagerLong.executeLocked(lockUniqueId(executionId, iteration, nodeId), callback);
	}

	/**
	 * Pass the output to destination node's input
	 */
	private void outputToDestinations(String sourcePort, NodeOutputs<OUT> currentOutputs, NodeDataWrap<OUT> output, boolean override) {
		// AtomicInteger lets the lambdas below bump a counter that appears in the debug messages.
		AtomicInteger outputIndex = new AtomicInteger();
		// Read once, so every destination and the final output store use the same iteration.
		long iterationId = getContext().iteration();

		//Make sure we have destinations...
		if (outputToDestination()) {
			//Dispatch the Output to destinations

			String currentNodeId = currentOutputs.getNodeId();
			//Now Get destinations for current Node
			Collection<NodesConnection<? extends AbstractNodeConnectionData>> destinations =
				context.getManager().getNodeDestinations(currentNodeId);


			if (!destinations.isEmpty()) {
				String executionId = getContext().getManager().getExecution().getId();

				if (logger.isDebugEnabled()) {
					logger.debug("Passing output of {} to {} destination input ...", currentNodeId, destinations.size());
				}

				//Pass the data to outputs
				destinations.forEach(connection -> {
					String destinationNodeId = connection.getDestinationId();
					//If source port not match the expected output port
					if (sourcePort != null && !sourcePort.equals(connection.getSourcePort())) {
						logger.warn("Can't dispatch value from Node {}, Port: {} -> To {}, Error in connection: {}",
							currentNodeId, sourcePort, destinationNodeId, connection);
					} else {

						// Locking on the destination node makes reading, updating and storing its
						// inputs one step against other sources feeding it in the same iteration.
						executeLocked(executionId, iterationId, destinationNodeId, (LockCallback) () -> {
							//Now we send the outputs to a destination node	input...
							//Get Current Destination node Input!
							NodeInputs<OUT> destinationInputs = getContext().storage().getInputOutputStorage().getInputs(destinationNodeId, iterationId);

							// A destination with no stored inputs is skipped with a warning
							// instead of failing the whole dispatch.
							if (destinationInputs != null) {

								//Pass this output to destination input
								destinationInputs.updateValueFrom(getContext(), currentNodeId, sourcePort, connection.getDestinationPort(), output, override);

								if (logger.isTraceEnabled()) {
									log.trace("Setting node input {}:{} ...", iterationId, destinationNodeId);
								}
								// The updated inputs are stored back under the same node and
								// iteration while the lock is still held.
								getContext().storage().getInputOutputStorage().setInputs(destinationNodeId, iterationId, destinationInputs);
								if (logger.isTraceEnabled()) {
									log.trace("Setting node input {}:{} Finished total: {}", iterationId, destinationNodeId, destinationInputs.getInputs().size());
								}

								// Incremented once per delivered destination, on this node's
								// state.
								getContext().getNode().getState().incProcessedOutputs();
								if (logger.isDebugEnabled()) {
									logger.debug("- Passing output of {} to #{}, {}", currentNodeId, outputIndex.getAndIncrement(), destinationNodeId);
								}
							} else {
								logger.warn("- Skipped output of {} to #{}, {} - Node is missing!", currentNodeId, outputIndex.getAndIncrement(), destinationNodeId);
							}
						});
					}
				});

				if (logger.isDebugEnabled()) {
					logger.debug("Finished Passing output of {}, Port: {} to {} outputs.", currentNodeId, sourcePort, outputIndex);
				}

			}
		} else {
			//Skipping outputs destination
			//Just only set value
			logger.debug("Skipped output to destinations.");
		}
		//Now update current output value!
		currentOutputs.updateValue(getContext(), sourcePort, output);

		//Store the Outputs
		getContext().storage().getInputOutputStorage().setOutputs(currentOutputs.getNodeId(), iterationId, currentOutputs);
	}

	public Logger getLogger() {
		return this.logger;
	}

	public ProcessorContext getContext() {
		return this.context;
	}

	public Class<? extends AbstractData> getInputDataType() {
		return this.inputDataType;
	}

	public Class<? extends AbstractData> getOutputDataType() {
		return this.outputDataType;
	}

	public String getFirstOutputPortId() {
		return this.firstOutputPortId;
	}
}
