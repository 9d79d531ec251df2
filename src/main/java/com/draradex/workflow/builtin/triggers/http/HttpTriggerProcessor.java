/*
 * Turns each HTTP request sent to this node's trigger URL into one workflow data instance. onStart
 * only logs and records the URL that getTriggerUrl builds from the internal base URL, workflow id,
 * environment and node id. triggerProcess optionally rejects anonymous callers, copies request
 * metadata as system properties and query parameters as plain properties, adds REQUEST_BODY_RAW
 * for POST requests when logRequest is set, and emits the instance. The annotation lists the
 * property ids this trigger can publish.
 */
package com.draradex.workflow.builtin.triggers.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.AppConfig;
import com.draradex.noms.app.auth.RequestUser;
import com.draradex.workflow.engine.core.events.StopEvent;
import com.draradex.workflow.engine.core.exceptions.TriggerRunTimeException;
import com.draradex.workflow.engine.core.exceptions.WorkFlowDataInvalidException;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowTriggerOutput;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.processor.OutputDispatcher;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.processor.TriggerDispatcher;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessor;
import com.draradex.workflow.engine.core.processor.annotations.NodeProcessorProperty;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;
import com.draradex.workflow.engine.helpers.JsonHelper;

import org.jetbrains.annotations.NotNull;

import play.data.DynamicForm;

@SuppressWarnings("unused")
@NodeProcessor(
  id = "HttpTrigger",
  category = NodeCategory.GENERAL,
  triggerType = NodeTriggerType.REACTIVE,
  triggerOnly = true,
  properties = {
    @NodeProcessorProperty(
      id = "REQUEST_CONTENT_TYPE",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_HEADERS",
      dataType = FlowDataType.JsonNode
    ),
    @NodeProcessorProperty(
      id = "REQUEST_QUERY_STRING",
      dataType = FlowDataType.JsonNode
    ),
    @NodeProcessorProperty(
      id = "REQUEST_SECURED",
      dataType = FlowDataType.Boolean
    ),
    @NodeProcessorProperty(
      id = "REQUEST_VERSION",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_REMOTE_ADDRESS",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_METHOD",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_PATH",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_HOST",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_BODY",
      dataType = FlowDataType.String
    ),
    @NodeProcessorProperty(
      id = "REQUEST_BODY_RAW",
      dataType = FlowDataType.JsonNode
    )
  }
)
public class HttpTriggerProcessor
  extends NodeProcessorTrigger<EmptyData, HttpTriggerConfigs> {

  @NotNull
  public static HttpTriggerProcessor create(ProcessorContext context) {
    return new HttpTriggerProcessor(context);
  }

  public HttpTriggerProcessor(ProcessorContext context) {
    super(context);
  }

  @Override
  public void onDestroy() {

  }

  @Override
  public void onStart(int revision, HttpTriggerConfigs configurations){
    String triggerUrl = getTriggerUrl();
    logger().info("Trigger started url: {}", triggerUrl);
    addInformation("HTTP Trigger", "Started URL: " + triggerUrl);
  }

  @Override
  public void validate(NodeInputs<EmptyData> inputs) throws WorkFlowDataInvalidException {

  }

  @Override
  public void onAbort(StopEvent event) {

  }

  @NotNull
  private String getTriggerUrl() {
    // Builds base/trigger/{workflowId}/{env}/{nodeId}; one trailing slash on the internal URL is
    // removed first, so a base of x/ gives x/trigger/W/E/N rather than x//trigger/W/E/N.
    StringBuilder sb = new StringBuilder(AppConfig.internalURL);
    if (sb.toString().endsWith("/")) sb.deleteCharAt(sb.length()-1);
    sb.append("/trigger/");
    sb.append(manager().key().getWorkFlowId());
    sb.append("/");
    sb.append(manager().key().getEnv());
    sb.append("/");
    sb.append(getId());
    return sb.toString();
  }

  @Override
  public HttpFlowTriggerOutput triggerProcess(@NotNull HttpFlowInput input, @NotNull TriggerDispatcher<EmptyData, HttpTriggerConfigs> out) throws Exception {
    // With checkLoggedIn set, a request with no RequestUser stops the trigger before any instance
    // is created or emitted.
    if (getConfigs().getData().isCheckLoggedIn() && RequestUser.of(input.getReq()) == null) {
      throw new Exception("Only a logged-in user can fire this trigger.");
    }
    NodeDataWrap<EmptyData> newInstance = out.newDataInstance();

    // Request metadata goes in as system properties while query parameters go in as plain ones, so
    // each query key becomes a property of its own.
    HttpNodeHelpers.logRequestProperties(this, input.getReq(), newInstance, true);
    HttpNodeHelpers.addQueriesProperties(this, input.getReq(), newInstance);

    //Special properties - REQUEST_BODY_RAW
    if (getConfigs().getData().isLogRequest()) {
      //Add request raw body:
      if (input.getReq().method().equals("POST")) {
        // REQUEST_BODY_RAW is added only when logRequest is on and the method is exactly POST; for
        // other methods it stays absent. A missing Content-Type becomes an empty string so the
        // contains check below needs no null test.
        String contentType = input.getReq().contentType().isPresent() ?
          input.getReq().contentType().get() : "";

        // Any type containing form-data, such as multipart/form-data, is bound through the form
        // factory and its raw field map is stored as JSON; every other type, including JSON and
        // url-encoded forms, goes through asJson and whatever that yields is stored.
        if (contentType.contains("form-data")) {
          DynamicForm postData = input.getFormFactory().form().bindFromRequest(input.getReq());
          newInstance.addProperty(
            this, "REQUEST_BODY_RAW", JsonHelper.toJson(postData.rawData()), false
          );
        } else {
          JsonNode bodyJson = input.getReq().body().asJson();
          newInstance.addProperty(
            this, "REQUEST_BODY_RAW", bodyJson, false
          );
        }
      }
    }

    // The instance is emitted once per request, and the method returns null rather than a response
    // object.
    out.emit(newInstance);
    return null;
  }

  @Override
  public void execute(NodeDataWrap<EmptyData> input, OutputDispatcher<EmptyData> out) throws Exception {
    // Trigger work happens in triggerProcess, so execute always fails with
    // TriggerRunTimeException.
    throw new TriggerRunTimeException();
  }

}
