/*
 * Emits a file that has already been uploaded and stored, as a NodeFile on the OutputFile port.
 * The node takes no input. execute reads the NodeStoredFile from the configuration, loads its
 * StoredFile's full path and name into a new output data instance, and sends it. init, validate
 * and onAbort do nothing, so a missing upload is noticed only when execute runs.
 */
package com.draradex.workflow.builtin.nodes.files.fileuploader;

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
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import models.system.StoredFile;

import org.jetbrains.annotations.NotNull;

@NodeProcessor(
        id = "FileUploader",
        category = NodeCategory.DATASOURCE,
        properties = {
                @NodeProcessorProperty(id = "FILE_UPLOADER_FILE", description = "", dataType = FlowDataType.JsonNode),
                @NodeProcessorProperty(id = "FILE_UPLOADER_CONTENT", description = "", dataType = FlowDataType.String)
        },
        ports = @NodeProcessorPort(direction = NodePortDirection.OUTPUT, name = "OutputFile", title = "Uploaded Output file", portClass = NodeFile.class)
)
public class FileUploaderProcessor extends NodeProcessorSingleInput<EmptyData, NodeFile, FileUploaderConfigs, EmptyConnectionData> {

  public FileUploaderProcessor(ProcessorContext context) {
    super(context);
  }

  public static @NotNull FileUploaderProcessor create(ProcessorContext context) {
    return new FileUploaderProcessor(context);
  }

  @Override
  public void init(FileUploaderConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {

    NodeDataWrap<NodeFile> uploadedFile = out.newDataInstance();
    // Throws NullPointerException if no file was set in the configuration, because uploadedFile
    // defaults to null and nothing checks it earlier.
    StoredFile storedFile = getConfigs().getData().getUploadedFile().getStoredFile();
    // The full path is passed as the file location and the stored file name as its name, the same
    // argument order the other file nodes use; readFileContent decides whether the content is read
    // as well.
    uploadedFile.getData().loadFile(
            this,
            uploadedFile,
            storedFile.getFileFullPath(),
            storedFile.getFileName(),
            getConfigs().getData().isReadFileContent()
    );
    // Exactly one file is sent per execution.
    out.send(uploadedFile);
  }

  @Override
  public void onAbort(StopEvent event) {

  }

}
