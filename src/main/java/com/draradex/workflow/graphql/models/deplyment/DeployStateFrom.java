/*
 * Sources a deployment can take its starting state from; WorkFlowDeployInput defaults to
 * NEW_STATE.
 */
package com.draradex.workflow.graphql.models.deplyment;

public enum DeployStateFrom {
	NEW_STATE,
	PREVIOUS_STATE,
	CURRENT_DEV,
	CURRENT_PROD,
	UPLOAD
}
