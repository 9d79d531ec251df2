package com.draradex.workflow.builtin.triggers.infor.imspush;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The IMS push node reads no settings.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IMSPushConfigs extends AbstractNodeConfigurationData {
}
