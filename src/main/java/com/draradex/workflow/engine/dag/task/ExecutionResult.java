/*
 * Immutable record of one task's outcome, built only through four static factories, one per
 * status, each filling only the fields that status uses; the is-methods let callers branch on the
 * status without comparing enum values.
 */
package com.draradex.workflow.engine.dag.task;

import lombok.Getter;
import lombok.ToString;

/**
 * The outcome of one task: SUCCESS carries the task's result, ERRORED the exception.
 */
@Getter
@ToString
public class ExecutionResult<T, R> {

    public enum Status {
        SUCCESS, ERRORED, SKIPPED, CANCELLED
    }

    private final T id;
    private final Status status;
    private final R result;
    private final Exception error;

    /**
     * Private, so a result whose status and payload do not match, such as SUCCESS with an error,
     * cannot be built outside this class.
     */
    private ExecutionResult(final T id, final Status status, final R result, final Exception error) {
        this.id = id;
        this.status = status;
        this.result = result;
        this.error = error;
    }

    public static <T, R> ExecutionResult<T, R> success(final T id, final R result) {
        return new ExecutionResult<>(id, Status.SUCCESS, result, null);
    }

    public static <T, R> ExecutionResult<T, R> errored(final T id, final Exception error) {
        return new ExecutionResult<>(id, Status.ERRORED, null, error);
    }

    /**
     * SKIPPED and CANCELLED carry only the id; getResult and getError return null for them.
     */
    public static <T, R> ExecutionResult<T, R> skipped(final T id) {
        return new ExecutionResult<>(id, Status.SKIPPED, null, null);
    }

    public static <T, R> ExecutionResult<T, R> cancelled(final T id) {
        return new ExecutionResult<>(id, Status.CANCELLED, null, null);
    }

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public boolean isErrored() {
        return status == Status.ERRORED;
    }

    public boolean isSkipped() {
        return status == Status.SKIPPED;
    }

    public boolean isCancelled() {
        return status == Status.CANCELLED;
    }
}
