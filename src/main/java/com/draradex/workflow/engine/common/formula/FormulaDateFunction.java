/*
 * Formula part for a relative date. partValue holds the sign, + or -, and numOfDays holds the
 * unsigned day count parsed by BuilderFormula, so "-3" becomes partValue "-" with 3 days.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaDateFunction extends FormulaPart {

	private int numOfDays = 0;
	/**
	 * Weeks, months and years start at 0 and change only through their setters; the constructor
	 * fills only the day count.
	 */
	private int numOfWeeks = 0;
	private int numOfMonths = 0;
	private int numOfYears = 0;

	@Override
	public String getType() {
		return "FormulaDateFunction";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.DateFunction;
	}

	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	/**
	 * The sign is not applied to the count, so callers must read partValue to know the direction.
	 */
	public FormulaDateFunction(String opValue, int _numOfDays) {
		this.setPartValue(opValue);
		this.setNumOfDays(_numOfDays);
	}

	public int getNumOfDays() {
		return numOfDays;
	}

	public void setNumOfDays(int numOfDays) {
		this.numOfDays = numOfDays;
	}

	public int getNumOfWeeks() {
		return numOfWeeks;
	}

	public void setNumOfWeeks(int numOfWeeks) {
		this.numOfWeeks = numOfWeeks;
	}

	public int getNumOfMonths() {
		return numOfMonths;
	}

	public void setNumOfMonths(int numOfMonths) {
		this.numOfMonths = numOfMonths;
	}

	public int getNumOfYears() {
		return numOfYears;
	}

	public void setNumOfYears(int numOfYears) {
		this.numOfYears = numOfYears;
	}

}
