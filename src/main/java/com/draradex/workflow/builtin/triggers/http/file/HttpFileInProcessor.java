/*
 * Turns each file in an incoming multipart HTTP request into its own emitted NodeFile data
 * instance for a reactive, trigger-only node. triggerProcess applies the optional logged-in check,
 * requires a multipart body with at least one file, then passes each file part to
 * processUploadedFile. That method records request headers, query string and form fields as
 * properties on a new instance. It then reduces the file name to its base name, rejects restricted
 * or disallowed extensions, copies the temporary upload into the context working directory, loads
 * it and emits it.
 */
package com.draradex.workflow.builtin.triggers.http.file;

import com.draradex.core.helpers.FileHelper;
import com.draradex.noms.app.auth.RequestUser;
import com.draradex.workflow.builtin.triggers.http.HttpNodeHelpers;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.InputDataInstanceException;
import com.draradex.workflow.engine.core.exceptions.PropertyNotFoundException;
import com.draradex.workflow.engine.core.exceptions.TriggerRunTimeException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorPort;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

import play.libs.Files;
import play.mvc.Http;

@NodeProcessor(
  id = "HttpFileIn",
  category = NodeCategory.DATASOURCE,
  triggerType = NodeTriggerType.REACTIVE,
  triggerOnly = true,
  ports = {
    @NodeProcessorPort(
      direction = NodePortDirection.OUTPUT,
      name = "OutputFile",
      title = "Http Uploaded file",
      portClass = NodeFile.class
    )
  },
  properties = {
    @NodeProcessorProperty(id = "REQUEST_CONTENT_TYPE", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_HEADERS", dataType = FlowDataType.JsonNode),
    @NodeProcessorProperty(id = "REQUEST_QUERY_STRING", dataType = FlowDataType.JsonNode),
    @NodeProcessorProperty(id = "REQUEST_SECURED", dataType = FlowDataType.Boolean),
    @NodeProcessorProperty(id = "REQUEST_VERSION", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_REMOTE_ADDRESS", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_METHOD", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_PATH", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_HOST", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "REQUEST_BODY", dataType = FlowDataType.String),
    @NodeProcessorProperty(id = "HTTP_FILE_IN_FILE", description = "", dataType = FlowDataType.JsonNode),
    @NodeProcessorProperty(id = "HTTP_FILE_IN_CONTENT", description = "", dataType = FlowDataType.JsonNode)
  }
)
public class HttpFileInProcessor extends NodeProcessorTrigger<NodeFile, HttpFileInConfigs> {

  // Checked before the configured allow-list, so these extensions are rejected even when
  // allowedExtensions is "*"; matching is an exact comparison against each comma-separated entry.
  private static String restrictedFileExtensions = "exe,class,java,dll,bat,sh";

  public static @NotNull HttpFileInProcessor create(ProcessorContext context) {
    return new HttpFileInProcessor(context);
  }

  public HttpFileInProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void onDestroy() {
  }

  @Override
  public void onStart(int revision, HttpFileInConfigs configurations) {

  }

  @Override
  public void validate(NodeInputs<EmptyData> inputs) throws WorkFlowDataInvalidException {

  }

  @Override
  public void onAbort(StopEvent event) {

  }

  // Returns null, so results reach the engine only through out.emit, once per file. Files are
  // handled in request order, and an exception on one file stops the remaining files while earlier
  // ones have already been emitted.
  @Override
  public HttpFlowTriggerOutput triggerProcess(HttpFlowInput input, @NotNull TriggerDispatcher<NodeFile, HttpFileInConfigs> out) throws Exception {
    // The user check runs only when the node configuration enables it; a null RequestUser is
    // treated as not logged in.
    if (this.getConfigs().getData().isCheckLoggedIn()) {
      if (RequestUser.of(input.getReq()) == null)
        throw new Exception("Only a logged-in user can upload files.");
    }

    var requestBody = input.getReq().body();
    // Yields null for a body that is not multipart form data, which the next check turns into an
    // error.
    Http.MultipartFormData<Files.TemporaryFile> body = requestBody.asMultipartFormData();

    if (body == null)
      throw new Exception("The request content should be sent as multipart form data.");

    List<Http.MultipartFormData.FilePart<Files.TemporaryFile>> files = body.getFiles();
    if (files.isEmpty())
      throw new Exception("No files was found in the request.");

    for (Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart : files) {
      processUploadedFile(input.getReq(), body, filePart, out);
    }

    return null;
  }


  // Builds, validates and emits one NodeFile instance for a single uploaded part; a null part is
  // silently skipped.
  private void processUploadedFile(
    Http.Request req,
    Http.MultipartFormData<Files.TemporaryFile> body,
    Http.MultipartFormData.FilePart<Files.TemporaryFile> filePart,
    @NotNull TriggerDispatcher<NodeFile, HttpFileInConfigs> out
  ) throws IOException, InputDataInstanceException, ExecutionException, PropertyNotFoundException {

    if (filePart != null) {
      // The instance is created before the name and extension checks, so a failing check throws
      // before emit and the instance is never sent downstream.
      NodeDataWrap<NodeFile> newInstance = out.newDataInstance();
      //Logs Request Headers
      HttpNodeHelpers.logRequestProperties(this, req, newInstance, true);

      //Add incoming query string as given properties
      HttpNodeHelpers.addQueriesProperties(this, req, newInstance);

      //Form
      HttpNodeHelpers.addFormProperties(this, body.asFormUrlEncoded(), newInstance);

      // Drops any client-supplied directory part, for example "..\\docs/report.pdf" becomes
      // "report.pdf", so only a base name is passed to the copy into the working directory.
      String fileName = baseFileName(filePart.getFilename());
      // "." and ".." survive the stripping unchanged and would name directories rather than a
      // file, so they are refused along with an empty name.
      if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
        throw new IOException("File " + filePart.getFilename() + " can't be uploaded, it has an invalid file name!");
      }
      String ext = FileHelper.extension(fileName);
      if (Arrays.asList(restrictedFileExtensions.split(",")).contains(ext)) {
        throw new IOException("File " + fileName + " can't be uploaded, it contains a restricted file extension!");
      }
      String allowedExtensions = this.getConfigs().getData().getAllowedExtensions();
      // "*" turns the allow-list off; otherwise the extension must equal one entry exactly, so
      // "pdf,png" accepts "scan.png" and refuses "scan.gif".
      if (!allowedExtensions.equals("*") && !Arrays.asList(allowedExtensions.split(",")).contains(ext)) {
        throw new IOException("File " + fileName + " can't be uploaded, its file extension is not allowed!");
      }

      File fileObj = FileHelper.copyFile(logger(), filePart.getRef(), context.getWorkingDir(), fileName, ext);
      // A copy of zero bytes is treated as a failed upload and stops processing of this request.
      if (fileObj.length() <= 0) {
        throw new IOException("Failed with file: " + fileName + ", 0 Bytes!");
      }

      logger().info("Processing request for file {} ...", fileName);

      //Reads the file content only if configured to
      newInstance.getData().loadFile(
        this,
        newInstance,
        fileObj,
        fileName,
        this.getConfigs().getData().isReadFileContent()
      );

      //UPSTREAM RESPONSE TO ENGINE
      out.emit(newInstance);
    }
  }

  // Returns the part after the last forward or back slash, whichever comes later. With no
  // separator lastIndexOf gives -1, so sep + 1 is 0 and the whole name is kept; a null name gives
  // "", which the caller rejects.
  private static String baseFileName(String fileName) {
    if (fileName == null) {
      return "";
    }
    int sep = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
    return fileName.substring(sep + 1);
  }

  // The node is declared triggerOnly, so the ordinary execute path is not supported and always
  // throws TriggerRunTimeException.
  @Override
  public void execute(NodeDataWrap<EmptyData> input, OutputDispatcher<NodeFile> out) throws Exception {
    throw new TriggerRunTimeException();
  }
}
