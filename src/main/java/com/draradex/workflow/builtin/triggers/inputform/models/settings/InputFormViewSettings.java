/*
 * Display options for an input form, grouping the download and launch settings with a runtime-open
 * flag and a node revision number, and able to take updates from a settings input object.
 */
package com.draradex.workflow.builtin.triggers.inputform.models.settings;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.core.helpers.MergeObjects;
import com.draradex.workflow.graphql.models.inputform.InputFormSettingsInput;

import java.io.Serializable;

import lombok.Data;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Data
public class InputFormViewSettings implements Serializable {
  private static final Logger log = LoggerFactory.getLogger(InputFormViewSettings.class);

  /**
   * Both nested settings start non-null, so callers can read them without checks.
   */
  private InputFormDownloadSettings downloadSettings = new InputFormDownloadSettings();
  private InputFormLaunchSettings launchSettings = new InputFormLaunchSettings();
  private boolean openAtRuntime = true;
  private int nodeRevision;

  /**
   * Delegates to MergeObjects.copyNonNullProperties from the input onto this object; a null input
   * leaves everything unchanged.
   */
  public void copyFrom(InputFormSettingsInput inputs) {
    if (inputs != null)
      MergeObjects.copyNonNullProperties(inputs, this);
  }
}
