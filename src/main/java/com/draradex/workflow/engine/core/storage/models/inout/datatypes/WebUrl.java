/*
 * Workflow value that adds a launch-URL flag and a launch URL to the name and schema id inherited
 * from Any; instances are built through create, and a no-argument constructor is also available.
 */
package com.draradex.workflow.engine.core.storage.models.inout.datatypes;

import com.draradex.workflow.engine.core.storage.models.inout.NodeDataSchemaId;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.jetbrains.annotations.NotNull;

@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class WebUrl extends Any {

  private boolean hasLaunchUrl;
  private String launchUrl;

  @NotNull
  public static WebUrl create(String name, NodeDataSchemaId schemaId) {
    return new WebUrl(name, schemaId);
  }

  private WebUrl(String name, NodeDataSchemaId nodeDataSchemaId) {
    super(name, nodeDataSchemaId);
  }

}
