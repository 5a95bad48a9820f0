/*
 * Tests, under Robolectric, that the podcast list screens' "track info" choice shows a track's
 * tags in a dialog, that a failed read shows an error dialog instead, and that SetRingtoneService
 * turns a track into the default ringtone. Every test gets a fresh PodcastTestSupport with its
 * services bound, and it is stopped afterwards. startList opens a screen and waits for its rows,
 * trackInfo picks the menu choice and waits for the dialog that ends the fetch, and shown reads
 * one field of that dialog. Tags and read failures are registered on ShadowMediaMetadataRetriever
 * before the choice is made, so the fetch finds them.
 */
package com.synobex.order.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;


/** The track-info dialogs of the podcast screens, and SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Per-test helper: setUp replaces it and tearDown stops it.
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
	 * setup() runs the activity through create, start and resume, and then the loop polls. Right
	 * after setup the adapter can still be null or short, so the null check comes first and the
	 * count must equal tracks exactly.
	 */
	private <T extends Activity> T startList(Class<T> cls, int tracks) {
		T screen = Robolectric.buildActivity(cls).setup().get();
		s.waitFor(tracks + " rows", () -> PodcastVariantsTest.list(screen).getAdapter() != null
				&& PodcastVariantsTest.list(screen).getAdapter().getItemCount() == tracks);
		return screen;
	}

	/** The list's "track info" choice (context group 6) for the row, and the dialog that follows the fetch. */
	private Dialog trackInfo(Activity screen, int position, String until) {
		// Kept so the wait can tell the new dialog from one an earlier call left showing; the
		// first test calls this twice.
		Dialog before = ShadowDialog.getLatestDialog();
		// ContextMenuBuilder makes a real MenuItem without a long press, and its item id carries
		// the row position.
		MenuItem info = new ContextMenuBuilder(screen).add(6, position, 0, "Track info");
		screen.onContextItemSelected(info);
		// A showing dialog that still holds an android.R.id.progress view counts as unfinished, so
		// the wait ends only on the result or error dialog.
		s.waitFor(until, () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(android.R.id.progress) == null);
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A field that is not VISIBLE (GONE or INVISIBLE) gives null, which lets the asset case assert
	 * the fields it hides.
	 */
	private static String shown(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theTagsOfARemoteTrackAndTheTitleOfABundledOneReachTheInfoDialog() throws Exception {
		// The tags are keyed by EPISODE_2's source, and row 1 of the three-row list opened below
		// is expected to read it.
		ShadowMediaMetadataRetriever.addMetadata(PodcastTestSupport.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_TITLE, "Comparing offers");
		ShadowMediaMetadataRetriever.addMetadata(PodcastTestSupport.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Order Desk");
		ShadowMediaMetadataRetriever.addMetadata(PodcastTestSupport.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Order Quotes Podcast");
		ShadowMediaMetadataRetriever.addMetadata(PodcastTestSupport.EPISODE_2, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Dialog dialog = trackInfo(startList(Podcast_1585509637_1c2a6913b3.class, 3), 1, "the info dialog");
		assertEquals("Comparing offers", shown(dialog, R.id.title_text));
		assertEquals("The Order Desk", shown(dialog, R.id.artist_text));
		assertEquals("Order Quotes Podcast", shown(dialog, R.id.album_text));
		assertEquals("2020", shown(dialog, R.id.year_text));

		// The Talks screen reads a bundled track's tags from its asset, and shows its title and
		// description only.
		s.app.getAssets().openFd("Podcast_1587038692_7589e9d7cd/welcome.wav").close();
		// Row 0 of the Talks list is the bundled welcome.wav opened just above.
		dialog = trackInfo(startList(Podcast_1587038692_7589e9d7cd.class, 3), 0, "the asset's info dialog");
		assertEquals("Welcome", shown(dialog, R.id.title_text));
		assertEquals("A short hello from the order desk.", shown(dialog, R.id.description_text));
		assertEquals(null, shown(dialog, R.id.artist_text));
		assertEquals(null, shown(dialog, R.id.year_text));
	}

	@Test
	public void aFetchThatFailsShowsTheScreensOwnErrorDialog() {
		// Registering an exception for EPISODE_3's data source makes the retriever throw for that
		// track, which row 2 is expected to use.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(PodcastTestSupport.EPISODE_3), new IllegalArgumentException("unreadable"));
		Dialog dialog = trackInfo(startList(Podcast_1585509637_1c2a6913b3.class, 3), 2, "the error dialog");
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// The full text doubles as the failure message, and startsWith allows more text after the
		// sentence naming the track.
		assertTrue(message.getText().toString(), message.getText().toString().startsWith("No information could be read from Episode 3: Placing the order."));
	}

	@Test
	public void setRingtoneServiceMakesATracksSoundTheRingtone() throws Exception {
		Podcast_1587038692_7589e9d7cd screen = startList(Podcast_1587038692_7589e9d7cd.class, 3);
		// The private playlist is read by reflection, so the extras carry the same item and folder
		// the screen would pass.
		Playlist playlist = ReflectionHelpers.getField(screen, "playlist");
		// The intent the Talks screen builds for its "set as ringtone" choice.
		Intent intent = new Intent(screen, SetRingtoneService.class);
		// Item 1 is the track whose title and file name the media store checks below expect.
		intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_ITEM", playlist.getItem(1));
		intent.putExtra("com.synobex.order.quotes.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.synobex.order.quotes.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		screen.startService(intent);
		// The service does its work off the test thread, and the default ringtone URI stays null
		// until it is done, so this polls for it.
		s.waitFor("the ringtone set", () -> RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE) != null);

		// The ringtone is the track's sound, entered in the media store's ringtones.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(s.app, RingtoneManager.TYPE_RINGTONE);
		// Opening the default ringtone URI through the content resolver reads the copied sound,
		// and the byte count checks its length.
		try (InputStream in = s.app.getContentResolver().openInputStream(ringtone)) {
			assertEquals(2044, in.available());
		}
		try (Cursor entry = s.app.getContentResolver().query(ringtone, null, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals("Talk 1: Asking for a quote", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.TITLE)));
			assertEquals("episode1.wav", entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
			// The entry must sit under the Ringtones folder and have IS_RINGTONE set to 1, not
			// just exist.
			assertTrue(entry.getString(entry.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith("Ringtones"));
			assertEquals(1, entry.getInt(entry.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
		}
	}
}
