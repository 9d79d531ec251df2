/*
 * Holds one keyed state entry with its declared class, creation time, current and previous value,
 * a revision counter and a modification time. updateValue advances these together, and the JSON
 * helpers render the values only when asked.
 */
package com.draradex.workflow.engine.core.storage.models.state;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.draradex.workflow.engine.helpers.JsonHelper;

import java.io.Serializable;
import java.time.Instant;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.jackson.Jacksonized;
import lombok.extern.slf4j.Slf4j;

@Value
@NonFinal
@Builder
@Jacksonized
@Slf4j
@JsonIgnoreProperties(ignoreUnknown = true)
public class StateValue implements Serializable {

	@NonNull
	StateKey key;

	@NonNull
	Class<?> classType;

	@NonNull
	Instant created;

	@NonFinal
	Object value;

	@NonFinal
	Object previous;

	@NonFinal
	long revision;

	@NonFinal
	Instant modified;

	@NonFinal //Excluded from serialization
	transient boolean deleted;

	/**
	 * Moves the current value into previous before storing the new one, so only one prior value is
	 * kept; e.g. at revision 3 holding A, updateValue(B) leaves previous A, value B, revision 4.
	 */
	public void updateValue(Object value) {
		previous = this.value;
		this.value = value;
		revision++;
		modified = Instant.now();
	}

	public void markDeleted() {
		this.deleted = true;
	}

	@JsonIgnore
	public String type() {
		return classType.getSimpleName();
	}

	@JsonIgnore
	public JsonNode valueJson() {
		if (value != null) {
			return JsonHelper.toJson(value);
		}
		return null;
	}

	@JsonIgnore
	public JsonNode previousJson() {
		if (previous != null) {
			return JsonHelper.toJson(previous);
		}
		return null;
	}

	@JsonIgnore
	public boolean isDeleted() {
		return this.deleted;
	}
}
