package com.draradex.workflow.engine.dag.task;

import com.draradex.workflow.engine.core.processor.ShouldExecuteResult;

import java.time.Duration;

import lombok.Getter;
import lombok.Setter;

/**
 * One unit of work of the DAG, run by {@link com.draradex.workflow.engine.dag.DefaultExecutor}:
 * first {@link #shouldExecute(ExecutionResults)} with the results of its direct parents, then,
 * when that says so, {@link #execute(ShouldExecuteResult)}.
 */
@Getter
@Setter
public abstract class Task<T, R> {

    /**
     * Set through the Lombok setter; the class itself gives it no value.
     */
    private T id;

    /**
     * Set by the task when it failed in a way that must stop the run: under
     * {@link com.draradex.workflow.engine.dag.ExecutionConfig#TERMINATING} an errored task with this
     * flag set stops the executor from starting any further task.
     */
    private boolean considerExecutionError;

    /**
     * The longest time {@link #execute(ShouldExecuteResult)} may take; null means no limit.
     */
    public Duration getTimeout() {
        // The default has no limit; a subclass overrides this to bound its run.
        return null;
    }

    /**
     * Decides whether and how the task runs. parentResults holds one result per direct parent that
     * took part in the run; it is empty for a task without parents.
     */
    public abstract ShouldExecuteResult shouldExecute(ExecutionResults<T, R> parentResults);

    /**
     * Runs only after shouldExecute allowed it, and gets that decision as its argument.
     */
    public abstract R execute(ShouldExecuteResult shouldExecuteResult);
}
