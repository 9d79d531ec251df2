/*
 * Settings of the upload node: the stored file it emits, and whether that file's content is read
 * when it is loaded.
 */
package com.draradex.workflow.builtin.nodes.files.fileuploader;

import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.NodeStoredFile;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = true)
@Getter
@Setter
@ToString
public class FileUploaderConfigs extends AbstractNodeConfigurationData {

  private NodeStoredFile uploadedFile;
  private boolean readFileContent;

  public FileUploaderConfigs() {
    // Null until it is set, and the processor dereferences it without checking.
    setUploadedFile(null);
  }

}
