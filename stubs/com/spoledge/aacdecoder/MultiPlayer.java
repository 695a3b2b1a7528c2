// Stand-in for the AAC decoder library (a native decoder that no reachable registry serves):
// MainActivity.InitPlayerMulti builds it with a callback, which it keeps. No decoding.
package com.spoledge.aacdecoder;

public class MultiPlayer {

	protected final PlayerCallback playerCallback;

	public MultiPlayer(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}
}
