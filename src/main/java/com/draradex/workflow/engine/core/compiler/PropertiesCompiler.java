/*
 * Carries workflow properties through execution scopes: once per execution at global level, then
 * per iteration, then as node input when a node starts and node output when it finishes. Each of
 * these stages writes to the RocksDB-backed property store and mirrors every stored value into the
 * matching compiler context, so later scripts can read it. Each storing stage queues its puts in
 * one WriteBatch and commits it once. Script properties are evaluated as SCRIPT through the shared
 * WorkFlowCompiler before storing. At node level, ids already held as iteration input properties
 * are skipped, so those inputs take precedence.
 */
package com.draradex.workflow.engine.core.compiler;

import com.google.common.base.Strings;
import com.draradex.workflow.engine.core.compiler.context.AbstractContext;
import com.draradex.workflow.engine.core.compiler.context.IterationContext;
import com.draradex.workflow.engine.core.compiler.context.NodeContext;
import com.draradex.workflow.engine.core.compiler.context.TemporaryContext;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.models.node.NodeConfiguration;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataDirection;
import com.draradex.workflow.engine.core.storage.models.inout.NodeDataKey;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDomainType;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.stores.PropertiesStorage;
import com.draradex.workflow.engine.core.storage.utils.PropertyStoreKey;
import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;
import models.users.User;
import models.workflow.executions.iterations.WorkFlowExecutionIteration;

import org.jetbrains.annotations.NotNull;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;
import org.slf4j.Logger;

public class PropertiesCompiler {

    /**
     * Source of storage, predecessor lookup, global script properties and the logger.
     */
    private final WorkFlowExecutionManager manager;
    /**
     * Supplies the scope contexts and evaluates script text.
     */
    private final WorkFlowCompiler compiler;
    private final Logger logger;

    /**
     * Compiler and logger are read from the manager once, here, and reused for every stage.
     */
    public PropertiesCompiler(
            @NotNull WorkFlowExecutionManager manager
    ) throws ExecutionException {
        this.manager = manager;
        this.compiler = manager.getCompiler();
        this.logger = manager.logger();
    }


    /**
     * Looked up again on each call rather than cached in a field.
     */
    private PropertiesStorage getPropertiesStorage() {
        return manager.storage().getPropStore();
    }

    /**
     * All system properties at runtime
     * Ones that does not persist in storage
     */
    public void compileRuntimeSystemProperties() {
    }

