/*
 * Picks whether controllers are found by URI, by url-parameter, or by both in a set order.
 */
package com.albeto;

public enum ControllerLookup {
	URI,
	URLPARAM,
	URI_URLPARAM,
	URLPARAM_URI
}
