/*
 * Routes one of two inputs to a single output, choosing the port named in RouterConfigs.inputFrom
 * and ignoring the other. The chosen value is sent as a new data instance rather than the incoming
 * wrapper. A file is reloaded by reference without reading its content. A data frame gets a new
 * DataFrame built from the input's table, which is renamed to the new instance's id. Inputs that
 * are neither a file nor a data frame produce no output.
 */
package com.draradex.workflow.builtin.nodes.functions.router;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorMultipleInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

@NodeProcessor(
        id = "Router",
        category = NodeCategory.FUNCTIONS,
        ports = {
                @NodeProcessorPort(
                        direction = NodePortDirection.INPUT,
                        name = RouterProcessor.PORT_1,
                        title = "Any Input 1",
                        portClass = Any.class
                ),
                @NodeProcessorPort(
                        direction = NodePortDirection.INPUT,
                        name = RouterProcessor.PORT_2,
                        title = "Any Input 2",
                        portClass = Any.class
                ),
                @NodeProcessorPort(
                        direction = NodePortDirection.OUTPUT,
                        name = "Output",
                        title = "Output the selected input",
                        portClass = Any.class
                )
        })
public class RouterProcessor
        extends NodeProcessorMultipleInputs<Any, Any, RouterConfigs, EmptyConnectionData> {

    // These names are the values RouterConfigs.inputFrom must hold to select a port. The default
    // "Input1" picks the first.
    public static final String PORT_1 = "Input1";
    public static final String PORT_2 = "Input2";

    @NotNull
    public static RouterProcessor create(ProcessorContext context) {
        return new RouterProcessor(context);
    }

    // Public constructor; create wraps it for the engine.
    public RouterProcessor(ProcessorContext context) {
        super(context);
    }

    // Nothing is prepared here. The configured port is read on every execute.
    @Override
    public void init(RouterConfigs configurations) {

    }

    // There is nothing to check before execution.
    @Override
    public void validate(NodeInputs<Any> input) throws WorkFlowDataInvalidException {

    }

    /**
     * Execute the node to process the input and output the result.
     *
     * @param out Output Destination class
     */
    @Override
    public void execute(List<NodeDataWrap<Any>> inputs, @NotNull OutputDispatcher<Any> out) throws Exception {
        // Only the input arriving on the configured port is used; the other input is discarded for
        // this run.
        NodeDataWrap<Any> input = getInputByPortId(inputs, getConfigs().getData().getInputFrom());
        logger().info("Routing the data from {}", getConfigs().getData().getInputFrom());
        this.outputTheInput(input, out);
    }

    private void outputTheInput(@NotNull NodeDataWrap<Any> input, @NotNull OutputDispatcher<Any> out) throws Exception {

        // Only file and data frame inputs are forwarded. For any other kind of data, no send
        // happens.
        if (input.isFile()) {
            // The new NodeFile wraps the same File under its own name, with content reading off.
            File createdFile = input.getGenericData(NodeFile.class).getFile(context);
            NodeDataWrap<Any> newCreatedFile = out.newDataInstance(NodeFile.class);
            newCreatedFile.getGenericData(NodeFile.class).loadFile(
                            this,
                            newCreatedFile,
                            createdFile,
                            createdFile.getName(),
                            false
                    );
            out.send(newCreatedFile);
        } else if (input.isDataFrame()) {
            DataFrame inputDataFrame = input.getGenericData(DataFrame.class);
            NodeDataWrap<Any> newDataFrame = out.newDataInstance(DataFrame.class);
            Table inputDataFrameTable = inputDataFrame.getTable(context);
            // Names the table after the id of the wrapper it will be sent in, before the new
            // DataFrame is initialised from it.
            inputDataFrameTable.setName(newDataFrame.getId());
            DataFrame dataFrame = newDataFrame.getGenericData(DataFrame.class);
            // The DataFrame is first tied to the new wrapper's id. initFromTable then fills it
            // from the input frame and the renamed table, passing this node's id twice and the
            // current node revision.
            dataFrame.updateUuidFromData(newDataFrame);
            dataFrame.initFromTable(context, inputDataFrame, inputDataFrameTable, this.getId(), this.getId(), context.getNode().getRevision());
            out.send(newDataFrame);
        }
    }

    // No running work has to be stopped on abort.
    @Override
    public void onAbort(StopEvent event) {

    }

}
