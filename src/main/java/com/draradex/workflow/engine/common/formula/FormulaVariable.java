/*
 * Formula part that holds a variable's text as its part value and reports the VARIABLE kind;
 * getModelClass1 returns the runtime class's canonical name, so a subclass reports its own name.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaVariable extends FormulaPart {
  public FormulaVariable() {
  }

  public FormulaVariable(String var) {
    this.setPartValue(var);
  }

  @Override
  public String getType() {
    return "FormulaVariable";
  }

  @Override
  public FormulaPartType getFType() {
    return FormulaPartType.VARIABLE;
  }

  @Override
  public String getModelClass1() {
    return this.getClass().getCanonicalName();
  }
}
