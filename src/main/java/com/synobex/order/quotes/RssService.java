/*
 * Runs as a background service that downloads one RSS, RDF or Atom feed for each intent it is
 * given, parses it into a FeedWriter for one channel, and announces progress with broadcasts.
 * onHandleIntent reads the extras, sends FEED_STARTING, raises the static activeFeedCount, saves a
 * refresh date, and then takes the general path (format sniffing, redirects) or the
 * FLICKR_ACTIVITY path (RSS only, no redirects). After parsing it can delete items older than this
 * run, lowers the counter, and sends FEED_PROCESSED once the counter is back at zero. The static
 * currentParser lets onDestroy reach a parse in progress, and toasts reach the main thread through
 * the Handler made in onCreate.
 */
package com.synobex.order.quotes;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class RssService extends IntentService
{
	/**
	 * Per-intent state that each call to onHandleIntent overwrites; IntentService handles intents
	 * one at a time on one worker thread.
	 */
	private long channelId = -1;
	private String url = "";
	private Handler handler = null;
	
	private FeedWriter feedWriter = null;
	private FeedParsers feedParsers = new FeedParsers();
	
	/**
	 * Static so that onDestroy can reach the parser that onHandleIntent is running.
	 */
	private static XmlPathParser<FeedWriter> currentParser = null;
	/**
	 * Counts feeds in progress across all instances in the process; FEED_PROCESSED is only sent
	 * when it drops back to 0.
	 */
	private static int activeFeedCount = 0;
	
	final class ToastRunnable implements Runnable
	{
	    String message;
	
	    public ToastRunnable(String message)
	    {
	        this.message = message;
	    }
	
	    public final void run()
	    {
	        Toast.makeText(RssService.this, message, Toast.LENGTH_SHORT).show();
	    }
	}
	
	public RssService()
	{
		// The name passed to IntentService is used for its worker thread.
		super("RssService");
	}
	
	/**
	 * Called from the worker thread, so toasts are posted to the handler made in onCreate.
	 */
	private void showToast(String message)
	{
		// If onCreate has not run yet, there is no handler and the message is dropped.
		if (handler != null)
			handler.post(new ToastRunnable(message));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// A Handler built with no arguments binds to the current thread's looper, and onCreate
		// runs on the main thread, so posted toasts run there.
		this.handler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		// Sets the parser's running flag to false before the service is torn down, then drops the
		// shared reference.
		if (currentParser != null)
		{
			currentParser.running = false;
			currentParser = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without extras nothing happens: no broadcast is sent and the counter is not touched.
		Bundle params = intent.getExtras();
		
		this.url = "";
		
		if (params != null)
		{
			boolean mediaSupported = false;

			// Missing keys give Bundle defaults: 0 for CHANNEL_ID, null for URL and false for
			// MEDIA_SUPPORT.
			this.channelId = params.getLong("CHANNEL_ID");
			this.url = params.getString("URL");
			mediaSupported = params.getBoolean("MEDIA_SUPPORT");

			boolean isFlickr = params.getBoolean("FLICKR_ACTIVITY", false);
			
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.synobex.order.quotes.intent.action.FEED_STARTING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("URL", this.url);
				broadcast.putExtra("STARTING", true);
	        	sendBroadcast(broadcast);
			}
			
			++activeFeedCount;

			// The same string is saved as the refresh date and later used as the cut-off for the
			// stale-item delete.
			final String updateDate = DateParser.getCurrentDate();
			// Set once a feed is read to its end; only then are the items missing from it stale.
			boolean fetched = false;
			final String chString = String.valueOf(this.channelId);
			// Keyed by the channel id as text, so channel 42 is stored under "42"; it is written
			// before the download, so a failed fetch still records the date.
			final SharedPreferences savedDates = this.getSharedPreferences("com.synobex.order.quotes.RssRefreshDates", Context.MODE_PRIVATE);
			if (savedDates != null)
			{
				SharedPreferences.Editor editor = savedDates.edit();
				if (editor != null)
				{
					editor.putString(chString, updateDate);
					editor.commit();
				}
			}

			if (!isFlickr)
			{
				InputStream content = null;
				
				this.feedWriter = new FeedWriter(getContentResolver(), this.channelId, mediaSupported, this.url != null && !this.url.equals("") && this.url.contains("www.pinterest.com"));
				if (this.feedWriter != null)
					this.feedWriter.beginUpdate();
				
				System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.synobex.order.quotes)");
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				HttpGet httpget = null;
				HttpResponse response = null;
				
				try
				{
					httpget = new HttpGet(this.url);
					// A read timeout of 10000 ms, i.e. 10 seconds.
					httpParams.setParameter("http.socket.timeout", 10000);
					httpParams.setParameter("http.useragent", "Mozilla/5.0 (com.synobex.order.quotes)");
					HttpClientParams.setRedirecting(httpParams, true);
					response = httpclient.execute(httpget);
					
					content = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						content = new GZIPInputStream(content);

					SkipSafeInputStream skipSafeInput = null;
					PushbackInputStream inputStream = null;
					
					try
					{
						// The 1024-byte pushback buffer matches the size of the peek below, so
						// every byte peeked can be pushed back.
						skipSafeInput = new SkipSafeInputStream(content);
						inputStream = new PushbackInputStream(skipSafeInput, 1024);
						
						// Peek at the start of the document to choose the parsers, then push the bytes back.
						byte[] buf = new byte[1024];
						// Read may return fewer than 1024 bytes, or -1, so format markers are only
						// seen if they fall in this first chunk.
						int len = inputStream.read(buf);
						String bufString = new String(buf);
						
						final boolean isRdf = bufString.contains("<rdf:RDF");
						boolean isFeed = bufString.contains("<feed");
						boolean isRss = bufString.contains("<rss");
						
						if (len > 0)
							inputStream.unread(buf, 0, len);
						
						// If no marker is found, both the RSS and Atom handlers are added; the
						// markers do not exclude each other, so a chunk holding both "<rss" and
						// "<feed" also gets both.
						if (!isRdf && !isFeed && !isRss)
						{
							isRss = true;
							isFeed = true;
						}
						
						ArrayList handlers = new ArrayList();
						if (isRdf)
						{
							this.feedParsers.addHandler(handlers, new FeedParsers.RdfChannelHandler(), mediaSupported, true);
							this.feedParsers.addHandler(handlers, new FeedParsers.RdfItemHandler(), mediaSupported, true);
						}
						if (isRss)
							this.feedParsers.addHandler(handlers, new FeedParsers.RssHandler(mediaSupported), mediaSupported, true);
						if (isFeed)
							this.feedParsers.addHandler(handlers, new FeedParsers.AtomHandler(), mediaSupported, true);
						
						XmlPathHandler[] handlerArray = (XmlPathHandler[]) handlers.toArray(new XmlPathHandler[handlers.size()]);
						currentParser = new XmlPathParser<FeedWriter>(handlerArray);
						currentParser.parse(inputStream, this.feedWriter);
						// Only reached when parse returns without throwing, which is what allows
						// stale items to be deleted later.
						fetched = true;
					}
					catch (XmlParseException e)
					{
						this.showToast(this.getString(R.string.error_parsing_xml));
					}
					catch (Exception e)
					{
						this.showToast(this.getString(R.string.error_parsing_xml));
					}
					finally
					{
						// Closing the pushback stream closes the wrapped chain; content is then
						// closed directly as well.
						if (inputStream != null)
							inputStream.close();
						content.close();
					}
				}
				catch (UnknownHostException uhEx)
				{
					this.showToast(this.getString(R.string.unable_to_resolve_host));
				}
				catch (IOException ioEx)
				{
					this.showToast(ioEx.getMessage());
				}
				catch (IllegalArgumentException iaEx)
				{
					this.showToast(iaEx.getMessage());				
				}
				catch (IllegalStateException isEx)
				{
					this.showToast(this.getString(R.string.invalid_url_unable_to_process_data));				
				}
			}
			else
			{
				InputStream content = null;

				// The Flickr path always enables media and never sets the Pinterest flag.
				this.feedWriter = new FeedWriter(getContentResolver(), this.channelId, true, false);
				if (this.feedWriter != null)
					this.feedWriter.beginUpdate();

				System.setProperty("httpclient.useragent", "com.synobex.order.quotes");
				
				HttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				HttpGet httpget = null;
				HttpResponse response = null;

				try
				{
					httpget = new HttpGet(this.url);
					httpParams.setParameter("http.socket.timeout", 10000);
					HttpClientParams.setRedirecting(httpParams, false);
					response = httpclient.execute(httpget);
					
					content = response.getEntity().getContent();
					Header contentEncoding = response.getFirstHeader("Content-Encoding");
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip"))
						content = new GZIPInputStream(content);
					
					PushbackInputStream inputStream = null;

					try
					{
						// No sniffing or skip wrapper here; the one RSS handler is added with
						// false as its last argument, where the general path passes true.
						inputStream = new PushbackInputStream(content, 1024);
						
						ArrayList handlers = new ArrayList();
						this.feedParsers.addHandler(handlers, new FeedParsers.RssHandler(true), true, false);
						
						XmlPathHandler[] handlerArray = (XmlPathHandler[]) handlers.toArray(new XmlPathHandler[handlers.size()]);
						currentParser = new XmlPathParser<FeedWriter>(handlerArray);
						currentParser.parse(inputStream, this.feedWriter);
						fetched = true;
					}
					catch (XmlParseException e)
					{
						this.showToast(this.getString(R.string.error_parsing_xml));
					}
					catch (Exception e)
					{
						this.showToast(this.getString(R.string.error_parsing_xml));
					}
					finally
					{
						if (inputStream != null)
							inputStream.close();
						content.close();
					}
				}
				catch (UnknownHostException uhEx)
				{
					this.showToast(this.getString(R.string.unable_to_resolve_host));
				}
				catch (IOException ioEx)
				{
					this.showToast(ioEx.getMessage());
				}
				catch (IllegalArgumentException iaEx)
				{
					this.showToast(iaEx.getMessage());				
				}
				catch (IllegalStateException isEx)
				{
					this.showToast(this.getString(R.string.invalid_url_unable_to_process_data));				
				}
			}

			// Runs after either branch, including after caught failures, closing the beginUpdate
			// bracket.
			if (this.feedWriter != null)
				this.feedWriter.endUpdate();

			--activeFeedCount;

			// Deletes only when asked and after a full parse, so a failed download keeps old
			// items; for channel 7 it removes rows with channel_id "7" whose last_update is below
			// updateDate.
			final boolean removeItemsNotInFeed = params.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
			if (removeItemsNotInFeed && fetched)
				getContentResolver().delete(FeedContract.ItemsContract.CONTENT_URI, "channel_id= ? AND last_update < ?", new String[]{ String.valueOf(this.channelId), updateDate });

			// Carries the URL of the last feed to finish, not of every feed in the batch.
			if (activeFeedCount == 0)
			{
				Intent broadcast = new Intent();
				broadcast.setAction("com.synobex.order.quotes.intent.action.FEED_PROCESSED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("URL", this.url);
				broadcast.putExtra("STARTING", false);
	        	sendBroadcast(broadcast);
			}
		
			if (currentParser != null)
				currentParser = null;
		}
	}

	/**
	 * Makes skip keep going until the requested count is reached or the stream ends. When the
	 * inner skip returns 0, it reads one byte to tell a stall from the end: for skip(10), if the
	 * inner stream skips 4, then 0, and the read returns a byte, the count is 5 and the loop
	 * continues.
	 */
	static final class SkipSafeInputStream extends FilterInputStream
	{
	    public SkipSafeInputStream(InputStream in)
	    {
	        super(in);
	    }
	
	    @Override
	    public final long skip(long bytesToSkip) throws IOException
	    {
	        long skipped = 0;
	
	        // A zero or negative request returns 0 without touching the stream.
	        while (skipped < bytesToSkip)
	        {
	            long justSkipped = this.in.skip(bytesToSkip - skipped);
	            if (justSkipped == 0)
	            {
	                if (this.read() < 0)
	                    break;
	
	                justSkipped = 1L;
	            }
	
	            skipped += justSkipped;
	        }
	
	        // Can be less than requested only when the stream ended.
	        return skipped;
	    }
	}
}
