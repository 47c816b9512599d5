package com.albeto;

import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Converts between JDOM documents and XML text; every parse goes through one shared builder, one
 * parse at a time.
 */
public class XMLFactory {

	// ---------------------------------------------------------------------------------------------
	// static field(s) declare
	// ---------------------------------------------------------------------------------------------
	/**
	 * JDOM parser
	 */
	private static SAXBuilder PARSER = createParser();

	// ---------------------------------------------------------------------------------------------
	// static method(s)
	// ---------------------------------------------------------------------------------------------
	/**
	 * Builds a parser that does not resolve external entities or DTDs.
	 */
	private static SAXBuilder createParser() {
		// External general and parameter entities and external DTD loading are turned off, so
		// parsing reads only the given text.
		final SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}

	/**
	 * xml equivalent string answer
	 * 
	 * @param doc
	 *            target xml document object
	 * @return xml to string
	 */
	public static String document2string(final Document doc) {
		// Pretty-printed, with no XML declaration and the default encoding.
		return document2string(doc, false, null);
	}

	/**
	 * xml equivalent string answer
	 * 
	 * @param doc
	 *            target xml document object
	 * @return xml to string
	 */
	public static String document2string(final Document doc, String encoding) {
		return document2string(doc, false, encoding);
	}

	public static String document2string(final Document doc,
			boolean includeXmlDeclaration) {
		return document2string(doc, includeXmlDeclaration, null);
	}

	/**
	 * xml equivalent string answer
	 * 
	 * @param doc
	 *            target xml document object
	 * @return xml to string
	 */
	public static String document2string(final Document doc,
			boolean includeXmlDeclaration, String encoding) {

		// A new Format per call, so one call's settings never leak into another.
		final Format format = Format.getPrettyFormat();

		// The flag is inverted because Format asks whether to omit the declaration.
		format.setOmitDeclaration(!includeXmlDeclaration);

		// A null encoding keeps the format's default encoding.
		if (encoding != null) {
			format.setEncoding(encoding);
		}

		final XMLOutputter xmlOutputter = new XMLOutputter();
		xmlOutputter.setFormat(format);

		// Output goes through filter before it is returned.
		return filter(xmlOutputter.outputString(doc));
	}

	/**
	 * xml equivalent string answer
	 * 
	 * @param text
	 *            xml(string) to xml(Document)
	 * @return xml document type object
	 * @throws Exception
	 */
	public static synchronized Document string2document(final String text) throws Exception {
		// The builder is shared by all callers, so parses take turns; a malformed text throws and
		// returns no partial document.
		return PARSER.build(new StringReader(text));
	}

	private static String filter(final String xmlCode) {
		// Re-escaping turns "&#" into "&amp;#"; this reverts it, so "&amp;#169;" comes out as
		// "&#169;".
		return xmlCode.replaceAll("&amp;#", "&#");
	}

}
