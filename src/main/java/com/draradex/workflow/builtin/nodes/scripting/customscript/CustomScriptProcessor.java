/*
 * Runs a user script for each input item and turns the value it returns into this node's output.
 * execute hands the configured code to the context's script evaluator, then branches on the
 * runtime type of the result. A String is treated as an error message, and a Boolean decides
 * whether the input passes through unchanged. A File becomes a new file item and a Tablesaw Table
 * becomes a new DataFrame item, but only when the input item is of the same kind; otherwise the
 * node fails.
 */
package com.draradex.workflow.builtin.nodes.scripting.customscript;

import com.google.common.collect.ImmutableMap;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.exceptions.WorkflowNodeNoOutputsException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorSingleInput;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.Any;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.DataFrame;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

import tech.tablesaw.api.Table;

/**
 * The node exposes one Any input and one Any output, and whatever execute sends goes out on the
 * output named True.
 */
@SuppressWarnings("unused")
@NodeProcessor(
    id = "CustomScript",
    category = NodeCategory.DATATRANSFORM,
    ports = {
        @NodeProcessorPort(
            direction = NodePortDirection.INPUT,
            name = "Input",
            title = "Any Input",
            portClass = Any.class
        ),
        @NodeProcessorPort(
            direction = NodePortDirection.OUTPUT,
            name = "True",
            title = "Output if the condition = true",
            portClass = Any.class
        ),
    },
    properties = {
        @NodeProcessorProperty(
            id = "CUSTOM_SCRIPT_FILE",
            description = "",
            dataType = FlowDataType.JsonNode
        ),
    }
)

public class CustomScriptProcessor
    extends NodeProcessorSingleInput<Any, Any, CustomScriptConfigs, EmptyConnectionData> {

    @NotNull
    public static CustomScriptProcessor create(ProcessorContext context) {
        return new CustomScriptProcessor(context);
    }

    public CustomScriptProcessor(ProcessorContext context) {
        super(context);
    }

    // Nothing is prepared here; the script code is read from getConfigs() each time execute runs.
    @Override
    public void init(CustomScriptConfigs configurations) {

    }

    // No checks are made, so a mismatch between the input kind and the script result only shows up
    // as an exception in execute.
    @Override
    public void validate(NodeInputs<Any> input) throws WorkFlowDataInvalidException {

    }

    @Override
    public void execute(NodeDataWrap<Any> input, @NotNull OutputDispatcher<Any> out) throws Exception {

        // The script gets this run's transaction id plus an empty immutable map and a fresh empty
        // HashMap. What it returns decides the branch below, and a result of any other type, or
        // null, matches none of them and sends nothing.
        final var scriptResult = context.evalScript(this.transactionId(), this.getConfigs().getData().getCode(), ImmutableMap.of(), new HashMap<>());
        if (scriptResult instanceof String) {
            // A String result is read as the script's error text and stops the node with no
            // outputs.
            throw new WorkflowNodeNoOutputsException("Script response with error: " + scriptResult);
        }
        else if (scriptResult instanceof Boolean) {
            if ((Boolean) scriptResult) {
                this.logger().info("Passing the same input to the output, since we got a true.");
                // The original input wrapper is forwarded as it is, without building a new data
                // instance.
                out.send(input);
            }
            else {
                // A false result leaves the output empty and records a note in the node's
                // information log instead.
                this.addInformation("CustomScriptProcessor", "Returned: False, skipping execution");
            }
        }
        else if (scriptResult instanceof java.io.File) {
            // A returned file can only replace a file input; for example, a DataFrame input with a
            // File result falls through to the exception below.
            if (input.isFile()) {
                File createdFile = (File)scriptResult;
                NodeDataWrap<Any> newCreatedFile = out.newDataInstance(NodeFile.class);
                // The new NodeFile is loaded from the returned file and keeps that file's own
                // name.
                newCreatedFile.getGenericData(NodeFile.class).loadFile(this, newCreatedFile, createdFile, createdFile.getName(), false);
                out.send(newCreatedFile);
            } else {
                throw new InputDataInstanceException(new IOException("You have returned a file but this node doesn't output a file!"));
            }
        }
        else if (scriptResult instanceof Table) {
            if (input.isDataFrame()) {
                DataFrame inputDataFrame = input.getGenericData(DataFrame.class);
                NodeDataWrap<Any> newDataFrame = out.newDataInstance(DataFrame.class);

                Table table = (Table) scriptResult;
                // The table is renamed to the new wrapper's id, so the stored frame and its
                // wrapper share one name.
                table.setName(newDataFrame.getId());
                DataFrame dataFrame = newDataFrame.getGenericData(DataFrame.class);
                // The id is copied from the wrapper before initFromTable builds the frame from the
                // table, using the input frame, this node's id and the node revision as context.
                dataFrame.updateUuidFromData(newDataFrame);
                dataFrame.initFromTable(context, inputDataFrame, table, getId(), getId(), context.getNode().getRevision());

                out.send(newDataFrame);
            } else {
                throw new InputDataInstanceException(new IOException("You have returned a table but this node doesn't output a table!"));
            }

        }
    }

    @Override
    public void onAbort(StopEvent event) {

    }

}
