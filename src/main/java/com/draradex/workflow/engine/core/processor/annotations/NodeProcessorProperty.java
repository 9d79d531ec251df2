/*
 * Describes one property listed in NodeProcessor.properties(). The id and the flow data type are
 * required, and the description defaults to empty.
 */
package com.draradex.workflow.engine.core.processor.annotations;

import com.draradex.workflow.engine.core.storage.models.inout.FlowDataType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NodeProcessorProperty {

  String id();

  String description() default "";

  FlowDataType dataType();

}
