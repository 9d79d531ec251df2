/*
 * Merges a node's inputs and outputs into one flat list, inputs first and then output values, and
 * records whether each side contributed anything. Null inputs or outputs are skipped and leave
 * their flag false.
 */
package com.draradex.workflow.graphql.models.execution.node;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataWrap;
import com.draradex.workflow.engine.core.storage.models.inout.NodeInputs;
import com.draradex.workflow.engine.core.storage.models.inout.NodeOutputs;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.util.ArrayList;
import java.util.List;

public class NodeListData {
    private final List<NodeDataWrap<? extends AbstractData>> list = new ArrayList<>();
    private boolean hasInputs;
    private boolean hasOutputs;

    public NodeListData(NodeInputs<? extends AbstractData> inputs, NodeOutputs<? extends AbstractData> outputs) {
        if (inputs != null) {
            final List<NodeDataWrap<? extends AbstractData>> inputList = inputs.getList();
            this.list.addAll(inputList);
            // hasInputs depends only on whether the input list is non-empty.
            this.hasInputs = !inputList.isEmpty();
        }
        if (outputs != null) {
            // Output values are added only when outputs reports having any, so an outputs record
            // without outputs adds nothing.
            this.hasOutputs = outputs.hasOutputs();
            if (this.hasOutputs)
                this.list.addAll(outputs.getOutputs().values());
        }
    }

    public List<NodeDataWrap<? extends AbstractData>> getList() {
        return list;
    }

    public boolean isHasInputs() {
        return hasInputs;
    }

    public boolean isHasOutputs() {
        return hasOutputs;
    }

    /**
     * Sets the flags directly and leaves the list empty, whatever the flags say.
     */
    public NodeListData(boolean hasInputs, boolean hasOutputs) {
        this.hasInputs = hasInputs;
        this.hasOutputs = hasOutputs;
    }
}
