/*
 * Holds the one script setting of a node that outputs a JSON object, kept as a Lombok data class
 * on the node configuration base.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourceobject;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok adds the getter and setter for code, and equals and hashCode that include the inherited
 * configuration fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ScriptSourceObjectConfigs extends AbstractNodeConfigurationData {

    /**
     * Script returning the JSON object this node outputs.
     */
    private String code = "";

}
