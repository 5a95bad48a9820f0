/*
 * onHandleIntent drives a single pass. The parser feeds each feed/entry element to VideoHandler,
 * which builds one ContentValues per entry into the shared list. Only when parsing completes does
 * the service touch the provider and the refresh-date preferences.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Fetches a channel's YouTube feed (Atom with yt: and media: elements) and stores its videos for
 * the channel, announcing the start and the end with the FEED_STARTING and FEED_PROCESSED
 * broadcasts. With REMOVE_ITEMS_NOT_IN_FEED the channel's videos are those of the feed alone. A
 * fetch that fails leaves the stored videos as they were; one that succeeds writes its time to
 * YouTubeRefreshDates, the first time of the videos the list shows. The feed has one page, so
 * NEXT_PAGE is not read: each fetch reads the whole feed.
 */
public class YouTubeService extends IntentService
{
	public YouTubeService()
	{
		super("YouTubeService");
	}

	/** One video per entry. */
	static final class VideoHandler extends XmlPathHandler<List<ContentValues>>
	{
		/**
		 * The entry being built. start replaces it for each entry and end adds it to the list, so
		 * child only ever writes into the current one.
		 */
		private ContentValues video;

		VideoHandler()
		{
			super("feed/entry");
		}

		@Override
		public void start(List<ContentValues> videos)
		{
			video = new ContentValues();
		}

		@Override
		public void child(List<ContentValues> videos, String name, Map<String, String> attributes, String text)
		{
			// Only these child paths are kept. A missing element leaves its column out of the row,
			// and a repeated one overwrites the earlier value.
			if (name.equals("yt:videoId"))
				video.put("video_id", text);
			else if (name.equals("title"))
				video.put("title", text);
			else if (name.equals("published"))
				video.put("pubdate", text);
			else if (name.equals("media:group/media:description"))
				video.put("description", text);
			else if (name.equals("media:group/media:thumbnail"))
				video.put("thumb", attributes.get("url"));
		}

		@Override
		public void end(List<ContentValues> videos)
		{
			videos.add(video);
		}
	}

	private void broadcast(String action, String url, boolean starting)
	{
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("URL", url);
		broadcast.putExtra("STARTING", starting);
		sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String url = intent.getStringExtra("URL");
		// Without CHANNEL_ID, the rows and the refresh date are stored under channel -1.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		broadcast("com.synobex.order.quotes.intent.action.FEED_STARTING", url, true);

		// One timestamp, taken before the download, is shared by every row and by the stored
		// refresh date.
		String updateDate = DateParser.getCurrentDate();
		List<ContentValues> videos = new ArrayList<>();
		try (InputStream in = new URL(url).openStream())
		{
			new XmlPathParser<List<ContentValues>>(new VideoHandler[]{new VideoHandler()}).parse(in, videos);

			ContentResolver resolver = getContentResolver();
			if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
				resolver.delete(YouTubeContract.Videos.CONTENT_URI, "channel_id = ?", new String[]{String.valueOf(channelId)});
			// last first, so that the provider's newest-written-first order is the feed's own
			Collections.reverse(videos);
			for (ContentValues video : videos)
			{
				video.put("channel_id", channelId);
				video.put("last_update", updateDate);
			}
			resolver.bulkInsert(YouTubeContract.Videos.CONTENT_URI, videos.toArray(new ContentValues[videos.size()]));
			// commit writes synchronously. The key is the channel id as a decimal string, such as
			// 42 for channel 42.
			getSharedPreferences("com.synobex.order.quotes.YouTubeRefreshDates", Context.MODE_PRIVATE).edit()
					.putString(Long.toString(channelId), updateDate).commit();
		}
		catch (IOException | XmlParseException e)
		{
			Log.w("YouTubeService", url + ": " + e);
		}

		broadcast("com.synobex.order.quotes.intent.action.FEED_PROCESSED", url, false);
	}
}
