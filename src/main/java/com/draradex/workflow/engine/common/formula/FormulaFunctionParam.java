/*
 * One function argument, made of a nested BuilderFormula, so an argument can itself be a full
 * formula, plus optional properties.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaFunctionParam implements Serializable {

	private BuilderFormula formula;
	private FormulaFunctionParamProperties prop;

	/**
	 * Leaves both fields null; createDateFormulaFunction uses this constructor and sets the
	 * formula afterwards.
	 */
	public FormulaFunctionParam() {
	}

	/**
	 * Sets only the formula, leaving prop null.
	 */
	public FormulaFunctionParam(BuilderFormula formula) {
		this.setFormula(formula);
	}

	public BuilderFormula getFormula() {
		return formula;
	}

	public void setFormula(BuilderFormula formula) {
		this.formula = formula;
	}

	public FormulaFunctionParamProperties getProp() {
		return prop;
	}

	public void setProp(FormulaFunctionParamProperties prop) {
		this.prop = prop;
	}

}
