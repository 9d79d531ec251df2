/*
 * Holds one node's output values for a single iteration, keyed by source port. updateValue builds
 * an OUTPUT key from this iteration and node and deep-copies the value under it with no source
 * node id. It tags the copy with the port and stores it, so a later write to the same port
 * replaces the earlier one. The @EqualsAndHashCode.Exclude annotation leaves classType out of
 * equality.
 */
package com.draradex.workflow.engine.core.storage.models.inout;

import com.draradex.workflow.engine.core.processor.ProcessorContext;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class NodeOutputs<T extends AbstractData> implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(NodeOutputs.class);

    private static final long serialVersionUID = 1L;

    public static final String INIT_PORT_ID = "init";

    private final long iteration;
    private final String nodeId;
    @EqualsAndHashCode.Exclude
    private final Class<T> classType;
    //Output copies keyed by source port id
    @ToString.Exclude
    private final HashMap<String, NodeDataWrap<T>> outputs;

    @NotNull
    public static <T extends AbstractData> NodeOutputs<T> createInstance(long iteration, String nodeId,
                                                                               Class<T> classType) {
        return new NodeOutputs<>(iteration, nodeId, classType, new HashMap<>());

    }

    public void updateValue(@NotNull ProcessorContext context, String sourcePortId, @NotNull NodeDataWrap<T> value) {

        // A null port fails here, before a copy is made or the map is changed.
        Objects.requireNonNull(sourcePortId, "Source Port can't be null!");
        final NodeDataKey newKey = new NodeDataKey(
                getIteration(), getNodeId(),
                NodeDataDirection.OUTPUT
        );
        final NodeDataWrap<T> newCopy = value.deepCopy(context, newKey,
                null, sourcePortId, false);

        newCopy.setSourcePortId(sourcePortId);

        // Unlike inputs, entries are keyed by port rather than by data id, so each port keeps one
        // value.
        this.outputs.put(sourcePortId, newCopy);
    }

    public boolean hasOutputs() {
        return !this.outputs.isEmpty();
    }

    public String getDataType() {
        return this.classType.getSimpleName();
    }

    public NodeDataWrap<T> getFirstOutput() {
        // Order over HashMap values is unspecified, so this is arbitrary with several ports, and
        // null when there are no outputs.
        Optional<NodeDataWrap<T>> first = this.outputs.values()
                .stream()
                .findFirst();
        return first.orElse(null);
    }
}
