package com.draradex.core.defines.acts;

/**
 * Actions recorded in a user's activity.
 */
public enum ActivityAction {
    /**
     * One constant for each kind of action a user's activity may record.
     */
    WORKFLOW_EXPORT,
    WORKFLOW_DUPLICATE,
    DELETED_WORKFLOW
}
