/*
 * Settings for the HTTP trigger: checkLoggedIn (default off) rejects requests without a logged-in
 * user, and logRequest (default on) records POST bodies.
 */
package com.draradex.workflow.builtin.triggers.http;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.Data;
import lombok.EqualsAndHashCode;

@SuppressWarnings("unused")
@Data
@EqualsAndHashCode(callSuper = true)
public class HttpTriggerConfigs extends AbstractNodeConfigurationData {

  private boolean checkLoggedIn = false;
  private boolean logRequest = true;

}
