/*
 * Paging and text filter parameters for a label query, with generated accessors.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import lombok.Data;

@Data
public class LabelsFilter {
  private int page;
  private int pageLimit;
  private String filter;
}
