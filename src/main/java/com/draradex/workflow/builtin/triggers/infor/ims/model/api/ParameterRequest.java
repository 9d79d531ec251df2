/*
 * Carries the header fields of an incoming message request as a bean bound by Jackson and JAXB.
 * Bean Validation constraints sit on its getters, and their message attributes are numeric
 * response codes rather than text. Jackson fills the named properties through their setters and
 * passes any other property to setCustomHeaders, which keeps only keys that match
 * CUSTOM_HEADER_KEY_PATTERN. Because @Size accepts null, only the three @NotNull getters (document
 * name, sender logical id and encoding) reject a missing value.
 */
package com.draradex.workflow.builtin.triggers.infor.ims.model.api;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class may be used as a JAXB type class. This makes accessible information about parameter request POJO for
 * an incoming POST message request.
 * <p>
 * ParameterRequest pojo can contain custom headers apart form mandatory defined headers.
 * Apart from pre-defined headers, API accepts headers with key 'custom_*' and value any String which can
 * be captured in this class.
 * <pre>
 * Example (for V3)
 * {
 *    "documentName": "sopitm",
 *    "messageId": "2018042300009006000000000001",
 *    "fromLogicalId": "lid://infor.imssample.sender",
 *    "toLogicalId": "lid://infor.imssample.messages",
 *    "encoding": "NONE",
 *    "characterSet": "UTF-8",
 *    "accountingEntity": "100",
 *    "location": "100",
 *    "documentId": "Inventory Sync",
 *    "variationId": "1",
 *    "revisionId": "2",
 *    "batchId": "N",
 *    "batchSequence": "N",
 *    "batchSize": "N",
 *    "batchRevision": "N",
 *    "batchAbortIndicator": "N",
 *    "instances": "1",
 *    "source": "0:0",
 *    "custom_foo": "Bar",
 *    "custom_abc": "Def"
 * }
 * </pre>
 * </p>
 */
