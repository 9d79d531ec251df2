/*
 * Turns each value a trigger processor emits into a new workflow iteration. emit checks that the
 * manager is started and marks the trigger node completed. startIterationFromTrigger then builds
 * the start input, creates the iteration record and stamps the trigger transaction id on the
 * output. It stores the output as the trigger node's output for that iteration and submits the
 * iteration asynchronously. newDataInstance is how a trigger obtains an output wrap, prefilled
 * with the node's configured properties, to pass to emit.
 */
package com.draradex.workflow.engine.core.processor;

import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
import com.draradex.workflow.engine.core.exceptions.PropertyNotFoundException;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameFilter;
import com.draradex.workflow.engine.core.storage.utils.dataframe.DataFrameStreamTable;
import com.draradex.workflow.graphql.models.WorkFlowInputSet;
import com.draradex.workflow.graphql.models.execution.ExecutionStartType;
import com.draradex.workflow.graphql.models.execution.iteration.IterationStartInput;

import io.reactivex.Flowable;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.Getter;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.WorkFlowExecutionIterationStatus;
import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;

@Getter
public class TriggerDispatcher<OUT extends AbstractData, CF extends AbstractNodeConfigurationData> {

	private final ProcessorContext context;

	private final NodeProcessorTrigger<OUT, CF> triggerProcessor;
	private final WorkFlowExecutionNode triggerNode;
	private final Class<OUT> outputDataType;

	/**
	 * Iteration ids are added before the iteration starts, so ids whose start failed and were
	 * dropped stay here as well.
	 */
	private final Set<String> createdIterations = ConcurrentHashMap.newKeySet();

	private final String firstOutputPortId;


	public TriggerDispatcher(
			@NotNull ProcessorContext context,
			WorkFlowExecutionNode triggerNode,
			NodeProcessorTrigger<OUT, CF> triggerProcessor,
			Class<OUT> outputDataType
	) {
		this.context = context;
		this.triggerNode = triggerNode;
		this.triggerProcessor = triggerProcessor;
		this.outputDataType = outputDataType;

		// Node types with no output ports store their output under INIT_PORT_ID instead.
		this.firstOutputPortId = triggerProcessor.getNodeType().isHasOutputPorts()
				? this.triggerProcessor.getNodeType().firstOutputPortName()
				: NodeOutputs.INIT_PORT_ID;

	}

	public void emit(NodeDataWrap<OUT> output) throws ExecutionException, IOException {

		try {

			// This is unchecked, so it escapes emit past its declared exceptions; the finally
			// block still increments the counter.
			if (!context.getManager().isStarted()) {
				throw new RuntimeException("Manager is not started!");
			}

			// The node is marked completed at 100 percent before the iteration exists, so it stays
			// completed even if creating the iteration then throws.
			triggerNode.setStatus(ExecutionNodeStatus.COMPLETED);
			triggerNode.getState().setProgress(100d);

			startIterationFromTrigger(triggerNode, firstOutputPortId, output);

		} finally {

			// Runs on every call, so the counter also counts emits that were rejected or failed.
			triggerProcessor.incCounter();
		}

	}

	public NodeDataWrap<OUT> newDataInstance() throws InputDataInstanceException {
		try {
			// The key is built from this trigger's context with OUTPUT direction.
			NodeDataKey newKey = new NodeDataKey(context, NodeDataDirection.OUTPUT);
			NodeDataWrap<OUT> newInstance = NodeDataWrap.createInstance(
					context,
					newKey,
					getContext().getProcessorId(),
					null,
					outputDataType,
					null,
					true
			);

			List<NodePropertyValue> properties = context.getConfigs().getProperties();

			for (NodePropertyValue property : properties) {
				if (!property.isScript()) {
					newInstance.addProperty(
							triggerProcessor,
							property.getId(),
							property.asJava(),
							false
					);
				} else {
					// Script properties are kept as temporary properties
					newInstance.addTmpProperty(
							triggerProcessor,
							property
					);
				}
			}
			return newInstance;

		} catch (Exception e) {
			// Any failure, including a property that cannot be converted by asJava, is wrapped in
			// InputDataInstanceException.
			throw new InputDataInstanceException(e);
		}
	}

