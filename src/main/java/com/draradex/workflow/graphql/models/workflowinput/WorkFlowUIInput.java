package com.draradex.workflow.graphql.models.workflowinput;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import models.workflow.builder.WorkFlowUI;

/**
 * Input form of the workflow UI information.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkFlowUIInput extends WorkFlowUI {
}
