/*
 * Creates and caches the evaluation contexts of one workflow execution in three tiers: a single
 * global context, one context per iteration number, and one per iteration-and-node pair. Node
 * contexts are built from their iteration's context and iteration contexts from the global one.
 * Trigger contexts, requested with no iteration, are built straight from the global context.
 * getTemporaryContext builds an uncached context for code-editor input by layering properties over
 * a chosen base, and the free methods drop cache entries once work is done.
 */
package com.draradex.workflow.engine.core.compiler.context;

import akka.japi.Pair;

import com.draradex.core.helpers.TextHelper;
import com.draradex.workflow.engine.core.compiler.PropertiesCompiler;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.graphql.models.codeeditor.CodeEditorAbstractInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import models.users.User;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

public class ContextRepository {

    private final GlobalContext globalContext;
    private final HashMap<Long, IterationContext> iterationsContexts;
    /**
     * Keyed by (iteration number, node id); trigger contexts use 0 as the iteration part.
     */
    private final ConcurrentHashMap<Pair<Long, String>, NodeContext> nodeContexts;
    private final WorkFlowExecutionManager manager;
    private final Logger logger;

    public ContextRepository(@NotNull final WorkFlowExecutionManager manager) {
        this.iterationsContexts = new HashMap<>();
        this.nodeContexts = new ConcurrentHashMap<>();
        this.manager = manager;
        this.logger = manager.logger();

        this.globalContext = new GlobalContext(manager);
    }

    @NotNull
    private IterationContext createIterationContext(
        @NotNull final GlobalContext globalContext, @NotNull final WorkFlowExecutionIteration iteration
    ) {
        return new IterationContext(manager, globalContext, iteration);
    }

    @NotNull
    private NodeContext createTriggerContext(final String nodeId) {
        return new NodeContext(manager, globalContext, nodeId);
    }

    @NotNull
    private NodeContext createNodeContext(final IterationContext iterationContext, final String nodeId) {
        return new NodeContext(manager, iterationContext, iterationContext.getIteration(), nodeId);
    }

    /**
     * Get Iteration Context
     *
     * @param iteration -
     */
    public IterationContext getIterationContext(@NotNull final WorkFlowExecutionIteration iteration) {
        // Created on first request for an iteration number and reused afterwards.
        IterationContext context = iterationsContexts.get(iteration.getIteration());
        if (context == null) {
            context = createIterationContext(globalContext, iteration);
            iterationsContexts.put(iteration.getIteration(), context);
        }
        return context;
    }

    public NodeContext getNodeContext(final WorkFlowExecutionIteration iteration, final String nodeId) {
        // A null iteration means a trigger node, keyed under iteration 0, the same key an
        // iteration numbered 0 would get.
        final Pair<Long, String> key = new Pair<>(iteration != null ? iteration.getIteration() : 0L, nodeId);
        NodeContext context = nodeContexts.get(key);
        if (context == null) {
            final long startTime = TextHelper.startTime();
            if (iteration != null) {
                context = createNodeContext(getIterationContext(iteration), nodeId);
            } else {
                context = createTriggerContext(nodeId);
            }
            logger.trace("Creating context {} (Took: {})", key, TextHelper.endTime(startTime));
            nodeContexts.put(key, context);
        }

        return context;
    }

