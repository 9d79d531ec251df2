/*
 * Input-side subclass of PropertyRefDetails that adds no fields or behaviour.
 */
package com.draradex.workflow.graphql.models.properties;

import models.workflow.builder.PropertyRefDetails;

public class PropertyRefDetailsInput extends PropertyRefDetails {
}
