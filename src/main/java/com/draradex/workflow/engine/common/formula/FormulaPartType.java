/*
 * Kinds a formula part reports through getFType; BuilderFormula compares against them to find
 * aggregate parts.
 */
package com.draradex.workflow.engine.common.formula;

public enum FormulaPartType {

	FUNCTION,
	InputParameter,
	DateFunction,
	OPSYMBOL,
	COLUMN,
	STATIC,
	QUERYFIELD,
	AGGREGATEDQFIELD,
	PARENTHESIS,
	VARIABLE,
	VIRTUALFIELD,
	AGGREGATEDVFIELD,
	INPUTPROPERTY

}
