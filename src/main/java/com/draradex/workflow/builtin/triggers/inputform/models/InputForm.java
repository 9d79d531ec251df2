/*
 * Holds the definition of an input form trigger: title, description, property definitions, stored
 * property values, view and builder settings, and an enabled flag. Lombok generates accessors,
 * equality and toString, and unknown JSON fields are skipped when reading. The constructor fills
 * defaults so a new form can be serialized or edited without null checks on most fields.
 */
package com.draradex.workflow.builtin.triggers.inputform.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.builtin.triggers.inputform.models.settings.InputFormViewSettings;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyDefinition;
import com.draradex.workflow.engine.core.storage.models.properties.NodePropertyValue;
import com.draradex.workflow.engine.core.storage.models.properties.UserInputValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@ToString
@Data
public class InputForm implements Serializable {
  private static final Logger log = LoggerFactory.getLogger(InputForm.class);

  private String title;
  private String description;
  private List<NodePropertyValue> nodeProperties;
  private List<NodePropertyDefinition> properties;
  private InputFormViewSettings viewSettings;
  private InputFormBuilderSettings builderSettings;
  private boolean enabled;

  /**
   * Starts enabled with empty text, an empty property list and default settings objects;
   * nodeProperties is not set here and stays null.
   */
  public InputForm() {
    setTitle("");
    setProperties(new ArrayList<>());
    setDescription("");
    setViewSettings(new InputFormViewSettings());
    setBuilderSettings(new InputFormBuilderSettings());
    setEnabled(true);
  }

  @Deprecated
  @JsonIgnore
  public List<String> getFieldsAsStringList() {
    final List<String> ret = new ArrayList<>();
    // Requires a non-null property list, and each property needs non-null defaults and type, or
    // this throws NullPointerException.
    for (NodePropertyDefinition property : getProperties()) {
      if (property.getDefaults().getType().equals(UserInputValueType.RANGE)) {
      }
    }
    return ret;
  }

}
