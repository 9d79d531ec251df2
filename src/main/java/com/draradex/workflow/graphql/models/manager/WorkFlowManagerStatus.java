/*
 * Status filter for the workflow manager: ALL, deployment states and live/offline states.
 */
package com.draradex.workflow.graphql.models.manager;

public enum WorkFlowManagerStatus {
    ALL, DEPLOYED, UN_DEPLOYED, LIVE, OFFLINE
}
