/*
 * Configuration naming which input port the router forwards; it defaults to "Input1", matching
 * RouterProcessor.PORT_1.
 */
package com.draradex.workflow.builtin.nodes.functions.router;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class RouterConfigs extends AbstractNodeConfigurationData {

    private String inputFrom = "Input1";

}
