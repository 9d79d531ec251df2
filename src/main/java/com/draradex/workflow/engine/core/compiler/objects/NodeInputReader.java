/*
 * Gives a running node's script read access to the outputs of the nodes before it, as a JSON
 * object, a paged Tablesaw table, a row count or a file. Reads fetch the node's inputs for this
 * iteration from the execution storage. They take either the first input or one chosen by
 * position. The index-free methods, apart from the deprecated table reader, reject more than one
 * input, so a node fed by several must use the index forms. Failures are logged on the execution's
 * logger with iteration and node id, then rethrown unchanged.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.storage.ExecutionStorage;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataObject;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;
import com.draradex.workflow.graphql.models.execution.DataFrameFilterInput;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;

import lombok.Getter;
import lombok.ToString;

import models.workflow.executions.WorkFlowExecution;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

@SuppressWarnings("unused")
@Getter
@ToString
public class NodeInputReader {
    private final ExecutionStorage storage;
    private final WorkFlowExecution execution;
    private final long iteration;
    private final String nodeId;

    public NodeInputReader(ExecutionStorage storage, WorkFlowExecution execution, long iteration, String nodeId) {
        this.storage = storage;
        this.execution = execution;
        this.iteration = iteration;
        this.nodeId = nodeId;
    }

    /**
     * Rejects a null or empty nodeId, which marks a reader used outside a node. It throws
     * IOException so callers deal with a single checked exception type.
     */
    private void validate() throws IOException {
        if (nodeId == null || nodeId.isEmpty()) {
            throw new IOException("The NodeInput can't be used outside a node context");
        }
    }

    @NotNull
    private NodeInputs<AbstractData> getInputs(boolean checkInputCount) throws IOException {
        NodeInputs<AbstractData> inputs = storage.getInputOutputStorage().getInputs(this.nodeId, this.iteration);
        if (inputs == null) {
            throw new IOException("No inputs available from the previous node(s), make sure the previous nodes are executed and succeeded.");
        }

        if (checkInputCount && inputs.inputsCount() > 1) {
            throw new IOException("The input count is " + inputs.inputsCount() + " to read input by index use inputAsFileIndex(index: Integer)");
        }
        return inputs;
    }

    /**
     * Reads the single input and returns its JSON payload. getGenericData with DataObject.class
     * selects the typed view of the wrapped input.
     */
    public JsonNode inputAsDataObject() throws IOException {
        try {
            this.validate();
            DataObject dataObject = this.getInputs(true)
                    .getFirstValue()
                    .getGenericData(DataObject.class);
            return dataObject.getData();

        } catch (Exception e) {
            this.execution.logger().error("Failed to get dataObject for {}:{}", this.iteration, this.nodeId, e);
            throw e;
        }
    }

    @NotNull
    private Table _inputAsDataFrameIndex(boolean checkInputCount, int index, int page, int limit) throws IOException {
        try {
            this.validate();

            NodeInputs<AbstractData> inputs = this.getInputs(checkInputCount);

            DataFrame dataFrame;
            if (index == -1) {
                dataFrame = inputs.getFirstValue()
                        .getGenericData(DataFrame.class);
            } else {
                dataFrame = inputs
                        .getGenericList()
                        .get(index)
                        .getGenericData(DataFrame.class);

            }

            DataFrameFilterInput filter = new DataFrameFilterInput();
            filter.setPage(page);
            filter.setLimit(limit);
            return dataFrame.getTableByFilter(this.storage, this.iteration, filter);

        } catch (Exception e) {
            this.execution.logger().error("Failed to get dataFrame table for {}:{}", this.iteration, this.nodeId, e);
            throw e;
        }
    }

    /**
     * Uses the same input selection as the table reader but returns the DataFrame's row count
     * instead of a table.
     */
    private int _inputAsDataFrameTotalRows(int index) throws IOException {
        try {
            this.validate();

            // The count check only runs when no index is given, so more than one input throws
            // only when reading the first input.
            NodeInputs<AbstractData> inputs = this.getInputs(index == -1);

            DataFrame dataFrame;
            if (index == -1) {
                dataFrame = inputs.getFirstValue()
                        .getGenericData(DataFrame.class);
            } else {
                dataFrame = inputs
                        .getGenericList()
                        .get(index)
                        .getGenericData(DataFrame.class);

            }

            return dataFrame.getTableRowCount();

        } catch (Exception e) {
            this.execution.logger().error("Failed to get dataFrame table for {}:{}", this.iteration, this.nodeId, e);
            throw e;
        }
    }

    public int inputAsDataFrameTotalRows() throws IOException {
        return this._inputAsDataFrameTotalRows(-1);
    }

    public int inputAsDataFrameByIndexTotalRows(int index) throws IOException {
        return this._inputAsDataFrameTotalRows(index);
    }

    /**
     * Pages through the node's only input and fails if the node has more than one.
     */
    public Table inputAsDataFrame(int page, int limit) throws IOException, ExecutionException {
        return this._inputAsDataFrameIndex(true, -1, page, limit);
    }

    /**
     * Skips the count check, so any one of several inputs can be read by position.
     */
    public Table inputAsDataFrameIndex(int index, int page, int limit) throws IOException {
        return this._inputAsDataFrameIndex(false, index, page, limit);
    }

    @Deprecated
    public Table inputAsDataFrame() throws IOException {
        execution.logger().warn("This function is deprecated use: inputAsDataFrame(page, limit), this one will output a max of 10000 rows");
        return this._inputAsDataFrameIndex(
                false,
                -1,
                1, 10000);
    }

    /**
     * Uses the same -1 or position selection as the table readers, then resolves the stored
     * NodeFile against the execution's working directory.
     */
    private File _inputAsFileIndex(boolean checkInputCount, int index) throws IOException {
        try {
            NodeInputs<AbstractData> inputs = this.getInputs(checkInputCount);

            NodeFile nodeFile;
            if (index == -1) {
                nodeFile = inputs.getFirstValue()
                        .getGenericData(NodeFile.class);
            } else {
                nodeFile = inputs
                        .getGenericList()
                        .get(index)
                        .getGenericData(NodeFile.class);
            }

            return nodeFile.getFile(this.execution.getWorkingDir());

        } catch (Exception e) {
            this.execution.logger().error("Failed to get file for {}:{}", this.iteration, this.nodeId, e);
            throw e;
        }
    }

    public File inputAsFile() throws IOException {
        return this._inputAsFileIndex(true, -1);
    }

    public File inputAsFileIndex(int index) throws IOException {
        return this._inputAsFileIndex(false, index);
    }

}
