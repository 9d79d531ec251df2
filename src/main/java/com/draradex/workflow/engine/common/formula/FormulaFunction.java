/*
 * Formula part for a named function call: partValue holds the function name and each entry of
 * params holds one argument as a nested formula.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaFunction extends FormulaPart {

	/**
	 * Stored apart from params and not kept in step with the list size by this class;
	 * createDateFormulaFunction sets it to 2 and then adds two parameters.
	 */
	private int paramNum = 0;
	private List<FormulaFunctionParam> params;
	private String description;

	/**
	 * Both constructors start with an empty list so that callers can add parameters directly, as
	 * createDateFormulaFunction does.
	 */
	public FormulaFunction() {
		params = new ArrayList<>();
	}

	public FormulaFunction(String funcName) {
		this.setPartValue(funcName);
		params = new ArrayList<>();
	}

	@Override
	public String getType() {
		return "FormulaFunction";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.FUNCTION;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	public int getParamNum() {
		return paramNum;
	}

	public void setParamNum(int paramNum) {
		this.paramNum = paramNum;
	}

	public List<FormulaFunctionParam> getParams() {
		return params;
	}

	/**
	 * Replaces the list outright, so a null passed here makes getParams return null.
	 */
	public void setParams(List<FormulaFunctionParam> params) {
		this.params = params;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
