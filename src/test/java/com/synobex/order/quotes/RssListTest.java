/*
 * Runs the same list tests once for each screen. Each parameter row gives the screen class, the
 * file it reads, its action-bar title, the tag that opens an item, an item to insert, and the
 * three rows expected as "title|date". Before each test a host is started, the screen is set up,
 * the service is run, and the test waits for three items, so every test begins on the full list.
 * Tests then edit the served file, start a refresh by the swipe listener or the menu, run the
 * service again and compare rows.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The two feed lists: the same jobs, each screen on its own feed (RSS 2.0 and Atom). */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RssListTest {

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		// Each row's order must match the constructor's arguments; "{0}" names each run after its
		// screen class. In both feeds the expected rows are newest first.
		return Arrays.asList(new Object[][] {
				{ Rss_1585510464_f9ba30caf7.class, "rss.xml", "News", "<item>",
						"<item><title>Autumn sale</title><guid>news-4</guid><pubDate>Sun, 01 Sep 2024 12:00:00 +0000</pubDate></item>",
						Arrays.asList("Spring price list|Mar 12, 2024", "Opening hours at Easter|Mar 1, 2024", "Welcome to our news|Jan 15, 2024") },
				{ Rss_1587038916_d76e3a79ef.class, "atom.xml", "Blog", "<entry>",
						"<entry><title>Autumn sale</title><id>urn:example:blog:4</id><updated>2024-09-01T12:00:00Z</updated></entry>",
						Arrays.asList("How we price a custom order|Apr 2, 2024", "Our new workshop|Mar 20, 2024", "Hello from the blog|Feb 1, 2024") } });
	}

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private final Class<? extends RSSActivityBase> screen;
	private final String feed;
	private final String title;
	private final String itemTag;
	private final String newItem;
	private final List<String> rows;
	private FeedHost host;
	private RSSActivityBase activity;
	private RecyclerView recycler;

	/**
	 * The runner calls this once per parameter row, with the values in row order.
	 */
	public RssListTest(Class<? extends RSSActivityBase> screen, String feed, String title, String itemTag, String newItem, List<String> rows) {
		this.screen = screen;
		this.feed = feed;
		this.title = title;
		this.itemTag = itemTag;
		this.newItem = newItem;
		this.rows = rows;
	}

	@Before
	public void open() throws Exception {
		host = new FeedHost(temp).start();
		activity = Robolectric.buildActivity(screen).setup().get();
		recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		FeedHost.runRssService();
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 3);
	}

	@After
	public void stop() {
		host.stop();
	}

	private SwipeRefreshLayout swipe() {
		return (SwipeRefreshLayout) activity.findViewById(R.id.swipe_container);
	}

	@Test
	public void listsTheFeedAndBothRefreshesPickUpAChangedFeed() throws Exception {
		assertEquals(title, activity.getSupportActionBar().getTitle());
		assertEquals(rows, FeedHost.rows(recycler));
		assertFalse(swipe().isRefreshing());

		// This takes the title half of the first row, such as "Spring price list" from "Spring
		// price list|Mar 12, 2024", and replaces it in the served file.
		host.edit(feed, rows.get(0).split("\\|")[0], "Changed title");
		// The test reads SwipeRefreshLayout's private listener field by reflection and calls
		// onRefresh, which does what a pull does but needs no touch gesture.
		ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe(), "mListener").onRefresh();
		// The indicator is already on before the service runs, and the check at 210 shows that the
		// service's result turns it off.
		assertTrue(swipe().isRefreshing());
		FeedHost.runRssService();
		FeedHost.await(() -> FeedHost.rows(recycler).get(0).startsWith("Changed title"));
		// Only the title changed, so the date half stays: "Changed title|Mar 12, 2024".
		assertEquals("Changed title|" + rows.get(0).split("\\|")[1], FeedHost.rows(recycler).get(0));
		assertFalse(swipe().isRefreshing());

		// Putting newItem before the first item tag makes it the file's first item; dated Sep 1,
		// 2024, it is also the newest.
		host.edit(feed, itemTag, newItem + itemTag);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		FeedHost.runRssService();
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 4);
		List<String> shown = FeedHost.rows(recycler);
		assertEquals(4, shown.size());
		assertEquals("Autumn sale|Sep 1, 2024", shown.get(0));
		// Index 0 holds Autumn sale and index 1 the changed row, so only the last two original
		// rows are compared.
		assertEquals(rows.subList(1, 3), shown.subList(2, 4));
	}

	@Test
	public void unreachableHostOrNonFeedBodyGivesTheServiceMessageAndKeepsTheList() throws Exception {
		// With the host stopped, the fetch fails to connect; the toast text only has to contain
		// "Connection refused".
		host.stop();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		FeedHost.runRssService();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		assertEquals(rows, FeedHost.rows(recycler));

		host.start();
		// The whole file is replaced by an HTML page, so the host answers but the body is no feed.
		host.edit(feed, host.read(feed), "<html><body><p>Page not found<br></body></html>");
		shadowOf(activity).clickMenuItem(R.id.refresh);
		FeedHost.runRssService();
		assertEquals("The feed could not be read.", ShadowToast.getTextOfLatestToast());
		assertEquals(rows, FeedHost.rows(recycler));
		// After both failures the list is unchanged and the refresh indicator is off.
		assertFalse(swipe().isRefreshing());
	}
}
