/*
 * Defines the configuration's element, attribute and value names as compile-time string constants
 * on an interface, so code can use them through the interface name or by implementing it; Java
 * copies such values into the classes that use them, so those classes must be recompiled after a
 * spelling changes.
 */
package com.albeto;

/**
 * Element, attribute and value names for the albeto XML configuration, kept in one place so
 * parsing and writing code match on spelling.
 */
public interface AlbetoTag {

	// Tag Name ========================================================
	public static final String TAG_ALBETO = "albeto";
	/**
	 * TAG_CONTROLLERS and TAG_CONTROLLER differ only by a final s, so a slip between them names
	 * the other element.
	 */
	public static final String TAG_CONTROLLERS = "controllers";
	public static final String TAG_CONTROLLER = "controller";
	public static final String TAG_CLASS = "class";
	public static final String TAG_LOOKUP = "lookup";
	public static final String TAG_URLPARAMETER = "url-parameter";
	public static final String TAG_URI = "uri";
	public static final String TAG_VIEW = "view";
	public static final String TAG_PRIMARY = "primary";
	public static final String TAG_SECONDARY = "secondary";
	public static final String TAG_PARAMETER = "parameter";

	// Attribute Name ==================================================
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_VALUE = "value";
	public static final String ATTRIBUTE_FILE = "file";
	public static final String ATTRIBUTE_TYPE = "type";
	/**
	 * Hyphenated names such as uri-root must keep the hyphen when matched against the XML.
	 */
	public static final String ATTRIBUTE_URI_ROOT = "uri-root";
	public static final String ATTRIBUTE_VIEW_ROOT = "view-root";

	// Tag Value =======================================================
	public static final String VALUE_TRUE = "true";
	public static final String VALUE_FALSE = "false";
	public static final String VALUE_PAGE = "page";
	public static final String VALUE_XML = "xml";
	public static final String VALUE_HTML = "html";
	public static final String VALUE_CUSTOM = "custom";
}
