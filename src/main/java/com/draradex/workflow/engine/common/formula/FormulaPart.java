/*
 * Abstract base of every formula part. Each part keeps its text in partValue, with an optional
 * uuid and display text, and reports a string type name and a FormulaPartType. Jackson chooses the
 * concrete class from the "type" property using the names registered here, so a new subclass must
 * be added to this list to be read back.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
		// A type id that is missing from this list makes Jackson fail when reading that part, by
		// default.
		@JsonSubTypes.Type(value = FormulaFunction.class, name = "FormulaFunction"),
		@JsonSubTypes.Type(value = FormulaOpSymbol.class, name = "FormulaOpSymbol"),
		@JsonSubTypes.Type(value = FormulaParenthesis.class, name = "FormulaParenthesis"),
		@JsonSubTypes.Type(value = FormulaColumn.class, name = "FormulaColumn"),
		@JsonSubTypes.Type(value = FormulaQueryField.class, name = "FormulaQueryField"),
		@JsonSubTypes.Type(value = FormulaQueryVirtualField.class, name = "FormulaQueryVirtualField"),
		@JsonSubTypes.Type(value = FormulaStatic.class, name = "FormulaStatic"),
		@JsonSubTypes.Type(value = FormulaVariable.class, name = "FormulaVariable"),
		@JsonSubTypes.Type(value = FormulaAggQueryFld.class, name = "FormulaAggQueryFld"),
		@JsonSubTypes.Type(value = FormulaDateFunction.class, name = "FormulaDateFunction"),
		@JsonSubTypes.Type(value = FormulaAggVirtualFld.class, name = "FormulaAggVirtualFld"),
		@JsonSubTypes.Type(value = FormulaInputProperty.class, name = "FormulaInputProperty"),
})
public abstract class FormulaPart implements Serializable {

	private String uuid;
	private String partValue;
	private String display;

	// Each subclass returns a fixed name equal to its registration above.
	public abstract String getType();

	// BuilderFormula compares this value to decide which subclass to cast a part to, so each
	// subclass returns a single constant.
	public abstract FormulaPartType getFType();

	public String getPartValue() {
		return partValue;
	}

	public void setPartValue(String partValue) {
		this.partValue = partValue;
	}

	public String getDisplay() {
		return display;
	}

	public void setDisplay(String display) {
		this.display = display;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	// Every subclass implements this as its canonical class name, which is written to JSON as
	// modelClass.
	@JsonProperty("modelClass")
	public abstract String getModelClass1();

}