    /**
     * Static Property Compilation, to prevent repeating compiles
     * of such properties during All Iterations of the execution.
     * Will Compile all Global defined Properties into:
     * 1. Compiler Global Context
     * 2. Global Storage Scope
     */
    public void compileGlobalStaticProperties(
            @NotNull ConcurrentHashMap<String, PropertyInput> globalDefinedProperties
    ) {
        // Stale properties are removed first, then system properties and defined properties are
        // stored, and everything is committed at the end.
        final var propertiesStorage = getPropertiesStorage();

        // Try-with-resources closes the native RocksDB option and batch handles even when a write
        // throws.
        try (final WriteOptions writeOpts = new WriteOptions();
             final WriteBatch writeBatch = new WriteBatch()
        ) {
            /** Remove Global Properties that has been deleted (in Workflow) */
            List<String> newPropsIds = Arrays.asList(
                    globalDefinedProperties.values().stream().map(PropertyInput::getId)
                            .toArray(String[]::new));
            // Only WORKFLOW-domain entries whose id is missing from the new definitions are
            // removed, and removeProperty runs directly rather than through the batch. Stored
            // entries of any other domain are kept.
            var storedGlobalProperties = propertiesStorage.getGlobalProperties().values();
            for (NodePropertyValue storedGlobalProperty : storedGlobalProperties) {
                if (
                        storedGlobalProperty.getDomain().equals(NodePropertyDomainType.WORKFLOW) &&
                                !newPropsIds.contains(storedGlobalProperty.getId())
                ) {
                    propertiesStorage.removeProperty(storedGlobalProperty);
                    logger.info("Removing property {} from store", storedGlobalProperty);
                }
            }

            // The global context already holds the system properties, and these are stored under
            // global keys before the defined properties.
            var context = compiler.contexts().getGlobalContext();
            /**
             * First: Load and save before anything the System Properties
             */
            for (NodePropertyValue property : context.getProperties()) {
                propertiesStorage.addUpdateProperty(
                        writeBatch,
                        PropertyStoreKey.globalStoreKey(property.getId()),
                        property.getDomain(),
                        property,
                        null
                );
            }
            // Saved global state keyed by property id. A match here overrides the value given in
            // the definition.
            final HashMap<String, StateValue> states = manager.storage().getGlobalStates();
            /**
             * Load and save into Storage All Global defined Properties
             */
            for (PropertyInput prop : globalDefinedProperties.values()) {
                NodePropertyValue updatedProp;
                // A property with no saved state is stored from its definition. Otherwise the
                // state value wins. For example, "counter" defined as 0 with saved state 5 is
                // stored and registered as 5.
                if (!states.containsKey(prop.getId())) {
                    updatedProp = propertiesStorage.addUpdatePropertyInput(
                            writeBatch,
                            PropertyStoreKey.globalStoreKey(prop.getId()),
                            prop.getDomain(), prop, null
                    );
                } else {
                    /** Existence property, Use state value loaded to storage at start */
                    StateValue stateValue = states.get(prop.getId());
                    // The key argument is null here, unlike the defined-property branch, which
                    // builds a global store key.
                    updatedProp = propertiesStorage.addUpdateStateProperty(
                            writeBatch, null, prop.getDomain(), prop.getId(), stateValue.getValue());
                }
                // The context receives both the plain Java value for scripts and the full property
                // object.
                context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
            }

            // Commits every queued put of this stage in one write.
            propertiesStorage.writeBatch(writeOpts, writeBatch);

            // The guard avoids building the log arguments when debug output is off.
            if (logger.isDebugEnabled())
                logger.debug("Added global defined properties: {}, System Properties: {}",
                        globalDefinedProperties.size(), context.getProperties().size());
        } catch (RocksDBException e) {
            // RocksDB's checked exception is rethrown unchecked, so callers do not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Store and compile/save any dynamic/scripted properties
     * Who has domain (iteration)
     */
    public void onIterationStartCompile(
            @NotNull final WorkFlowExecutionIteration iteration,
            List<PropertyInput> iterationProperties
    ) throws ExecutionException {
        final var propertiesStorage = getPropertiesStorage();
        // Its username is read for every global script property and every input property, so it
        // must be non-null whenever either list has entries.
        final User executedBy = iteration.getExecutedBy();
        final IterationContext context = compiler.contexts().getIterationContext(iteration);

        try (final WriteOptions writeOpts = new WriteOptions();
             final WriteBatch writeBatch = new WriteBatch()
        ) {
            /**
             * Re-Store System properties in Separate keys for the Iteration
             */
            for (NodePropertyValue property : context.getProperties()) {
                // System properties get iteration-scoped keys, so each iteration holds its own
                // copy apart from the global keys.
                Object[] key = PropertyStoreKey.iterationStoreKey(iteration.getIteration(), property.getId());
                propertiesStorage.addUpdateProperty(writeBatch, key, property.getDomain(), property, null);
            }

            /**
             * Compile and Store of Script Properties.
             * Applies/Saves all Global Script Properties
             */
            for (PropertyInput prop : manager.getGlobalScriptProperties().values()) {
                Object[] key = PropertyStoreKey.iterationStoreKey(iteration.getIteration(), prop.getId());
                // Each script is compiled against the iteration context and registered before the
                // next one is compiled. A later script can therefore read an earlier one's value.
                NodePropertyValue updatedProp = compilePropertyInput(context, key, prop, executedBy.getUsername());
                updatedProp = propertiesStorage.addUpdateProperty(writeBatch, key, updatedProp.getDomain(), updatedProp, null);
                context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);

            }
            /**
             * Store the given iteration input properties
             */
            for (PropertyInput prop : iterationProperties) {
                Object[] key = PropertyStoreKey.iterationStoreKey(iteration.getIteration(), prop.getId());
                // Iteration inputs are forced to the INPUT domain with the executing user as
                // creator. They are registered only after the script loop has finished.
                NodePropertyValue updatedProp = propertiesStorage.addUpdatePropertyInput(writeBatch, key, NodePropertyDomainType.INPUT, prop, executedBy.getUsername());
                context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
            }

            // The commit happens only after every loop has queued its puts. An exception thrown
            // earlier discards the whole batch.
            propertiesStorage.writeBatch(writeOpts, writeBatch);

        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Builds a node's input scope from three sources, in order: the outputs of the nodes one level
     * before it, its static properties, and then its script properties. All of them are stored
     * under the node's INPUT data key and registered in its node context. Ids present among the
     * iteration's input properties are skipped in all three loops.
     */
    public void onNodeStarts(
            @NotNull ProcessorContext processorContext,
            String processId,
            @NotNull NodeConfiguration<?> nodeConfigs
    ) throws ExecutionException {
        final var propertiesStorage = getPropertiesStorage();
        try (final WriteOptions writeOpts = new WriteOptions();
             final WriteBatch writeBatch = new WriteBatch()
        ) {
            long iterationIndex = processorContext.iteration();
            // The node context is taken through the iteration's read-only view, keyed by process
            // id.
            NodeContext context = compiler.contexts().getNodeContext(processorContext.getIterationReadOnly(), processId);
            // Every key written in this method shares this iteration, process and INPUT direction,
            // and differs only by property id.
            NodeDataKey nodeDataKey = new NodeDataKey(iterationIndex, processId, NodeDataDirection.INPUT);

            /** Already Stored Input Properties */
            Map<String, NodePropertyValue> inputProps = propertiesStorage.getInputProperties(iterationIndex);

            /** Prev nodes outputs */
            Set<String> previousNodes = manager.getPreviousOneLevel(processId);
            // A node with no predecessors but a trigger process id reads its inputs from that
            // trigger process instead.
            if (previousNodes.size() == 0 &&
                    !Strings.isNullOrEmpty(processorContext.triggerProcessId())
            ) {
                /** Its Trigger process! */
                previousNodes = new HashSet<>(previousNodes);
                previousNodes.add(processorContext.triggerProcessId());
            }

            for (String previousNode : previousNodes) {
                Map<String, NodePropertyValue> props = propertiesStorage.getNodeProperties(iterationIndex, previousNode, false);
                for (Map.Entry<String, NodePropertyValue> entry : props.entrySet()) {
                    String propId = entry.getKey();
                    NodePropertyValue prop = entry.getValue();
                    // Iteration input properties take precedence. If input "x" exists, a
                    // predecessor's "x" is not copied into this node.
                    if (!inputProps.containsKey(propId)) {
                        /** Only add if it's not defined Input Property ! */
                        Object[] key = PropertyStoreKey.nodeStoreKey(nodeDataKey, prop.getId());
                        // The copied output is stored with the NODE_INPUT domain and this process
                        // as creator, whatever domain it had in the predecessor.
                        NodePropertyValue updatedProp = propertiesStorage.addUpdateProperty(writeBatch, key, NodePropertyDomainType.NODE_INPUT, prop, processId);
                        context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
                    }
                }
            }

            /**
             * Store any Static Input Node Properties
             */
            for (PropertyInput prop : nodeConfigs.propertiesStatic()) {
                if (!inputProps.containsKey(prop.getId())) {
                    /** Only add if it's not defined Input Property ! */
                    Object[] key = PropertyStoreKey.nodeStoreKey(nodeDataKey, prop.getId());
                    // Static properties keep the domain from their own definition.
                    NodePropertyValue updatedProp = propertiesStorage.addUpdatePropertyInput(writeBatch, key, prop.getDomain(), prop, processId);
                    context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
                }
            }

            /**
             * Store any Script Properties for Node
             */
            for (PropertyInput prop : nodeConfigs.propertiesScript()) {
                if (!inputProps.containsKey(prop.getId())) {
                    /** Only add if it's not defined Input Property ! */
                    Object[] key = PropertyStoreKey.nodeStoreKey(nodeDataKey, prop.getId());
                    // Evaluated against a context that already holds the predecessor outputs and
                    // static properties registered above, plus any script properties before this
                    // one.
                    NodePropertyValue updatedProp = compilePropertyInput(context, key, prop, processId);
                    updatedProp = propertiesStorage.addUpdateProperty(writeBatch, key, prop.getDomain(), updatedProp, processId);
                    context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
                }
            }

            propertiesStorage.writeBatch(writeOpts, writeBatch);

        } catch (RocksDBException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * SneakyThrows lets the RocksDB and compiler checked exceptions escape without being declared.
     */
    @SneakyThrows
    public void onNodeFinish(
            WorkFlowExecutionIteration iteration,
            String processorId,
            @NotNull List<NodePropertyValue> tmpProperties,
            @NotNull List<StateValue> stateValues
    ) {
        final PropertiesStorage propertiesStorage = getPropertiesStorage();
        // With nothing to store, it returns before opening a batch, and the debug log is skipped
        // as well.
        if (stateValues.isEmpty() && tmpProperties.isEmpty()) {

            return;
        }
        try (final WriteOptions writeOpts = new WriteOptions();
             final WriteBatch writeBatch = new WriteBatch()
        ) {
            NodeContext context = compiler.contexts().getNodeContext(iteration, processorId);
            // Outputs use the OUTPUT direction, so they sit apart from the INPUT keys written in
            // onNodeStarts.
            NodeDataKey key = new NodeDataKey(iteration.getIteration(), processorId, NodeDataDirection.OUTPUT);
            Map<String, NodePropertyValue> inputProps = propertiesStorage.getInputProperties(iteration.getIteration());

            /**
             * Compile and store the node's temporary properties
             */
            for (NodePropertyValue prop : tmpProperties) {
                if (!inputProps.containsKey(prop.getId())) {
                    NodePropertyValue toAddUpdateProperty;
                    // Uncomputed scripts are evaluated here, at finish, against the node context.
                    // Other values are stored as given.
                    if (prop.isUnComputedScript()) {
                        toAddUpdateProperty = compilePropertyValue(context, prop);
                    } else {
                        toAddUpdateProperty = prop;
                    }
                    /** Only add if it's not defined Input Property ! */
                    NodePropertyValue updatedProp =
                            propertiesStorage.addUpdateProperty(writeBatch, PropertyStoreKey.nodeStoreKey(key, toAddUpdateProperty.getId()),
                                    NodePropertyDomainType.NODE, toAddUpdateProperty, processorId);
                    context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
                }
            }

            /**
             * Process Current Global STATE Values
             */
            for (StateValue value : stateValues) {
                // A state's property id is the name in its key.
                String id = value.getKey().getName();
                if (!inputProps.containsKey(id)) {
                    /** Only add if it's not defined Input Property ! */
                    NodePropertyValue updatedProp = propertiesStorage.addUpdateStateProperty(writeBatch, key, NodePropertyDomainType.NODE, id, value.getValue());
                    context.setProperty(updatedProp.getId(), updatedProp.asJava(), updatedProp);
                }
            }
            propertiesStorage.writeBatch(writeOpts, writeBatch);
        }
        if (logger.isDebugEnabled()) {
            // The count includes states skipped because their id matches an input property.
            logger.debug("Added on finish current global state total: {}", stateValues.size());
        }
    }

    /**
     * Evaluates the input's script text as SCRIPT under its id, copies the input into a stored
     * property with the given key and creator, and then sets the result as its computed value with
     * the copy's own data type.
     */
    @NotNull
    private NodePropertyValue compilePropertyInput(
            AbstractContext context,
            Object[] propertyKey,
            @NotNull PropertyInput property,
            String createdBy) throws ExecutionException {

        EvaluationResult result = compiler.compileTextWithType(context, CompileType.SCRIPT, property.getId(),
                property.getScriptContent(), false);
        NodePropertyValue newProperty = NodePropertyValue.copyFromInput(property, createdBy, propertyKey, property.getDomain());
        newProperty.updateComputedValue(result.getValue(), newProperty.getDataType(), createdBy);
        return newProperty;
    }

    @NotNull
    private NodePropertyValue compilePropertyValue(
            AbstractContext context,
            @NotNull NodePropertyValue property) throws ExecutionException {
        // A domain whose isGlobal() is true becomes ITERATION in the copy, and any other domain is
        // kept. A computed global property is thus never written back as a global value.
        NodePropertyDomainType domain = property.getDomain().isGlobal() ? NodePropertyDomainType.ITERATION : property.getDomain();
        EvaluationResult result = compiler.compileTextWithType(context, CompileType.SCRIPT, property.getId(),
                property.getScriptContent(), false);
        return NodePropertyValue.computedCopy(domain, property, result.getValue());

    }

    /**
     * Registers the properties into a temporary context without writing anything to storage.
     */
    public void compileAndRegisterList(
            @NotNull TemporaryContext context,
            @NotNull List<NodePropertyValue> properties
    ) throws ExecutionException {
        // Sorted with the node id before the loop, because each value is registered before the
        // next is compiled, so a later script can use an earlier result.
        NodePropertyValue.sortPropsArray(properties, context.getNodeId());
        for (NodePropertyValue property : properties) {
            // A failing property is logged and left unregistered, and the remaining properties are
            // still compiled.
            try {
                compileAndRegisterProperty(context, property);
            } catch (Exception e) {
                manager.logger().error("Failed while compiling property {}, context: {}:{}",
                        property, context.getIteration(), context.getNodeId(), e);
            }
        }
    }

    private void compileAndRegisterProperty(
            TemporaryContext context,
            @NotNull NodePropertyValue property
    ) throws ExecutionException {
        if (property.isUnComputedScript()) {
            NodePropertyValue newPropertyCopy = compilePropertyValue(context, property);
            // Registers the computed copy's getValue(), while the branch below registers asJava()
            // of the original property.
            context.setProperty(property.getId(),
                    newPropertyCopy.getValue(),
                    newPropertyCopy);
        } else {
            context.setProperty(property.getId(), property.asJava(), property);
        }
    }

}
