/*
 * Formula part whose partValue names an input property. It adds no fields to FormulaPart and
 * reports the INPUTPROPERTY kind.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaInputProperty extends FormulaPart {

	public FormulaInputProperty() {
	}

	public FormulaInputProperty(String partValue) {
		this.setPartValue(partValue);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaInputProperty";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.INPUTPROPERTY;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

}
