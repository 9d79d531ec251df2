package com.draradex.workflow.builtin.triggers.infor.ims.exceptions;

/**
 * Checked exception, so every caller must catch or declare it; the message passed in is the only
 * detail it carries.
 */
public class MismatchColumnException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a MismatchColumnException with the specified detail message.
	 * 
	 * @param acknowledgementError the error details
	 */
	public MismatchColumnException(final String acknowledgementError) {
		super(acknowledgementError);
	}

}
