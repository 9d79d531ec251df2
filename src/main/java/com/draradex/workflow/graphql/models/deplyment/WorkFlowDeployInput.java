/*
 * Deployment settings that cannot change once built and can only be created through the Lombok
 * builder; the builder throws NullPointerException when type, preserveStateFrom or startTriggers
 * end up null.
 */
package com.draradex.workflow.graphql.models.deplyment;

import java.util.HashSet;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

import models.workflow.builder.runtime.DeploymentType;

/**
 * Deployment setup for workflow deployment
 */
@Builder
@ToString
@Getter
public class WorkFlowDeployInput {
    private final long workFlowId;
    @NonNull
    private final DeploymentType type;

    /**
     * When the builder leaves this unset, the deployment starts from NEW_STATE.
     */
    @Builder.Default
    @NonNull
    private final DeployStateFrom preserveStateFrom = DeployStateFrom.NEW_STATE;

    private final boolean newExecution;

    private final boolean autoStart;

    private final boolean addToReports;

    private final boolean forceStop;

    /**
     * Each build gets its own new empty HashSet unless one is given, and the getter returns that
     * same mutable set.
     */
    @Builder.Default
    @NonNull
    private final Set<String> startTriggers = new HashSet<>();

    private final String menuId;

    private final String comments;
}
