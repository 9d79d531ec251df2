/*
 * Holds a formula as an ordered list of parts and can build a one-part formula from a single input
 * value. The typed constructor maps the input kind to one part subclass. Date input is split three
 * ways. A leading + or - becomes a day-offset function. On an Oracle connection the literal is
 * wrapped in a conversion function by createDateFormulaFunction. Anything else becomes a string
 * literal. The aggregation helpers look only at the first part of the list.
 */
package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.noms.inmemdb.FieldDataType;
import com.draradex.workflow.engine.common.defines.AggregateType;
import com.draradex.workflow.engine.common.defines.InputValueType;
import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import models.system.db.DBConnectionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class BuilderFormula implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(BuilderFormula.class);

	/**
	 * Both constructors start this as an empty list, but the Lombok setter can replace it with
	 * null, which is why the helpers check for null.
	 */
	private List<FormulaPart> fparts;

	public BuilderFormula() {
		this.setFparts(new ArrayList<>());
	}

	/**
	 * The only checked failure is a date offset after + or - that is not an integer. Every other
	 * input kind adds exactly one part without validation.
	 */
	public BuilderFormula(String partString, String fieldUuid, InputValueType ivType, AggregateType _aggType, FieldDataType fieldType, DBConnectionType dbType) throws Exception {

		this.setFparts(new ArrayList<>());

		switch (ivType) {
		case VIRTUALFIELD:
			this.getFparts().add(new FormulaQueryVirtualField(partString, fieldUuid));
			break;
		case FIELD:
			this.getFparts().add(new FormulaQueryField(partString, fieldUuid, fieldType));
			break;
		case AGGREGATEDFIELD:
			this.getFparts().add(new FormulaAggQueryFld(partString, fieldUuid, _aggType));
			break;
		case AGGREGATEDVIRTUALFIELD:
			this.getFparts().add(new FormulaAggVirtualFld(partString, fieldUuid, _aggType));
			break;
		case INTEGER:
			this.getFparts().add(new FormulaStatic(partString, InputValueType.INTEGER));
			break;
		case DATE:
			// Checked first because substring(0, 1) below would throw on an empty string; an empty
			// date becomes an empty string literal.
			if (partString.isEmpty()) {
				this.getFparts().add(new FormulaStatic(partString, InputValueType.STRING));
			} else {
				String opValue = partString.substring(0, 1);
				int numOfDays = 0;
				// A bare "+" or "-" keeps numOfDays at 0. "+7" gives sign "+" and 7, and "-3"
				// gives sign "-" and 3, because the sign is stored apart from the count.
				if (opValue.equals("+") || opValue.equals("-")) {

					try {
						if (partString.length() > 1) {
							numOfDays = Integer.parseInt(partString.substring(1));
						}
					} catch (Exception e) {
						// Wraps the parse failure so the message carries the original input, for
						// example "+abc".
						throw new Exception("Error QFE D01: Cannot convert " + partString + " to a date. " + e.getMessage());
					}
					this.getFparts().add(new FormulaDateFunction(opValue, numOfDays));

				} else if (dbType != null && dbType.equals(DBConnectionType.ORACLE)) {

					this.getFparts().add(createDateFormulaFunction(partString, fieldType));

				} else {
					this.getFparts().add(new FormulaStatic(partString, InputValueType.STRING));
				}
			}
			break;
		case STRING:
			this.getFparts().add(new FormulaStatic(partString, InputValueType.STRING));
			break;
		default:
			// Any other input kind becomes a literal typed with that same kind.
			this.getFparts().add(new FormulaStatic(partString, ivType));
			break;
		}

	}

	@JsonIgnore
	public static FormulaFunction createDateFormulaFunction(String partString, FieldDataType fieldType) {
		FormulaFunction funcPart = new FormulaFunction();
		funcPart.setParamNum(2);
		// create param 1
		FormulaFunctionParam param1 = new FormulaFunctionParam();

		param1.setFormula(new BuilderFormula());
		param1.getFormula().getFparts().add(new FormulaStatic(partString, InputValueType.STRING));

		// create param 2
		FormulaFunctionParam param2 = new FormulaFunctionParam();
		param2.setFormula(new BuilderFormula());

		FlowDataType flowtype = FlowDataType.fieldDataType(fieldType, null);
		if (flowtype.equals(FlowDataType.LocalDate)) {
			funcPart.setPartValue("toDate");
			param2.getFormula().getFparts().add(new FormulaStatic("YYYY-MM-DD", InputValueType.STRING));
		} else if (flowtype.equals(FlowDataType.Instant) || flowtype.equals(FlowDataType.LocalDateTime)) {
			funcPart.setPartValue("toTimestamp");
			param2.getFormula().getFparts().add(new FormulaStatic("YYYY-MM-DD HH24:MI:SS.FF", InputValueType.STRING));
		}

		funcPart.getParams().add(param1);
		funcPart.getParams().add(param2);

		return funcPart;
	}

	@JsonIgnore
	public boolean isAggregationUsed() {
		// Only the first part is checked, so a formula whose aggregate part appears later reports
		// false.
		if (this.getFparts() != null && !this.getFparts().isEmpty()
				&& (this.getFparts().get(0).getFType().equals(FormulaPartType.AGGREGATEDQFIELD)
						|| this.getFparts().get(0).getFType().equals(FormulaPartType.AGGREGATEDVFIELD))) {

			return true;
		}

		return false;
	}

	@JsonIgnore
	public AggregateType getAggregationType() {
		if (this.getFparts() != null && !this.getFparts().isEmpty()) {
			FormulaPart formulaPart = this.getFparts().get(0);
			if (formulaPart.getFType().equals(FormulaPartType.AGGREGATEDQFIELD)) {
				FormulaAggQueryFld currAggField = (FormulaAggQueryFld) formulaPart;
				log.debug("Formula part: " + formulaPart.getPartValue() + " agg type: " + currAggField.getAggType());
				return currAggField.getAggType();
			} else if (formulaPart.getFType().equals(FormulaPartType.AGGREGATEDVFIELD)) {
				FormulaAggVirtualFld currAggField = (FormulaAggVirtualFld) formulaPart;
				return currAggField.getAggType();
			}

		}

		return null;
	}

}
