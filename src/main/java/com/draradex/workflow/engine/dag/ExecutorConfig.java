package com.draradex.workflow.engine.dag;

import com.draradex.workflow.engine.dag.graph.DefaultDag;
import com.draradex.workflow.engine.dag.task.TaskProvider;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Getter;

import org.slf4j.Logger;

/**
 * Everything {@link DefaultExecutor} needs for one run. Only stores the references: the provider
 * and the listener may still be under construction when this is built.
 */
@Getter
public class ExecutorConfig<T, R> {

    /**
     * Held by reference, because each execute reads the graph's nodes when it begins, so changes
     * made before then take effect.
     */
    private final DefaultDag<T, R> dag;
    /**
     * Runs the tasks.
     */
    private final Executor nodesExecutor;
    /**
     * Runs the per-task timeout checks; shared with other users, so its actions stay short.
     */
    private final ScheduledExecutorService timeoutExecutor;
    /**
     * The executor reads the provider and the listener only during execute, so they need to be
     * complete only by then.
     */
    private final TaskProvider<T, R> provider;
    private final ExecutionListener<T, R> listener;

    /**
     * @param logger not used: the executor logs to the logger given to its own constructor
     */
    public ExecutorConfig(final Logger logger,
            final DefaultDag<T, R> dag,
            final Executor nodesExecutor,
            final ScheduledExecutorService timeoutExecutor,
            final TaskProvider<T, R> provider,
            final ExecutionListener<T, R> listener) {
        this.dag = dag;
        this.nodesExecutor = nodesExecutor;
        this.timeoutExecutor = timeoutExecutor;
        this.provider = provider;
        this.listener = listener;
    }
}
