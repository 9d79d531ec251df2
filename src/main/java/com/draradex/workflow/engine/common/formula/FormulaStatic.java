/*
 * Literal formula part: partValue is the literal text and datatype records which input value type
 * it holds.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.common.defines.InputValueType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaStatic extends FormulaPart {

	private InputValueType datatype;

	/**
	 * Leaves datatype null, unlike the one-argument constructor, which defaults it to STRING.
	 */
	public FormulaStatic() {
	}

	public FormulaStatic(String part) {
		this.setPartValue(part);
		this.datatype = InputValueType.STRING;
	}

	/**
	 * The form BuilderFormula uses, with STRING, INTEGER or the caller's own input kind.
	 */
	public FormulaStatic(String part, InputValueType datatype) {
		this.setPartValue(part);
		this.setDatatype(datatype);
	}

	@Override
	public String getType() {
		return "FormulaStatic";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.STATIC;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	public InputValueType getDatatype() {
		return datatype;
	}

	public void setDatatype(InputValueType datatype) {
		this.datatype = datatype;
	}

}
