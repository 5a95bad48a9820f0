/*
 * Robolectric tests of the Talks and Questions list screens and their episode screens, run against
 * the local feed host and the media player shadow. Helpers open a list and wait for its rows, pick
 * a context-menu entry on a laid-out row, and open the episode screen that a row tap starts.
 * Shared scenarios then play, pause, skip, repeat, seek, download and delete, run once per podcast
 * with its own positions and URIs. Each test uses a fresh PodcastTestSupport, bound in setUp and
 * stopped in tearDown. list is static and is also used by PodcastVariantsRulesTest.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** The second (Order Talks) and third (Order Questions) podcast screens and their episode screens. */
@RunWith(RobolectricTestRunner.class)
public class PodcastVariantsTest {
	/**
	 * Simple names of the two screen classes. QUESTIONS also forms the name of that screen's saved
	 * playlist file.
	 */
	static final String TALKS = "Podcast_1587038692_7589e9d7cd";
	static final String QUESTIONS = "Podcast_1587038842_47039eeac7";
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
	 * Both screens put their rows in R.id.recycler, so one lookup serves either.
	 */
	static RecyclerView list(Activity screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	<T extends Activity> T startList(Class<T> cls, int tracks) {
		// setup() brings the screen to resumed. The wait lets the playlist load fill the adapter
		// with exactly the given number of rows.
		T screen = Robolectric.buildActivity(cls).setup().get();
		s.waitFor(tracks + " rows", () -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == tracks);
		return screen;
	}

	void choose(Activity screen, int position, String action) {
		// The row is laid out first so its view holder exists. The entry is found by its exact
		// title and passed to onContextItemSelected, as a choice after a long press would be.
		View row = PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(position).itemView;
		screen.onContextItemSelected(PodcastTestSupport.item(PodcastTestSupport.contextMenu(screen, row), action));
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Taps the row and opens the episode screen the tap starts. */
	<T extends Activity> T openEpisode(Activity screen, int position, Class<T> episodeClass) {
		// The click only records the started intent in the shadow. The episode screen is then
		// built from that intent, after checking that it targets the expected class.
		PodcastTestSupport.laidOut(list(screen)).findViewHolderForAdapterPosition(position).itemView.performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(episodeClass.getName(), open.getComponent().getClassName());
		T episode = Robolectric.buildActivity(episodeClass, open).setup().get();
		// Lets the episode screen's binding and first updates run before the test reads its views.
		s.settle();
		return episode;
	}

	/**
	 * first must not be the last row, since both Next and the end of the track move to first + 1.
	 */
	private void playsPausesSkipsAndRepeats(Activity screen, int first, String firstUri, String nextUri) {
		RecyclerView list = list(screen);
		choose(screen, first, "Stream");
		// The row picks the track in the player's current playlist, so both playing and the index
		// must match before the status is read.
		s.waitFor("playing", () -> s.audioService.isPlaying() && s.audioService.currentIndex == first);
		assertEquals(firstUri, s.audioService.getCurrentItem().uri);
		assertEquals("Playing", PodcastTestSupport.rowText(list, first, R.id.row_status));

		// Each button press goes through the service, so every check waits for the player's state
		// and not just for the click.
		screen.findViewById(R.id.pause).performClick();
		s.waitFor("paused", () -> s.audioService.isPaused());
		assertEquals("Paused", PodcastTestSupport.rowText(list, first, R.id.row_status));
		screen.findViewById(R.id.play).performClick();
		s.waitFor("playing again", () -> s.audioService.isPlaying());

		screen.findViewById(R.id.next).performClick();
		s.waitFor("the next track", () -> s.audioService.isPlaying() && s.audioService.currentIndex == first + 1);
		assertEquals(nextUri, s.audioService.getCurrentItem().uri);
		screen.findViewById(R.id.prev).performClick();
		s.waitFor("the track before", () -> s.audioService.isPlaying() && s.audioService.currentIndex == first);

		// Repeat the track: at its end it starts again; repeat off: the next one follows.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single)));
		// idleFor moves the main looper's clock on by 61 seconds, past the 60000 ms the fake media
		// reports, so the shadow player reaches the end of the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		s.waitFor("the track again", () -> s.audioService.isPlaying() && s.audioService.currentIndex == first);
		// With repeat off, the same 61-second jump has to move playback on to the following row.
		assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		s.waitFor("the next track after the end", () -> s.audioService.isPlaying() && s.audioService.currentIndex == first + 1);
	}

	@Test
	public void talksListsItsArraysAndPlaysPausesSkipsAndRepeats() {
		Podcast_1587038692_7589e9d7cd screen = startList(Podcast_1587038692_7589e9d7cd.class, 3);
		assertEquals("Welcome", PodcastTestSupport.rowText(list(screen), 0, R.id.row_title));
		assertEquals("Talk 2: Weighing two offers", PodcastTestSupport.rowText(list(screen), 2, R.id.row_title));
		// Built from the arrays: the manager neither loaded nor expanded anything.
		assertEquals(PlaylistStatus.UNKNOWN, Podcast_1587038692_7589e9d7cd_PlaylistManager.readStoredStatus(screen));
		// Talks row 1 is EPISODE_1 and row 2 is EPISODE_2, so next means EPISODE_2.
		playsPausesSkipsAndRepeats(screen, 1, PodcastTestSupport.EPISODE_1, PodcastTestSupport.EPISODE_2);
	}

	@Test
	public void questionsExpandsItsFeedThroughItsManagerAndPlaysPausesSkipsAndRepeats() {
		Podcast_1587038842_47039eeac7 screen = startList(Podcast_1587038842_47039eeac7.class, 2);
		assertEquals("Question 1: Can a quote change?", PodcastTestSupport.rowText(list(screen), 0, R.id.row_title));
		assertEquals("Question 2: Who pays for delivery?", PodcastTestSupport.rowText(list(screen), 1, R.id.row_title));
		// The saved file in the app's files directory shows that the expanded feed reached storage
		// before playback starts.
		s.waitFor("the expanded playlist saved", () -> s.app.getFileStreamPath(QUESTIONS + "_playlist.json").exists());
		// Questions lists EPISODE_3 first and EPISODE_2 second, so first is 0 and the next track
		// is EPISODE_2.
		playsPausesSkipsAndRepeats(screen, 0, PodcastTestSupport.EPISODE_3, PodcastTestSupport.EPISODE_2);
	}

	/** Plays, pauses and seeks the track the episode screen shows. */
	private void playPauseSeek(Activity episode, String uri) {
		// Play swaps the buttons: pause becomes visible and play is hidden.
		episode.findViewById(R.id.play).performClick();
		s.waitFor("playing", () -> s.audioService.isPlaying());
		assertEquals(uri, s.audioService.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// The bar's maximum equals the 60000 ms duration the fake media reports.
		assertEquals(60000, bar.getMax());
		// Setting the maximum to 60000 makes the bar's key step 60000 / 20 = 3000, so one
		// right-key press seeks the player to between 3000 and 3999 ms, shown as 0:03.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		s.settle();
		assertTrue(String.valueOf(s.audioService.getCurrentPosition()), s.audioService.getCurrentPosition() >= 3000 && s.audioService.getCurrentPosition() < 4000);
		assertEquals("0:03", text(episode, R.id.time_current));

		episode.findViewById(R.id.pause).performClick();
		s.waitFor("paused", () -> s.audioService.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals("Paused", text(episode, R.id.status_text));
	}

	/**
	 * With the DOWNLOAD play mode, Play on the episode screen of a track not yet cached downloads
	 * it; the Delete entry of the controls' long-press menu deletes it again.
	 */
	private <T extends Activity> void downloadAndDelete(Activity screen, Class<T> episodeClass, int position, String uri) {
		// commit() writes synchronously, so the episode screen reads DOWNLOAD when it starts.
		PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString("play_mode", "DOWNLOAD").commit();
		// Built straight from an intent carrying TRACK_INDEX, without tapping a row.
		T episode = Robolectric.buildActivity(episodeClass, new Intent(screen, episodeClass).putExtra("TRACK_INDEX", position)).setup().get();
		s.settle();
		episode.findViewById(R.id.play).performClick();
		s.waitFor("downloaded", () -> s.cacheService.isCached(uri));
		s.settle();
		// The path comes from the cache service, so the check below covers the same file the
		// service deletes later.
		File file = new File(s.cacheService.getFilePath(uri));
		assertEquals(2044, file.length());
		assertEquals("Downloaded", text(episode, R.id.status_text));

		View controls = episode.findViewById(R.id.play);
		// Builds the long-press menu of the play button and chooses its Delete download entry.
		episode.onContextItemSelected(PodcastTestSupport.item(PodcastTestSupport.contextMenu(episode, controls), "Delete download"));
		s.waitFor("deleted", () -> !s.cacheService.isCached(uri));
		s.settle();
		assertFalse(file.exists());
		assertEquals("Deleted", text(episode, R.id.status_text));
	}

	@Test
	public void talksEpisodeShowsPlaysPausesSeeksDownloadsAndDeletes() {
		Podcast_1587038692_7589e9d7cd screen = startList(Podcast_1587038692_7589e9d7cd.class, 3);
		// Row 2 is the third of three tracks, hence 3 of 3 and EPISODE_2.
		Podcast_1587038692_7589e9d7cd_Episode episode = openEpisode(screen, 2, Podcast_1587038692_7589e9d7cd_Episode.class);
		assertEquals("Talk 2: Weighing two offers", text(episode, R.id.title_text));
		assertEquals("3 of 3", text(episode, R.id.track_text));
		assertEquals("How to compare prices, terms and delivery.", text(episode, R.id.description_text));
		playPauseSeek(episode, PodcastTestSupport.EPISODE_2);
		// Talks row 1 is EPISODE_1, which is not cached yet.
		downloadAndDelete(screen, Podcast_1587038692_7589e9d7cd_Episode.class, 1, PodcastTestSupport.EPISODE_1);
	}

	@Test
	public void questionsEpisodeShowsPlaysPausesSeeksDownloadsAndDeletes() {
		Podcast_1587038842_47039eeac7 screen = startList(Podcast_1587038842_47039eeac7.class, 2);
		// Row 1 is the second of two questions, hence 2 of 2 and EPISODE_2.
		Podcast_1587038842_47039eeac7_Episode episode = openEpisode(screen, 1, Podcast_1587038842_47039eeac7_Episode.class);
		assertEquals("Question 2: Who pays for delivery?", text(episode, R.id.title_text));
		assertEquals("2 of 2", text(episode, R.id.track_text));
		assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2020"));
		assertEquals("Delivery terms in an order.", text(episode, R.id.description_text));
		playPauseSeek(episode, PodcastTestSupport.EPISODE_2);
		// Questions row 0 is EPISODE_3, which is not cached yet.
		downloadAndDelete(screen, Podcast_1587038842_47039eeac7_Episode.class, 0, PodcastTestSupport.EPISODE_3);
	}

	/** An episode screen follows the track changes of its own playlist, not another podcast's. */
	@Test
	public void episodeScreensKeepTheirTrackWhenAnotherPodcastChangesTrack() {
		// The first podcast, Talks and Questions are all alive at once, each with its own playlist
		// manager.
		Activity podcast = startList(Podcast_1585509637_1c2a6913b3.class, 3);
		Activity talks = startList(Podcast_1587038692_7589e9d7cd.class, 3);
		Activity questions = startList(Podcast_1587038842_47039eeac7.class, 2);
		Activity episode = openEpisode(podcast, 1, Podcast_1585509637_1c2a6913b3_Episode.class);
		Activity talk = openEpisode(talks, 2, Podcast_1587038692_7589e9d7cd_Episode.class);
		// Streaming in Questions changes the player's track. The first podcast's and Talks'
		// episode screens must keep their own titles.
		choose(questions, 0, "Stream");
		s.waitFor("question 1 playing", () -> s.audioService.isPlaying() && PodcastTestSupport.EPISODE_3.equals(s.audioService.getCurrentItem().uri));
		s.settle();
		assertEquals("Episode 2: Comparing offers", text(episode, R.id.title_text));
		assertEquals("Talk 2: Weighing two offers", text(talk, R.id.title_text));

		// The reverse case: an episode screen of Questions keeps its track while Talks starts
		// EPISODE_1.
		Activity question = openEpisode(questions, 0, Podcast_1587038842_47039eeac7_Episode.class);
		choose(talks, 1, "Stream");
		s.waitFor("talk 1 playing", () -> s.audioService.isPlaying() && PodcastTestSupport.EPISODE_1.equals(s.audioService.getCurrentItem().uri));
		s.settle();
		assertEquals("Question 1: Can a quote change?", text(question, R.id.title_text));
	}

	/** A download of the shown track that ends while another track plays keeps the shown track's resume point. */
	@Test
	public void downloadsEndingWhileAnotherTrackPlaysKeepTheShownTracksPosition() {
		PreferenceManager.getDefaultSharedPreferences(s.app).edit().putString("play_mode", "DOWNLOAD").commit();
		// Talks plays row 2 and shows row 1, which is EPISODE_1. Questions plays row 1 and shows
		// row 0, which is EPISODE_3.
		downloadWhilePlaying(startList(Podcast_1587038692_7589e9d7cd.class, 3), Podcast_1587038692_7589e9d7cd_Episode.class, 2, 1, PodcastTestSupport.EPISODE_1);
		downloadWhilePlaying(startList(Podcast_1587038842_47039eeac7.class, 2), Podcast_1587038842_47039eeac7_Episode.class, 1, 0, PodcastTestSupport.EPISODE_3);
	}

	private void downloadWhilePlaying(Activity screen, Class<? extends Activity> episodeClass, int playing, int shown, String uri) {
		choose(screen, playing, "Stream");
		s.waitFor("playing", () -> s.audioService.isPlaying() && s.audioService.currentIndex == playing);
		// Moves the playing track to 30000 ms. The shown track's priority, read after its download
		// ends, must stay below that, so it has not taken on the other track's position.
		s.audioService.seekTo(30000);
		Activity episode = openEpisode(screen, shown, episodeClass);
		episode.findViewById(R.id.play).performClick();
		s.waitFor("downloaded", () -> s.cacheService.isCached(uri));
		s.settle();
		assertTrue(String.valueOf(s.cacheService.getPriority(uri)), s.cacheService.getPriority(uri) < 30000);
	}

	/** Each tap on the repeat indicator moves on to the next mode: one track, all tracks, off. */
	static void repeatIndicatorStepsThroughTheModes(Activity screen, View.OnClickListener onClick) {
		// A new View given R.id.indicator_repeat is passed to the listener in place of the real
		// indicator.
		View indicator = new View(screen);
		indicator.setId(R.id.indicator_repeat);
		// Four taps starting from off: single, all, off, then single again. Each step is checked
		// through the latest toast text.
		for (String mode : new String[] { "Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track" }) {
			onClick.onClick(indicator);
			assertEquals(mode, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void theRepeatIndicatorStepsThroughTheModesOnBothScreens() {
		Podcast_1587038692_7589e9d7cd talks = startList(Podcast_1587038692_7589e9d7cd.class, 3);
		// Each screen is its own click listener, so it is passed both as the screen and as the
		// listener.
		repeatIndicatorStepsThroughTheModes(talks, talks);
		Podcast_1587038842_47039eeac7 questions = startList(Podcast_1587038842_47039eeac7.class, 2);
		repeatIndicatorStepsThroughTheModes(questions, questions);
	}
}
