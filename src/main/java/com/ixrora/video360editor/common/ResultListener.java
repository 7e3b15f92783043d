package com.ixrora.video360editor.common;

/**
 * A numeric value and a JSON result are delivered separately.
 */
public interface ResultListener {
	void onValue(double value);
	void onResult(String json);
}
