/*
 * Input-side subclass of NodeValidationCause that adds no fields or behaviour.
 */
package com.draradex.workflow.graphql.models.workflowinput;

import com.draradex.workflow.engine.core.models.node.NodeValidationCause;

public class NodeValidationCauseInput extends NodeValidationCause {
}
