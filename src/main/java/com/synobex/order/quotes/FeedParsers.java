/*
 * Defines path-bound handlers that collect feed elements into ContentValues keyed by the items
 * table's columns. An ItemHandler starts a new row when its item element opens, fills it from each
 * child element's name, attributes and text, and passes the row to FeedWriter.writeItem when the
 * element closes; the RDF channel handler instead writes the channel title as soon as it reads it.
 * Each format maps its own element names onto the shared columns: pubDate, dc:date, published and
 * updated all go to pubdate.
 */
package com.synobex.order.quotes;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Map;

/**
 * The feed formats RssService reads: handlers for the parser that turn RSS 2.0 items, Atom
 * entries and RSS 1.0 (RDF) items into item rows (the items table's columns), which they hand to
 * the FeedWriter.
 */
public class FeedParsers
{
	/** Adds the handler to the list the parser is built from. */
	public void addHandler(ArrayList handlers, XmlPathHandler handler, boolean mediaSupported, boolean generalFeed)
	{
		handlers.add(handler);
	}

	/** Collects one item's columns and writes the item when its element closes. */
	abstract static class ItemHandler extends XmlPathHandler<FeedWriter>
	{
		/**
		 * Replaced on every start, so no column carries over from one item to the next.
		 */
		ContentValues item;

		ItemHandler(String path)
		{
			super(path);
		}

		@Override
		public void start(FeedWriter writer)
		{
			item = new ContentValues();
		}

		@Override
		public void end(FeedWriter writer)
		{
			writer.writeItem(item);
		}
	}

	/** RSS 1.0: the channel's title. */
	public static class RdfChannelHandler extends XmlPathHandler<FeedWriter>
	{
		public RdfChannelHandler()
		{
			super("rdf:RDF/channel");
		}

		@Override
		public void child(FeedWriter writer, String name, Map<String, String> attributes, String text)
		{
			if (name.equals("title"))
				writer.writeChannelTitle(text);
		}

		/**
		 * There is nothing to write when the element closes, because the title was written as soon
		 * as it was read.
		 */
		@Override
		public void end(FeedWriter writer)
		{
		}
	}

	/** RSS 1.0: the items, which stand beside the channel. */
	public static class RdfItemHandler extends ItemHandler
	{
		public RdfItemHandler()
		{
			super("rdf:RDF/item");
		}

		@Override
		public void child(FeedWriter writer, String name, Map<String, String> attributes, String text)
		{
			// RSS 1.0 items carry no guid here, so FeedWriter keys them by link, or by title when
			// there is no link.
			if (name.equals("title") || name.equals("link") || name.equals("description"))
				item.put(name, text);
			else if (name.equals("dc:date"))
				item.put("pubdate", text);
			else if (name.equals("content:encoded"))
				item.put("content", text);
		}
	}

	/** RSS 2.0: the channel's items, with their media:* and enclosure links when media is wanted. */
	public static class RssHandler extends ItemHandler
	{
		private final boolean mediaSupported;

		public RssHandler(boolean mediaSupported)
		{
			super("rss/channel/item");
			this.mediaSupported = mediaSupported;
		}

		@Override
		public void child(FeedWriter writer, String name, Map<String, String> attributes, String text)
		{
			if (name.equals("title") || name.equals("link") || name.equals("description") || name.equals("guid"))
				item.put(name, text);
			else if (name.equals("pubDate"))
				item.put("pubdate", text);
			else if (name.equals("content:encoded"))
				item.put("content", text);
			else if (mediaSupported && (name.equals("media:content") || name.equals("enclosure")))
				item.put("media_link", attributes.get("url"));
			else if (mediaSupported && name.equals("media:thumbnail"))
				item.put("thumb", attributes.get("url"));
		}
	}

	/** Atom: the feed's entries; the link is the alternate one. */
	public static class AtomHandler extends ItemHandler
	{
		public AtomHandler()
		{
			super("feed/entry");
		}

		@Override
		public void child(FeedWriter writer, String name, Map<String, String> attributes, String text)
		{
			if (name.equals("title") || name.equals("summary") || name.equals("content"))
				item.put(name, text);
			else if (name.equals("id"))
				item.put("guid", text);
			else if (name.equals("link") && (attributes.get("rel") == null || attributes.get("rel").equals("alternate")))
				item.put("link", attributes.get("href"));
			else if (name.equals("published") || (name.equals("updated") && !item.containsKey("pubdate")))
				item.put("pubdate", text);
		}
	}
}
