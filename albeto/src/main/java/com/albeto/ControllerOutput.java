package com.albeto;

/**
 * Only the constant names are given here; their handling is not part of these files.
 */
public enum ControllerOutput {
	PAGE,
	DOCUMENT,
	SOURCE,
	CUSTOM,
	UNDEFINED
}
