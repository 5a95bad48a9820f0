/*
 * Gives feed tests several helpers: a throwaway copy of the stub feeds that can be edited while
 * served, and a way to run the started RssService synchronously. It also offers a bounded wait for
 * background loaders and a text dump of a list's rows. A FeedHost is built on a TemporaryFolder,
 * then started and stopped by the test.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.FileServer;

/** Test helpers: the feed host on a copy of stubs/server/files, the services the screens start, and what a list shows. */
class FeedHost {
	final File root;
	private HttpServer server;

	FeedHost(TemporaryFolder temp) throws IOException {
		root = temp.newFolder("files");
		new File(root, "feeds").mkdirs();
		// The stub folder is read relative to the working directory. Copying keeps edits from
		// reaching the checked-in files.
		for (File feed : new File("stubs/server/files/feeds").listFiles()) {
			Files.copy(feed.toPath(), new File(root, "feeds/" + feed.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	FeedHost start() throws IOException {
		server = FileServer.start(root, FileServer.FEED_PORT);
		return this;
	}

	void stop() {
		if (server != null) {
			// stop(0) ends the server without waiting, and clearing the field makes a second stop
			// harmless.
			server.stop(0);
			server = null;
		}
	}

	String read(String file) throws IOException {
		return new String(Files.readAllBytes(new File(root, "feeds/" + file).toPath()), StandardCharsets.UTF_8);
	}

	/** Rewrites a served feed: replaces the text a with b. */
	void edit(String file, String a, String b) throws IOException {
		// String.replace changes every occurrence of a, not only the first.
		Files.write(new File(root, "feeds/" + file).toPath(), read(file).replace(a, b).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the RssService that the screen started, as the system would, and lets its broadcasts and toasts through. */
	static void runRssService() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service started", intent);
		RssService service = Robolectric.buildService(RssService.class, intent).create().get();
		// onHandleIntent is called directly on the test thread, so the work is finished when this
		// returns. Idling the main looper afterwards delivers what it posted.
		service.onHandleIntent(intent);
		service.onDestroy();
		ShadowLooper.idleMainLooper();
	}

	/** Waits (for the loaders' background threads) until the condition holds or 5 s pass. */
	static void await(Callable<Boolean> condition) throws Exception {
		// 250 rounds of 20 ms give about 5 s. The loop returns quietly on timeout and leaves the
		// failure to the caller's assertions.
		for (int i = 0; i < 250 && !condition.call(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The rows a list shows, as "title|date". */
	static List<String> rows(RecyclerView recycler) {
		// A fixed 480 by 4000 layout makes the recycler bind its rows. Rows that would fall below
		// 4000 px are not returned.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 4000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.title)).getText() + "|" + ((TextView) row.findViewById(R.id.date)).getText());
		}
		return rows;
	}
}
