/*
 * Builds the Robolectric world that the podcast screen tests run in. The constructor clears static
 * state left by earlier tests, copies stubs/server/files into a fresh temp directory and serves it
 * with FileServer, and registers the three episode URIs as minute-long media with the media player
 * shadow. bindServices must run before runStartedServices, settle or the cache-sync race, because
 * those use audioService and cacheService. waitFor and settle make progress by handing queued
 * service intents to their services and draining the main looper in rounds, while AsyncTask and
 * IntentService worker threads run in real time. stop shuts everything down and settles once more
 * if destroying the services queued new intents.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubserver.FileServer;

/**
 * The app's services as the system would run them for the podcast screens: the player and the
 * cache service are bound, every started service gets its intents (IntentServices on their own
 * worker threads), and the podcast host serves a copy of stubs/server/files.
 */
class PodcastTestSupport {
	/**
	 * URIs under the local feed host. The constructor registers the three episodes with the media
	 * shadow, so streaming them succeeds.
	 */
	static final String FEED = "http://localhost:8089/podcast/feed.xml";
	static final String EPISODE_1 = "http://localhost:8089/podcast/episode1.wav";
	static final String EPISODE_2 = "http://localhost:8089/podcast/episode2.wav";
	static final String EPISODE_3 = "http://localhost:8089/podcast/episode3.wav";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The directory the server reads from, a fresh temp copy made by each instance.
	 */
	final File served;
	/**
	 * Null while stopped. stopServer and startServer let a test take the host away and bring it
	 * back.
	 */
	HttpServer server;
	/**
	 * Set by bindServices. runStartedServices sends intents for these two classes to these
	 * instances instead of building new ones. A test may swap in a fresh audioService, and later
	 * waits and stop then use that one.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * One lazily built IntentService per class. It is reused for every intent of that class and
	 * destroyed in stop.
	 */
	private final Map<Class<?>, Service> intentServices = new HashMap<>();
	/**
	 * Gives each delivered intent a distinct, increasing startId. The first delivery gets 1.
	 */
	private int startId;

	PodcastTestSupport() throws IOException {
		// Static fields outlive a test in the same JVM, so the cache registry, each playlist
		// manager's remembered playlist, the player's loaded playlist and the
		// LocalBroadcastManager singleton are reset. Otherwise a test would start with an earlier
		// test's playlists and receivers.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		ReflectionHelpers.setStaticField(Podcast_1585509637_1c2a6913b3_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(Podcast_1587038692_7589e9d7cd_PlaylistManager.class, "lastPlaylist", null);
		ReflectionHelpers.setStaticField(Podcast_1587038842_47039eeac7_PlaylistManager.class, "currentPlaylist", null);
		ReflectionHelpers.setStaticField(AudioService.class, "loadedPlaylist", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// Reports external storage as mounted, so code that checks the storage state finds it
		// available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Static, so it would carry over between tests. It is zeroed here and again in stop.
		FileServer.delayMillis = 0;
		served = Files.createTempDirectory("served").toFile();
		Path from = new File("stubs/server/files").toPath();
		// Files.walk yields the root first and each directory before its contents, so every
		// directory exists before the files in it are copied. try-with-resources closes the
		// stream.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// For the root itself relativize gives an empty path, so to is served, which
				// already exists. createDirectories accepts an existing directory.
				Path to = served.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// The server starts only after the copy is complete, so the first request already sees
		// every file.
		startServer();
		for (String uri : new String[] { EPISODE_1, EPISODE_2, EPISODE_3 }) {
			knowMedia(uri);
		}
	}

	/** The player can play the source, a minute long. */
	static void knowMedia(String source) {
		// The shadow player only plays data sources it has been told about. MediaInfo(60000, 0)
		// gives a 60000 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	void startServer() throws IOException {
		// Can be called again after stopServer to restore the host with the same files.
		server = FileServer.start(served, FileServer.PODCAST_PORT);
	}

	void stopServer() {
		if (server != null) {
			// stop(0) closes without waiting for running exchanges. Clearing the field makes a
			// second call do nothing.
			server.stop(0);
			server = null;
		}
	}

	/** Creates the two services the screens bind, as the system would on the first bind. */
	void bindServices() {
		// create() runs only onCreate. The instances are kept so that every bind and every started
		// intent reaches the same objects.
		audioService = Robolectric.buildService(AudioService.class).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		ComponentName player = new ComponentName(app, AudioService.class);
		ComponentName cache = new ComponentName(app, AudioCacheService.class);
		// The player is bound through both the START and PLAY actions. Each intent is registered
		// with the binder that onBind returns, keyed by action and component as the screens send
		// them.
		for (String action : new String[] { "START", "PLAY" }) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent("com.synobex.order.quotes.audio.action." + action).setComponent(player), player, audioService.onBind(null));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.synobex.order.quotes.AudioCache.action.START").setComponent(cache), cache, cacheService.onBind(null));
	}

