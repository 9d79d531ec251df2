/*
 * Fetches a file from the online client of the user who runs the workflow and emits it as a node
 * file. The node takes no real input. execute looks up the user's online client, asks
 * ClientGetFile to copy the configured path into the workflow's working folder, and then loads
 * that local copy into a new output wrapper. The file content is read only when the configuration
 * asks for it, and an offline client stops the node with an exception before any transfer.
 */
package com.draradex.workflow.builtin.nodes.files.fileread.b2wsclient;

import com.draradex.core.exceptions.ClientOfflineException;
import com.draradex.noms.app.helpers.NOMSFile;
import com.draradex.noms.websocket.cmds.ClientGetFile;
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

import models.users.User;
import models.users.UserClient;

import org.jetbrains.annotations.NotNull;

@NodeProcessor(
    id = "B2WSClientFileRead",
    IdUnderscore = "B2WS_CLIENT_FILE_READ",
    category = NodeCategory.DATASOURCE,
    ports = {
        @NodeProcessorPort(
            name = "OutputFile",
            title = "Uploaded Output file",
            direction = NodePortDirection.OUTPUT,
            portClass = NodeFile.class
        ),
    },
    properties = {
        @NodeProcessorProperty(
            id = "CLIENT_FILE_READER_FILE",
            description = "",
            dataType = FlowDataType.JsonNode
        ),
        @NodeProcessorProperty(
            id = "CLIENT_FILE_READER_CONTENT",
            description = "",
            dataType = FlowDataType.String
        )
    }
)
@SuppressWarnings("unused")
public class B2WSClientFileReadProcessor
  extends NodeProcessorSingleInput<EmptyData, NodeFile, B2WSClientFileReadConfigs, EmptyConnectionData> {

  public static @NotNull B2WSClientFileReadProcessor create(ProcessorContext context) {
    return new B2WSClientFileReadProcessor(context);
  }

  public B2WSClientFileReadProcessor(ProcessorContext context) {
    super(context);
  }


  @Override
  public void init(B2WSClientFileReadConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> input) throws WorkFlowDataInvalidException {

  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, @NotNull OutputDispatcher<NodeFile> out) throws Exception {
    User user = context.executedBy();

    // A null client means this user has no connected client, and the check must run before getFile
    // because onlineClient is passed to it.
    UserClient onlineClient = user.getOnlineClient();
    if (onlineClient == null)
      throw new ClientOfflineException("Cannot Get file from client, client for user " +
        user.getUsername() + " is offline!", user.getUsername(), 0);

    ClientGetFile clientGetFile = new ClientGetFile();
    // The configured path is used as it stands, without the expression evaluation that the server
    // reader applies. The returned NOMSFile supplies the local path and name used below.
    NOMSFile nomsFile = clientGetFile.getFile(
        "Unknown",
        getConfigs().getData().getFilePath(),
        onlineClient,
        context.getWorkingDir(),
        logger());

    NodeDataWrap<NodeFile> clientFile = out.newDataInstance();
    // loadFile receives the wrapper as well as its data, plus the local copy's path and name, and
    // the final flag decides whether the content is read too.
    clientFile.getData().loadFile(
        this,
        clientFile,
        nomsFile.getFullPath(),
        nomsFile.getFileName(),
        getConfigs().getData().isReadFileContent()
    );

    // Each run sends exactly one file downstream.
    out.send(clientFile);
  }

  @Override
  public void onAbort(StopEvent event) {

  }
}
