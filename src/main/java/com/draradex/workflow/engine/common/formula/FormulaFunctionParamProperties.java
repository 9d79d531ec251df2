package com.draradex.workflow.engine.common.formula;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.draradex.workflow.engine.common.defines.InputValueType;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Describes one parameter of a formula function (from queryFunctions.json / excelFunctions.json):
 * its name, a description and the kind of value it takes.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormulaFunctionParamProperties implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String desc;
	/**
	 * Kind of value the parameter takes; stays null when the JSON entry gives no type.
	 */
	private InputValueType type;

}
