/*
 * A callback that takes only a position and depends on no Android adapter view type.
 */
package com.synobex.order.quotes;

/**
 * Told which item of a list or grid was tapped.
 */
public interface OnItemClickListener {
	void onItemClick(int position);
}
