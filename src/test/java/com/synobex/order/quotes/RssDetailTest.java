/*
 * Tests the path from the news list into the detail pager. A tap on the second row records an
 * intent for RSSClassicContentActivity. The test builds that activity from the intent and checks
 * its title, starting page, a swipe, share and up. Each test gets its own FeedHost over a fresh
 * temporary folder, started before and stopped after, so an edit to the served feed stays within
 * one test. The helpers page and swipeLeft are static so that RssRulesTest can read pages the same
 * way.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

/** An item of the news list opens in the detail pager. */
@RunWith(RobolectricTestRunner.class)
public class RssDetailTest {
	/**
	 * JUnit makes this folder before each test and deletes it after, so a host.edit made in one
	 * test never reaches the next.
	 */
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

	/** The page the pager shows: the HTML its web view was given. */
	static String page(ViewPager pager) {
		// The adapter is asked for the item at the current position, and its view is cast to
		// ExtendedWebView; if a page's root view is anything else, this cast throws.
		Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		// The shadow keeps the last loadDataWithBaseURL call, and its data field is the HTML
		// string itself, so the checks match markup rather than rendered text.
		return shadowOf((ExtendedWebView) fragment.getView()).getLastLoadDataWithBaseURL().data;
	}

	static void swipeLeft(ViewPager pager) {
		// Every event shares the down time t, and the event times rise, so the pager sees a drag
		// with a speed.
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		// This gives thirteen moves, from x=280 to x=40 in steps of 20, at t+20 up to t+260 ms;
		// x=20 is left for the up event at t+300, which makes a 280 px leftward fling.
		for (int x = 280; x > 20; x -= 20) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, 100, 0));
		// Idling the main looper lets the scroll and page change finish before getCurrentItem is
		// read.
		ShadowLooper.idleMainLooper();
	}

	/** Opens the news list, taps its second item once the three are listed, and answers the intent that starts. */
	private static Intent tapTheSecondItem() throws Exception {
		Rss_1585510464_f9ba30caf7 list = Robolectric.buildActivity(Rss_1585510464_f9ba30caf7.class).setup().get();
		final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		FeedHost.runRssService();
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 3);
		FeedHost.rows(recycler);
		// Child 1 is the second row, Easter hours, which is why the pager is expected to open on
		// item 1.
		recycler.getChildAt(1).performClick();
		// Robolectric only records the intent, so the caller builds the detail activity from it by
		// hand.
		return shadowOf(list).getNextStartedActivity();
	}

	@Test
	public void tapOpensThePagerOnTheItemSwipeShareAndUp() throws Exception {
		Intent open = tapTheSecondItem();
		assertEquals(RSSClassicContentActivity.class.getName(), open.getComponent().getClassName());
		RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		FeedHost.await(() -> pager.getAdapter().getCount() == 3);
		assertEquals("News", detail.getSupportActionBar().getTitle());
		assertEquals(1, pager.getCurrentItem());
		String page = page(pager);
		assertTrue(page, page.contains("Opening hours at Easter") && page.contains("We close on Good Friday and open again on Tuesday."));
		// The date in this span is the item's pubDate written as "Mar 1, 2024".
		assertTrue(page, page.contains("<span style=\"color:#999; font-weight:bold; font-size:16px;\">Mar 1, 2024</span>"));

		swipeLeft(pager);
		// One swipe moves from item 1 to item 2, the last of the three pages.
		assertEquals(2, pager.getCurrentItem());
		assertTrue(page(pager).contains("Here we tell you what is new at the shop."));

		assertTrue(shadowOf(detail).clickMenuItem(R.id.share));
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the item title and its link joined by ": ".
		assertEquals("Welcome to our news: http://localhost:8090/news/welcome", share.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(detail).getNextStartedActivity();
		assertEquals(Rss_1585510464_f9ba30caf7.class.getName(), up.getComponent().getClassName());
		// Up both starts the list screen and finishes the detail screen.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void withLinksOpeningInTheAppAnItemWithoutALinkGetsTheMenuWithoutRefresh() throws Exception {
		// Removing this link element leaves the second item, the one the tap opens, without a
		// link.
		host.edit("rss.xml", "<link>http://localhost:8090/news/easter-hours</link>", "");
		// The extra is added after the list made the intent, so only the detail activity sees it.
		Intent open = tapTheSecondItem().putExtra("OPEN_LINK_IN_APP", true);
		RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, open).setup().get();
		final ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		FeedHost.await(() -> pager.getAdapter().getCount() == 3);
		// Each check builds a new RoboMenu, so items added by the first call can't satisfy the
		// second.
		Menu menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.refresh));

		swipeLeft(pager);
		menu = new RoboMenu(detail);
		detail.onCreateOptionsMenu(menu);
		// Item 2 still has its link, so after the swipe the refresh item is present.
		assertNotNull(menu.findItem(R.id.refresh));
	}
}
