package com.draradex.workflow.engine.dag;

import com.draradex.workflow.engine.dag.task.ExecutionResult;
import com.draradex.workflow.engine.dag.task.Task;

import java.util.concurrent.Future;

/**
 * Callbacks of {@link DefaultExecutor}. For every task it reaches, the executor first calls
 * {@link #await()} on the scheduling thread (the one running execute).
 * <p>
 * When await() returns false the task is not started: only {@link #onError} is called, on the
 * scheduling thread, with a {@link java.util.concurrent.TimeoutException}.
 * <p>
 * Otherwise, unless the run was stopped meanwhile, {@link #onStart} is called with the task's
 * future on the scheduling thread. Then at most one outcome callback ({@link #onSkipped},
 * {@link #onSuccess} or {@link #onError}) follows: from the worker thread as a rule; from the
 * timeout thread when the task times out (onError with a TimeoutException, which may come after
 * onFinish); from the scheduling thread when the nodes executor refuses the task. A task cancelled
 * before it runs (by a stop, or through its future) gets no outcome callback, nor does one whose
 * body ends by throwing after its future was cancelled. {@link #onFinish} comes exactly once, from
 * the thread that ends the task (the worker, or the one that cancelled it).
 * <p>
 * Callbacks of different tasks arrive from several threads at once.
 */
public interface ExecutionListener<T, R> {

    /**
     * The task is about to be handed to the nodes executor; cancelling the future interrupts it.
     */
    void onStart(T id, Future<ExecutionResult<T, R>> future);

    /**
     * Called only when the body returned normally and no timeout was recorded first.
     */
    void onSuccess(Task<T, R> task);

    /**
     * Called from the worker when shouldExecute declined the task. No timeout can race it, because
     * none is scheduled for a skipped task.
     */
    void onSkipped(Task<T, R> task);

    /**
     * The exception is a TimeoutException for a failed await or a timeout. A Throwable from the
     * task arrives wrapped in an ExecutionException unless it already is an Exception.
     */
    void onError(Task<T, R> task, Exception exception);

    /**
     * Called exactly once for every task whose await() returned true, after its outcome callback
     * if any, except that a timeout's onError may come later.
     */
    void onFinish(Task<T, R> task);

    /**
     * Blocks until the next task may start; false means the wait failed and the task is not run.
     */
    boolean await();
}
