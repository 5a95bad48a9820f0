/*
 * Robolectric tests of the rules and error paths under the Talks and Questions screens. They cover
 * the Questions manager reloading its saved playlist for a restart and for a PLAY request, the
 * feed expansion failing and then recovering on refresh, the screens' cache check keeping marks of
 * files that exist, SetRingtoneService's error and success broadcasts, and a stop racing an older
 * cache sync. Each test gets a fresh PodcastTestSupport, bound in setUp and stopped in tearDown,
 * and drives asynchronous work through its waitFor and settle. Unlike PodcastVariantsTest's
 * helper, startList here returns the ActivityController, so a test can take a screen through
 * pause, stop and destroy.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The rules and error paths under the second and third podcast screens. */
@RunWith(RobolectricTestRunner.class)
public class PodcastVariantsRulesTest {
	/**
	 * Rebuilt for each test, with a new served copy, bound services and cleared statics.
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

	/**
	 * setup() takes the screen through create, start, resume and visible. The wait then lets the
	 * playlist load run until the adapter exists with exactly the given number of rows.
	 */
	private <T extends Activity> ActivityController<T> startList(Class<T> cls, int tracks) {
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		T screen = controller.get();
		s.waitFor(tracks + " rows", () -> PodcastVariantsTest.list(screen).getAdapter() != null
				&& PodcastVariantsTest.list(screen).getAdapter().getItemCount() == tracks);
		return controller;
	}

	@Test
	public void theQuestionsManagerLoadsTheSavedPlaylistForTheScreenAndForAPlayRequest() throws Exception {
		ActivityController<Podcast_1587038842_47039eeac7> first = startList(Podcast_1587038842_47039eeac7.class, 2);
		// The reload below depends on the manager having reached SAVED.
		s.waitFor("the playlist saved", () -> Podcast_1587038842_47039eeac7_PlaylistManager.getStatus(s.app) == PlaylistStatus.SAVED);
		// Kept after the screen is gone, to build the play request and to compare with what the
		// player loads.
		Playlist playlist = Podcast_1587038842_47039eeac7_PlaylistManager.getCurrentPlaylist();
		// Destroying the screen and settling lets its remaining work finish before the host is
		// taken away.
		first.pause().stop().destroy();
		s.settle();

		// The next start takes the saved playlist, with the feed host gone.
		s.stopServer();
		Podcast_1587038842_47039eeac7 screen = startList(Podcast_1587038842_47039eeac7.class, 2).get();
		assertEquals("Question 2: Who pays for delivery?", PodcastTestSupport.rowText(PodcastVariantsTest.list(screen), 1, R.id.row_title));

		// A player without the playlist, as after the process was ended, has it loaded through the
		// manager by the PLAY request, and plays the track.
		PendingIntent play = Podcast_1587038842_47039eeac7.createPlayPendingIntent(s.app, playlist, 1, "Question 2", UniqueIdGenerator.nextId());
		// The fresh instance replaces the bound one in the support, so runStartedServices delivers
		// the PLAY request to it and stop destroys it.
		s.audioService = Robolectric.buildService(AudioService.class).create().get();
		// send() issues the PLAY request as a started-service intent, which the wait below
		// delivers.
		play.send();
		s.waitFor("question 2 playing", () -> s.audioService.isPlaying());
		assertEquals(PodcastTestSupport.EPISODE_2, s.audioService.getCurrentItem().uri);
		// The player's playlist must be the one the manager saved, not just a list with the same
		// track.
		assertTrue(playlist.isSamePlaylist(s.audioService.getPlaylist()));
	}

	@Test
	public void anUnreachableFeedHostEndsTheQuestionsExpansionWithAnErrorAndRefreshLoads() throws Exception {
		// With the host stopped before the screen starts, the feed expansion can only fail.
		s.stopServer();
		Podcast_1587038842_47039eeac7 screen = Robolectric.buildActivity(Podcast_1587038842_47039eeac7.class).setup().get();
		s.waitFor("the expansion error", () -> Podcast_1587038842_47039eeac7_PlaylistManager.getStatus(screen) == PlaylistStatus.ERROR_EXPANDING);
		// On error no adapter is set and the manager is no longer busy, so a refresh is free to
		// start a new load.
		assertNull(PodcastVariantsTest.list(screen).getAdapter());
		assertFalse(Podcast_1587038842_47039eeac7_PlaylistManager.isLoadingOrExpanding(screen));

		// With the host back, refresh must run the expansion again and fill the list.
		s.startServer();
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
		s.waitFor("2 rows", () -> PodcastVariantsTest.list(screen).getAdapter() != null && PodcastVariantsTest.list(screen).getAdapter().getItemCount() == 2);
	}

