/*
 * Gives scripts read access to facts about the running execution: who started or created it, its
 * environment, configs, stats, id and name. It also holds the iteration and node it was made for.
 * Each method asks the manager on every call instead of caching, and JSON results are produced by
 * JsonHelper.
 */
package com.draradex.workflow.engine.core.compiler.context;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

public class CodeContext {

    private final WorkFlowExecutionManager manager;

    private final long iteration;
    private final String nodeId;

    public CodeContext(
        @NotNull final WorkFlowExecutionManager manager,
        final long iteration,
        final String nodeId
    ) {
        this.manager = manager;
        this.iteration = iteration;
        this.nodeId = nodeId;
    }

    /**
     * -----------------------------------------------------------------
     * ----------------------- General Methods -----------------------
     * -----------------------------------------------------------------
     */

    public JsonNode getStartedBy() {
        return JsonHelper.toJson(manager.getStartedBy());
    }

    public JsonNode getCreatedBy() {
        return JsonHelper.toJson(manager.getExecution().getCreatedBy());
    }

    public String environment() {
        return manager.getExecution().getEnv().toString();
    }

    public boolean isProd() {
        return manager.getExecution().isProd();
    }

    public boolean isDev() {
        return manager.getExecution().isDev();
    }

    public JsonNode configs() {
        return JsonHelper.toJson(manager.getWorkFlowConfigs());
    }

    public JsonNode stats() throws ExecutionException {
        // Any failure while taking the stats snapshot is logged and becomes null, so script
        // callers must handle a null result.
        try {
            return JsonHelper.toJson(manager.storage().getStatsStorage().getSnapshot());
        } catch (Exception e) {
            manager.logger().error("Failed to get stats snapshot", e);
            return null;
        }
    }

    public String getExecutionId() {
        return manager.getExecution().getId();
    }

    public String getName() {
        return manager.getName();
    }
    /*
     * Context
     * - getManager
     * - getIteration
     * - getNodeId
     * */

    public WorkFlowExecutionManager getManager() {
        return manager;
    }

    public long getIteration() {
        return iteration;
    }

    public String getNodeId() {
        return nodeId;
    }
}
