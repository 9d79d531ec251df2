/*
 * Declares the runtime-retained, class-level annotation that describes a node processor: its id,
 * category, license kind, connection data class, trigger settings, input and output data types,
 * ports and properties. Every member except id and category has a default, so an annotated class
 * only has to supply those two. Because it is retained at runtime, reflection can read it.
 */
package com.draradex.workflow.engine.core.processor.annotations;

import com.draradex.workflow.engine.core.models.connections.AbstractNodeConnectionData;
import com.draradex.workflow.engine.core.models.connections.EmptyConnectionData;
import com.draradex.workflow.engine.core.models.node.trigger.NodeTriggerType;
import com.draradex.workflow.engine.core.plugins.models.nodes.NodeCategory;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.EmptyData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NodeProcessor {

  String id();
    NodeCategory category();
    // When a processor does not set this, it is treated as B2DATA.
    NodeLicenseType license() default NodeLicenseType.B2DATA;

  Class<? extends AbstractNodeConnectionData> outputConnectionClass() default EmptyConnectionData.class;

  NodeTriggerType triggerType() default NodeTriggerType.NONE;

  boolean triggerOnly() default false;

  Class<? extends AbstractData> inputDataType() default EmptyData.class;

  Class<? extends AbstractData> outputDataType() default EmptyData.class;

  NodeProcessorPort[] ports() default {};

  NodeProcessorProperty[] properties() default {};

  String IdUnderscore() default "";

}
