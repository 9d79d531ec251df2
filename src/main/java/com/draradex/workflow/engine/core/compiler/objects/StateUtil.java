/*
 * Gives scripts named state values held as NodeValueStore global state bound to the workflow
 * execution manager, with typed getters and setters for integers, longs, strings and JSON. Every
 * get and set first creates or fetches the store entry, so reading an unknown id gives its
 * default: 0, 0L or null. Counters live under the id plus "_cnt". They change under a lock keyed
 * by the manager key and state id, so plus calls on one counter run one at a time, and inc and dec
 * both go through plus.
 */
package com.draradex.workflow.engine.core.compiler.objects;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.core.manager.WorkFlowExecutionManager;
import com.draradex.workflow.engine.core.manager.WorkFlowFactory;
import com.draradex.workflow.engine.core.storage.stores.NodeValueStore;

import de.jkeylockmanager.manager.ReturnValueLockCallback;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings("unused")
public class StateUtil {
    private final WorkFlowExecutionManager manager;

    public StateUtil(WorkFlowExecutionManager manager) {
        this.manager = manager;
    }

    /**
     * Create state or also get it if it already exists
     *
     * @return NodeValueStore
     */
    public <T> NodeValueStore<T> create(String statePropertyId, T defaultValue, Class<T> clazz) {
        return NodeValueStore.createGlobalState(this.manager, clazz, statePropertyId, defaultValue);
    }

    private <T> T get(String statePropertyId, T defaultValue, Class<T> clazz) {
        return this.create(statePropertyId, defaultValue, clazz).get();
    }

    /**
     * The value is also passed as the default, so a new entry starts with it before set writes it
     * again.
     */
    private <T> void set(String statePropertyId, T value, Class<T> clazz) {
        this.create(statePropertyId, value, clazz).set(value);
    }

    public Integer getInteger(String statePropertyId) {
        return this.get(statePropertyId, 0, Integer.class);
    }

    public void setInteger(String statePropertyId, Integer value) {
        this.set(statePropertyId, value, Integer.class);
    }

    public Long getLong(String statePropertyId) {
        return this.get(statePropertyId, 0L, Long.class);
    }

    public void setLong(String statePropertyId, Long value) {
        this.set(statePropertyId, value, Long.class);
    }

    public String getString(String statePropertyId) {
        return this.get(statePropertyId, null, String.class);
    }

    public void setString(String statePropertyId, String value) {
        this.set(statePropertyId, value, String.class);
    }

    public JsonNode getJson(String statePropertyId) {
        return this.get(statePropertyId, null, JsonNode.class);
    }

    public void setJson(String statePropertyId, JsonNode value) {
        this.set(statePropertyId, value, JsonNode.class);
    }

    @NotNull
    @Contract(pure = true)
    private String counterPropId(String statePropertyId) {
        return statePropertyId + "_cnt";
    }

    public Integer inc(String statePropertyId) {
        return this.plus(statePropertyId, 1);
    }

    public Integer dec(String statePropertyId) {
        return this.plus(statePropertyId, -1);
    }

    public Integer plus(String statePropertyId, int delta) {
        // The lock key joins the manager key and the state id, so key "m1" with id "hits" locks on
        // "m1hits". The read, add and write run inside the lock, so two plus calls on one counter
        // cannot both read the same old value.
        return (Integer) WorkFlowFactory.lockManager.executeLocked(this.manager.key() + statePropertyId, (ReturnValueLockCallback) () -> {
            // counter appends "_cnt" itself and counterPropId builds the same name for the write,
            // so both touch one entry. Starting unset, inc("hits") reads 0 and stores 1 under
            // "hits_cnt".
            Integer counter = this.counter(statePropertyId);
            String counterPropId = this.counterPropId(statePropertyId);
            counter += delta;
            this.setInteger(counterPropId, counter);
            return counter;
        });
    }

    /**
     * Reads through getInteger, so an unset counter is 0.
     */
    public Integer counter(String statePropertyId) {
        String counterPropId = this.counterPropId(statePropertyId);
        return this.getInteger(counterPropId);
    }

    public WorkFlowExecutionManager getManager() {
        return manager;
    }

    @Override
    public String toString() {
        return "StateUtil()";
    }

}
