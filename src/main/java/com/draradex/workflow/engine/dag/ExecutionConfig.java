package com.draradex.workflow.engine.dag;

/**
 * How {@link DefaultExecutor#execute(ExecutionConfig)} reacts to a failed task.
 */
public enum ExecutionConfig {
    /**
     * After a task errors and considers its error (see
     * {@link com.draradex.workflow.engine.dag.task.Task#isConsiderExecutionError()}), or fails in
     * the executor itself (no free slot, timeout), no further task is started; tasks already
     * running finish and the tasks never started are reported as cancelled.
     */
    TERMINATING
}
