/*
 * Direction for paging through a list, toward older or newer entries.
 */
package com.draradex.workflow.graphql.models.execution;

public enum PaginationDirection {
    OLDER,
    NEWER
}
