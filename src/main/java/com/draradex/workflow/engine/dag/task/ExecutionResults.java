/*
 * Collects results in insertion order and answers status queries over them; each filter call
 * streams the whole list and returns a new list, while getAll hands back the backing list itself,
 * so changes made through it show in later queries.
 */
package com.draradex.workflow.engine.dag.task;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * A list of task results: the results of a task's parents, or of a whole run.
 */
public class ExecutionResults<T, R> {

    private final List<ExecutionResult<T, R>> results = new ArrayList<>();

    /**
     * No duplicate check: adding two results with the same id keeps both entries.
     */
    public void add(final ExecutionResult<T, R> result) {
        results.add(result);
    }

    public List<ExecutionResult<T, R>> getAll() {
        return results;
    }

    public List<ExecutionResult<T, R>> getSuccess() {
        return filter(ExecutionResult::isSuccess);
    }

    public List<ExecutionResult<T, R>> getErrored() {
        return filter(ExecutionResult::isErrored);
    }

    public List<ExecutionResult<T, R>> getSkipped() {
        return filter(ExecutionResult::isSkipped);
    }

    public List<ExecutionResult<T, R>> getCancelled() {
        return filter(ExecutionResult::isCancelled);
    }

    /**
     * Stops at the first SKIPPED entry; returns false for an empty list.
     */
    public boolean anySkipped() {
        return results.stream().anyMatch(ExecutionResult::isSkipped);
    }

    private List<ExecutionResult<T, R>> filter(final Predicate<ExecutionResult<T, R>> predicate) {
        return results.stream().filter(predicate).collect(Collectors.toList());
    }

    @Override
    public String toString() {
        return results.toString();
    }
}
