package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class may be used as a JAXB type class. Answer to the ping request of the ION client:
 * <tt>{"code":200,"status":"OK"}</tt>.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Ping implements Serializable {

	/** Version UID */
	private static final long serialVersionUID = 4311206393071521452L;

	/**
	 * HTTP status of the ping answer, e.g. 200; 0 until set.
	 */
	private int code;

	private String status;

	/**
	 * Empty constructor for the mappers, which then fill the fields through the setters.
	 */
	public Ping() {

	}

	public int getCode() {
		return code;
	}

	public void setCode(final int code) {
		this.code = code;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(final String status) {
		this.status = status;
	}

	/** String representation for pojo */
	@Override
	public String toString() {
		return "Ping [code=" + code + ", status=" + status + "]";
	}
}
