/*
 * Formula part that refers to a column by an integer id; it is created only through the default
 * constructor and the setter.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaColumn extends FormulaPart {

	/**
	 * Defaults to 0 until setColId is called.
	 */
	private int colId;

	@Override
	public String getType() {
		return "FormulaColumn";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.COLUMN;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	public int getColId() {
		return colId;
	}

	public void setColId(int colId) {
		this.colId = colId;
	}

}
