package com.b.a;

/**
 * Stand-in for the outside XML feed-parser library, which this build cannot include (it is known
 * only by the obfuscated names RssService calls): the error thrown when a document is not
 * well-formed XML.
 */
public class b extends Exception {
	public b(String message) {
		super(message);
	}
}
