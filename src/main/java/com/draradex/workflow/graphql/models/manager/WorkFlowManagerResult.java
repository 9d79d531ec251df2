package com.draradex.workflow.graphql.models.manager;

import com.draradex.workflow.engine.core.manager.WorkFlowBase;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One page of the workflow manager list with the total count over all pages.
 */
@Getter
@AllArgsConstructor
public class WorkFlowManagerResult {
    private final List<WorkFlowBase> list;
    private final int total;
}
