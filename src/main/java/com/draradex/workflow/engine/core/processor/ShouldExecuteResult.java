/*
 * Immutable result telling the engine whether a node runs, re-sends its data or only fills
 * properties, with four presets built by the Lombok builder.
 */
package com.draradex.workflow.engine.core.processor;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@ToString
@Builder
@Getter
public class ShouldExecuteResult implements Serializable {

	private final boolean execute;
	private final boolean reSend;
	private final boolean fillProps;

	/**
	 * fillProps stays false in every preset except FillProperties, because the builder leaves
	 * unset booleans false.
	 */
	public static ShouldExecuteResult Skip() {
		return builder().execute(false).reSend(false).build();
	}

	public static ShouldExecuteResult Full() {
		return builder().execute(true).reSend(false).build();
	}

	public static ShouldExecuteResult Resend() {
		return builder().execute(true).reSend(true).build();
	}

	public static ShouldExecuteResult FillProperties() {
		return builder().execute(true).reSend(false).fillProps(true).build();
	}
}
