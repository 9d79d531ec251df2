/*
 * Holds one typed configuration value together with its group and change history. The builder sets
 * the group, the restart flag and the initial value. Each later updateValue call that changes the
 * value raises the revision and records when the change happened, who made it, and whether it was
 * made in production.
 */
package models.workflow.builder.configs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import models.workflow.builder.WorkFlowEnvironment;

@JsonIgnoreProperties(ignoreUnknown = true)
@SuperBuilder
@ToString
public abstract class WorkFlowConfigItem<T> {

	private static final long serialVersionUID = 1L;
	
	@Getter
	@NonNull
	private final WorkFlowConfigGroup group;

	@Getter
	private final boolean needsRestart;
	@NonNull
	private T value;
	@Getter
	@Builder.Default
	private int revision = 1;
	@Getter
	private boolean changedInProd;
	@Getter
	@Builder.Default
	private Instant updated = Instant.now();
	@Getter
	@Builder.Default
	private String updatedBy = "";

	public void updateValue(WorkFlowEnvironment env, T value, String updatedBy) {
		// An equal value (null counts as equal to null) leaves the revision, timestamp and author
		// unchanged; a real change moves revision 1 to 2.
		if(Objects.equals(this.value, value)) { 
			return;
		}
		
		this.value = value;
		this.revision++;
		// Reflects only the latest change, so a later non-PROD update clears the flag.
		this.changedInProd = env.equals(WorkFlowEnvironment.PROD);
		// A null author keeps the previous author.
		this.updatedBy = updatedBy != null ? updatedBy : this.updatedBy;
		this.updated = Instant.now();
	}
	
	public void updateValue(WorkFlowEnvironment env, T value) {
		this.updateValue(env, value, null);
	}
	
	/**
	 * Jackson reads the value through this getter and writes it under the "value" key.
	 */
	@JsonProperty("value")
	public T get() {
		return this.value;
	}
	
	public String groupId() {
		return this.group.name();
	}
}
