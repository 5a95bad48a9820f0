/*
 * A plain two-value flag; its constants carry no data or behaviour.
 */
package com.synobex.order.quotes;

/**
 * How a podcast track that is not cached yet is played: streamed from the network, or downloaded
 * into the cache first and then played from the file.
 */
public enum PlayMode {
	STREAM,
	DOWNLOAD
}
