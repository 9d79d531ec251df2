/*
 * Holds node settings as a Lombok bean whose generated equals and hashCode also compare the
 * inherited configuration fields.
 */
package com.draradex.workflow.builtin.triggers.http.file;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class HttpFileInConfigs extends AbstractNodeConfigurationData {

  private boolean checkLoggedIn = false;
  private boolean logRequest = true;
  /**
   * Has no initializer, so it starts false.
   */
  private boolean readFileContent;
  private String allowedExtensions = "*";
}
