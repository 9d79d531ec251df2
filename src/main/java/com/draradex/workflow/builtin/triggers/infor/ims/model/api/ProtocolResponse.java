package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class may be used as JAXB type class. This makes accessible information about protocol
 * response mapped POJO. This POJO is used when a protocol query is performed the data is mapped
 * into this POJO
 * <p>
 * ProtocolResponse contains any or all of the fields which are defined into this pojo.
 * <tt>
 * <b>version</b> -- mandatory field <br>
 * <b>messageMethod</b> -- mandatory field <br>
 * <b>message_ContentType</b> <br>
 * <b>supportedEncoding</b> -- mandatory field <br>
 * <b>supportedCharacterSet</b> <br>
 * <b>hasDiscovery</b>
 * </p>
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProtocolResponse implements Serializable {

	private static final long serialVersionUID = 5176175258078069423L;

	private String version;

	private MessageMethodEnum messageMethod;

	/**
	 * Serialized as "message_ContentType" and left out of JSON when null, unlike the other fields.
	 */
	@JsonProperty("message_ContentType")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private String messageContentType;

	private EncodingTypeEnum supportedEncoding;

	private String supportedCharacterSet;

	/**
	 * Boolean rather than boolean, so null means the value was not supplied.
	 */
	private Boolean hasDiscovery;


	public ProtocolResponse() {

	}

	/**
	 * The numeric messages 544, 545 and 436 are the codes reported for the three mandatory fields.
	 */
	@NotNull(message = "544")
	public String getVersion() {
		return version;
	}

	public void setVersion(final String version) {
		this.version = version;
	}

	public String getSupportedCharacterSet() {
		return supportedCharacterSet;
	}

	public void setSupportedCharacterSet(final String supportedCharacterSet) {
		this.supportedCharacterSet = supportedCharacterSet;
	}

	@NotNull(message = "545")
	public MessageMethodEnum getMessageMethod() {
		return messageMethod;
	}

	public void setMessageMethod(final MessageMethodEnum messageMethod) {
		this.messageMethod = messageMethod;
	}
	
	@NotNull(message = "436")
	public EncodingTypeEnum getSupportedEncoding() {
		return supportedEncoding;
	}

	public void setSupportedEncoding(final EncodingTypeEnum supportedEncoding) {
		this.supportedEncoding = supportedEncoding;
	}

	public String getMessageContentType() {
		return messageContentType;
	}

	public void setMessageContentType(final String messageContentType) {
		this.messageContentType = messageContentType;
	}

	/**
	 * The "is" prefix on a Boolean wrapper is not seen as a bean getter by the usual
	 * introspection; field access still serializes the value through JAXB.
	 */
	public Boolean isHasDiscovery() {
		return hasDiscovery;
	}

	public void setHasDiscovery(final Boolean hasDiscovery) {
		this.hasDiscovery = hasDiscovery;
	}

	@Override
	public String toString() {
		String protocolResponse = "ProtocolResponse [version=" + version + ", messageMethod=" + messageMethod + ", messageContentType="
				+ messageContentType + ", supportedEncoding=" + supportedEncoding + ", supportedCharacterSet=" + supportedCharacterSet;

		// hasDiscovery is printed only when set, and the closing bracket is added on both branches
		// so the text stays balanced.
		protocolResponse += (hasDiscovery != null) ? (", hasDiscovery=" + hasDiscovery + "]") : "]";

		return protocolResponse;
	}

}
