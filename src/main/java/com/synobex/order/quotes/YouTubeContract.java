/*
 * Gives the content URIs of the channel and video tables. Each is a path appended to
 * FeedContract.CONTENT_URI, so both reach the provider behind that URI.
 */
package com.synobex.order.quotes;

import android.net.Uri;

/**
 * The YouTube tables of FeedProvider: the channels (one per feed URL, by link) and their videos.
 */
public class YouTubeContract
{
	/** _id, title, link, last_update */
	public static class Channels
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(FeedContract.CONTENT_URI, "youtube_channels");
	}

	/** _id, channel_id, video_id, title, description, pubdate, thumb, last_update */
	public static class Videos
	{
		public static final Uri CONTENT_URI = Uri.withAppendedPath(FeedContract.CONTENT_URI, "youtube_videos");
	}
}
