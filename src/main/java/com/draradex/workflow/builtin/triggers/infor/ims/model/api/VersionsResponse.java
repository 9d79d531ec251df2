package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class may be used as a JAXB type class. This makes accessible information about supported versions
 * realted to the supportedVersions pojo.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VersionsResponse implements Serializable {

	/** Version UID */
	private static final long serialVersionUID = 2088598893639463909L;

	/** Attribute for mapping the supportedVersions */
	@XmlElementWrapper
	@XmlElement(name = "supportedVersions")
	private List<String> supportedVersions = new ArrayList<String>();

	/** Getter method for supportedVersion */
	public List<String> getSupportedVersions() {
		return supportedVersions;
	}

	/** Setter method for supportedVersion */
	public void setSupportedVersions(final List<String> supportedVersions) {
		// Keeps the given list itself; passing null makes a later addSupportedVersion throw
		// NullPointerException.
		this.supportedVersions = supportedVersions;
	}

	/**
	 * method to add the supportedVersion in the list
	 * 
	 * @param supportedVersion
	 * @return supportedVersions
	 */
	public List<String> addSupportedVersion(final String supportedVersion) {
		this.supportedVersions.add(supportedVersion);
		return this.supportedVersions;
	}

	/** String representation for pojo */
	@Override
	public String toString() {
		return "VersionsResponse [supportedVersions : " + supportedVersions + "]";
	}
}
