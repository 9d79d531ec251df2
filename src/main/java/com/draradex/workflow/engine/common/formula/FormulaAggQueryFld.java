/*
 * Formula part that references a query field by uuid, together with an aggregate type.
 * BuilderFormula creates it for aggregated-field input, and getAggregationType returns its
 * aggregate type when it is the first part of a formula.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.common.defines.AggregateType;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaAggQueryFld extends FormulaPart {

	private String fieldUuid;
	private AggregateType aggType;

	public FormulaAggQueryFld() {
	}

	public FormulaAggQueryFld(String partValue) {
		this.setPartValue(partValue);
	}

	/**
	 * The constructor used by BuilderFormula; the shorter ones leave fieldUuid and aggType null.
	 */
	public FormulaAggQueryFld(String partValue, String fieldUuid, AggregateType _aggType) {
		this.setPartValue(partValue);
		this.setFieldUuid(fieldUuid);
		this.setAggType(_aggType);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaAggQueryFld";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.AGGREGATEDQFIELD;
	}

	/**
	 * Written to JSON as modelClass through the annotation on FormulaPart's abstract method.
	 */
	public String getModelClass1() {
		return this.getClass().getCanonicalName();
	}

	public String getFieldUuid() {
		return fieldUuid;
	}

	public void setFieldUuid(String fieldUuid) {
		this.fieldUuid = fieldUuid;
	}

	public AggregateType getAggType() {
		return aggType;
	}

	public void setAggType(AggregateType aggType) {
		this.aggType = aggType;
	}

}
