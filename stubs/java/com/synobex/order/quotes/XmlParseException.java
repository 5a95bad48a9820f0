package com.synobex.order.quotes;

/**
 * Stand-in for the outside XML feed-parser library, which this build cannot include (no served
 * library has its shape): the error thrown when a document is not well-formed XML.
 */
public class XmlParseException extends Exception {
	public XmlParseException(String message) {
		super(message);
	}
}