	/** The list's check of the cache against the files keeps the mark of a track whose file is there. */
	@Test
	public void cachedTracksKeepTheirMarkWhenEitherListChecksTheCache() {
		// Both episodes are downloaded into audio_cache.dat before either screen exists, so each
		// screen's first sync finds the files on disk.
		s.cacheService.selectFile("audio_cache.dat");
		s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_1, false);
		s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_3, false);
		s.waitFor("both downloaded", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1) && s.cacheService.isCached(PodcastTestSupport.EPISODE_3));

		Activity talks = startList(Podcast_1587038692_7589e9d7cd.class, 3).get();
		Activity questions = startList(Podcast_1587038842_47039eeac7.class, 2).get();
		for (Activity screen : new Activity[] { talks, questions }) {
			// Reads each screen's private cacheSyncTask and waits until it is FINISHED, meaning
			// the marks have been checked against the files.
			AsyncTask<?, ?, ?> sync = ReflectionHelpers.getField(screen, "cacheSyncTask");
			s.waitFor("the cache checked", () -> sync.getStatus() == AsyncTask.Status.FINISHED);
		}
		// Lets any broadcasts and updates that followed the syncs land before the marks and rows
		// are read.
		s.settle();
		assertTrue(s.cacheService.isCached(PodcastTestSupport.EPISODE_1));
		assertTrue(s.cacheService.isCached(PodcastTestSupport.EPISODE_3));
		// Talks lists EPISODE_1 at row 1 and Questions lists EPISODE_3 at row 0, the two
		// downloaded tracks.
		assertEquals("Downloaded", PodcastTestSupport.rowText(PodcastVariantsTest.list(talks), 1, R.id.row_status));
		assertEquals("Downloaded", PodcastTestSupport.rowText(PodcastVariantsTest.list(questions), 0, R.id.row_status));
	}

	@Test
	public void setRingtoneServiceReportsASoundItCannotGetAndKeepsABundledTracksName() {
		// Collects the actions of both answer broadcasts in the order they arrive.
		final List<String> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.synobex.order.quotes.SetRingtoneService.ERROR");
		filter.addAction("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(s.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
		// A URI under the feed host that the test expects the service to be unable to obtain, with
		// an empty folder.
		AudioItem gone = new AudioItem("http://localhost:8089/podcast/gone.wav", "Gone", "", AudioItem.TrackType.FILE);
		s.app.startService(new Intent(s.app, SetRingtoneService.class)
				.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", gone)
				.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		s.waitFor("the answer", () -> !answers.isEmpty());
		// Exactly one answer, and it is ERROR. The default notification sound stays unset.
		assertEquals("[com.synobex.order.quotes.SetRingtoneService.ERROR]", answers.toString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION));

		// A bundled track, as the Talks screen hands it on, keeps its own file name and type.
		Playlist talks = ReflectionHelpers.getField(startList(Podcast_1587038692_7589e9d7cd.class, 3).get(), "playlist");
		s.app.startService(new Intent(s.app, SetRingtoneService.class)
				.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", talks.getItem(0))
				.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", talks.folder)
				.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		// The first answer stays at index 0, so the second answer lands at index 1.
		s.waitFor("the second answer", () -> answers.size() == 2);
		assertEquals("com.synobex.order.quotes.SetRingtoneService.RINGTONE_SET", answers.get(1));
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_NOTIFICATION);
		// Queries the content entry the new default points at. Its display name must stay
		// welcome.wav, and its MIME type must be an audio type other than audio/mpeg.
		try (Cursor entry = s.app.getContentResolver().query(sound, null, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals("welcome.wav", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			String mime = entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
			assertTrue(mime, mime.startsWith("audio/") && !mime.equals("audio/mpeg"));
		}
	}

	/** The sync goes on through the list with the cache service it started with. */
	@Test
	public void aStopWhileAnOlderCacheSyncRunsLetsItFinishOnBothScreens() {
		// Both downloads finish before either screen starts, so each screen's first sync sees the
		// marks.
		s.cacheService.selectFile("audio_cache.dat");
		s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_1, false);
		s.cacheService.downloadAutoplay(PodcastTestSupport.EPISODE_3, false);
		s.waitFor("both downloaded", () -> s.cacheService.isCached(PodcastTestSupport.EPISODE_1) && s.cacheService.isCached(PodcastTestSupport.EPISODE_3));
		// Runs the whole race on each screen in turn, deleting EPISODE_1 for Talks and then
		// EPISODE_3 for Questions.
		s.stopWhileAnOlderCacheSyncRuns(startList(Podcast_1587038692_7589e9d7cd.class, 3), PodcastTestSupport.EPISODE_1);
		s.stopWhileAnOlderCacheSyncRuns(startList(Podcast_1587038842_47039eeac7.class, 2), PodcastTestSupport.EPISODE_3);
	}
}
