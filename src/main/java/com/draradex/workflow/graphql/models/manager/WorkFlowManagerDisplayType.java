/*
 * Display modes the workflow manager can use: ALL, ME and PENDING_UPDATE.
 */
package com.draradex.workflow.graphql.models.manager;

public enum WorkFlowManagerDisplayType {
    ALL,
    ME,
    PENDING_UPDATE
}
