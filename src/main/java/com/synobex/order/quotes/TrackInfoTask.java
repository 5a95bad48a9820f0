/*
 * Keeps exactly one of handler and listener non-null, depending on the constructor used.
 * Subclasses only supply fetch. The base class runs it on the background thread and routes the
 * result by its runtime type on the main thread. Only a listener hears about the start.
 */
package com.synobex.order.quotes;

import android.os.AsyncTask;

/**
 * Fetches a track's information off the main thread and hands it to its handler on the main
 * thread: a ShoutcastInfo or a TrackMetadata, or taskFailed() when there is none. A TaskListener
 * takes only a stream's ShoutcastInfo, and empty() for anything else.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
	private final InfoTaskHandler handler;
	private final HttpTrackInfoTask.TaskListener listener;

	TrackInfoTask(InfoTaskHandler handler) {
		this.handler = handler;
		this.listener = null;
	}

	TrackInfoTask(HttpTrackInfoTask.TaskListener listener) {
		this.handler = null;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.taskStarted();
		}
	}

	/** The information, or null when it could not be had. */
	abstract Object fetch(P source) throws Exception;

	@SafeVarargs
	@Override
	protected final Object doInBackground(P... sources) {
		try {
			// Only the first argument of execute is used. A fetch that throws or returns null ends
			// in taskFailed, or in empty() for a listener.
			return fetch(sources[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		if (listener != null) {
			listener.taskFinished(info instanceof ShoutcastInfo ? (ShoutcastInfo) info : ShoutcastInfo.empty());
		} else if (info instanceof ShoutcastInfo) {
			handler.taskSucceeded((ShoutcastInfo) info);
		} else if (info instanceof TrackMetadata) {
			handler.taskSucceeded((TrackMetadata) info);
		} else {
			handler.taskFailed();
		}
	}
}
