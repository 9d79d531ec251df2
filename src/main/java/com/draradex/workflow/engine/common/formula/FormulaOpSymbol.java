/*
 * Formula part that holds an operator symbol as its partValue; it adds no fields of its own.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaOpSymbol extends FormulaPart {

	public FormulaOpSymbol() {

	}

	public FormulaOpSymbol(String part) {
		this.setPartValue(part);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaOpSymbol";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.OPSYMBOL;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

}
