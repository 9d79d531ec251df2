/*
 * Holds the one script setting of a node that outputs a file, as a Lombok data class built on the
 * shared node configuration base.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourcefile;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code also compare the base class fields, and code starts as an empty string
 * rather than null.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ScriptSourceFileConfigs extends AbstractNodeConfigurationData {

    /**
     * Script returning the java.io.File this node outputs.
     */
    private String code = "";

}
