package com.draradex.workflow.builtin.nodes.scripting.pythonscript;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Settings of the Python script node; the source starts as an empty string, not null.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PythonScriptConfigs extends AbstractNodeConfigurationData {

    /**
     * Python source run on the input; it sets the Python variable filePath to the produced file.
     */
    private String code = "";

}
