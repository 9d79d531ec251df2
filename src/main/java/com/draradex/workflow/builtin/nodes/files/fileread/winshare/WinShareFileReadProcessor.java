/*
 * Copies one file from a Windows share into the workflow's working directory and emits it as a
 * NodeFile on the OutputFile port. execute first builds a WindowsShare description from the node
 * configuration and resolves the configured path through the context's expression evaluator. It
 * then fetches the file into a local path with WindowsShareEng and loads that local file into a
 * new output instance. The node takes no input data, so init and validate do nothing, and all
 * configuration is read when execute runs.
 */
package com.draradex.workflow.builtin.nodes.files.fileread.winshare;

import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.distribution.WindowsShareEng;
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

import models.reports.configs.archives.WindowsShare;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;

@NodeProcessor(
        id = "WinShareFileRead",
        category = NodeCategory.DATASOURCE,
        properties = {
                @NodeProcessorProperty(id = "WINDOWS_SHARE_FILE_READER_FILE", description = "", dataType = FlowDataType.JsonNode),
                @NodeProcessorProperty(id = "WINDOWS_SHARE_FILE_READER_CONTENT", description = "", dataType = FlowDataType.String)
        },
        ports = @NodeProcessorPort(direction = NodePortDirection.OUTPUT, name = "OutputFile", title = "Windows Shared Output file", portClass = NodeFile.class)
)
public class WinShareFileReadProcessor extends NodeProcessorSingleInput<EmptyData, NodeFile, WinShareFileReadConfigs, EmptyConnectionData> {

  public static @NotNull WinShareFileReadProcessor create(ProcessorContext context) {
    return new WinShareFileReadProcessor(context);
  }

  public WinShareFileReadProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void init(WinShareFileReadConfigs configurations) {
  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {
  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {
    WinShareFileReadConfigs config = getConfigs().getData();

    // Host, domain and credentials are copied field by field from the node configuration, while
    // the path is set only after expression evaluation.
    WindowsShare winShareConfig = new WindowsShare();
    winShareConfig.setHost(config.getHost());
    winShareConfig.setDomain(config.getDomain());
    winShareConfig.setUser(config.getUser());
    winShareConfig.setPassword(config.getPassword());

    // The configured path may hold workflow expressions, so it is evaluated on every run before it
    // is used as the share path and to derive the local name.
    String newFilePath = context.evalExpression(config.getFilePath());
    winShareConfig.setPath(newFilePath);
    // Only the last path segment is kept, and FilenameUtils accepts both / and \ as separators, so
    // "reports\daily\out.csv" gives "out.csv" and the local path becomes the working dir combined
    // with out.csv. Two share paths ending in the same name map to the same local path.
    String fileName = FilenameUtils.getName(newFilePath);
    String dstPath = FileHelper.combine(context.getWorkingDir(), fileName);
    WindowsShareEng wShare = new WindowsShareEng();
    wShare.getFile(dstPath, winShareConfig, config.getFilePath(), logger());

    NodeDataWrap<NodeFile> nodeFile = out.newDataInstance();
    // The local copy is loaded under its short name, and the readFileContent flag from the
    // configuration decides whether its content is read as well.
    nodeFile.getData().loadFile(
            this,
            nodeFile,
            dstPath,
            fileName,
            getConfigs().getData().isReadFileContent()
    );

    // Nothing is sent if the fetch or the load throws, since both run before this call.
    out.send(nodeFile);
  }

  @Override
  public void onAbort(StopEvent event) {
  }
}
