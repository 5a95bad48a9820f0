/*
 * Keeps the one application object in a static field so code without a Context can reach
 * resources; it is null until the platform constructs the application.
 */
package com.synobex.order.quotes;

import android.app.Application;

/**
 * The application object, kept so that code without a Context of its own can reach resources.
 */
public class AndromoApplication extends Application {
	private static AndromoApplication instance;

	public AndromoApplication() {
		instance = this;
	}

	public static AndromoApplication getInstance() {
		return instance;
	}
}
