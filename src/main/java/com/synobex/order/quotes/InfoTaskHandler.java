/*
 * A base class with empty callbacks, so a subclass overrides only the outcomes it handles.
 * getObject returns the constructor's value unchanged.
 */
package com.synobex.order.quotes;

/**
 * Receives the result of a TrackInfoTask, with the object it was made for (the track).
 */
public abstract class InfoTaskHandler {
	private final Object object;

	public InfoTaskHandler(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void taskSucceeded(ShoutcastInfo info) {
	}

	public void taskSucceeded(TrackMetadata metadata) {
	}

	public void taskFailed() {
	}
}
