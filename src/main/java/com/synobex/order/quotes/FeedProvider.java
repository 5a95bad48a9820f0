/*
 * Routes each call by the URI's first path segment to one of four tables, and narrows it to one
 * row when a second segment carries that row's _id. Every write notifies observers on the table's
 * URI, and query registers its cursor on that same URI, so loaders reload after any insert, update
 * or delete on that table.
 */
package com.synobex.order.quotes;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

/**
 * The app's feed storage (SQLite): content://AUTHORITY/<table> and /<table>/<id>, for the RSS
 * channels and items (FeedContract) and the YouTube channels and videos (YouTubeContract). A
 * channel is one row per link, so inserting a known link answers the existing row. An item is one
 * row per channel and guid (a video per channel and video id), so writing it again replaces it.
 * Rows come newest-written first.
 */
public class FeedProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.synobex.order.quotes.provider.FeedProvider";

	/**
	 * Only these path segments are accepted, so a table name is checked against this list before
	 * it reaches SQL.
	 */
	private static final List<String> TABLES = Arrays.asList("channels", "items", "youtube_channels", "youtube_videos");
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate()
	{
		helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				// ON CONFLICT IGNORE makes a repeated link a silent no-op; insert relies on this
				// to find and return the existing channel.
				db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE ON CONFLICT IGNORE, last_update TEXT)");
				// REPLACE deletes the old row and inserts the new one, so a rewritten item gets a
				// new, higher _id and moves to the top of the default order.
				db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY, channel_id INTEGER, guid TEXT, title TEXT, summary TEXT,"
						+ " description TEXT, content TEXT, link TEXT, media_link TEXT, pubdate TEXT, _data TEXT, thumb TEXT,"
						+ " last_update TEXT, UNIQUE (channel_id, guid) ON CONFLICT REPLACE)");
				db.execSQL("CREATE TABLE youtube_channels (_id INTEGER PRIMARY KEY, title TEXT, link TEXT UNIQUE ON CONFLICT IGNORE, last_update TEXT)");
				db.execSQL("CREATE TABLE youtube_videos (_id INTEGER PRIMARY KEY, channel_id INTEGER, video_id TEXT, title TEXT, description TEXT,"
						+ " pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
		return true;
	}

	private static String table(Uri uri)
	{
		// An empty path gives null, which is not in TABLES, so it throws as well.
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (!TABLES.contains(table))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return table;
	}

	/** The selection, limited to the row when the URI names one. */
	private static String where(Uri uri, String selection)
	{
		if (uri.getPathSegments().size() < 2)
			return selection;
		// The caller's selection is wrapped in parentheses so that an OR inside it cannot get past
		// the _id limit.
		return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs)
	{
		if (uri.getPathSegments().size() < 2)
			return selectionArgs;
		// The row id goes first to match the leading _id = ?: for items/42 with selection
		// channel_id = ? and args [7], the query gets _id = ? AND (channel_id = ?) with [42, 7].
		String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
		args[0] = uri.getLastPathSegment();
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	private void notifyChange(String table)
	{
		getContext().getContentResolver().notifyChange(Uri.withAppendedPath(FeedContract.CONTENT_URI, table), null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		String table = table(uri);
		Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder != null ? sortOrder : "_id DESC");
		cursor.setNotificationUri(getContext().getContentResolver(), Uri.withAppendedPath(FeedContract.CONTENT_URI, table));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		String table = table(uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		long id = db.insert(table, null, values);
		// An ignored channel insert returns -1. Both channel tables end in channels, so for either
		// one the existing row's id is looked up by link and returned, and inserting the same link
		// again gives the same URI.
		if (id == -1 && table.endsWith("channels"))
		{
			Cursor cursor = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null);
			if (cursor.moveToFirst())
				id = cursor.getLong(0);
			cursor.close();
		}
		// Observers are notified even when nothing was written.
		notifyChange(table);
		return ContentUris.withAppendedId(Uri.withAppendedPath(FeedContract.CONTENT_URI, table), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		int count = helper.getWritableDatabase().update(table, values, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(table);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		String table = table(uri);
		int count = helper.getWritableDatabase().delete(table, where(uri, selection), whereArgs(uri, selectionArgs));
		notifyChange(table);
		return count;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
