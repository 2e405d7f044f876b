package com.dalsalix.map.type;

import com.dalsalix.map.collection.ImageByteList;

/**
 * One tile of the map: its layer images, bottom first. Readers and writers lock SYNC_OBJECT.
 */
public class Tile {
	public final Object SYNC_OBJECT = new Object();
	private final ImageByteList _overlay = new ImageByteList();

	//**
	// Overlay property
	//**
	public ImageByteList getOverlay() {
		return _overlay;
	}

	/**
	 * Disposes every layer image and empties the overlay.
	 */
	public void clear() {
		synchronized(SYNC_OBJECT) {
			for(int counter = 0; counter < _overlay.size(); counter++) {
				_overlay.get(counter).dispose();
			}
			_overlay.clear();
		}
	}
}
