package com.draradex.workflow.engine.core.plugins.models.nodes;

import com.typesafe.config.Config;

import lombok.Getter;
import lombok.ToString;

/**
 * Builder UI settings of a node type, read from the "ui" block of the node in the plugin
 * configuration. Missing keys are false.
 */
@Getter
@ToString
public class NgConfig {

    /**
     * The node's settings are pre-filled from the input it receives (see ExecutionNodeDetails)
     */
    private final boolean preFillInput;

    /**
     * The node outputs more than one schema, so the next node can't be pre-filled from it
     */
    private final boolean outputsMultipleSchemas;

    public NgConfig(Config uiBlock) {
        // hasPath keeps a missing key at false instead of a Missing exception; a present key that
        // is not a boolean still makes getBoolean throw.
        this.preFillInput = uiBlock.hasPath("preFillInput") && uiBlock.getBoolean("preFillInput");
        this.outputsMultipleSchemas = uiBlock.hasPath("outputsMultipleSchemas") && uiBlock.getBoolean("outputsMultipleSchemas");
    }

}
