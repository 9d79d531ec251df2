package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer to a multipartMessage request: the status (OK or FAIL), the HTTP status code and the
 * server's message, e.g.
 * <tt>{"status":"OK","code":202,"message":"The request was processed successfully"}</tt>.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiPartMessageResponse implements Serializable {

	/** Version UID */
	private static final long serialVersionUID = -3036474915393187361L;

	/**
	 * OK or FAIL, as the server reported it.
	 */
	private StatusEnum status;

	/**
	 * HTTP status code sent back with the answer, e.g. 202.
	 */
	private int code;

	private String message;

	/**
	 * The fields are set only here and there are no setters, so a built response never changes.
	 */
	public MultiPartMessageResponse(final StatusEnum status, final int code, final String message) {
		this.status = status;
		this.code = code;
		this.message = message;
	}

	public StatusEnum getStatus() {
		return status;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** String representation for pojo */
	@Override
	public String toString() {
		return "MultiPartMessageResponse [status=" + status + ", code=" + code + ", message=" + message + "]";
	}
}
