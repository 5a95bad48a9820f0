/*
 * Robolectric checks of podcast playback across the list screen, the episode screen, the
 * preferences, the soundboard service and the player service. As in the offline checks, setUp
 * binds a fresh PodcastTestSupport and tearDown stops it; the checks act on screens and read state
 * from its audioService and cacheService. startList takes the expected row count, because some
 * checks edit the feed, start from a saved playlist or cut off the host. stream and openEpisode
 * reach a track through a row's context menu or a row click. Track ends come from advancing the
 * main looper's clock.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PodcastPlaybackTest {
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

	private ActivityController<Podcast_1585509637_1c2a6913b3> startList(int tracks) {
		ActivityController<Podcast_1585509637_1c2a6913b3> controller = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3.class).setup();
		final RecyclerView list = list(controller.get());
		// The wait checks for null before counting, because the adapter is set only once the
		// playlist has loaded.
		s.waitFor(tracks + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks);
		return controller;
	}

	private static RecyclerView list(Podcast_1585509637_1c2a6913b3 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	@Test
	public void listExpandsTheFeedRefreshesAndLoadsTheSavedPlaylistOnTheNextStart() throws Exception {
		ActivityController<Podcast_1585509637_1c2a6913b3> controller = startList(3);
		RecyclerView list = list(controller.get());
		assertEquals("Episode 1: Getting a quote", PodcastTestSupport.rowText(list, 0, R.id.row_title));
		assertEquals("Episode 3: Placing the order", PodcastTestSupport.rowText(list, 2, R.id.row_title));
		// The later start with the host down depends on this saved file, so the wait cannot be
		// dropped.
		s.waitFor("the expanded playlist saved", () -> s.app.getFileStreamPath("Podcast_1585509637_1c2a6913b3_playlist.json").exists());

		// The feed gains an episode; refresh expands the feed again.
		File feed = new File(s.served, "podcast/feed.xml");
		String xml = new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8);
		// Inserts a fourth item before the closing channel tag, reusing episode 1's audio URL. The
		// match depends on the exact two-space indent of "  </channel>"; without it the feed stays
		// unchanged and the 4-row wait is never met.
		Files.write(feed.toPath(), xml.replace("  </channel>", "    <item><title>Episode 4: Delivery</title>"
				+ "<enclosure url=\"http://localhost:8089/podcast/episode1.wav\" type=\"audio/wav\" /></item>\n  </channel>").getBytes(StandardCharsets.UTF_8));
		// Refresh expands the edited feed again rather than reusing the loaded playlist.
		assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		s.waitFor("4 rows", () -> list.getAdapter().getItemCount() == 4);
		assertEquals("Episode 4: Delivery", PodcastTestSupport.rowText(list, 3, R.id.row_title));
		// The screen is destroyed while the host is still up, so the four-track playlist is saved
		// before the host goes away.
		controller.pause().stop().destroy();
		s.settle();

		// The next start takes the saved playlist, with the feed host gone.
		s.stopServer();
		// Four rows with the host gone shows that the refreshed playlist was saved and read back.
		ActivityController<Podcast_1585509637_1c2a6913b3> again = startList(4);
		assertEquals("Episode 4: Delivery", PodcastTestSupport.rowText(list(again.get()), 3, R.id.row_title));
	}

	@Test
	public void playPauseNextPreviousAndStopFromTheList() {
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		RecyclerView list = list(screen);
		View row = PodcastTestSupport.laidOut(list).findViewHolderForAdapterPosition(0).itemView;
		screen.onContextItemSelected(PodcastTestSupport.item(PodcastTestSupport.contextMenu(screen, row), "Stream"));
		s.waitFor("playing", () -> s.audioService.isPlaying());
		assertEquals(PodcastTestSupport.EPISODE_1, s.audioService.getCurrentItem().uri);
		// A row's status follows the player state: "Playing" here, "Paused" after pause.
		assertEquals("Playing", PodcastTestSupport.rowText(list, 0, R.id.row_status));

		screen.findViewById(R.id.pause).performClick();
		s.waitFor("paused", () -> s.audioService.isPaused());
		assertEquals("Paused", PodcastTestSupport.rowText(list, 0, R.id.row_status));
		screen.findViewById(R.id.play).performClick();
		s.waitFor("playing again", () -> s.audioService.isPlaying());

		// Next moves from index 0 to 1, and prev below returns to 0; each wait checks the index as
		// well as the playing state.
		screen.findViewById(R.id.next).performClick();
		s.waitFor("the next episode", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 1);
		assertEquals(PodcastTestSupport.EPISODE_2, s.audioService.getCurrentItem().uri);
		assertEquals("Playing", PodcastTestSupport.rowText(list, 1, R.id.row_status));
		screen.findViewById(R.id.prev).performClick();
		s.waitFor("the episode before", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 0);

		screen.findViewById(R.id.stop).performClick();
		s.waitFor("stopped", () -> s.audioService.isStopped());
		// Stop leaves the player unprepared, not just halted.
		assertFalse(s.audioService.isPrepared());
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static Menu optionsMenu(android.app.Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void stream(Podcast_1585509637_1c2a6913b3 screen, int position) {
		View row = PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(position).itemView;
		screen.onContextItemSelected(PodcastTestSupport.item(PodcastTestSupport.contextMenu(screen, row), "Stream"));
		// The wait checks the index too, so a track already playing at another position does not
		// pass it.
		s.waitFor("track " + position + " playing", () -> s.audioService.isPlaying() && s.audioService.currentIndex == position);
	}

	private Podcast_1585509637_1c2a6913b3_Episode openEpisode(Podcast_1585509637_1c2a6913b3 screen, int position) {
		// A row click starts the episode screen. The intent is checked first, then used to build
		// that screen.
		PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(position).itemView.performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast_1585509637_1c2a6913b3_Episode.class.getName(), open.getComponent().getClassName());
		Podcast_1585509637_1c2a6913b3_Episode episode = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3_Episode.class, open).setup().get();
		s.settle();
		return episode;
	}

	@Test
	public void episodeScreenShowsTheTrackPlaysPausesAndSeeks() {
		Podcast_1585509637_1c2a6913b3_Episode episode = openEpisode(startList(3).get(), 1);
		assertEquals("Episode 2: Comparing offers", text(episode, R.id.title_text));
		// Position 1 is shown 1-based against three tracks: "2 of 3".
		assertEquals("2 of 3", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2020"));
		assertEquals("Reading two quotes side by side.", text(episode, R.id.description_text));

		episode.findViewById(R.id.play).performClick();
		s.waitFor("playing", () -> s.audioService.isPlaying());
		assertEquals(PodcastTestSupport.EPISODE_2, s.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// A SeekBar's default key step is a twentieth of its max: 60000 / 20 = 3000, so one
		// DPAD_RIGHT moves the position to 3000 ms, shown as "0:03".
		assertEquals(60000, bar.getMax());
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		s.settle();
		assertTrue(s.audioService.getCurrentPosition() >= 3000 && s.audioService.getCurrentPosition() < 4000);
		assertEquals("0:03", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		s.waitFor("paused", () -> s.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	@Test
	public void thePreferencesPlayModeReachesTheEpisodeScreen() {
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		Podcast_1585509637_1c2a6913b3_Episode episode = openEpisode(screen, 2);
		// The preferences item is found in a menu built by optionsMenu, the way the screen builds
		// its options menu.
		assertTrue(episode.onOptionsItemSelected(optionsMenu(episode).findItem(R.id.preferences)));
		Intent prefsIntent = shadowOf(episode).getNextStartedActivity();
		PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, prefsIntent).setup().get();
		ListPreference mode = (ListPreference) prefs.findPreference("play_mode");
		assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(prefs));
		mode.setValue("DOWNLOAD");
		// The value set on the preference is read back through another context, so both read the
		// same default preferences.
		assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(screen));

		// The episode screen reads the mode on its next start: Play now downloads the track first.
		Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3_Episode.class, new Intent(screen, Podcast_1585509637_1c2a6913b3_Episode.class)
				.putExtra("TRACK_INDEX", 1)).setup().get().findViewById(R.id.play).performClick();
		Intent download = null;
		// Drains every recorded service start. None may be a PLAY, and the FileDownloader start is
		// kept.
		for (Intent i; (i = shadowOf(s.app).getNextStartedService()) != null; ) {
			assertFalse(i.toString(), "com.synobex.order.quotes.audio.action.PLAY".equals(i.getAction()));
			if (i.getComponent().getClassName().equals(FileDownloader.class.getName())) {
				download = i;
			}
		}
		assertEquals(PodcastTestSupport.EPISODE_2, download.getStringExtra("com.synobex.order.quotes.extra.FROM_URI"));
	}

	@Test
	public void soundboardServicePlaysTheSoundItsIntentNames() {
		// Only create is run; each command is delivered by calling onStartCommand directly.
		SoundboardService board = Robolectric.buildService(SoundboardService.class).create().get();
		Intent play = new Intent("com.synobex.order.quotes.soundboard.action.PLAY", Uri.parse(PodcastTestSupport.EPISODE_3));
		board.onStartCommand(play, 0, 1);
		// The main looper is idled so the player finishes preparing before the state is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isPlaying());
		assertEquals(DataSource.toDataSource(PodcastTestSupport.EPISODE_3), shadowOf(board.playerController.player).getDataSource());

		// Played again while playing, the clip starts over.
		board.seekTo(20000);
		board.onStartCommand(play, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(board.isPlaying());
		assertEquals(0, board.getCurrentPosition());
		// Pause takes effect without idling the looper.
		board.onStartCommand(new Intent("com.synobex.order.quotes.soundboard.action.PAUSE"), 0, 3);
		assertTrue(board.isPaused());
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack() {
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		// With repeat single, the end of track 2 plays track 2 again.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		stream(screen, 2);
		MediaPlayerEnd end = new MediaPlayerEnd();
		end.finish();
		s.waitFor("the track again", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 2);

		// With repeat all, the end of the last track wraps to index 0.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		end.finish();
		s.waitFor("the first track after the last", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 0);

		// With repeat off, the end of track 0 moves to track 1. The end of the last track then
		// stops playback and leaves the index at 2.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
		end.finish();
		s.waitFor("the next track", () -> s.audioService.isPlaying() && s.audioService.currentIndex == 1);
		stream(screen, 2);
		end.finish();
		s.waitFor("stopped after the last track", () -> s.audioService.isStopped());
		assertEquals(2, s.audioService.currentIndex);
	}

	/** Lets the playing track run to its end. */
	private static class MediaPlayerEnd {
		void finish() {
			// 61 seconds of main-looper time, one more than the 60000 ms seek-bar maximum of these
			// clips.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		}
	}

	@Test
	public void unreachableFeedHostEndsTheRefreshWithAnErrorAndARetryLoads() throws Exception {
		s.stopServer();
		Podcast_1585509637_1c2a6913b3 screen = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3.class).setup().get();
		// With the host down, expansion ends in ERROR_EXPANDING, and the list never gets an
		// adapter.
		s.waitFor("the expansion error", () -> Podcast_1585509637_1c2a6913b3_PlaylistManager.readStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
		assertEquals(null, list(screen).getAdapter());

		// The server comes back before the refresh, so the retry alone brings the three rows.
		s.startServer();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		s.waitFor("3 rows", () -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 3);
	}

	@Test
	public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
		// A one-track playlist whose title "Old episode" differs from the feed, saved under the
		// file name the list screen reads.
		Playlist old = new Playlist.PlaylistBuilder("Podcast_1585509637_1c2a6913b3/podcast_playlist_4", "old").addTracks(
				new String[] { PodcastTestSupport.EPISODE_1 }, new String[] { "Old episode" }, new String[] { "" }, new String[] { "file" }).build();
		// Two days back is 2 × 86400000 ms, more than a day, so the start expands the feed again
		// and row 0 shows the feed's title.
		old.timestamp = System.currentTimeMillis() - 2 * 86400000L;
		new Playlist.PlaylistLoader(old).save(s.app, "Podcast_1585509637_1c2a6913b3_playlist.json");
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		assertEquals("Episode 1: Getting a quote", PodcastTestSupport.rowText(list(screen), 0, R.id.row_title));
	}

	@Test
	public void aTrackThePlayerCannotOpenShowsTheErrorOnTheList() {
		// ShadowMediaPlayer throws this exception when its data source is set to episode 3, so the
		// player cannot open the track.
		ShadowMediaPlayer.addException(DataSource.toDataSource(PodcastTestSupport.EPISODE_3), new IOException("Unsupported audio"));
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		View row = PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(2).itemView;
		screen.onContextItemSelected(PodcastTestSupport.item(PodcastTestSupport.contextMenu(screen, row), "Stream"));
		s.settle();
		assertTrue(s.audioService.isStopped());
		// The exception's message replaces the track title on the list screen.
		assertEquals("Unsupported audio", text(screen, R.id.track_title));
	}

	@Test
	public void aPlayRequestForAPlaylistTheServiceLacksLoadsItThroughTheManager() {
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		s.waitFor("the playlist saved", () -> s.app.getFileStreamPath("Podcast_1585509637_1c2a6913b3_playlist.json").exists());
		Playlist playlist = Podcast_1585509637_1c2a6913b3_PlaylistManager.getCurrentPlaylist();
		// A play PendingIntent for track 1 of the current playlist, built before the service is
		// replaced.
		PendingIntent play = Podcast_1585509637_1c2a6913b3.buildPlayPendingIntent(s.app, playlist, 1, "Episode 2", UniqueIdGenerator.nextId());

		// A new player service, as after the process was ended: it has no playlist.
		s.audioService = Robolectric.buildService(AudioService.class).create().get();
		try {
			play.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled PendingIntent fails the check instead of being ignored.
			throw new AssertionError(e);
		}
		s.waitFor("track 2 playing", () -> s.audioService.isPlaying());
		assertEquals(PodcastTestSupport.EPISODE_2, s.audioService.getCurrentItem().uri);
		// The playlist the service loaded must match the one the intent was built from.
		assertTrue(playlist.isSamePlaylist(s.audioService.getPlaylist()));
	}

	/** Play on a local track before the cache service has connected sends the play request. */
	@Test
	public void aLocalTrackPlayedBeforeTheCacheServiceConnectsIsRequested() {
		Playlist local = new Playlist.PlaylistBuilder("Podcast_1585509637_1c2a6913b3/local", "Local").addTracks(
				new String[] { "/sdcard/Podcasts/episode1.wav" }, new String[] { "Local episode" }, new String[] { "" }, new String[] { "file" }).build();
		// Setting the static currentPlaylist directly lets the episode screen find the local
		// playlist without any loading.
		ReflectionHelpers.setStaticField(Podcast_1585509637_1c2a6913b3_PlaylistManager.class, "currentPlaylist", local);
		Podcast_1585509637_1c2a6913b3_Episode episode = Robolectric.buildActivity(Podcast_1585509637_1c2a6913b3_Episode.class,
				new Intent(s.app, Podcast_1585509637_1c2a6913b3_Episode.class).putExtra("TRACK_INDEX", 0)).create().start().get();
		assertEquals(null, ReflectionHelpers.getField(episode, "audioCacheService"));
		episode.findViewById(R.id.play).performClick();
		Intent play = null;
		for (Intent i; (i = shadowOf(s.app).getNextStartedService()) != null; ) {
			// Keeps the last PLAY among all recorded service starts.
			play = "com.synobex.order.quotes.audio.action.PLAY".equals(i.getAction()) ? i : play;
		}
		assertEquals(0, play.getIntExtra("com.synobex.order.quotes.extra.TRACK_INDEX", -1));
	}

	@Test
	public void theRepeatIndicatorStepsThroughTheModes() {
		Podcast_1585509637_1c2a6913b3 screen = startList(3).get();
		// The shared check in PodcastVariantsTest is given this screen in both of its arguments.
		PodcastVariantsTest.repeatIndicatorStepsThroughTheModes(screen, screen);
	}

	/** The sync goes on through the list with the cache service it started with. */
	@Test
	public void aStopWhileAnOlderCacheSyncRunsLetsItFinish() {
		// The track is selected and downloaded through the cache service directly before the list
		// starts, so the list's sync begins with it already cached.
		s.cacheService.selectFile("audio_cache.dat");
		s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_1, false);
		s.waitFor("downloaded", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		s.stopWhileAnOlderCacheSyncRuns(startList(3), PodcastTestSupport.EPISODE_1);
	}
}
