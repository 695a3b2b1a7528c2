// Stand-in for the AAC decoder library (a native decoder that no reachable registry serves):
// MainActivity.InitPlayerMulti builds it with a callback. No decoding.
package com.spoledge.aacdecoder;

public class MultiPlayer {

	public MultiPlayer(PlayerCallback playerCallback) {
	}
}
