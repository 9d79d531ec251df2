/*
 * Models a status message from workflow processing, tagged with a kind (execution, iteration,
 * trigger or node) and a severity. The static builders all call one private constructor, which
 * stamps a random UUID and the current time and turns any throwable into stack-trace text. Each
 * builder chooses which of iterationId and processId to fill, following the rules in the class
 * comment. Identity, kind, ids and time are final, while status, texts, data, tags, read flag and
 * throwable can still be set afterwards. The public constructor lets Jackson rebuild stored
 * messages.
 */
package com.draradex.workflow.engine.core.storage.models.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.core.helpers.NSystem;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.jetbrains.annotations.NotNull;

/**
 * For type Node
 * 1. iterationId is required
 * 2. processId is required
 *
 * For type Iteration
 * 1. iterationId is required
 *
 * For type Trigger
 * 1. processId is required
 * 2. executionId must be empty (null)
 *
 * For type Execution
 * 1. executionId must be empty (null)
 * 2. iterationId must be empty
 * 3. processId must be empty
 *
 */


@Getter
@ToString(of = {"uuid", "type", "iterationId", "processId", "time", "executionId", "status", "title", "message"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeProcessorMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String uuid;
    private final NodeProcessorMessageType type;
    private final String iterationId;
    private final String processId;
    private final Instant time;
    // No builder here sets this, so it stays null until a caller sets it, as the Execution and
    // Trigger rules require.
    @Setter private String executionId;
    @Setter private NodeProcessorMessageStatus status;
    @Setter private String title;
    @Setter private String message;
    @Setter private JsonNode data;
    // Starts as an empty list, but the WithData builders replace it with whatever collection they
    // receive, null included.
    @Setter private Collection<String> tags = new ArrayList<>();
    @Setter private boolean read = false;
    // Stores the stack trace as text produced by NSystem.getStackTraceAsString, not the Throwable
    // itself.
    @Setter private String throwable;

    // Jackson fills only the five final fields through this constructor and the rest through the
    // setters; unlike the private constructor, it generates no uuid or time of its own.
    @JsonCreator
    public NodeProcessorMessage(
            @JsonProperty("uuid") String uuid,
            @JsonProperty("type") NodeProcessorMessageType type,
            @JsonProperty("iterationId") String iterationId,
            @JsonProperty("processId") String processId,
            Instant time
    ) {
        this.uuid = uuid;
        this.type = type;
        this.iterationId = iterationId;
        this.processId = processId;
        this.time = time;
    }

    private NodeProcessorMessage (
            @NotNull NodeProcessorMessageType type,
            String iterationId, String processId,
            String title, String message, Throwable throwable,
            NodeProcessorMessageStatus status
    ) {
        // Each built message gets a fresh random UUID and the current time, so two messages with
        // equal text still differ.
        this.uuid = UUID.randomUUID().toString();
        this.iterationId = iterationId;
        this.processId = processId;
        this.type = type;
        this.time = Instant.now();
        this.setTitle(title);
        this.setMessage(message);
        // A null throwable leaves the throwable field null; builders that require a stack trace
        // supply one before calling.
        if (throwable != null) {
            this.setThrowable(NSystem.getStackTraceAsString(throwable));
        }
        this.status = status;
    }

    // Milliseconds since the epoch; this throws NullPointerException when time is null, which only
    // the public constructor allows.
    public long getTimestamp() {
        return this.time.toEpochMilli();
    }



    // Execution messages leave iterationId, processId and executionId null. This overload still
    // records a stack trace, built from the current call stack with the message as its text.
    public static NodeProcessorMessage buildExecutionWarning(
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Execution,
                null, null,
                title, message,
                NSystem.getCurrentStackAsException(message),
                NodeProcessorMessageStatus.WARNING
        );
    }

    // Passes the throwable through unchanged, so a null one leaves no stack trace, unlike the
    // two-argument overload.
    public static NodeProcessorMessage buildExecutionWarning(
            String title, String message, Throwable throwable
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Execution,
                null, null,
                title, message, throwable,
                NodeProcessorMessageStatus.WARNING
        );
    }

    // Because a null throwable is replaced by one from the current call stack, an ERROR execution
    // message built here gets its throwable field filled.
    public static NodeProcessorMessage buildExecutionError(
            String title, String message, Throwable throwable
    ) {
        if (throwable == null) {
            //Excution Error should have throwable, we will generate it if not available
            throwable = NSystem.getCurrentStackAsException(message);
        }

        return new NodeProcessorMessage(
                NodeProcessorMessageType.Execution,
                null, null,
                title, message, throwable,
                NodeProcessorMessageStatus.ERROR
        );
    }

    // Info messages carry no throwable.
    public static NodeProcessorMessage buildExecutionInfo(
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Execution,
                null, null,
                title, message, null,
                NodeProcessorMessageStatus.INFO
        );
    }



    // Iteration messages carry only iterationId, with processId null. Unlike the execution
    // variant, this two-argument warning attaches no stack trace.
    public static NodeProcessorMessage buildIterationWarning(
            String iterationId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Iteration,
                iterationId, null,
                title, message, null,
                NodeProcessorMessageStatus.WARNING
        );
    }

    // Passes the throwable through unchanged, so null gives a warning with no stack trace.
    public static NodeProcessorMessage buildIterationWarning(
            String iterationId,
            String title, String message,
            Throwable throwable
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Iteration,
                iterationId, null,
                title, message, throwable,
                NodeProcessorMessageStatus.WARNING
        );
    }

    public static NodeProcessorMessage buildIterationError(
            String iterationId,
            String title, String message, Throwable throwable
    ) {

        if (throwable == null) {
            //Iteration Error should have throwable, we will generate it if not available
            throwable = NSystem.getCurrentStackAsException(message);
        }

        return new NodeProcessorMessage(
                NodeProcessorMessageType.Iteration,
                iterationId, null,
                title, message, throwable,
                NodeProcessorMessageStatus.ERROR
        );
    }

    public static NodeProcessorMessage buildIterationInfo(
            String iterationId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Iteration,
                iterationId, null,
                title, message, null,
                NodeProcessorMessageStatus.INFO
        );
    }

    // Trigger messages store the trigger node id in processId and leave iterationId null, matching
    // the Trigger rules above.
    public static NodeProcessorMessage buildTriggerInfo(
            String triggerNodeId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Trigger,
                null, triggerNodeId,
                title, message, null,
                NodeProcessorMessageStatus.INFO
        );
    }

    public static NodeProcessorMessage buildTriggerWarning(
            String triggerNodeId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Trigger,
                null, triggerNodeId,
                title, message, null,
                NodeProcessorMessageStatus.WARNING
        );
    }

    public static NodeProcessorMessage buildTriggerError(
            String triggerNodeId,
            String title, String message, Throwable throwable
    ) {
        if (throwable == null) {
            //Trigger Error should have throwable, we will generate it if not available
            throwable = NSystem.getCurrentStackAsException(message);
        }

        return new NodeProcessorMessage(
                NodeProcessorMessageType.Trigger,
                null, triggerNodeId,
                title, message, throwable,
                NodeProcessorMessageStatus.ERROR
        );
    }



    // Node messages set both iterationId and processId.
    public static NodeProcessorMessage buildNodeInfo(
            String iterationId, String processId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Node,
                iterationId, processId,
                title, message, null,
                NodeProcessorMessageStatus.INFO
        );
    }

    public static NodeProcessorMessage buildNodeWarning(
            String iterationId, String processId,
            String title, String message
    ) {
        return new NodeProcessorMessage(
                NodeProcessorMessageType.Node,
                iterationId, processId,
                title, message, null,
                NodeProcessorMessageStatus.WARNING
        );
    }

    public static NodeProcessorMessage buildNodeError(
            String iterationId, String processId,
            String title, String message, Throwable throwable
    ) {
        if (throwable == null) {
            //Node Error should have throwable, we will generate it if not available
            throwable = NSystem.getCurrentStackAsException(message);
        }

        return new NodeProcessorMessage(
                NodeProcessorMessageType.Node,
                iterationId, processId,
                title, message, throwable,
                NodeProcessorMessageStatus.ERROR
        );
    }

    // Neither WithData builder generates a stack trace. The data is attached as given, and tags
    // replace the default empty list, so passing null leaves tags null.
    public static NodeProcessorMessage buildNodeWarningWithData(
            String iterationId, String processId,
            String title, String message, JsonNode data,
            Collection<String> tags
    ) {
        NodeProcessorMessage messageObject = new NodeProcessorMessage(
                NodeProcessorMessageType.Node,
                iterationId, processId,
                title, message, null,
                NodeProcessorMessageStatus.WARNING
        );
        messageObject.setData(data);
        messageObject.setTags(tags);
        return messageObject;
    }

    public static NodeProcessorMessage buildNodeErrorWithData(
            String iterationId, String processId,
            String title, String message, JsonNode data,
            Collection<String> tags
    ) {
        // This message gets ERROR status without any throwable, because no fill-in step runs here,
        // unlike buildNodeError.
        NodeProcessorMessage messageObject = new NodeProcessorMessage(
                NodeProcessorMessageType.Node,
                iterationId, processId,
                title, message, null,
                NodeProcessorMessageStatus.ERROR
        );
        messageObject.setData(data);
        messageObject.setTags(tags);
        return messageObject;
    }
}
