/*
 * Lets Jackson build a StateKey from JSON through the annotated constructor, passing the nodeId
 * and name properties straight to the parent constructor.
 */
package com.draradex.workflow.graphql.models.execution;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.draradex.workflow.engine.core.storage.models.state.StateKey;

public class StateKeyInput extends StateKey {
	@JsonCreator
	public StateKeyInput(@JsonProperty("nodeId") String nodeId, @JsonProperty("name") String name) {
		super(nodeId, name);
	}
}
