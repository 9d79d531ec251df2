/*
 * Holds the settings of the file renamer node: the new name, which the processor evaluates as a
 * workflow expression, and a replacement extension that it uses only when changeExtension is true.
 */
package com.draradex.workflow.builtin.nodes.files.filerenamer;

import com.draradex.workflow.engine.core.exceptions.NodeProcessorMissingProperty;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class FileRenamerConfigs extends AbstractNodeConfigurationData {

  private String newName;
  private boolean changeExtension;
  private String newFileExtension;

  public FileRenamerConfigs() throws NodeProcessorMissingProperty {
    // newName starts as an empty string rather than null, and changeExtension defaults to false.
    setNewName("");
  }

}
