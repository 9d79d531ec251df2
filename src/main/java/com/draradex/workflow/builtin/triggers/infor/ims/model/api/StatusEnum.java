/*
 * Two outcome statuses, OK and FAIL, whose XML form, value() and getName() are all the constant
 * name.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Status Enums.
 * OK, FAIL
 */
@XmlType(name = "status")
@XmlEnum
public enum StatusEnum {

	@XmlEnumValue("OK")
	OK,

	@XmlEnumValue("FAIL")
	FAIL;

	public String value() {
		return this.name();
	}

	/**
	 * Looks up case-insensitively, so ok gives OK; unknown or null input returns null.
	 */
	public static StatusEnum fromValue(String value) {
		for (StatusEnum type : StatusEnum.values()) {
			if(type.getName().equalsIgnoreCase(value)){
				return type;
			}
		}
		return null;
	}

	public String getName() {
		return this.name();
	}

}
