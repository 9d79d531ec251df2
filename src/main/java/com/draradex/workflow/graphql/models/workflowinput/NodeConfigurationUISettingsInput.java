/*
 * Input variant of NodeConfigurationUISettings that adds an input-typed validation cause.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.draradex.workflow.engine.core.models.node.NodeConfigurationUISettings;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NodeConfigurationUISettingsInput extends NodeConfigurationUISettings {
  private NodeValidationCauseInput validationCause;

}
