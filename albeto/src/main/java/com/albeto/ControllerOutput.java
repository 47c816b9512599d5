package com.albeto;

/**
 * What a controller answers with, set from its view type: PAGE (page), DOCUMENT (xml), SOURCE
 * (html), CUSTOM (custom); UNDEFINED when the type is not recognised or a page has no view.
 */
public enum ControllerOutput {
	PAGE,
	DOCUMENT,
	SOURCE,
	CUSTOM,
	UNDEFINED
}
