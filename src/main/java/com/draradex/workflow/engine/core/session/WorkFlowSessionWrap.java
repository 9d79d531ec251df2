/*
 * Pairs a session with one chosen JSON data node and a flag that marks whether the caller may only
 * read it.
 */
package com.draradex.workflow.engine.core.session;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

@Data
public class
WorkFlowSessionWrap {
	private WorkFlowSession session;
	private JsonNode sessionData;
	private boolean readOnly;

	public WorkFlowSessionWrap(WorkFlowSession session, JsonNode sessionData, boolean readOnly) {
		this.session = session;
		this.sessionData = sessionData;
		this.readOnly = readOnly;
	}
}
