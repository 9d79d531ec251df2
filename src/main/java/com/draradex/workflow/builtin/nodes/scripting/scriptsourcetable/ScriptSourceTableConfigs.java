/*
 * Holds the one script setting of a node that outputs a table, as a Lombok data class built on the
 * shared node configuration base.
 */
package com.draradex.workflow.builtin.nodes.scripting.scriptsourcetable;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Two configurations are equal only when their code and their inherited base fields all match, and
 * code defaults to empty.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ScriptSourceTableConfigs extends AbstractNodeConfigurationData {

    /**
     * Script returning the table this node outputs.
     */
    private String code = "";

}
