/*
 * Stats snapshot for one execution, created through the Lombok builder, which rejects a null
 * executionId or stats with NullPointerException.
 */
package com.draradex.workflow.graphql.models.execution;

import com.draradex.workflow.engine.core.storage.stores.models.ManagerStats;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@Builder
@ToString
public class ExecutionDetailsStats {
    @NonNull
    private String executionId;

    @NonNull
    private ManagerStats stats;

    private boolean managerAlive;

    private int startedTriggers;

    private int queuedIterationsCount;
}
