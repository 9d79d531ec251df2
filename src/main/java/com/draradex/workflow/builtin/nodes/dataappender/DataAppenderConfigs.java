package com.draradex.workflow.builtin.nodes.dataappender;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The data appender has no settings: it always appends the right input's rows to the left input.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DataAppenderConfigs extends AbstractNodeConfigurationData {
}
