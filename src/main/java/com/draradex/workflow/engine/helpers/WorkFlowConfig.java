/*
 * Holds one instance of each formula element type in public fields, all created by the no-argument
 * constructor, and carries JSON schema annotations that name and describe the class.
 */
package com.draradex.workflow.engine.helpers;

import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaDescription;
import com.kjetland.jackson.jsonSchema.annotations.JsonSchemaTitle;
import com.draradex.workflow.engine.common.formula.BuilderFormula;
import com.draradex.workflow.engine.common.formula.FormulaAggQueryFld;
import com.draradex.workflow.engine.common.formula.FormulaAggVirtualFld;
import com.draradex.workflow.engine.common.formula.FormulaColumn;
import com.draradex.workflow.engine.common.formula.FormulaFunction;
import com.draradex.workflow.engine.common.formula.FormulaFunctionParam;
import com.draradex.workflow.engine.common.formula.FormulaInputProperty;
import com.draradex.workflow.engine.common.formula.FormulaOpSymbol;
import com.draradex.workflow.engine.common.formula.FormulaParenthesis;
import com.draradex.workflow.engine.common.formula.FormulaQueryField;
import com.draradex.workflow.engine.common.formula.FormulaQueryVirtualField;
import com.draradex.workflow.engine.common.formula.FormulaStatic;
import com.draradex.workflow.engine.common.formula.FormulaVariable;

/**
 * These Jackson JSON schema annotations set the title and description emitted when a schema is
 * generated from this class.
 */
@JsonSchemaTitle("WorkFlowConfig")
@JsonSchemaDescription("Application Configuration from server")
public class WorkFlowConfig {

  /**
   * Fields are public with no accessors, so Jackson picks them up by field name; renaming one
   * changes its property name in the JSON and the schema.
   */
  public BuilderFormula formula;
  public FormulaColumn formulaCol;
  public FormulaFunction formulafunc;
  public FormulaFunctionParam formulaFuncPar;
  public FormulaOpSymbol opSymbol;
  public FormulaParenthesis formulaParenth;
  public FormulaQueryField formulaQField;
  public FormulaQueryVirtualField formulaQVField;
  public FormulaStatic formulaStatic;
  public FormulaVariable formulaVar;
  public FormulaAggQueryFld formulaAggQField;
  public FormulaAggVirtualFld formulaAggVField;
  public FormulaInputProperty formulaInputProperty;

  /**
   * Assigns all thirteen fields, so a freshly built config has no null member.
   */
  public WorkFlowConfig() {
    this.formula = new BuilderFormula();
    this.formulaCol = new FormulaColumn();
    this.formulafunc = new FormulaFunction();
    this.formulaFuncPar = new FormulaFunctionParam();
    this.opSymbol = new FormulaOpSymbol();
    // FormulaParenthesis, like FormulaVariable below, is built through a constructor taking a
    // string, here given an empty one.
    this.formulaParenth = new FormulaParenthesis("");
    this.formulaQField = new FormulaQueryField();
    this.formulaQVField = new FormulaQueryVirtualField();
    this.formulaStatic = new FormulaStatic();
    this.formulaVar = new FormulaVariable("");
    this.formulaAggQField = new FormulaAggQueryFld();
    this.formulaAggVField = new FormulaAggVirtualFld();
    this.formulaInputProperty = new FormulaInputProperty();

  }
}
