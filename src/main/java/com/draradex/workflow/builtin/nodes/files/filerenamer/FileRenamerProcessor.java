/*
 * Renames a file as it passes through the workflow. execute loads the incoming NodeFile's file and
 * original name into a new output instance without reading content, then evaluates the configured
 * new name as an expression. It checks that the name parses as a path, renames the output data,
 * optionally with a new extension, and sends it. validate delegates to the incoming NodeFile's own
 * check.
 */
package com.draradex.workflow.builtin.nodes.files.filerenamer;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.nio.file.InvalidPathException;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

@NodeProcessor(
        id = "FileRenamer",
        category = NodeCategory.CONVERTER,
        properties = {
                @NodeProcessorProperty(id = "FILE_RENAMER_FILE", description = "", dataType = FlowDataType.JsonNode)
        },
        ports = {
                @NodeProcessorPort(direction = NodePortDirection.INPUT, name = "InputFile", title = "Input file", portClass = NodeFile.class),
                @NodeProcessorPort(direction = NodePortDirection.OUTPUT, name = "OutputFile", title = "Output file renamed", portClass = NodeFile.class)
        }
)
public class FileRenamerProcessor extends NodeProcessorSingleInput<NodeFile, NodeFile, FileRenamerConfigs, EmptyConnectionData> {

  public static @NotNull FileRenamerProcessor create(ProcessorContext context) {
    return new FileRenamerProcessor(context);
  }

  public FileRenamerProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(FileRenamerConfigs configurations) {
  }

  @Override
  public void validate(@NotNull NodeInputs<NodeFile> input) throws WorkFlowDataInvalidException {
    // Only the first input value is checked.
    input.getFirstValue().getData().validate(getContext());
  }

  @Override
  public void execute(@NotNull NodeDataWrap<NodeFile> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {

    NodeDataWrap<NodeFile> nodeFile = out.newDataInstance();
    // A new output instance is loaded from the input's file, so renameFile below is called on the
    // output data and not on the input wrap; false skips reading the content.
    nodeFile.getData().loadFile(
            this,
            nodeFile,
            input.getData().getFile(getContext()),
            input.getData().getOriginalName(),
            false
    );

    //Rename file...
    String newFileName = context.evalExpression(getConfigs().getData().getNewName());
    // Stays null unless changeExtension is set, so newFileExtension is ignored when the flag is
    // off.
    String newExtension = null;
    if (getConfigs().getData().isChangeExtension()) {
      newExtension = getConfigs().getData().getNewFileExtension();
    }
    // Any failure from the parse, including the NullPointerException that Paths.get throws for a
    // null name, is rethrown as InvalidPathException carrying the name, so renameFile is never
    // reached with a name the file system cannot parse. The check only tests whether the name
    // parses: a name such as "a/b.txt" still passes.
    try {
      validateStringFilenameUsingNIO2(newFileName);
    } catch (Exception e) {
      throw new InvalidPathException(newFileName, "The renamed file name is not valid file system path");
    }

    nodeFile.getData().renameFile(getContext(), newFileName, newExtension);
    out.send(nodeFile);

  }

  @Override
  public void onAbort(StopEvent event) {

  }

  // Throws if the name cannot be parsed as a path on this file system.
  private void validateStringFilenameUsingNIO2(String filename) {
    Paths.get(filename);
  }
}
