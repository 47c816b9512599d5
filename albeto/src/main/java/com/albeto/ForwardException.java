/*
 * A ControlFlowException for a forward, passing an optional forward string to its superclass.
 */
package com.albeto;

public class ForwardException extends ControlFlowException {
	private static final long serialVersionUID = 1L;

	public ForwardException() {
		super();
	}
	
	public ForwardException(String forward) {
		super(forward);
	}
}
