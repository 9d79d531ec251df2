/*
 * Reads one file from the server's file system and emits it as a node file. The configured path is
 * evaluated as an expression first. If it contains '*', getFolderStream uses its last segment as a
 * glob over the parent folder, and execute takes the first match and warns which file it chose;
 * otherwise the path is opened directly. readFile then loads the chosen file into a new output
 * wrapper and reads its content only when the configuration asks for it.
 */
package com.draradex.workflow.builtin.nodes.files.fileread.server;

import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.exceptions.WorkflowNodeNoOutputsException;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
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
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

@NodeProcessor(
    id = "ServerFileRead",
    category = NodeCategory.DATASOURCE,
    triggerType = NodeTriggerType.NONE,
    ports = {
        @NodeProcessorPort(
            name = "OutputFile",
            title = "Output file that been read",
            direction = NodePortDirection.OUTPUT,
            portClass = NodeFile.class
        ),
    },
    properties = {
        @NodeProcessorProperty(
            id = "FILE_READER_FILE",
            description = "File information that been read",
            dataType = FlowDataType.JsonNode
        ),
        @NodeProcessorProperty(
            id = "FILE_READER_CONTENT",
            description = "The file content inside a property",
            dataType = FlowDataType.String
        )
    }
)
@SuppressWarnings("unused")
public class ServerFileReadProcessor
extends NodeProcessorSingleInput<EmptyData, NodeFile, ServerFileReadConfigs, EmptyConnectionData> {

  public static @NotNull ServerFileReadProcessor create(ProcessorContext context) {
    return new ServerFileReadProcessor(context);
  }

  public ServerFileReadProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(ServerFileReadConfigs configurations) {
  }


  // Lists the files in the parent folder that match the file name pattern.
  private @NotNull List<File> getFolderStream() throws IOException, ExecutionException {
    List<File> files = new ArrayList<>();
    File filePath = new File(getFilePath());
    // A path with no parent folder, for example a bare file name such as "*.csv", uses the working folder.
    Path dir = filePath.getAbsoluteFile().getParentFile().toPath();

    try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, filePath.getName())) {
      stream.forEach((it) -> files.add(it.toFile()));
    }
    return files;
  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

  }

  // The expression is evaluated again on every call, so one execute run evaluates it several
  // times.
  private String getFilePath() throws ExecutionException {
    return context.evalExpression(getConfigs().getData().getFilePath());
  }

  private boolean hasRegEx() throws ExecutionException {
    // Only '*' turns on folder matching, so a path containing just '?' or brackets is opened as a
    // literal file name.
    return getFilePath().contains("*");
  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {
    File processFile;
    String filePath = getFilePath();
    if (hasRegEx()) {
      List<File> files = getFolderStream();
      if (files.isEmpty()) {
        throw new WorkflowNodeNoOutputsException("File path has reg expressions, and the folder with this filter is empty: " + getFilePath());
      }

      // DirectoryStream gives no ordering guarantee, so the first file is whichever the listing
      // returns first, and all other matches are ignored.
      processFile = files.get(0);
      addWarning("RegExpression Found",
          "You are running manually with regex '" + filePath + "', We processed the first file found which is: '" + processFile.getAbsolutePath() + "'");
    } else {
      // No existence check happens here; the file is handed straight to loadFile.
      processFile = new File(filePath);
    }

    NodeDataWrap<NodeFile> nodeFile = readFile(processFile, out.newDataInstance());
    out.send(nodeFile);

  }

  // Fills the wrapper it is given in place and returns that same wrapper, so execute can send it
  // directly.
  private @NotNull NodeDataWrap<NodeFile> readFile(File file, @NotNull NodeDataWrap<NodeFile> nodeFile) throws Exception {
    nodeFile.getData().loadFile(
        this,
        nodeFile,
        file,
        file.getName(),
        getConfigs().getData().isReadFileContent()
    );

    return nodeFile;
  }

  @Override
  public void onAbort(StopEvent event) {

  }
}
