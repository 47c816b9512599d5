package com.albeto;

/**
 * 프로그램 코드에서 페이지 이동을 위해 발생시킬 예외
 */
public class RedirectException extends ControlFlowException {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * With no URL the redirect target is left to whoever catches the exception.
	 */
	public RedirectException() {
		super();
	}

	/**
	 * @param redirectUrl
	 *            redirect URL
	 */
	public RedirectException(String redirectUrl) {
		// The redirect URL travels as the exception message.
		super(redirectUrl);
	}
}
