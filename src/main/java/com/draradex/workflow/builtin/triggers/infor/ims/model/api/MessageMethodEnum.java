/*
 * Message methods with lower-camel wire names. getName, toString and, through @JsonValue, JSON
 * output all give the wire name, and fromValue maps it back when Jackson reads input.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration for MessageMethod Types supported
 * <ul>
 * <li>message</li>
 * <li>multipartMessage</li>
 * </ul>
 */
@XmlType(name = "messageMethod")
@XmlEnum
public enum MessageMethodEnum {

	@XmlEnumValue("message")
	MESSAGE("message"),

	@XmlEnumValue("multipartMessage")
	MULTIPARTMESSAGE("multipartMessage");

	private final String name;

	private MessageMethodEnum(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the constant name, not the wire name: this gives MULTIPARTMESSAGE, while getName
	 * gives multipartMessage.
	 */
	public String value() {
		return this.name();
	}
	
	/*
	 * Method to return enum value as string
	 * @ return String
	 */
	@Override
	@JsonValue
	public String toString(){
		return name;
	}

	/**
	 * Matches case-insensitively, so MultipartMessage resolves to MULTIPARTMESSAGE; a value that
	 * matches nothing, including null, returns null rather than throwing.
	 */
	@JsonCreator
	public static MessageMethodEnum fromValue(String value) {
		for (MessageMethodEnum type : MessageMethodEnum.values()) {
			if(type.getName().equalsIgnoreCase(value)){
				return type;
			}
		}
		
		return null;
	}
	
	public static String[] getAllValues(){
		
		// Holds the wire names in declaration order.
		String[] allValues = new String[values().length];
		
		int i = 0;
		for(MessageMethodEnum type: values()){
			allValues[i] = type.getName();
			i++;
		}
		
		return allValues;
	}

}
