/*
 * Describes one port listed in NodeProcessor.ports(). The direction defaults to INPUT and the
 * title to "Untitled", while the name and the port's data class must be given.
 */
package com.draradex.workflow.engine.core.processor.annotations;

import com.draradex.workflow.engine.core.models.node.NodePortDirection;
import com.draradex.workflow.engine.core.storage.models.inout.datatypes.AbstractData;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NodeProcessorPort {

  NodePortDirection direction() default NodePortDirection.INPUT;

  String name();

  String title() default "Untitled";

  String description() default "";

  Class<? extends AbstractData> portClass();

}
