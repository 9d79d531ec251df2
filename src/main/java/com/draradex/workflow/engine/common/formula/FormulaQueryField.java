/*
 * Formula part that refers to a query field by uuid, with the field's data type and an optional
 * list of schema enum items. BuilderFormula creates it for field input and passes the field type
 * through. None of the constructors set the enum list.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.inmemdb.FieldDataType;

import java.util.List;

import models.system.db.dd.DBSchemaDomainEnumItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaQueryField extends FormulaPart {

	private String fieldUuid;
	private FieldDataType qFldType;
	private List<DBSchemaDomainEnumItem> enums;

	public FormulaQueryField() {
	}

	public FormulaQueryField(String partValue) {
		this.setPartValue(partValue);
	}

	/**
	 * The constructor used by BuilderFormula; the shorter ones leave fieldUuid and qFldType null.
	 */
	public FormulaQueryField(String partValue, String fieldUuid, FieldDataType qFldType) {
		this.setPartValue(partValue);
		this.setFieldUuid(fieldUuid);
		this.setQFldType(qFldType);
	}

	@Override
	public String getType() {
		// The same name under which FormulaPart registers this subtype for Jackson.
		return "FormulaQueryField";
	}

	@Override
	public FormulaPartType getFType() {
		return FormulaPartType.QUERYFIELD;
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

	/**
	 * Returns null unless setEnums has been called.
	 */
	public List<DBSchemaDomainEnumItem> getEnums() {
		return enums;
	}

	public void setEnums(List<DBSchemaDomainEnumItem> enums) {
		this.enums = enums;
	}

	public FieldDataType getQFldType() {
		return qFldType;
	}

	public void setQFldType(FieldDataType qFldType) {
		this.qFldType = qFldType;
	}

}
