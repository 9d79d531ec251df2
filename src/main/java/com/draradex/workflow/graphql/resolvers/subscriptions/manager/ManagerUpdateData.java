/*
 * Payload of one manager update: the workflow summaries to show and a reload flag. A new instance
 * starts with an empty mutable list and reload set to false.
 */
package com.draradex.workflow.graphql.resolvers.subscriptions.manager;

import com.draradex.workflow.engine.core.manager.WorkFlowBase;

import java.util.ArrayList;
import java.util.List;

public class ManagerUpdateData {
    private List<WorkFlowBase> list = new ArrayList<>();
    private boolean reload = false;

    public List<WorkFlowBase> getList() {
        return list;
    }

    public boolean isReload() {
        return reload;
    }

    public void setList(List<WorkFlowBase> list) {
        this.list = list;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }
}
