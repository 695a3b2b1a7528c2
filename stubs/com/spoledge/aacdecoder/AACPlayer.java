// Stand-in for the AAC decoder library (a native decoder that no reachable registry serves):
// only the type of MainActivity's playerAac field. No decoding.
package com.spoledge.aacdecoder;

public class AACPlayer {
}
