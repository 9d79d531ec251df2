package com.draradex.workflow.engine.dag;

import com.draradex.workflow.engine.core.processor.ShouldExecuteResult;
import com.draradex.workflow.engine.dag.graph.Node;
import com.draradex.workflow.engine.dag.task.ExecutionResult;
import com.draradex.workflow.engine.dag.task.ExecutionResults;
import com.draradex.workflow.engine.dag.task.Task;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Runs the tasks of a {@link com.draradex.workflow.engine.dag.graph.DefaultDag} in dependency
 * order. A node is started once all its parents are done; its task gets one result per parent
 * (see {@link Task#shouldExecute(ExecutionResults)}). The scheduling happens on the thread that
 * calls {@link #execute(ExecutionConfig)}, which blocks until the run is over; the tasks run on the
 * nodes executor. The listener is called as described in {@link ExecutionListener}.
 * <p>
 * Nodes whose id is not a valid task ({@link com.draradex.workflow.engine.dag.task.TaskProvider#isValidTask})
 * take no part: they are not run, not reported, and their children run as if they were not there.
 * A skipped task does not stop its children; they decide for themselves from their parents'
 * results.
 */
public class DefaultExecutor<T, R> {

    private final Logger logger;
    private final ExecutorConfig<T, R> config;
    /**
     * Volatile, because stopExecution may come from any thread and the scheduling thread reads
     * this before each start.
     */
    private volatile boolean stopped = false;

    public DefaultExecutor(final Logger logger, final ExecutorConfig<T, R> config) {
        this.logger = logger;
        this.config = config;
    }

    /**
     * Runs the whole graph and returns the result of every valid node, in graph order. Nodes that
     * were never started, because of a stop or a terminating error, are reported as cancelled.
     *
     * @throws IllegalStateException when the graph has a cycle; nothing is run then
     */
    public ExecutionResults<T, R> execute(final ExecutionConfig executionConfig) {
        return new Execution(executionConfig).run();
    }

    /**
     * Starts no further task. Tasks already running finish (or are cancelled by their owner), then
     * {@link #execute(ExecutionConfig)} returns. Safe to call from any thread, also before execute.
     */
    public void stopExecution() {
        stopped = true;
        logger.debug("Executor stop requested, no new task will be started.");
    }

    /**
     * A task's result, and whether the executor itself failed it (timeout, not runnable); such a
     * failure stops a TERMINATING run whatever the task's own setting.
     */
    private static final class Outcome<T, R> {
        private final ExecutionResult<T, R> result;
        private final boolean executorError;

        private Outcome(final ExecutionResult<T, R> result, final boolean executorError) {
            this.result = result;
            this.executorError = executorError;
        }
    }

    /**
     * The state of one call of execute. Everything but the completion queue is only touched by the
     * scheduling thread.
     */
    private final class Execution {

        private final ExecutionConfig executionConfig;
        private final Collection<Node<T, R>> nodes = config.getDag().getNodes();
        private final Map<Node<T, R>, Integer> remainingParents = new HashMap<>();
        private final Deque<Node<T, R>> ready = new ArrayDeque<>();
        private final Map<T, ExecutionResult<T, R>> done = new HashMap<>();
        private final BlockingQueue<TaskRun> completions = new LinkedBlockingQueue<>();
        /**
         * Counts TaskRuns handed out that have not yet come back through completions; the loop
         * only ends at 0.
         */
        private int inFlight = 0;
        private boolean terminated = false;
        private boolean interrupted = false;

        private Execution(final ExecutionConfig executionConfig) {
            this.executionConfig = executionConfig;
        }

        private ExecutionResults<T, R> run() {
            for (final Node<T, R> node : nodes) {
                remainingParents.put(node, node.getInComingNodes().size());
                if (node.getInComingNodes().isEmpty()) ready.add(node);
            }
            // Runs before any start, so a cyclic graph throws without any task run or reported.
            checkAcyclic();

            while (true) {
                // After a stop or termination, the ready nodes stay unstarted and are reported as
                // cancelled at the end.
                while (!ready.isEmpty() && !stopped && !terminated) {
                    start(ready.poll());
                }
                if (inFlight == 0) break;
                final TaskRun finished = takeCompletion();
                inFlight--;
                // Never null: every path that adds a run to completions sets its outcome first.
                final Outcome<T, R> outcome = finished.outcome.get();
                // Recording happens here, on the scheduling thread, which is why done, ready and
                // remainingParents need no locks.
                record(finished.node, finished.task, outcome.result, outcome.executorError);
            }

            final ExecutionResults<T, R> results = new ExecutionResults<>();
            for (final Node<T, R> node : nodes) {
                final ExecutionResult<T, R> result = done.get(node.getValue());
                if (result != null) {
                    results.add(result);
                } else if (config.getProvider().isValidTask(node.getValue())) {
                    results.add(ExecutionResult.cancelled(node.getValue()));
                }
            }
            // Restores the interrupt swallowed by takeCompletion, now that every running task has
            // come back.
            if (interrupted) Thread.currentThread().interrupt();
            return results;
        }

        private void checkAcyclic() {
            final Map<Node<T, R>, Integer> reached = config.getDag().levelsOf(nodes);
            // levelsOf leaves out exactly the nodes in or below a cycle, so the list also names
            // nodes that are merely downstream of one.
            if (reached.size() < nodes.size()) {
                final List<T> inCycle = new ArrayList<>();
                for (final Node<T, R> node : nodes) {
                    if (!reached.containsKey(node)) inCycle.add(node.getValue());
                }
                throw new IllegalStateException("The graph has a cycle, these nodes can never start: " + inCycle);
            }
        }

        private TaskRun takeCompletion() {
            while (true) {
                try {
                    return completions.take();
                } catch (InterruptedException e) {
                    // An interrupt acts as a stop: nothing new starts, the running tasks are still
                    // awaited so that each of them gets its onFinish.
                    interrupted = true;
                    stopped = true;
                    logger.warn("Executor interrupted, waiting for {} running task(s) to end.", inFlight);
                }
            }
        }

        private void start(final Node<T, R> node) {
            final T id = node.getValue();
            final Task<T, R> task = config.getProvider().isValidTask(id) ? config.getProvider().provideTask(id) : null;
            if (task == null) {
                logger.debug("Node {} is not a valid task, it takes no part in this run.", id);
                release(node);
                return;
            }

            final ExecutionResults<T, R> parentResults = new ExecutionResults<>();
            for (final Node<T, R> parent : node.getInComingNodes()) {
                final ExecutionResult<T, R> parentResult = done.get(parent.getValue());
                // Parents without a result, such as invalid nodes, are left out, so a task may get
                // fewer results than it has parents.
                if (parentResult != null) parentResults.add(parentResult);
            }

            // Checked before inFlight is raised. A failed wait records an executor error at once,
            // which terminates a TERMINATING run.
            if (!config.getListener().await()) {
                final TimeoutException e = new TimeoutException("Timed out waiting for a free slot to run " + id);
                logger.warn("Task {} not started: {}", id, e.getMessage());
                config.getListener().onError(task, e);
                record(node, task, ExecutionResult.errored(id, e), true);
                return;
            }

            final TaskRun taskRun = new TaskRun(node, task, parentResults);
            // Raised before any exit below, because a cancel or a refused hand-off still sends the
            // run to completions through onDone.
            inFlight++;
            if (stopped) {
                // The stop came while waiting for a slot: the task never runs, and the cancel
                // still gives it its onFinish, which frees the slot.
                taskRun.future.cancel(false);
                return;
            }
            config.getListener().onStart(id, taskRun.future);
            try {
                config.getNodesExecutor().execute(taskRun.future);
            } catch (RuntimeException e) {
                logger.error("Task {} could not be handed to the nodes executor.", id, e);
                // fail records the error first. The cancel then lets onDone claim the body that
                // never ran and deliver onFinish and the completion.
                taskRun.fail(e);
                taskRun.future.cancel(false);
            }
        }

        private void record(final Node<T, R> node, final Task<T, R> task,
                final ExecutionResult<T, R> result, final boolean executorError) {
            done.put(node.getValue(), result);
            logger.debug("Task {} ended: {}", node.getValue(), result.getStatus());
            if (result.isErrored()
                    && executionConfig == ExecutionConfig.TERMINATING
                    && (executorError || task.isConsiderExecutionError())
                    && !terminated) {
                terminated = true;
                logger.info("Task {} failed, no further task will be started.", node.getValue());
            }
            // Children are released on every outcome and decide from their parents' results,
            // unless termination keeps them from starting.
            release(node);
        }

        private void release(final Node<T, R> node) {
            for (final Node<T, R> child : node.getOutGoingNodes()) {
                if (remainingParents.merge(child, -1, Integer::sum) == 0) ready.add(child);
            }
        }

        /**
         * One started task. Whichever comes first claims it: the worker running the body, or the
         * cancel of a future whose body never ran. The claimer calls onFinish and then hands the
         * run back to the scheduler, so both happen exactly once. The first result recorded wins,
         * so a timeout is not overwritten by the outcome of the interrupted body.
         */
        private final class TaskRun {

            private final Node<T, R> node;
            private final Task<T, R> task;
            private final ExecutionResults<T, R> parentResults;
            /**
             * claimed decides who calls finish; outcome decides whose result counts. A timeout
             * sets outcome while the body still holds the claim.
             */
            private final AtomicBoolean claimed = new AtomicBoolean(false);
            private final AtomicReference<Outcome<T, R>> outcome = new AtomicReference<>();
            private final FutureTask<ExecutionResult<T, R>> future;

            private TaskRun(final Node<T, R> node, final Task<T, R> task, final ExecutionResults<T, R> parentResults) {
                this.node = node;
                this.task = task;
                this.parentResults = parentResults;
                this.future = new FutureTask<>(this::body) {
                    @Override
                    protected void done() {
                        onDone();
                    }
                };
            }

            private ExecutionResult<T, R> body() {
                // Cancelled before it ran: onDone has claimed it, and a cancelled future has no value.
                if (!claimed.compareAndSet(false, true)) return null;
                final T id = node.getValue();
                ScheduledFuture<?> timeoutCheck = null;
                try {
                    final ShouldExecuteResult shouldExecute = task.shouldExecute(parentResults);
                    if (!shouldExecute.isExecute()) {
                        if (complete(ExecutionResult.skipped(id))) config.getListener().onSkipped(task);
                    } else {
                        final Duration timeout = task.getTimeout();
                        if (timeout != null) {
                            timeoutCheck = config.getTimeoutExecutor()
                                    .schedule(() -> onTimeout(timeout), timeout.toMillis(), TimeUnit.MILLISECONDS);
                        }
                        // A timeout cancels the future with an interrupt, which ends this call
                        // only if the task reacts to interruption.
                        final R value = task.execute(shouldExecute);
                        // The callback fires only when this complete wins, so a task whose timeout
                        // was already recorded gets no second outcome callback.
                        if (complete(ExecutionResult.success(id, value))) config.getListener().onSuccess(task);
                    }
                } catch (Throwable t) {
                    // Errors are wrapped so that the result and onError always carry an Exception.
                    final Exception e = t instanceof Exception ? (Exception) t : new ExecutionException(t);
                    // A cancelled future means a timeout or an outside cancel interrupted the
                    // body. The result is cancelled unless the timeout's error was recorded first.
                    if (future.isCancelled()) {
                        complete(ExecutionResult.cancelled(id));
                    } else if (complete(ExecutionResult.errored(id, e))) {
                        config.getListener().onError(task, e);
                    }
                } finally {
                    if (timeoutCheck != null) timeoutCheck.cancel(false);
                    finish();
                }
                return outcome.get().result;
            }

            /**
             * FutureTask calls this when the future completes or is cancelled.
             */
            private void onDone() {
                // Wins only for a future cancelled before its body started; once the body has run,
                // the body holds the claim.
                if (claimed.compareAndSet(false, true)) {
                    complete(ExecutionResult.cancelled(node.getValue()));
                    finish();
                }
            }

            /**
             * Runs on the timeout executor: kept short, it records the error and interrupts the task.
             */
            private void onTimeout(final Duration timeout) {
                final TimeoutException e = new TimeoutException(
                        "Task " + node.getValue() + " did not finish within " + timeout);
                // executorError is set so that a timeout terminates a TERMINATING run even when
                // the task does not consider its errors.
                if (complete(ExecutionResult.errored(node.getValue(), e), true)) {
                    logger.warn(e.getMessage());
                    config.getListener().onError(task, e);
                    // The body's later result loses to the error recorded here.
                    future.cancel(true);
                }
            }

            private void fail(final Exception e) {
                if (complete(ExecutionResult.errored(node.getValue(), e), true)) {
                    config.getListener().onError(task, e);
                }
            }

            private boolean complete(final ExecutionResult<T, R> executionResult) {
                return complete(executionResult, false);
            }

            private boolean complete(final ExecutionResult<T, R> executionResult, final boolean executorError) {
                return outcome.compareAndSet(null, new Outcome<>(executionResult, executorError));
            }

            private void finish() {
                try {
                    // The completion is queued even if onFinish throws; otherwise inFlight would
                    // never drop and execute would wait forever.
                    config.getListener().onFinish(task);
                } finally {
                    completions.add(this);
                }
            }
        }
    }
}
