package com.draradex.workflow.builtin.nodes.scripting.customscript;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings of the custom script node; the script text starts as an empty string, not null.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomScriptConfigs extends AbstractNodeConfigurationData {

    /**
     * Script run on the input; its result (Boolean, File or Table) decides what is sent on.
     */
    private String code = "";

}
