/*
 * A ControlFlowException for an include, passing an optional include string to its superclass.
 */
package com.albeto;

public class IncludeException extends ControlFlowException {
	private static final long serialVersionUID = 1L;

	public IncludeException() {
		super();
	}
	
	public IncludeException(String include) {
		super(include);
	}
}
