/*
 * Acts as a data source that runs a configured script and emits the file it returns. It takes no
 * real input; execute passes the configured code to the context's script evaluator and inspects
 * the result. A String result is treated as an error, and a File is loaded into a new NodeFile and
 * sent. Any other type stops the node with an error naming the returned class.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourcefile;

import com.google.common.collect.ImmutableMap;
import com.draradex.workflow.engine.core.events.StopEvent;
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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.io.File;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Only an output port is declared, typed NodeFile, which matches the EmptyData input and NodeFile
 * output in the class's type parameters.
 */
@SuppressWarnings("unused")
@NodeProcessor(
    id = "ScriptSourceFile",
    category = NodeCategory.DATASOURCE,
    ports = {
        @NodeProcessorPort(
            direction = NodePortDirection.OUTPUT,
            name = "True",
            title = "Output NodeFile",
            portClass = NodeFile.class
        ),
    },
    properties = {
        @NodeProcessorProperty(
            id = "SCRIPT_SOURCE_FILE_FILE",
            description = "",
            dataType = FlowDataType.JsonNode
        ),
    }
)

public class ScriptSourceFileProcessor
    extends NodeProcessorSingleInput<EmptyData, NodeFile, ScriptSourceFileConfigs, EmptyConnectionData> {

    @NotNull
    public static ScriptSourceFileProcessor create(ProcessorContext context) {
        return new ScriptSourceFileProcessor(context);
    }

    public ScriptSourceFileProcessor(ProcessorContext context) {
        super(context);
    }

    // No setup is done here; the code is read from getConfigs() on each execute.
    @Override
    public void init(ScriptSourceFileConfigs configurations) {}

    @Override
    public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {}

    @Override
    public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {
        // The call passes this run's transaction id, the configured code, an empty immutable map
        // and a fresh empty HashMap.
        final var scriptResult = context
            .evalScript(this.transactionId(), this.getConfigs().getData().getCode(), ImmutableMap.of(), new HashMap<>());
        if (scriptResult instanceof String) {
            // A String result is read as the script's error message.
            throw new WorkflowNodeNoOutputsException("Script response with error: " + scriptResult);
        }
        else if (scriptResult instanceof java.io.File) {
            File createdFile = (File)scriptResult;
            // Because the dispatcher is typed to NodeFile, the new wrapper's data is reached with
            // getData() instead of getGenericData with a class argument.
            NodeDataWrap<NodeFile> newCreatedFile = out.<NodeFile>newDataInstance(NodeFile.class);
            newCreatedFile.getData().loadFile(this, newCreatedFile, createdFile, createdFile.getName(), false);
            out.send(newCreatedFile);
        } else {
            // Any other result type is rejected, and the message includes its class to show what
            // the script returned.
            throw new WorkflowNodeNoOutputsException("Script response with type " + scriptResult.getClass() + ", it should return File object error: " + scriptResult);
        }
    }
    @Override
    public void onAbort(StopEvent event) {

    }

}