@XmlRootElement(name = "parameterRequest")
@XmlType(name="", propOrder={"fromLogicalId", "documentName", "messageId", "toLogicalId", "encoding", "characterSet",
		"accountingEntity", "location", "documentId", "variationId", "revisionId", "batchId", "batchSequence",
		"batchSize", "batchRevision", "batchAbortIndicator", "instances", "source"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ParameterRequest implements Serializable{

	private static final long serialVersionUID = 5285827861166020000L;

	private String documentName;
	private String messageId;
	private String fromLogicalId;
	private String toLogicalId;
	private EncodingTypeEnum encoding;
	private String characterSet;
	private String accountingEntity;
	private String location;
	private String documentId;
	private String variationId;
	private String revisionId;
	private String batchId;
	private String batchSequence;
	private String batchSize;
	private String batchRevision;
	private String batchAbortIndicator;
	private String instances;
	private String source;
	// Final and created here, so it is never null; only setCustomHeaders adds entries, and a
	// repeated key overwrites the earlier value, as HashMap put does.
	private final Map<String, String> customHeaders = new HashMap<>();

	// Used with find(), which is not anchored at the start, so a key passes when it ends in
	// custom_ followed by zero or more ASCII letters or digits: custom_foo and x_custom_foo pass,
	// custom_ alone passes, and custom_foo-bar fails because the hyphen breaks the run before the
	// end.
	public static final Pattern CUSTOM_HEADER_KEY_PATTERN = Pattern.compile("custom_[A-Za-z0-9]*$");

	// Constructors

	public ParameterRequest() {
	}

	// Property accessors
	@NotNull(message = "432")
	@Size.List({ @Size(min = 1, message = "437"), @Size(max = 100, message = "438") })
	public String getDocumentName() {
		// Constraints on this getter: null fails with 432, an empty string with 437, and more than
		// 100 characters with 438.
		return documentName;
	}

	public void setDocumentName(final String documentName) {
		this.documentName = documentName;
	}

	// A null message id passes, since @Size checks only non-null values; 251 characters fails with
	// 439.
	@Size(max = 250, message = "439")
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(final String messageId) {
		this.messageId = messageId;
	}


	@Size(max = 250, message = "440")
	public String getToLogicalId() {
		return toLogicalId;
	}
	public void setToLogicalId(final String toLogicalId) {
		this.toLogicalId = toLogicalId;
	}

	public void setFromLogicalId(final String fromLogicalId) {
		this.fromLogicalId = fromLogicalId;
	}

	// Same three checks as the document name, but with codes 419, 441 and 442 and a 250-character
	// ceiling.
	@NotNull(message = "419")
	@Size.List({ @Size(min = 1, message = "441"), @Size(max = 250, message = "442") })
	public String getFromLogicalId() {
		return fromLogicalId;
	}
	
	// A missing encoding fails with 469; which encoding names can bind is set by EncodingTypeEnum.
	@Valid
	@NotNull(message = "469")
	public EncodingTypeEnum getEncoding() {
		return encoding;
	}

	public void setEncoding(final EncodingTypeEnum encoding) {
		this.encoding = encoding;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(final String characterSet) {
		this.characterSet = characterSet;
	}

	// Accounting entity, location and revision id share a 22-character limit, each with its own
	// code (443, 444 and 446).
	@Size(max = 22, message = "443")
	public String getAccountingEntity() {
		return accountingEntity;
	}

	public void setAccountingEntity(final String accountingEntity) {
		this.accountingEntity = accountingEntity;
	}

	@Size(max = 22, message = "444")
	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}

	@Size(max = 100, message = "445")
	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(final String documentId) {
		this.documentId = documentId;
	}

	public String getVariationId() {
		return variationId;
	}

	public void setVariationId(final String variationId) {
		this.variationId = variationId;
	}

	@Size(max = 22, message = "446")
	public String getRevisionId() {
		return revisionId;
	}

	public void setRevisionId(final String revisionId) {
		this.revisionId = revisionId;
	}

	// Batch id is capped at 250 characters with code 447, while batch sequence, size, revision and
	// abort indicator carry no constraint and accept any string.
	@Size(max = 250, message = "447")
	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(final String batchId) {
		this.batchId = batchId;
	}

	public String getBatchSequence() {
		return batchSequence;
	}

	public void setBatchSequence(final String batchSequence) {
		this.batchSequence = batchSequence;
	}

	public String getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(final String batchSize) {
		this.batchSize = batchSize;
	}

	public String getBatchRevision() {
		return batchRevision;
	}

	public void setBatchRevision(final String batchRevision) {
		this.batchRevision = batchRevision;
	}

	public String getBatchAbortIndicator() {
		return batchAbortIndicator;
	}

	public void setBatchAbortIndicator(final String batchAbortIndicator) {
		this.batchAbortIndicator = batchAbortIndicator;
	}

	@Size(max = 250, message = "474")
	public String getInstances() {
		return instances;
	}

	public void setInstances(final String instances) {
		this.instances = instances;
	}

	@Size(max = 250, message = "475")
	public String getSource() {
		return source;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	// Jackson routes every property that has no matching setter here as a key and value. Null keys
	// and keys that fail the pattern are dropped without error, so a misspelled standard field
	// such as documentNam is lost rather than reported.
	@JsonAnySetter
	@JsonIgnore
	public void setCustomHeaders(final String key, final String value) {
		if (null!=key && CUSTOM_HEADER_KEY_PATTERN.matcher(key).find()) {
			customHeaders.put(key, value);
		}
	}

	// Returns the live map, not a copy, so a caller's changes show up in later calls and in
	// toString.
	public Map<String, String> getCustomHeaders() {
		return this.customHeaders;
	}

	@Override
	public String toString() {
		// Builds the text through the getters, so it lists every field including customHeaders,
		// and null fields print as null.
		return "ParameterRequest(documentName=" + this.getDocumentName() + ", messageId=" + this.getMessageId() + ", fromLogicalId=" + this.getFromLogicalId() + ", toLogicalId=" + this.getToLogicalId() + ", encoding=" + this.getEncoding() + ", characterSet=" + this.getCharacterSet() + ", accountingEntity=" + this.getAccountingEntity() + ", location=" + this.getLocation() + ", documentId=" + this.getDocumentId() + ", variationId=" + this.getVariationId() + ", revisionId=" + this.getRevisionId() + ", batchId=" + this.getBatchId() + ", batchSequence=" + this.getBatchSequence() + ", batchSize=" + this.getBatchSize() + ", batchRevision=" + this.getBatchRevision() + ", batchAbortIndicator=" + this.getBatchAbortIndicator() + ", instances=" + this.getInstances() + ", source=" + this.getSource() + ", customHeaders=" + this.getCustomHeaders() + ")";
	}
	
}
