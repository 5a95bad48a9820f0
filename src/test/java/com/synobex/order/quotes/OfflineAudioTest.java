/*
 * Robolectric checks of offline audio: tracks are downloaded into the cache service's files and
 * played from there. Each check gets a fresh PodcastTestSupport in setUp, reads its bound
 * audioService and cacheService, and stops it in tearDown. startList opens the list screen and
 * waits for its three rows. Downloads go through the episode screen's Play in the DOWNLOAD play
 * mode, and row actions go through the row's context menu. record registers a local-broadcast
 * receiver before a check acts, so that no broadcast of that action is missed.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubserver.FileServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineAudioTest {
	/**
	 * Prefix of the extra keys on FileDownloader broadcasts; "PROGRESS_BYTES" and "TOTAL_BYTES"
	 * are appended to it.
	 */
	private static final String EXTRA = "com.synobex.order.quotes.extra.";
	/**
	 * Replaced before every check, and replaced once inside a check to model a new process with
	 * new services.
	 */
	private PodcastTestSupport s;

	@Before
	public void setUp() throws Exception {
		s = new PodcastTestSupport();
		s.bindServices();
	}

	@After
	public void tearDown() {
		s.stop();
	}

	private ActivityController<Podcast_1585509637_1c2a6913b3> startList() {
		ActivityController<Podcast_1585509637_1c2a6913b3> controller = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3.class).setup();
		final RecyclerView list = list(controller.get());
		// When setup returns, the adapter can still be null or incomplete, so null is tested
		// before counting. Every check here relies on the feed giving exactly three rows.
		s.waitFor("3 rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
		return controller;
	}

	private static RecyclerView list(Podcast_1585509637_1c2a6913b3 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private static ContextMenu rowMenu(Podcast_1585509637_1c2a6913b3 screen, int position) {
		// laidOut comes first because findViewHolderForAdapterPosition returns null for a row that
		// has not been laid out, and itemView would then throw.
		return PodcastTestSupport.contextMenu(screen, PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(position).itemView);
	}

	private void choose(Podcast_1585509637_1c2a6913b3 screen, int position, String action) {
		// Picks the row menu item named by action and hands it to the screen as though it had been
		// tapped.
		screen.onContextItemSelected(PodcastTestSupport.item(rowMenu(screen, position), action));
	}

	private Podcast_1585509637_1c2a6913b3_Episode episode(int position) {
		// The row position reaches the episode screen through the TRACK_INDEX extra.
		Podcast_1585509637_1c2a6913b3_Episode episode = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3_Episode.class,
				new Intent(s.app, Podcast_1585509637_1c2a6913b3_Episode.class).putExtra("TRACK_INDEX", position)).setup().get();
		s.settle();
		return episode;
	}

	private static Menu optionsMenu(android.app.Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		// The category is added so the filter also matches broadcasts that carry CATEGORY_DEFAULT;
		// a filter with no categories matches only intents without any categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	/** The intents of a local broadcast, in the order sent. */
	private List<Intent> record(String action) {
		// The list fills as broadcasts arrive, so callers read it only after waiting or settling.
		final List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter(action));
		return received;
	}

	private File cached(String uri) {
		// The path comes from the cache service, so these checks follow wherever it stores a URI.
		return new File(s.cacheService.getFilePath(uri));
	}

	/**
	 * The screens offer no download entries (their download flags are off), so a track downloads
	 * through the Play of its episode screen in the preferences' download play mode.
	 */
	private Podcast_1585509637_1c2a6913b3_Episode download(int position) {
		// commit writes the mode synchronously, so the episode screen built below already reads
		// DOWNLOAD when it starts.
		PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString("play_mode", "DOWNLOAD").commit();
		// Positions 0, 1 and 2 map to the three feed episodes in order.
		String uri = new String[] { PodcastTestSupport.EPISODE_1, PodcastTestSupport.EPISODE_2, PodcastTestSupport.EPISODE_3 }[position];
		// The path handed to knowMedia is built the way the cache names the file: the cache
		// directory plus the name createFilename gives the URI in the audio_cache.dat map.
		PodcastTestSupport.knowMedia(new File(s.cacheService.getCacheDirectory(), s.cacheService.getCacheMap("audio_cache.dat").createFilename(uri)).getPath());
		Podcast_1585509637_1c2a6913b3_Episode episode = episode(position);
		// In DOWNLOAD mode, Play downloads the track before playing it.
		episode.findViewById(R.id.play).performClick();
		return episode;
	}

	@Test
	public void downloadReportsProgressThenPlaysTheCachedTrackAndTheListShowsItCached() {
		// Recording starts before anything is downloaded, so the first progress broadcast is
		// caught as well.
		List<Intent> progress = record("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS");
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		final Podcast_1585509637_1c2a6913b3_Episode episode = episode(1);
		final List<String> shown = new ArrayList<>();
		// Samples the first episode screen's status text at every progress broadcast, so the
		// assertion can see what was shown mid-download.
		LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(text(episode, R.id.status_text));
			}
		}, filter("com.synobex.order.quotes.FileDownloader.broadcast.PROGRESS"));
		// This opens a second episode screen for the same track; the text sampled is still the
		// first screen's.
		download(1);
		s.waitFor("episode 2 playing", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 1);
		s.settle();

		// The last progress broadcast has progress equal to total, 2044 bytes, so it reports a
		// finished download.
		assertEquals(2044L, progress.get(progress.size() - 1).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertEquals(2044L, progress.get(progress.size() - 1).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		// 2044 bytes is shown rounded as "2.0 kB".
		assertTrue(shown.toString(), shown.contains("Downloading 2.0 kB of 2.0 kB"));
		assertEquals(2044, cached(PodcastTestSupport.EPISODE_2).length());
		assertTrue(s.audioService.isCachedPlayback());
		// Once the track is cached, its row offers deletion instead of streaming.
		ContextMenu menu = rowMenu(screen, 1);
		assertTrue(PodcastTestSupport.has(menu, "Delete download"));
		assertFalse(PodcastTestSupport.has(menu, "Stream"));
	}

	@Test
	public void aDownloadTheHostLacksReportsItsErrorOnTheListAndTheEpisodeScreen() {
		// Deleting the served file makes the host answer 404 for episode 3.
		assertTrue(new File(s.served, "podcast/episode3.wav").delete());
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		Podcast_1585509637_1c2a6913b3_Episode episode = download(2);
		s.waitFor("the error", () -> s.cacheService.getStatus(PodcastTestSupport.EPISODE_3) == CacheItem.CacheState.ERROR);
		s.settle();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("HTTP 404"));
		assertTrue(text(episode, R.id.status_text), text(episode, R.id.status_text).startsWith("Error: HTTP 404"));
		assertFalse(s.cacheService.isCached(PodcastTestSupport.EPISODE_3));
		// Row 2 is episode 3, and its status shows the error too.
		assertEquals("Error", PodcastTestSupport.rowText(list(screen), 2, R.id.row_status));
	}

	@Test
	public void aCachedTrackPlaysFromItsFileWithTheHostGone() {
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		download(0);
		s.waitFor("episode 1 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		s.waitFor("playing", () -> s.audioService.isPlaying());
		screen.findViewById(R.id.stop).performClick();
		s.waitFor("stopped", () -> s.audioService.isStopped());
		// With the server stopped, only the cached file can satisfy the play below.
		s.stopServer();
		String path = cached(PodcastTestSupport.EPISODE_1).getPath();

		choose(screen, 0, "Play");
		s.waitFor("playing", () -> s.audioService.isPlaying());
		// The player was given the cache file's path, not the episode's URI.
		assertEquals(DataSource.toDataSource(path), shadowOf(s.audioService.playerController.player).getDataSource());
		assertTrue(s.audioService.isCachedPlayback());
		assertFalse(s.audioService.isStreaming());
	}

	@Test
	public void aCancelledDownloadLeavesNoFileAndStaysCancelled() {
		List<Intent> cancelled = record("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED");
		List<Intent> errors = record("com.synobex.order.quotes.FileDownloader.broadcast.ERROR");
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		// The server delay keeps episode 2 downloading long enough for the cancel to reach it
		// mid-transfer.
		FileServer.delayMillis = 1500;
		download(1);
		s.waitFor("downloading", () -> s.cacheService.getStatus(PodcastTestSupport.EPISODE_2) == CacheItem.CacheState.DOWNLOADING);
		// A second download is queued behind the first, to show the cancel does not drop it.
		download(2);
		choose(screen, 1, "Cancel download");
		s.waitFor("cancelled", () -> s.cacheService.getStatus(PodcastTestSupport.EPISODE_2) == CacheItem.CacheState.CANCELLED);

		// The downloader does not stop itself, which would drop the download queued behind: that one
		// still runs. The cancel is answered once, and nothing after it turns the track into an error.
		assertFalse(shadowOf((android.app.Service) s.service(FileDownloader.class.getName())).isStoppedBySelf());
		s.waitFor("episode 3 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_3));
		s.settle();
		// The cancel is answered once, and no error follows it.
		assertEquals(1, cancelled.size());
		assertEquals(0, errors.size());
		assertEquals(CacheItem.CacheState.CANCELLED, s.cacheService.getStatus(PodcastTestSupport.EPISODE_2));
		String path = s.cacheService.getFilePath(PodcastTestSupport.EPISODE_2);
		assertFalse(new File(path).exists());
		// Neither the finished file nor its ".part" partial file remains.
		assertFalse(new File(path + ".part").exists());
		assertFalse(s.cacheService.isCached(PodcastTestSupport.EPISODE_2));
		assertEquals("Download cancelled", PodcastTestSupport.rowText(list(screen), 1, R.id.row_status));
	}

	@Test
	public void deletingACachedTrackRemovesItsFileAndItsMark() {
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		download(0);
		s.waitFor("episode 1 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		// The File is taken before deleting, so its path can still be checked afterwards.
		File file = cached(PodcastTestSupport.EPISODE_1);
		assertTrue(file.exists());

		choose(screen, 0, "Delete download");
		s.waitFor("deleted", () -> !s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		assertFalse(file.exists());
		assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
		// After deletion, the row offers streaming again.
		assertTrue(PodcastTestSupport.has(rowMenu(screen, 0), "Stream"));
	}

	@Test
	public void aNewStartOfTheCacheServiceKnowsTheTracksCachedBefore() throws Exception {
		ActivityController<Podcast_1585509637_1c2a6913b3> controller = startList();
		download(0);
		s.waitFor("episode 1 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		// Destroying the list screen is followed by waiting for audio_cache.dat to appear, so the
		// marks are on disk before the restart.
		controller.pause().stop().destroy();
		s.waitFor("the cache saved", () -> s.app.getFileStreamPath("audio_cache.dat").exists());
		s.settle();

		// A new process: new services, nothing in memory.
		s.stop();
		s = new PodcastTestSupport();
		s.bindServices();
		// A fresh cache service knows no marks until the list screen loads audio_cache.dat.
		assertFalse(s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		s.waitFor("the cache loaded", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		// The list checks the loaded marks against the files on disk.
		final AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "cacheSyncTask");
		s.waitFor("the cache checked", () -> sync.getStatus() == AsyncTask.Status.FINISHED);
		s.settle();
		assertTrue(s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		assertEquals("Downloaded", PodcastTestSupport.rowText(list(screen), 0, R.id.row_status));
		assertTrue(PodcastTestSupport.has(rowMenu(screen, 0), "Delete download"));
	}

	@Test
	public void aCancelThatNamesNoTrackIsAnsweredAsCancelled() {
		List<Intent> cancelled = record("com.synobex.order.quotes.FileDownloader.broadcast.CANCELLED");
		// The cancel carries no data URI, yet it still gets exactly one CANCELLED broadcast.
		s.app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, s.app, FileDownloader.class));
		s.settle();
		assertEquals(1, cancelled.size());
	}

	@Test
	public void askingAgainForADownloadedTrackLeavesTheForeground() {
		startList();
		download(0);
		s.waitFor("episode 1 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		s.settle();
		// Asked again for a track already cached, downloadAutoplay returns true and the service
		// leaves the foreground state.
		assertTrue(s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_1, false));
		assertTrue(shadowOf(s.cacheService).isForegroundStopped());
	}

	/** A download of the shown track that ends while another track plays keeps the shown track's resume point. */
	@Test
	public void aDownloadEndingWhileAnotherTrackPlaysKeepsTheShownTracksPosition() {
		Podcast_1585509637_1c2a6913b3 screen = startList().get();
		choose(screen, 0, "Stream");
		s.waitFor("episode 1 playing", () -> s.audioService.isPlaying());
		// Episode 1 is left at 30000 ms while episode 2 downloads.
		s.audioService.seekTo(30000);
		download(1);
		s.waitFor("episode 2 cached", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_2));
		s.settle();
		// Episode 2's priority stays below 30000, so episode 1's position was not written onto the
		// downloaded track.
		assertTrue(String.valueOf(s.cacheService.getPriority(PodcastTestSupport.EPISODE_2)), s.cacheService.getPriority(PodcastTestSupport.EPISODE_2) < 30000);
	}
}
