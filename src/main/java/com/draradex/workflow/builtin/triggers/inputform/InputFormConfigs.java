/*
 * Holds the input form node's settings as one InputForm, set to a fresh empty InputForm on
 * construction, with an empty JSON object as its initial defines; Lombok supplies accessors and
 * toString, plus equality and hashing that also cover superclass fields.
 */
package com.draradex.workflow.builtin.triggers.inputform;

import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.builtin.triggers.inputform.models.InputForm;
import com.draradex.workflow.engine.core.models.node.AbstractNodeConfigurationData;
import com.draradex.workflow.engine.helpers.JsonHelper;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class InputFormConfigs extends AbstractNodeConfigurationData {
  private InputForm inputForm;

  public InputFormConfigs() {
    super();
    setInputForm(new InputForm());
  }

  @Override
  public JsonNode getDefinesInit() {
    return JsonHelper.newObject();
  }

}
