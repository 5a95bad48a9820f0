package com.synobex.order.quotes;

import java.util.Map;

/**
 * Stand-in for the outside XML feed-parser library, which this build cannot include (no served
 * library has its shape): a handler for the elements found at one path, such as "rss/channel/item".
 * The parser tells it when such an element opens, each element inside it that closes (its path
 * below the handled element, its attributes and its text), and when it closes.
 */
public abstract class XmlPathHandler<T> {
	public final String path;

	protected XmlPathHandler(String path) {
		this.path = path;
	}

	public void start(T target) {
	}

	public abstract void child(T target, String name, Map<String, String> attributes, String text);

	public abstract void end(T target);
}
