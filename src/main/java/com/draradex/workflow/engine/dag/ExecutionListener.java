package com.draradex.workflow.engine.dag;

import com.draradex.workflow.engine.dag.task.ExecutionResult;
import com.draradex.workflow.engine.dag.task.Task;

import java.util.concurrent.Future;

/**
 * Callbacks of {@link DefaultExecutor}. For every task it starts, the executor calls, in order:
 * {@link #await()} on the scheduling thread; when that returns true, {@link #onStart} with the
 * task's future; then, on the worker thread, one of {@link #onSkipped}, {@link #onSuccess} or
 * {@link #onError}; and last {@link #onFinish}, exactly once, whatever happened.
 * When await() returns false the task is not started: only onError is called, with a
 * {@link java.util.concurrent.TimeoutException}. Callbacks arrive from several threads at once.
 */
public interface ExecutionListener<T, R> {

    /**
     * The task is about to be handed to the nodes executor; cancelling the future interrupts it.
     */
    void onStart(T id, Future<ExecutionResult<T, R>> future);

    void onSuccess(Task<T, R> task);

    void onSkipped(Task<T, R> task);

    void onError(Task<T, R> task, Exception exception);

    /**
     * Called once for every task whose await() returned true, after its outcome.
     */
    void onFinish(Task<T, R> task);

    /**
     * Blocks until the next task may start; false means the wait failed and the task is not run.
     */
    boolean await();
}
