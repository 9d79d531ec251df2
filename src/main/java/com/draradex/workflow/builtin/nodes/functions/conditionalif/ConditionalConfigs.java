package com.draradex.workflow.builtin.nodes.functions.conditionalif;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings of the conditional node; the script text starts as an empty string, not null.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ConditionalConfigs extends AbstractNodeConfigurationData {

    /**
     * Script deciding the branch: true (or a File) sends the input through, anything else skips the node.
     */
    private String code = "";

}
