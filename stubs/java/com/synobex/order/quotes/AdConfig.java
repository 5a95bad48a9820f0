package com.synobex.order.quotes;

/**
 * Stand-in for the ad service's settings: where a banner sits.
 */
public class AdConfig {
	public enum AdPlacement {
		NONE,
		UP
	}
}
