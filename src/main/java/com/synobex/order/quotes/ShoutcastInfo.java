/*
 * Holds the comma-separated counters and song title of a status page. parse either fills a new
 * instance or hands back the single shared EMPTY, so a failed parse can be recognised by comparing
 * the result with empty().
 */
package com.synobex.order.quotes;

/**
 * A SHOUTcast server's status line (its 7.html page): listeners, status, bitrate and the song on
 * air. empty() stands for a page without that line.
 */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	public int serverStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song on air, "" when none. */
	public String getDescription() {
		return songTitle;
	}

	/** Reads "current,status,peak,max,unique,bitrate,song"; empty() when the line is not that. */
	static ShoutcastInfo parse(String page) {
		// Tags are stripped first, so a page wrapping 12,1,40,100,9,128,Song, Live in HTML becomes
		// that bare line. The split limit of 7 keeps the commas inside the title, which gives the
		// title Song, Live.
		String line = page.replaceAll("<[^>]*>", "").trim();
		String[] fields = line.split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.serverStatus = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return EMPTY;
		}
		info.songTitle = fields[6].trim();
		return info;
	}
}
