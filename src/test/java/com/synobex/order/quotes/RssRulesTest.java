/*
 * Tests the feed service's rules through the content provider rather than through the screens.
 * fetch inserts a channel, starts RssService with that channel's id and URL, runs it, and reads
 * back that channel's items. The tests cover an RDF feed, a root element that comes late in the
 * file, and the messages for an unknown host and a missing file. They also check that a failed
 * fetch with REMOVE_ITEMS_NOT_IN_FEED set removes nothing, that reopening a list soon after a
 * fetch starts no service, and which field the detail page shows. Each test has its own host over
 * a fresh temporary folder.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules the feed jobs rest on: formats, storage, the refresh interval, and the service's error paths. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private FeedHost host;

	@Before
	public void serve() throws Exception {
		host = new FeedHost(temp).start();
	}

	@After
	public void stop() {
		host.stop();
	}

	/**
	 * This overload fetches with removal of stale items turned off.
	 */
	private static List<String> fetch(String url) {
		return fetch(url, false);
	}

	/** Starts RssService on the URL for its channel, new or not, and answers that channel's stored items as "title|text". */
	private static List<String> fetch(String url, boolean removeStale) {
		ContentValues channel = new ContentValues();
		channel.put("link", url);
		// The id is the number at the end of the URI the insert returns; the same id goes into the
		// intent and into the items query.
		long channelId = ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ChannelsContract.CONTENT_URI, channel));
		RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), RssService.class)
				.putExtra("URL", url).putExtra("CHANNEL_ID", channelId).putExtra("MEDIA_SUPPORT", true).putExtra("REMOVE_ITEMS_NOT_IN_FEED", removeStale));
		// The service was only started; this call has it handle the intent before the items are
		// read.
		FeedHost.runRssService();
		List<String> items = new ArrayList<>();
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(FeedContract.ItemsContract.CONTENT_URI,
				new String[] { "title", "description", "pubdate" }, "channel_id = ?", new String[] { String.valueOf(channelId) }, null);
		while (cursor.moveToNext()) {
			// Each row joins three columns, title, description and pubdate, and a null column
			// prints as "null".
			items.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2));
		}
		cursor.close();
		return items;
	}

	@Test
	public void rdfFeedsAndFeedsWhoseRootComesLateAreRead() throws Exception {
		// The RDF file is written straight into the served folder's feeds directory rather than
		// through host.edit, since the feed is new.
		java.nio.file.Files.write(new java.io.File(host.root, "feeds/rdf.xml").toPath(), ("<?xml version=\"1.0\"?>"
				+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<channel rdf:about=\"x\"><title>Old news</title><link>http://localhost:8090/old/</link></channel>"
				+ "<item rdf:about=\"a\"><title>First</title><link>http://localhost:8090/old/1</link><description>One</description><dc:date>2023-05-01T12:00:00Z</dc:date></item>"
				+ "<item rdf:about=\"b\"><title>Second</title><link>http://localhost:8090/old/2</link><description>Two</description></item>"
				+ "</rdf:RDF>").getBytes("UTF-8"));
		List<String> rdf = new ArrayList<>();
		// The dc:date text is stored as it stands; the second item has no date, so its pubdate
		// reads null.
		rdf.add("First|One|2023-05-01T12:00:00Z");
		rdf.add("Second|Two|null");
		assertEquals(rdf, fetch("http://localhost:8090/feeds/rdf.xml"));
		Cursor channel = RuntimeEnvironment.getApplication().getContentResolver().query(FeedContract.ChannelsContract.CONTENT_URI,
				new String[] { "title" }, "link = ?", new String[] { "http://localhost:8090/feeds/rdf.xml" }, null);
		channel.moveToFirst();
		// The channel's title comes from the RDF channel element and is stored on the row whose
		// link is this URL.
		assertEquals("Old news", channel.getString(0));
		channel.close();

		// the peek at the first 1 KB finds no root: both the RSS and Atom handlers read it
		StringBuilder comment = new StringBuilder("<!--");
		// "<!--", 1100 spaces and "-->" put 1107 characters ahead of "<rss ", pushing the root
		// past the first 1 KB.
		for (int i = 0; i < 1100; i++) {
			comment.append(' ');
		}
		host.edit("rss.xml", "<rss ", comment + "--><rss ");
		// The comment changes nothing else, so all three items are still stored.
		assertEquals(3, fetch("http://localhost:8090/feeds/rss.xml").size());
	}

	@Test
	public void serviceErrorPathsGiveTheirOwnMessagesAndAFailedFetchRemovesNoItems() throws Exception {
		// Names under .invalid never resolve, so this takes the unknown-host path.
		assertTrue(fetch("http://feeds.invalid/rss.xml").isEmpty());
		assertEquals("The feed's host could not be found.", ShadowToast.getTextOfLatestToast());

		// The host is up but has no such file, which gives the same message as a body that is no
		// feed.
		assertTrue(fetch("http://localhost:8090/feeds/missing.xml").isEmpty());
		assertEquals("The feed could not be read.", ShadowToast.getTextOfLatestToast());

		// a fetch that removes the items not in the feed, one second later, fails: the items stay
		assertEquals(3, fetch("http://localhost:8090/feeds/rss.xml", true).size());
		// The pause puts the second fetch at least one second after the first.
		Thread.sleep(1000);
		host.stop();
		// With the host stopped this fetch fails, and the three stored items are still read back.
		assertEquals(3, fetch("http://localhost:8090/feeds/rss.xml", true).size());
	}

	@Test
	public void reopeningWithinTheIntervalListsTheStoredItemsWithoutFetching() throws Exception {
		ActivityController<Rss_1585510464_f9ba30caf7> first = Robolectric.buildActivity(Rss_1585510464_f9ba30caf7.class).setup();
		FeedHost.runRssService();
		// A pause and resume right after the fetch must not start the service again.
		first.pause().resume();
		assertNull(shadowOf(first.get()).getNextStartedService());
		first.pause().stop().destroy();

		// With the host stopped no fetch could work, so the three rows can only come from storage.
		host.stop();
		Rss_1585510464_f9ba30caf7 again = Robolectric.buildActivity(Rss_1585510464_f9ba30caf7.class).setup().get();
		assertNull(shadowOf(again).getNextStartedService());
		final RecyclerView recycler = (RecyclerView) again.findViewById(R.id.recycler);
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 3);
		assertEquals(3, FeedHost.rows(recycler).size());
	}

	@Test
	public void detailShowsContentElseDescriptionElseSummary() throws Exception {
		// Each case gives a screen class name, the row to tap, text the page must hold, and text
		// it must not hold, where "" skips that check. The RSS row 0 page must show the content
		// and not the description; the Atom row 1 page shows its summary.
		String[][] cases = {
				{ "Rss_1585510464_f9ba30caf7", "0", "<b>spring price list</b>", "The new prices for spring." },
				{ "Rss_1587038916_d76e3a79ef", "1", "We moved into a bigger workshop.", "" } };
		for (String[] c : cases) {
			@SuppressWarnings("unchecked")
			RSSActivityBase list = Robolectric.buildActivity((Class<RSSActivityBase>) Class.forName("com.synobex.order.quotes." + c[0])).setup().get();
			FeedHost.runRssService();
			final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
			FeedHost.await(() -> recycler.getAdapter().getItemCount() == 3);
			FeedHost.rows(recycler);
			recycler.getChildAt(Integer.parseInt(c[1])).performClick();
			RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
			final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
			FeedHost.await(() -> pager.getAdapter().getCount() == 3);
			String page = RssDetailTest.page(pager);
			// The page text goes in as the failure message, so a failed case shows the whole HTML.
			assertTrue(page, page.contains(c[2]) && (c[3].isEmpty() || !page.contains(c[3])));
		}
	}
}
