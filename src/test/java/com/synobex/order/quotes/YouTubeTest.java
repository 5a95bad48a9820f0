/*
 * Tests YouTubeActivityBase's refresh cycle against a FeedHost that serves feeds from a temporary
 * folder. Opening a screen only records a YouTubeService start, and runYouTubeService runs that
 * start by hand; the rows are then compared as strings from FeedHost.rows. Each test begins with
 * the three videos that open has listed, and stop shuts the host down. The tests cover a refresh
 * inside the interval, a forced refresh after the feed lost an entry or the host went down, a new
 * screen that reuses the kept list, and a second screen on another URL.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

/** A screen that extends YouTubeActivityBase lists the videos of its feed through YouTubeService. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private FeedHost host;
	private ActivityController<YouTubeScreen> screen;
	private RecyclerView recycler;

	/**
	 * Rows in list order, newest first, in the form FeedHost.rows gives them.
	 */
	private static final List<String> VIDEOS = Arrays.asList("Measuring for a quote|May 10, 2024", "A tour of the workshop|Apr 18, 2024", "Welcome|Mar 1, 2024");

	/** Runs the YouTubeService that the screen started, as the system would, and lets its broadcasts through. */
	static void runYouTubeService() {
		// Robolectric records startService calls instead of running them, and each
		// getNextStartedService takes the oldest recorded intent. A caller therefore runs exactly
		// one start, and null here means the screen never asked for one.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		// onHandleIntent runs on the test thread, and idling the main looper then delivers what
		// the service posted to the screen.
		Robolectric.buildService(YouTubeService.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
	}

	@Before
	public void open() throws Exception {
		host = new FeedHost(temp).start();
		screen = Robolectric.buildActivity(YouTubeScreen.class).setup();
		recycler = (RecyclerView) screen.get().findViewById(R.id.recycler);
		runYouTubeService();
		// The rows can appear only after the main looper has delivered the service's results, so
		// this waits for all three.
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 3);
	}

	@After
	public void stop() {
		host.stop();
	}

	@Test
	public void refreshListsTheVideosAndARefreshWithinTheIntervalDoesNotFetch() {
		assertEquals(VIDEOS, FeedHost.rows(recycler));

		// Resuming checks for a refresh again; inside the interval nothing is started, so the
		// queue stays empty.
		screen.pause().resume();
		assertNull(shadowOf(screen.get()).getNextStartedService());
	}

	@Test
	public void forcedRefreshKeepsOnlyTheFeedsVideosAFailedOneKeepsThemAllAndANewScreenListsThem() throws Exception {
		String feed = host.read("youtube.xml");
		// The cut runs from the first "  <entry>" up to the second, so exactly the first video,
		// "Measuring for a quote", leaves the feed and 3 rows become 2.
		int first = feed.indexOf("  <entry>");
		host.edit("youtube.xml", feed.substring(first, feed.indexOf("  <entry>", first + 1)), "");
		screen.get().forceRefresh();
		runYouTubeService();
		FeedHost.await(() -> recycler.getAdapter().getItemCount() == 2);
		assertEquals(VIDEOS.subList(1, 3), FeedHost.rows(recycler));

		// With the host down the fetch fails, and the rows must stay the two from the last good
		// refresh.
		host.stop();
		screen.get().forceRefresh();
		runYouTubeService();
		assertEquals(VIDEOS.subList(1, 3), FeedHost.rows(recycler));
		screen.pause().stop().destroy();

		// No service is run for this screen, so its two rows can only come from what the earlier
		// refresh kept.
		YouTubeScreen again = Robolectric.buildActivity(YouTubeScreen.class).setup().get();
		final RecyclerView list = (RecyclerView) again.findViewById(R.id.recycler);
		FeedHost.await(() -> list.getAdapter().getItemCount() == 2);
		assertEquals(VIDEOS.subList(1, 3), FeedHost.rows(list));
	}

	@Test
	public void aScreenOpenedOnAnotherFeedLeavesTheFirstOnItsOwn() {
		screen.pause();
		// Second's start is run at once, so the only start left afterwards is the first screen's
		// forced refresh, whose URL extra must still be its own.
		ActivityController<YouTubeScreen.Second> second = Robolectric.buildActivity(YouTubeScreen.Second.class).setup();
		runYouTubeService();
		second.pause().stop().destroy();
		screen.resume();
		screen.get().forceRefresh();
		assertEquals("http://localhost:8090/feeds/youtube.xml", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("URL"));
	}
}
