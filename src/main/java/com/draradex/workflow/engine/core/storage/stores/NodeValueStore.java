package com.draradex.workflow.engine.core.storage.stores;

import com.draradex.workflow.engine.core.compiler.context.GlobalContext;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;
import com.draradex.workflow.engine.core.storage.models.state.StateValue;
import com.draradex.workflow.engine.core.storage.repositories.StateRepository;
import com.draradex.workflow.graphql.resolvers.subscriptions.execution.publishers.StatesChangePublisher;

import java.time.Instant;
import java.util.Objects;

import lombok.Data;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;

/**
 * Key Value storage associated per node in specific execution iteration
 */
@Data
public class NodeValueStore<T> implements AutoCloseable {

    private final String executionId;
    private final Logger logger;
    private final GlobalContext globalContext;
    private final StateRepository stateRepository;
    private final StateKey key;
    private final Class<T> classType;
    private final T initValue;
    private final StateValue stateValue;

    /**
     * Store value
     *
     * @param manager   WorkFlowExecutionManager
     * @param classType Class
     * @param key       StoreKey
     * @param initValue Initial state
     */
    private NodeValueStore(@NotNull WorkFlowExecutionManager manager,
                           Class<T> classType,
                           StateKey key,
                           T initValue) {
        this.executionId = manager.getExecution().getId();
        this.logger = manager.logger();
        this.globalContext = manager.getCompiler().contexts().getGlobalContext();
        this.key = key;
        this.classType = classType;
        this.stateRepository = manager.storage().getStateRepository();
        this.initValue = initValue;

        // An existing stored value is adopted as-is and only copied into the context. A new key is
        // written to the repository with initValue, and a change is published.
        final boolean hasKey = stateRepository.has(key);

        this.stateValue = hasKey ? stateRepository.get(this.key) : createInitStateValue(initValue);
        if (!hasKey) {
            updateValue(initValue);
        } else {
            setContextValue(get());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Opening storage for key {} New: {}, Value: {}", key, !hasKey, stateValue);
        }
    }

    /**
     * Refresh
     */
    public void refresh() {
        final boolean hasKey = this.stateRepository.has(key);

        if (!hasKey) {
            updateValue(initValue);
        } else {
            StateValue fromStorage = this.stateRepository.get(this.key);
            updateValue((T) fromStorage.getValue());
        }
        this.logger.info("Store {} has been refreshed.", key);
    }

    /**
     * Create node State
     *
     * @param processorContext NodeProcessorContext
     * @param classType        Class Type
     * @param key              key
     * @param initValue        initial value
     * @param <T>              Type of value
     * @return NodeValueStore
     */
    @NotNull
    public static <T> NodeValueStore<T> createNodeState(@NotNull ProcessorContext processorContext,
                                                        Class<T> classType,
                                                        String key,
                                                        T initValue) {
        StateKey stateKey = StateKey.builder()
                .nodeId(processorContext.getProcessorId())
                .name(key)
                .build();
        return createStore(processorContext.getManager(), classType, stateKey, initValue);
    }


    /**
     * Create global state
     *
     * @param manager   WorkFlowExecutionManager
     * @param classType Class Type
     * @param key       key
     * @param initValue initial value
     * @param <T>       Type
     * @return NodeValueStore
     */
    @NotNull
    public static <T> NodeValueStore<T> createGlobalState(@NotNull WorkFlowExecutionManager manager,
                                                          Class<T> classType,
                                                          String key,
                                                          T initValue) {
        StateKey stateKey = StateKey.builder()
                .name(key)
                .build();
        return createStore(manager, classType, stateKey, initValue);
    }

    /**
     * Create store
     *
     * @param manager   WorkFlowExecutionManager
     * @param classType Class Type
     * @param stateKey  key
     * @param initValue initial value
     * @param <T>       Type
     * @return NodeValueStore
     */
    @NotNull
    public static <T> NodeValueStore<T> createStore(@NotNull WorkFlowExecutionManager manager,
                                                    Class<T> classType,
                                                    StateKey stateKey,
                                                    T initValue) {
        final StateRepository stateRepository = manager.storage().getStateRepository();

        // Returns the cached store for the key when one exists. In that case classType and
        // initValue are ignored, and the cast to T is unchecked.
        if (stateRepository.hasStore(stateKey)) {
            return stateRepository.getStore(stateKey);
        } else {
            NodeValueStore<T> newStore = new NodeValueStore<>(manager, classType,
                    stateKey, initValue);
            stateRepository.addStore(stateKey, newStore);
            return newStore;
        }
    }

    /**
     * Set a new State Value
     *
     * @param t value
     */
    public void set(T t) {
        // Setting a value equal to the current one writes nothing and publishes nothing.
        if (Objects.equals(t, stateValue.getValue())) {
            return;
        }

        updateValue(t);

        if (logger.isDebugEnabled()) {
            logger.debug("Updating store/context {}, value to: {}", key, stateValue);
        }
    }

    /**
     * Update state value
     *
     * @param t Value
     */
    private void updateValue(T t) {
        // Order matters here. The in-memory value is updated first, then persisted, then mirrored
        // into the context, and only then is the change published.
        this.stateValue.updateValue(t);
        stateRepository.put(this.key, this.stateValue);
        setContextValue(t);
        StatesChangePublisher.publishState(this.executionId, this.stateValue);
    }

    /**
     * Initial state value
     *
     * @param initValue Value
     * @return StateValue
     */
    private StateValue createInitStateValue(T initValue) {
        return StateValue.builder()
                .key(this.key)
                .classType(this.classType)
                .value(initValue)
                .previous(null)
                .revision(1L)
                .created(Instant.now())
                .modified(Instant.now())
                .build();
    }

    /**
     * Set context
     *
     * @param t Value
     */
    private void setContextValue(T t) {
        // The context is keyed by name only, so a node state and a global state with the same name
        // overwrite each other's context entry.
        globalContext.set(key.getName(), t);
    }

    /**
     * Get State Value
     *
     * @return T Value
     */
    public T get() {
        return (T) stateValue.getValue();
    }

    /**
     * Close store
     */
    @Override
    public void close() {
        // Only removes the cached store. The persisted value stays, so a later createStore picks
        // it up again.
        stateRepository.removeStore(this.key);
        logger.debug("Closing NodeStore {}", key);
    }
}
