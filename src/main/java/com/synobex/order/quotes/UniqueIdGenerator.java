/*
 * Starts from the clock's low 16 bits, so a seed of 0x1234ABCD gives a first id of 0xABCE.
 * Increments are atomic, so concurrent callers get distinct values.
 */
package com.synobex.order.quotes;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes, so that each PendingIntent made with one stays apart from the others.
 */
public class UniqueIdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

	public static int nextId() {
		return lastId.incrementAndGet();
	}
}
