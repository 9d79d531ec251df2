/*
 * Bundles one instance of each formula element class from the engine's formula package into a
 * single object with bean-style getters and setters. The constructor fills every field with a new
 * no-arg instance, so a freshly built FormulaObjects returns a non-null value from each getter and
 * shares no element with any other FormulaObjects. Getters return the stored reference, so changes
 * a caller makes to a returned element are seen by every later reader of this object.
 */
package com.draradex.workflow.graphql.models;

import com.draradex.workflow.engine.common.formula.BuilderFormula;
import com.draradex.workflow.engine.common.formula.FormulaAggQueryFld;
import com.draradex.workflow.engine.common.formula.FormulaAggVirtualFld;
import com.draradex.workflow.engine.common.formula.FormulaColumn;
import com.draradex.workflow.engine.common.formula.FormulaFunction;
import com.draradex.workflow.engine.common.formula.FormulaFunctionParam;
import com.draradex.workflow.engine.common.formula.FormulaInputProperty;
import com.draradex.workflow.engine.common.formula.FormulaOpSymbol;
import com.draradex.workflow.engine.common.formula.FormulaParenthesis;
import com.draradex.workflow.engine.common.formula.FormulaQueryField;
import com.draradex.workflow.engine.common.formula.FormulaQueryVirtualField;
import com.draradex.workflow.engine.common.formula.FormulaStatic;

public class FormulaObjects {

	/**
	 * The fields have no access modifier, so classes in the same package can read or replace them
	 * directly without going through the setters.
	 */
	BuilderFormula formula;
	FormulaColumn formulaCol;
	FormulaFunction formulaFunction;
	FormulaFunctionParam formulaFunctionParam;
	FormulaOpSymbol fromulaOpSymbol;
	FormulaParenthesis formulaParenthesis;
	FormulaQueryField formulaQueryField;
	FormulaQueryVirtualField formulaQueryVField;
	FormulaStatic formulaStatic;
	FormulaAggQueryFld formulaAggQField;
	FormulaAggVirtualFld formulaAggVField;
	FormulaInputProperty formulaInputProperty;



	/**
	 * Assigns all twelve fields through their setters, each with a fresh default instance; the
	 * constructor takes no arguments, so nothing is shared with a caller.
	 */
	public FormulaObjects(){
		this.setFormula(new BuilderFormula());
		this.setFormulaCol(new FormulaColumn());
		this.setFormulaFunction(new FormulaFunction());
		this.setFormulaFunctionParam(new FormulaFunctionParam());
		this.setFromulaOpSymbol(new FormulaOpSymbol());
		this.setFormulaParenthesis(new FormulaParenthesis());
		this.setFormulaQueryField(new FormulaQueryField());
		this.setFormulaQueryVField(new FormulaQueryVirtualField());
		this.setFormulaStatic(new FormulaStatic());
		this.setFormulaAggQField(new FormulaAggQueryFld());
		this.setFormulaAggVField(new FormulaAggVirtualFld());
		this.setFormulaInputProperty(new FormulaInputProperty());
	}

	public BuilderFormula getFormula() {
		return formula;
	}

	public FormulaColumn getFormulaCol() {
		return formulaCol;
	}

	public FormulaFunction getFormulaFunction() {
		return formulaFunction;
	}

	public FormulaFunctionParam getFormulaFunctionParam() {
		return formulaFunctionParam;
	}

	/**
	 * The operator-symbol accessors are spelled getFromulaOpSymbol and setFromulaOpSymbol, so bean
	 * introspection names this property fromulaOpSymbol, unlike its neighbours.
	 */
	public FormulaOpSymbol getFromulaOpSymbol() {
		return fromulaOpSymbol;
	}

	public FormulaParenthesis getFormulaParenthesis() {
		return formulaParenthesis;
	}

	public FormulaQueryField getFormulaQueryField() {
		return formulaQueryField;
	}

	public FormulaQueryVirtualField getFormulaQueryVField() {
		return formulaQueryVField;
	}

	public FormulaStatic getFormulaStatic() {
		return formulaStatic;
	}

	public FormulaAggQueryFld getFormulaAggQField() {
		return formulaAggQField;
	}

	public FormulaAggVirtualFld getFormulaAggVField() {
		return formulaAggVField;
	}

	public FormulaInputProperty getFormulaInputProperty() {
		return formulaInputProperty;
	}

	/**
	 * Setters store the argument as given, null included, and replace the constructor's default;
	 * after a null is set, the matching getter returns null.
	 */
	public void setFormula(BuilderFormula formula) {
		this.formula = formula;
	}

	public void setFormulaCol(FormulaColumn formulaCol) {
		this.formulaCol = formulaCol;
	}

	public void setFormulaFunction(FormulaFunction formulaFunction) {
		this.formulaFunction = formulaFunction;
	}

	public void setFormulaFunctionParam(FormulaFunctionParam formulaFunctionParam) {
		this.formulaFunctionParam = formulaFunctionParam;
	}

	public void setFromulaOpSymbol(FormulaOpSymbol fromulaOpSymbol) {
		this.fromulaOpSymbol = fromulaOpSymbol;
	}

	public void setFormulaParenthesis(FormulaParenthesis formulaParenthesis) {
		this.formulaParenthesis = formulaParenthesis;
	}

	public void setFormulaQueryField(FormulaQueryField formulaQueryField) {
		this.formulaQueryField = formulaQueryField;
	}

	public void setFormulaQueryVField(FormulaQueryVirtualField formulaQueryVField) {
		this.formulaQueryVField = formulaQueryVField;
	}

	public void setFormulaStatic(FormulaStatic formulaStatic) {
		this.formulaStatic = formulaStatic;
	}

	public void setFormulaAggQField(FormulaAggQueryFld formulaAggQField) {
		this.formulaAggQField = formulaAggQField;
	}

	public void setFormulaAggVField(FormulaAggVirtualFld formulaAggVField) {
		this.formulaAggVField = formulaAggVField;
	}

	/**
	 * Last of the twelve setters. The class defines no equals, hashCode or toString, so two
	 * FormulaObjects compare by identity.
	 */
	public void setFormulaInputProperty(FormulaInputProperty formulaInputProperty) {
		this.formulaInputProperty = formulaInputProperty;
	}


}
