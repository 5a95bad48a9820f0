/*
 * Enumerates playlist work states: LOADING, EXPANDING and SAVING while a step runs, then the
 * outcome values each step can end in.
 */
package com.synobex.order.quotes;

/**
 * The state of a playlist manager's last step (load, expand, save), kept in its preferences and
 * sent by name in its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVED,
	ERROR_SAVING
}
