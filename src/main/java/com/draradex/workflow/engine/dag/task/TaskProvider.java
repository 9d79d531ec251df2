package com.draradex.workflow.engine.dag.task;

/**
 * Supplies the task behind each node id of the DAG.
 */
public interface TaskProvider<T, R> {

    /**
     * The task of a node, or null when the node is not a valid task.
     */
    Task<T, R> provideTask(T id);

    /**
     * False for a node that does not take part in the run: the executor neither runs nor reports it,
     * and its children run as if it were not there.
     */
    boolean isValidTask(T id);

    boolean isTriggerTask(T id);
}
