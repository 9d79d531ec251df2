/*
 * Gathers everything shown for one node in one workflow execution iteration: its stored messages,
 * inputs and outputs, properties, logs, and whether its input should be pre-filled. The
 * constructor loads all of it eagerly and in a fixed order. Messages are fetched first because the
 * later loaders for inputs, outputs, properties and logs catch their own failures and append an
 * error message to that same collection instead of throwing. Data frames in the inputs and outputs
 * are initialized against the execution storage with the request filter. Files are bound to the
 * execution working directory before both sides are merged into a NodeListData.
 */
package com.draradex.workflow.graphql.models.execution.node;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.plugins.PluginsSystemService;
import com.draradex.workflow.engine.core.plugins.models.nodes.RegisteredNodeType;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.engine.core.storage.models.messages.NodeProcessorMessage;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.graphql.models.execution.DataFrameFilterInput;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.models.LogResults;

import graphql.GraphQLException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import models.workflow.executions.iterations.WorkFlowExecutionIteration;
import models.workflow.executions.iterations.nodes.ExecutionNodeStatus;
import models.workflow.executions.iterations.nodes.WorkFlowExecutionNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionNodeDetails {
    private static final Logger log = LoggerFactory.getLogger(ExecutionNodeDetails.class);
    private final WorkFlowExecutionIteration iteration;
    private final WorkFlowExecutionNode executionNode;
    /**
     * Holds the stored node messages plus any error entries added during construction, so the
     * collection returned by the messages store must accept additions.
     */
    private final Collection<NodeProcessorMessage> messages;
    /**
     * May be null; it is passed unchanged to every DataFrame.init call made for this node's inputs
     * and outputs.
     */
    private final DataFrameFilterInput filter;
    private final ExecutionStorage storageRef;
    private final NodeListData data;
    private final List<NodePropertyValue> properties;
    private final LogResults logs;
    private final String executionDir;
    private final boolean requiredPreFill;

    /**
     * Load failures for inputs, outputs, properties and logs never escape this constructor; each
     * becomes an error entry in messages and leaves a null or empty value behind.
     */
    public ExecutionNodeDetails(
        @NotNull WorkFlowExecutionIteration iteration,
        @NotNull WorkFlowExecutionNode executionNode,
        DataFrameFilterInput filter, Set<RegisteredNodeType> previousNodesTypes
    ) throws ExecutionException {
        this.iteration = iteration;
        this.executionNode = executionNode;
        this.filter = filter;

        this.executionDir = iteration.getParent().getWorkingDir();
        this.storageRef = iteration.getParent().storage();

        // Must be assigned before any loader runs, since each loader's catch block adds to this
        // collection.
        this.messages = storageRef
            .getMessagesStore()
            .getNodeMessages(
                iteration.getId(),
                executionNode.getProcessId()
            );

        // A failed node with a non-empty iteration progress message gets an extra "Node Failure
        // Error" entry, so the failure text appears next to the stored messages.
        if (
            executionNode.getStatus().equals(ExecutionNodeStatus.FAILED) &&
            !getIteration().getData().getProgressMsg().isEmpty()
        ) {
            this.messages.add(
                NodeProcessorMessage.buildNodeError(
                    getIteration().getId(),
                    getExecutionNode().getProcessId(),
                    "Node Failure Error",
                    getIteration().getData().getProgressMsg(),
                    null
                )
            );
        }

        // Inputs are loaded before outputs; either may be null after a failure or a missing
        // record, which NodeListData accepts.
        this.data = new NodeListData(this.getInputs(), this.getOutputs());
        this.properties = this.initProperties();
        this.logs = getLogs();

        // previousNodesTypes may be null or empty, in which case only this node's own pre-fill
        // flag decides.
        this.requiredPreFill = isPreFillRequired(previousNodesTypes);
    }

    public String iterationId() {
        return getIteration().getId();
    }

    public String getProcessId() {
        return getExecutionNode().getProcessId();
    }

    public long version() {
        return getExecutionNode().getVersion();
    }


    /**
     * Wraps any exception as unchecked so it can be thrown from the lambda in getInputs; the outer
     * catch in getInputs and getOutputs then turns it into a node error message.
     */
    private void initAndGetDataFrame(@NotNull DataFrame dataFrame) {
        try {
            dataFrame.init(storageRef, getIteration().getIteration(), this.filter);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // Pre-fill is needed unless the first previous node outputs multiple schemas.
    private boolean isPreFillRequired(Set<RegisteredNodeType> previousNodesTypes) {
        // Trace: preFillInput false gives false; true with a null or empty set gives true; true
        // with a first previous type that outputs multiple schemas gives false, otherwise true.
        // Only the first element in the set's iteration order is inspected.
        final RegisteredNodeType nodeType = PluginsSystemService.getNodeTypeById(this.executionNode.getProcessType());
        if (nodeType.getNgConfig().isPreFillInput()) {
            if (previousNodesTypes != null && !previousNodesTypes.isEmpty()) {
                final Iterator<RegisteredNodeType> iterator = previousNodesTypes.iterator();
                if (iterator.hasNext()) {
                    RegisteredNodeType previousNodeType = iterator.next();
                    boolean multipleSchemas = previousNodeType.getNgConfig().isOutputsMultipleSchemas();
                    return !multipleSchemas;
                }
            }
            return true;
        }
        return false;
    }


    @Nullable
    private NodeInputs<? extends AbstractData> getInputs() {
        try {
            // A closed storage throws here, is caught below, and makes this method return null
            // with a "Node getInputs Error" message.
            if (!storageRef.isOpen()) throw new GraphQLException("Storage is not opened!");

            log.trace("Getting node input {}:{} ...", iteration.getIteration(), getProcessId());

            // Reading and initializing the inputs run inside executeLocked, keyed by execution id,
            // iteration number and process id; the lambda's return value becomes this method's
            // result.
            return OutputDispatcher.executeLocked(
                storageRef.getExecution().getId(),
                iteration.getIteration(),
                getProcessId(),
                () -> {
                    NodeInputs<?> inputs = storageRef.getInputOutputStorage()
                        .getInputs(getProcessId(), iteration.getIteration());

                    if (inputs != null) {
                        long startTime = TextHelper.startTime();
                        // Only data frame and file values are initialized; other value kinds are
                        // returned as stored.
                        for (NodeDataWrap<?> value : inputs.getInputs().values()) {
                            if (value.isDataFrame()) {
                                final DataFrame dataFrame = value.getGenericData(DataFrame.class);
                                initAndGetDataFrame(dataFrame);
                            } else if (value.isFile()) {
                                final NodeFile nodeFile = value.getGenericData(NodeFile.class);
                                nodeFile.init(this.executionDir);
                            }
                        }
                        // The guard keeps endTime from being computed when trace logging is off.
                        if (log.isTraceEnabled())
                            log.trace("Getting node input {}:{} Finished total: {}, Took: {}", iteration.getIteration(),
                                getProcessId(), inputs.getInputs().size(), TextHelper.endTime(startTime));
                    } else {
                        // A missing input record is not treated as an error: it is logged at debug
                        // level and null is returned without adding a message.
                        iteration.logger().debug("No input found in storage node {}:{}",
                            iteration.getId(), getProcessId());
                    }
                    return inputs;
                });
        } catch (Exception e) {
            iteration.logger().warn("Failed while filling input output for node {}:{}",
                iteration.getId(), getProcessId(), e);
            this.messages.add(
                NodeProcessorMessage.buildNodeError(
                    getIteration().getId(),
                    getExecutionNode().getProcessId(),
                    "Node getInputs Error",
                    e.getMessage(),
                    e
                )
            );
        }
        // Reached only after an exception, because the success path returns from inside the try.
        return null;
    }

    @Nullable
    private NodeOutputs<? extends AbstractData> getOutputs() {
        try {
            if (!storageRef.isOpen()) throw new GraphQLException("Storage is not opened!");

            // Unlike inputs, outputs are read directly, without executeLocked.
            NodeOutputs<?> outputs = storageRef.getInputOutputStorage()
                .getOutputs(getProcessId(), iteration.getIteration());

            if (outputs != null) {
                // An outputs record whose hasOutputs is false is returned as is, with nothing
                // initialized.
                if (outputs.hasOutputs()) {
                    long startTime = TextHelper.startTime();
                    for (NodeDataWrap<?> output : outputs.getOutputs().values()) {
                        if (output.isDataFrame()) {
                            // Any failure is wrapped a second time, so the message recorded below
                            // is the outer RuntimeException's message, which Java builds from the
                            // cause's toString.
                            try {
                                initAndGetDataFrame(output.getGenericData(DataFrame.class));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        } else if (output.isFile()) {
                            final NodeFile nodeFile = output.getGenericData(NodeFile.class);
                            nodeFile.init(this.executionDir);
                        }
                    }
                    if (log.isTraceEnabled())
                        log.trace("Getting node outputs {}:{} Finished total: {}, Took: {}", iteration.getIteration(),
                            getProcessId(), outputs.getOutputs().size(), TextHelper.endTime(startTime));
                }
            } else {
                // Missing outputs are logged at warn level but, like missing inputs, return null
                // without adding an error message.
                iteration.logger().warn("No output found in storage node {}:{}", iteration.getId(), getProcessId());
            }
            return outputs;
        } catch (Exception e) {
            iteration.logger().warn("Failed while filling input output for node {}:{}",
                iteration.getId(), getProcessId(), e);
            this.messages.add(
                NodeProcessorMessage.buildNodeError(
                    getIteration().getId(),
                    getExecutionNode().getProcessId(),
                    "Node getOutputs Error",
                    e.getMessage(),
                    e
                )
            );
        }
        return null;
    }

    @NotNull
    private List<NodePropertyValue> initProperties() {
        try {
            if (!storageRef.isOpen()) throw new GraphQLException("Storage is not opened!");
            final PropertiesStorage propsStore = storageRef.getPropStore();
            // Copies the returned values into a new list so it can be sorted without touching the
            // store's collection.
            List<NodePropertyValue> properties = new ArrayList<>(
                propsStore
                    .getNodeProperties(iteration.getIteration(), getProcessId(), true)
                    .values()
            );
            // Ascending by last store update, oldest first: stamps 30, 10, 20 become 10, 20, 30.
            properties.sort(Comparator.comparingLong(NodePropertyValue::getLastStoreUpdate));
            return properties;
        } catch (Exception e) {
            iteration.logger().warn("Failed while getting properties for node {}:{}",
                iteration.getId(), getProcessId(), e);
            this.messages.add(
                NodeProcessorMessage.buildNodeError(
                    getIteration().getId(),
                    getExecutionNode().getProcessId(),
                    "Node getProperties Error",
                    e.getMessage(),
                    e
                )
            );
        }
        // Returns an empty list rather than null on failure, keeping the NotNull contract.
        return new ArrayList<>();
    }

    @Nullable
    private LogResults getLogs() {
        try {
            final String nodeId = executionNode.getProcessId();
            List<String> lines;
            // Trigger logs are looked up by the transaction id in the node's state; other nodes
            // use the node's own iteration and process id.
            if (executionNode.isTrigger()) {
                lines = storageRef
                    .getLoggingStorage()
                    .getTriggerLogs(
                        nodeId, executionNode.getState().getTransactionId());
            } else {
                lines = storageRef
                    .getLoggingStorage()
                    .getNodeLogs(executionNode.getIteration(), nodeId);
            }
            return new LogResults(lines, 0L, 0L);
        } catch (Exception e) {
            iteration.logger().error("Failed to load logs for node {}:{}",
                iteration.getId(), getProcessId(), e);
            messages.add(
                NodeProcessorMessage.buildNodeError(
                    getIteration().getId(),
                    getExecutionNode().getProcessId(),
                    "Node getLogs Error",
                    e.getMessage(),
                    e
                )
            );
        }
        // Null on failure, after the error is logged at error level and recorded in messages.
        return null;
    }

    public String timeTook() {
        return getExecutionNode().timeTook();
    }

    public WorkFlowExecutionIteration getIteration() {
        return iteration;
    }

    public WorkFlowExecutionNode getExecutionNode() {
        return executionNode;
    }

    /**
     * Returns the live collection, including any error entries added during construction.
     */
    public Collection<NodeProcessorMessage> getMessages() {
        return messages;
    }

    public DataFrameFilterInput getFilter() {
        return filter;
    }

    public ExecutionStorage getStorageRef() {
        return storageRef;
    }

    /**
     * Never null, since the constructor always assigns it, but its list is empty when both inputs
     * and outputs failed to load.
     */
    public NodeListData getData() {
        return data;
    }

    public List<NodePropertyValue> getProperties() {
        return properties;
    }

    public String getExecutionDir() {
        return executionDir;
    }

    public boolean isRequiredPreFill() {
        return requiredPreFill;
    }
}
