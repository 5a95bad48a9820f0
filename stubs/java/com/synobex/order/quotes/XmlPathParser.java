package com.synobex.order.quotes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the outside XML feed-parser library, which this build cannot include (no served
 * library has its shape): a streaming parse over XmlPullParser that hands the elements below each
 * handler's path to that handler, together with a target object.
 *
 * factory: the parser factory the parses use (element names keep their prefixes, as "media:content").
 * running: while true the parse runs; set false from another thread, it stops at the next event.
 */
public class XmlPathParser<T> {
	private static final XmlPullParserFactory factory;
	public boolean running = true;

	private final XmlPathHandler<T>[] handlers;

	static {
		try {
			factory = XmlPullParserFactory.newInstance();
		} catch (XmlPullParserException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public XmlPathParser(XmlPathHandler<T>[] handlers) {
		this.handlers = handlers;
	}

	/** Parses the document, or throws XmlParseException when it is not well-formed XML (an empty body included). */
	public void parse(InputStream in, T target) throws XmlParseException, IOException {
		List<String> path = new ArrayList<>();
		List<StringBuilder> texts = new ArrayList<>();
		List<Map<String, String>> attributes = new ArrayList<>();
		XmlPathHandler<T> handler = null;
		int handlerDepth = 0;
		boolean rootSeen = false;
		try {
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(in, null);
			for (int event = parser.next(); running && event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					rootSeen = true;
					path.add(parser.getName());
					texts.add(new StringBuilder());
					Map<String, String> attrs = new HashMap<>();
					for (int i = 0; i < parser.getAttributeCount(); i++)
						attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					attributes.add(attrs);
					if (handler == null) {
						String current = String.join("/", path);
						for (XmlPathHandler<T> h : handlers) {
							if (h.path.equals(current)) {
								handler = h;
								handlerDepth = path.size();
								handler.start(target);
								break;
							}
						}
					}
				} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
					if (!texts.isEmpty())
						texts.get(texts.size() - 1).append(parser.getText());
				} else if (event == XmlPullParser.END_TAG) {
					int depth = path.size();
					if (handler != null && depth > handlerDepth) {
						String name = String.join("/", path.subList(handlerDepth, depth));
						handler.child(target, name, attributes.get(depth - 1), texts.get(depth - 1).toString().trim());
					} else if (handler != null && depth == handlerDepth) {
						handler.end(target);
						handler = null;
					}
					path.remove(depth - 1);
					texts.remove(depth - 1);
					attributes.remove(depth - 1);
				}
			}
		} catch (XmlPullParserException ex) {
			throw new XmlParseException(ex.getMessage());
		}
		if (!rootSeen)
			throw new XmlParseException("no root element");
	}
}
