package com.draradex.workflow.graphql.models.inputform;

import com.draradex.workflow.graphql.models.properties.PropertyInput;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import models.workflow.builder.WorkFlowEnvironment;

/**
 * The input form values and settings a user saves as defaults for one workflow.
 */
@Data
public class InputFormInputs {
    private Long workFlowId;
    private WorkFlowEnvironment env;
    /**
     * Starts empty rather than null, but the generated setter can still set null.
     */
    private List<PropertyInput> values = new ArrayList<>();
    private InputFormSettingsInput settings;
}
