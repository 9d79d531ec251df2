/*
 * Formula part that refers to a virtual field by uuid only, with no type or aggregate information;
 * BuilderFormula creates it for virtual-field input.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaQueryVirtualField extends FormulaPart {

	private String fieldUuid;

	public FormulaQueryVirtualField() {
	}

	public FormulaQueryVirtualField(String partValue) {
		this.setPartValue(partValue);
	}

	/**
	 * The constructor used by BuilderFormula; the shorter ones leave fieldUuid null.
	 */
	public FormulaQueryVirtualField(String partValue, String fieldUuid) {
		this.setPartValue(partValue);
		this.setFieldUuid(fieldUuid);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaQueryVirtualField";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.VIRTUALFIELD;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	public String getFieldUuid() {
		return fieldUuid;
	}

	public void setFieldUuid(String fieldUuid) {
		this.fieldUuid = fieldUuid;
	}

}