	private void startIterationFromTrigger(@NotNull WorkFlowExecutionNode tmpTriggerNode, String sourcePortId, @NotNull NodeDataWrap<OUT> output) throws PropertyNotFoundException {

		// The start input names the workflow parent, the environment and the user who started the
		// manager, and the start type below is ALL.
		IterationStartInput startInput = new IterationStartInput(
				new WorkFlowInputSet(
						context.getManager().getWorkFlowParent().getId(),
						context.getManager().getBase().getEnv(),
						context.getManager().getStartedBy().getUsername()
				)
		);
		startInput.setStartType(ExecutionStartType.ALL);

		WorkFlowExecutionIteration iterationInDB = createNewIterationInDB(startInput, tmpTriggerNode);

		context.logger().info("Created new iteration {}:{} from trigger {}.", iterationInDB.getId(), iterationInDB.getIteration(), tmpTriggerNode.getProcessId());

		// This must come before setTriggerOutput, which reads the output's properties and hands
		// them to the properties compiler; a property added later would not reach the next nodes.
		output.addProperty(triggerProcessor, "TRIGGER_TRANSACTION_ID", tmpTriggerNode.getState().getTransactionId(), false);

		createdIterations.add(iterationInDB.getId());
		// The output is stored before startAsync, so the iteration can already find the trigger
		// output when it begins running.
		setTriggerOutput(iterationInDB, iterationInDB.getTriggerProcessId(), sourcePortId, output);
		try {
			context.getManager().getIterationsPool().startAsync(
					iterationInDB,
					startInput,
					false
			);
		} catch (Throwable e) {
			context.logger().error("Failed to start the iteration {}:{}",
					iterationInDB.getId(),
					iterationInDB.getIteration(),
					e
			);
			iterationInDB.setAsDropped("Failed to start, Error: " + e.getMessage());
		}
	}

	@NotNull
	private WorkFlowExecutionIteration createNewIterationInDB(@NotNull IterationStartInput startInput, @NotNull WorkFlowExecutionNode tmpTriggerNode) {

		// This index becomes the iteration number that keys the stored outputs and the copied
		// DataFrame tables below.
		long iteration = context.storage().getConfigurationStorage().generateIterationIndex();

		context.logger().debug("Creating new iteration {} from trigger {} ...", iteration, tmpTriggerNode.getProcessId());
		return WorkFlowExecutionIteration.createExecutionIteration(context.getManager(),
				iteration,
				WorkFlowExecutionIterationStatus.LOADING,
				startInput.getInput().getExecuteAsUser(),
				tmpTriggerNode
		);
	}

	private void setTriggerOutput(WorkFlowExecutionIteration iteration, String processId, String sourcePortId, @NotNull NodeDataWrap<OUT> output) {

		//Save Properties to next Nodes
		List<NodePropertyValue> tmpProperties = output.getProperties(context);
		context.getManager().getPropertiesCompiler().onNodeFinish(iteration, processId, tmpProperties, context.getNodeStates());

		// Copy the DataFrame tables into the new iteration
		if (output.isDataFrame() && !context.hasIteration()) {
			DataFrame dataFrame = output.getGenericData(DataFrame.class);
			// The map step copies each table into the new iteration's number, using the page from
			// that table's filter.
			Flowable<DataFrameStreamTable> stream = dataFrame.asStream(
					context,
					(tableStream) -> {
						DataFrameFilter filter = tableStream.getFilter();

						dataFrame.copyTable(
								context,
								iteration.getIteration(),
								tableStream.getTable(),
								filter.getPage()
						);
						return tableStream;
					}
			);

			// A Flowable is lazy, so this subscription drives the copy step. It also blocks emit
			// until every table has been copied.
			stream.blockingSubscribe(tableStream -> {
				DataFrameFilter filter = tableStream.getFilter();
				context.logger().debug("Table {} filter: {} Finished.", dataFrame.getId(), filter);
			});
		}

		// Outputs are keyed by the new iteration number and the trigger's process id, with the
		// value under the chosen source port.
		NodeOutputs<OUT> outputs = NodeOutputs.createInstance(iteration.getIteration(), processId, outputDataType);
		outputs.updateValue(getContext(), sourcePortId, output);
		context.storage().getInputOutputStorage().setOutputs(outputs.getNodeId(), iteration.getIteration(), outputs);
	}


}
