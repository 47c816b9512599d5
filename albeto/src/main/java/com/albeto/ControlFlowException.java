package com.albeto;

/**
 * Base of the exceptions a controller throws to hand the request on to another URL; the URL
 * travels as the message and is null when none is given.
 */
public class ControlFlowException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Used when no URL is given; getUrl then answers null.
	 */
	public ControlFlowException() {
		super();
	}
	
	public ControlFlowException(String url) {
		super(url);
	}

	/** Returns the URL carried by this exception, or null. */
	public String getUrl() {
		return getMessage();
	}
}