	/** Hands every intent started so far to its service. */
	void runStartedServices() {
		// Drains the queue of intents passed to startService. Intents that a service starts while
		// handling one are picked up by the same loop.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				audioService.onStartCommand(intent, 0, ++startId);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cacheService.onStartCommand(intent, 0, ++startId);
			} else {
				// Any other component must be an IntentService. service() builds it on first use
				// or fails the test.
				service(name).onStartCommand(intent, 0, ++startId);
			}
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(String className) {
		try {
			Class<?> cls = Class.forName(className);
			Service service = intentServices.get(cls);
			if (service == null) {
				// An IntentService's onStartCommand only queues the intent for its own worker
				// thread, so the delivery loop never blocks on the work.
				if (!IntentService.class.isAssignableFrom(cls)) {
					throw new AssertionError("unexpected service " + className);
				}
				service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
				intentServices.put(cls, service);
			}
			return (T) service;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs services and the main thread until the condition holds. */
	void waitFor(String what, Callable<Boolean> condition) {
		// The deadline is 15000 ms of wall-clock time, because worker threads advance in real
		// time, not with the paused main looper.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Each round delivers started intents, runs posted main-thread work such as
				// broadcasts and AsyncTask results, and then checks the condition. The 20 ms sleep
				// gives worker threads time between rounds.
				runStartedServices();
				ShadowLooper.idleMainLooper();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Reached only when the deadline passes without the condition ever holding.
		fail("timed out waiting for " + what);
	}

	/** Lets all the work started so far finish. */
	void settle() {
		// A fixed 10 rounds of about 30 ms each, roughly 300 ms in all, instead of a condition.
		// Work that takes longer is not waited for.
		for (int i = 0; i < 10; i++) {
			runStartedServices();
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	void stop() {
		stopServer();
		FileServer.delayMillis = 0;
		// bindServices sets both services together, so checking one covers both.
		if (audioService != null) {
			audioService.onDestroy();
			cacheService.onDestroy();
		}
		// What the services' last calls started (the cache's final save) ends in this process.
		if (shadowOf(app).peekNextStartedService() != null) {
			settle();
		}
		// IntentServices are destroyed last, after the settle above may have created or used them.
		for (Service service : intentServices.values()) {
			service.onDestroy();
		}
	}

	/**
	 * Forces a measure and layout pass at a fixed 480 by 1600 pixels.
	 * findViewHolderForAdapterPosition only finds rows that a layout pass has bound.
	 */
	static RecyclerView laidOut(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list;
	}

	static String rowText(RecyclerView list, int position, int id) {
		// If the position has no bound row after layout, the chained call throws
		// NullPointerException.
		return ((TextView) laidOut(list).findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
	}

	/** The context menu a long press on the view opens. */
	static ContextMenu contextMenu(Context context, View view) {
		// createContextMenu fills the menu through the view's context-menu callbacks, as a long
		// press would.
		ContextMenu menu = new ContextMenuBuilder(context);
		view.createContextMenu(menu);
		return menu;
	}

	/**
	 * Compares titles exactly and includes hidden items. fail throws, so the trailing null is
	 * never returned.
	 */
	static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
				return menu.getItem(i);
			}
		}
		fail("no menu item " + title);
		return null;
	}

	/**
	 * Unlike item, counts only visible entries, so an entry that is present but hidden gives
	 * false.
	 */
	static boolean has(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())) && menu.getItem(i).isVisible()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the file of a downloaded track of the screen's list, then stops the screen while an
	 * older cache sync, one that the stop does not cancel, is at its first call on the cache: two
	 * LOADED broadcasts start two syncs, and the first waits on the cache's lock, which this thread
	 * holds until the screen has stopped. That sync goes on and clears the track's mark.
	 */
	void stopWhileAnOlderCacheSyncRuns(ActivityController<?> screen, String uri) {
		// Lets the sync started by the screen's own start finish first, so only the two syncs
		// started below are left running.
		settle();
		waitFor("the cache checked", () -> ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(screen.get(), "cacheSyncTask").getStatus() == AsyncTask.Status.FINISHED);
		// Deleting the file makes the cache's mark for uri stale, and the blocked sync must clear
		// it.
		if (!new File(cacheService.getFilePath(uri)).delete()) {
			fail("no file for " + uri);
		}
		// Locks the cache service's private cache field, the object the sync blocks on. While this
		// thread holds it, no sync can make its first call on the cache.
		Object cache = ReflectionHelpers.getField(cacheService, "cache");
		synchronized (cache) {
			// Each broadcast is delivered by idling the main looper. Both LOADED receivers run and
			// two syncs start while the lock is still held here.
			for (int i = 0; i < 2; i++) {
				LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.synobex.order.quotes.AudioCache.broadcast.LOADED")
						.addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.synobex.order.quotes.extra.FILENAME", "audio_cache.dat"));
				ShadowLooper.idleMainLooper();
			}
			// Polls every thread for one that is BLOCKED and has a frame from a class whose name
			// ends in CacheSyncTask. That shows a sync is waiting on the lock held here.
			waitFor("a sync at the cache's lock", () -> Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey().getState() == Thread.State.BLOCKED
					&& Stream.of(e.getValue()).anyMatch(f -> f.getClassName().endsWith("CacheSyncTask"))));
			// The screen stops while the sync is still blocked, so the stop happens before the
			// sync's first cache call.
			screen.pause().stop();
		}
		// Leaving the synchronized block releases the sync. It must go on and drop the mark of the
		// deleted file.
		waitFor("the mark of the missing file cleared", () -> !cacheService.isCached(uri));
	}
}
