/*
 * Encoding names accepted for a request payload, each bound to an XML enum value and to a numeric
 * priority read through getPriority.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "encoding")
@XmlEnum
public enum EncodingTypeEnum {

	@XmlEnumValue("NONE") NONE("NONE", 1),

	@XmlEnumValue("BASE64") BASE64("BASE64", 2),
	
	@XmlEnumValue("GZIP64")
	GZIP64("GZIP64",3), 
	@XmlEnumValue("DEFLATE64")
	DEFLATE64("DEFLATE64",4),
	
	@XmlEnumValue("GZIP")
	GZIP("GZIP",3),
	@XmlEnumValue("DEFLATE")
	DEFLATE("DEFLATE",4)
	
	;

	private final String name;
	/**
	 * Priorities are not unique: GZIP64 and GZIP both have 3, and DEFLATE64 and DEFLATE both have
	 * 4, so priority alone cannot tell them apart.
	 */
	private final int priority;

	private EncodingTypeEnum(String name, int priority) {
		this.name = name;
		this.priority=priority;
	}

	public String getName() {
		return name;
	}

	public int getPriority() {
		return priority;
	}

	
}
