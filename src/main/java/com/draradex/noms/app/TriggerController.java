/*
 * Finds the running execution for a workflow and environment, then its active trigger processor
 * for the node id. The request goes to that processor as an HttpFlowInput carrying the full path
 * and the FormFactory. The outcome of the returned future becomes the HTTP response: 404 when
 * nothing is running, 500 on failure, JSON otherwise.
 */
package com.draradex.noms.app;

import com.draradex.workflow.engine.core.exceptions.ExecutionNotFoundException;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.manager.executors.IterationsProcessingContext;
import com.draradex.workflow.engine.core.models.node.trigger.HttpFlowInput;
import com.draradex.workflow.engine.core.processor.interfaces.NodeProcessorTrigger;
import com.draradex.workflow.engine.helpers.JsonHelper;
import models.workflow.builder.WorkFlowEnvironment;
import play.data.FormFactory;
import play.libs.concurrent.HttpExecution;
import play.mvc.Controller;
import play.mvc.Http;
import play.mvc.Result;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * GET|POST /trigger/:workflowId/:env/:nodeId(/*rest): hands the request to the started trigger's fireTrigger.
 */
@Singleton
public class TriggerController extends Controller {

    private final WorkFlowFactory workFlowFactory;
    private final FormFactory formFactory;
    /**
     * Each request wraps this executor with HttpExecution.fromThread, so the trigger's work runs
     * on it with the calling thread's context.
     */
    private final IterationsProcessingContext ec;

    @Inject
    public TriggerController(WorkFlowFactory workFlowFactory, FormFactory formFactory, IterationsProcessingContext ec) {
        this.workFlowFactory = workFlowFactory;
        this.formFactory = formFactory;
        this.ec = ec;
    }

    /** nodePath is the node id, optionally followed by "/" and the rest of the path. */
    public CompletionStage<Result> fire(Http.Request request, String workflowId, String env, String nodePath) {
        // For nodePath "n1/api/orders", nodeId is "n1". The rest of the path survives only in
        // request.path(), which goes into the input whole.
        String nodeId = nodePath.split("/", 2)[0];
        NodeProcessorTrigger<?, ?> processor;
        try {
            WorkFlowExecutionManager manager =
                workFlowFactory.get(Long.valueOf(workflowId), WorkFlowEnvironment.valueOf(env));
            processor = manager.getTriggersPool().getActiveProcessor(nodeId);
        } catch (ExecutionNotFoundException | IllegalArgumentException e) {
            return CompletableFuture.completedFuture(notFound("No running execution: " + e.getMessage()));
        }
        if (processor == null) {
            return CompletableFuture.completedFuture(notFound("The trigger " + nodeId + " is not started"));
        }
        HttpFlowInput input = HttpFlowInput.builder().req(request).formFactory(formFactory)
            .path(request.path()).build();
        return processor.fireTrigger(input, HttpExecution.fromThread(ec)).handle((out, error) -> {
            if (error != null) {
                // Strips the CompletionException that the future chain adds, then one more
                // wrapping RuntimeException, so the answer carries the inner cause's message. A
                // null message is sent as "null".
                Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                if (cause instanceof RuntimeException && cause.getCause() != null) cause = cause.getCause();
                return internalServerError(String.valueOf(cause.getMessage()));
            }
            // An output object answers with the output's own status code. Without one, the answer
            // is 200 with the iterations as JSON.
            if (out.getObject() != null) {
                return status(out.getStatusCode(), JsonHelper.toJson(out.getObject()));
            }
            return ok(JsonHelper.toJson(out.getIterations()));
        });
    }
}