    public TemporaryContext getTemporaryContext(final User user, @NotNull final CodeEditorAbstractInput contextInput) throws ExecutionException {
        long iterationIndex = 0L;
        WorkFlowExecutionIteration iteration = null;

        // An iteration is loaded only for a non-empty iteration id. Otherwise the index stays 0
        // and the global context becomes the base.
        if (contextInput.getIterationId() != null && !contextInput.getIterationId().isEmpty()) {
            iteration = WorkFlowExecutionIteration.getById(contextInput.getIterationId(), true);
            iterationIndex = iteration.getIteration();
        }

        final String triggerProcessId = Objects.nonNull(iteration)
            ? iteration.getTriggerProcessId()
            : null;
        final List<String> previousNodes = Objects.isNull(contextInput.getPreviousNodes())
            ? new ArrayList<>()
            : contextInput.getPreviousNodes();

        final PropertiesStorage propertiesStorage = manager.storage().getPropStore();
        final PropertiesCompiler propertiesCompiler = manager.getPropertiesCompiler();

        AbstractContext copyFrom;
        // Only a positive iteration number selects an iteration base. With a process id, the base
        // is a fresh node context that is not added to the cache.
        if (iterationIndex > 0) {
            final IterationContext iterationContext = getIterationContext(iteration);
            if (!StringUtils.isEmpty(contextInput.getProcessId())) {
                copyFrom = createNodeContext(iterationContext, contextInput.getProcessId());
            } else {
                copyFrom = iterationContext;
            }
        } else {
            copyFrom = globalContext;
        }

        // From here on, properties are layered with override on, so each later step replaces
        // values with the same id. The order is: iteration properties with globals, compiled
        // global properties, previous nodes' and the trigger's properties, then node properties.
        final TemporaryContext temporaryContext = new TemporaryContext(contextInput.getContextId(), copyFrom);

        if (iterationIndex > 0) {
            /*Import Iterations*/
            final List<NodePropertyValue> iterationPropertiesWithGlobals = new ArrayList<>(
                propertiesStorage
                    .getIterationProperties(iterationIndex, true)
                    .values()
            );
            /*Adding Iteration Properties (including Globals)*/
            temporaryContext.addPropertiesList(iterationPropertiesWithGlobals, true);
        }

        /*Import / Compile Global Properties*/
        propertiesCompiler.compileAndRegisterList(
            temporaryContext,
            contextInput.getGlobalProperties()
        );

        // The set drops duplicate node ids and adds the trigger node. Its iteration order is not
        // fixed, so when two of these nodes share a property id, which value wins is not defined.
        final Set<String> previousNodesSet = new HashSet<>(previousNodes);
        if (!StringUtils.isEmpty(triggerProcessId)) {
            previousNodesSet.add(triggerProcessId);
        }
        for (String previousNode : previousNodesSet) {
            /*Loop over Previous Nodes (And The Trigger To Include Variables)*/
            final Collection<NodePropertyValue> compiledNodeProperties = propertiesStorage
                .getNodeProperties(iterationIndex, previousNode, false)
                .values();
            /*Override Existing Property*/
            temporaryContext.addPropertiesList(compiledNodeProperties, true);
        }

        // Node properties are compiled last, so they override everything layered before them.
        if (Objects.nonNull(contextInput.getInputNodeProperties())) {
            propertiesCompiler.compileAndRegisterList(
                temporaryContext,
                contextInput.getNodeProperties(user)
            );
        }

        return temporaryContext;
    }

    /**
     * Does nothing when the key is absent. The key must use the iteration number the context was
     * created with, which is 0 for triggers.
     */
    public void freeNodeContext(final long iteration, final String nodeId) {
        final Pair<Long, String> key = new Pair<>(iteration, nodeId);
        if (nodeContexts.containsKey(key)) {
            nodeContexts.remove(key);
            if (logger.isTraceEnabled()) {
                logger.trace("Removing Node context {}, Total {}", key, nodeContexts.size());
            }
        }
    }

    /**
     * Removes only the iteration context. Node contexts of that iteration stay cached until each
     * is freed with freeNodeContext.
     */
    public void freeContext(final long iteration) {
        if (iterationsContexts.containsKey(iteration)) {
            iterationsContexts.remove(iteration);
            if (logger.isTraceEnabled()) {
                logger.trace("Removing Iteration context {}, Total {}", iteration, iterationsContexts.size());
            }
        }
    }

    public GlobalContext getGlobalContext() {
        return globalContext;
    }
}
