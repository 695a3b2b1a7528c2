/*
 * Declares a one-method contract whose implementations return their results as a list of strings.
 */
package com.pelviza.internetradio;

import java.util.List;

public interface PlaylistParser {

	List<String> getUrls();
	
}
