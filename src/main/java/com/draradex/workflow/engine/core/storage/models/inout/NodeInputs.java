/*
 * Holds one node's input values for a single iteration, each stored as a deep copy keyed by the
 * copy's data id. updateValueFrom builds an INPUT key from this iteration and node, deep-copies
 * the incoming wrap under it, tags the copy with its source port, drops one earlier entry from the
 * same source node, then stores the copy. updateInitValue takes the same path with the fixed
 * "init" source and port ids. Lookup by source is a linear scan, and the readers return values in
 * HashMap order, which is unspecified.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.ToString;
import org.jetbrains.annotations.NotNull;

@Data
public class NodeInputs<T extends AbstractData> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String INIT_VALUE_ID = "init";
    public static final String INIT_PORT_ID = "init";

    /**
     * Iteration and node id are stamped into the key of every copy stored here.
     */
    private final long iteration;
    private final String nodeId;
    private final Class<T> classType;
    private final NodePortType inputPortType;
    //Input copies keyed by their data id
    @ToString.Exclude
    private final HashMap<String, NodeDataWrap<T>> inputs;

    @NotNull
    public static <T extends AbstractData> NodeInputs<T> createInstance(long iteration, String nodeId,
                                                                              Class<T> classType,
                                                                              NodePortType inputPortType) {
        // Starts with an empty map; Lombok's generated constructor takes the final fields in
        // declaration order.
        return new NodeInputs<>(iteration, nodeId, classType, inputPortType, new HashMap<>());
    }

    public void updateInitValue(@NotNull ProcessorContext context, NodeDataWrap<T> value) {
        // Passes a null port id, so the copy gets no target port from this call.
        this.updateValueFrom(context, INIT_VALUE_ID, INIT_PORT_ID, null, value, true);
    }

    public void deleteInputFrom(@NotNull ProcessorContext context, String sourceNodeId) {
        final String foundKey = this.findInputKeyFrom(sourceNodeId);
        if (foundKey != null) {
            this.inputs.remove(foundKey);
            if (context.logger().isDebugEnabled())
                context.logger().debug("Inputs of {}:{} removing key: {}",
                    getIteration(), getNodeId(), foundKey);
        }
    }

    public void updateValueFrom(@NotNull ProcessorContext context, String sourceNodeId, String sourcePortId, String portId,
                                @NotNull NodeDataWrap<T> readOnlyValue,
                                boolean override) throws RuntimeException {

        // A null port throws NullPointerException before any copy is made or any entry removed.
        Objects.requireNonNull(sourcePortId, "Source Port can't be null!");

        final NodeDataKey newKey = new NodeDataKey(
                getIteration(), getNodeId(),
                NodeDataDirection.INPUT
        );

        final NodeDataWrap<T> newCopy = readOnlyValue.deepCopy(context, newKey,
                sourceNodeId, portId, true);

        newCopy.setSourcePortId(sourcePortId);

        //Replace any earlier input from the same source
        this.deleteInputFrom(context, sourceNodeId);
        // If the new id equals a key that is still present, put overwrites that entry, so the
        // count stays the same.
        this.inputs.put(newCopy.getId(), newCopy);
        if (context.logger().isDebugEnabled())
            context.logger().debug("Inputs of {}:{} adding: {}, (Total: {})",
                getIteration(), getNodeId(), newCopy, inputs.size());

    }

    public String findInputKeyFrom(String sourceId) {

        for (Map.Entry<String, NodeDataWrap<T>> entry : inputs.entrySet()) {
            String k = entry.getKey();
            NodeDataWrap<T> v = entry.getValue();

            // Returns the first match in map iteration order, so with several inputs from one
            // source, only one key is found per call.
            if (v.getSourceId().equals(sourceId))
                return k;
        }

        // Null means no input came from that source, and deleteInputFrom then does nothing.
        return null;
    }

    public boolean hasInputs() {
        return this.inputsCount() > 0;
    }

    public int inputsCount() {
        return this.inputs.size();
    }

    public NodeDataWrap<T> getFirstValue() {
        // With more than one input, which entry counts as first depends on hash order; with none,
        // this returns null.
        Optional<String> keyFirstElement = this.inputs.keySet()
                .stream()
                .findFirst();
        return keyFirstElement.map(inputs::get).orElse(null);
    }

    public List<NodeDataWrap<? extends AbstractData>> getList() {
        // The list is new on each call but holds the stored wrap objects themselves, so changing
        // an element changes this holder's input.
        List<NodeDataWrap<? extends AbstractData>> list = new ArrayList<>();
        this.inputs.forEach((sourceId, value) -> {
            list.add(value);
        });
        return list;
    }

    public List<NodeDataWrap<T>> getGenericList() {
        List<NodeDataWrap<T>> list = new ArrayList<>();
        this.inputs.forEach((sourceId, value) -> {
            list.add(value);
        });
        return list;
    }

    public String getDataType() {
        // Simple name only, so types with the same name in different packages give the same
        // string.
        return this.classType.getSimpleName();
    }

}
