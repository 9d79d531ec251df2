package com.draradex.workflow.graphql.models.manager;

import com.draradex.core.defines.OrderDir;

import lombok.Data;

import models.workflow.builder.WorkFlowSortBy;

/**
 * Filter of the workflow manager list; page is 1-based.
 */
@Data
public class WorkFlowManagerFilter {

    /**
     * Manager tabs: DEPLOYED shows the PROD version of each workflow, DEVELOPMENT the DEV version.
     */
    public enum ManagerTab {
        DEVELOPMENT,
        DEPLOYED
    }

    /**
     * When the input leaves these fields out, the defaults give the unfiltered development list,
     * sorted ascending, from the first page.
     */
    private WorkFlowManagerDisplayType display = WorkFlowManagerDisplayType.ALL;
    private WorkFlowManagerStatus status = WorkFlowManagerStatus.ALL;
    private String search;
    private WorkFlowSortBy sortBy = WorkFlowSortBy.DEFAULT;
    private OrderDir order = OrderDir.ASC;
    private ManagerTab tab = ManagerTab.DEVELOPMENT;
    private int page = 1;
    /**
     * No default is set here; it stays zero unless the input sets it.
     */
    private int limit;
}
