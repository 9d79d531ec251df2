/*
 * Formula part that holds a parenthesis as its partValue and adds no fields of its own.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaParenthesis extends FormulaPart {

	public FormulaParenthesis() {

	}

	public FormulaParenthesis(String part) {
		this.setPartValue(part);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaParenthesis";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.PARENTHESIS;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

}
