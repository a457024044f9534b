package com.mivorio.dev731979.app825638;

/**
 * Told when an entry of a list or grid is tapped.
 */
public interface ItemClickListener {
	void onItemClick(int position);
}
