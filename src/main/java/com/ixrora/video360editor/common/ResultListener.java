package com.ixrora.video360editor.common;

/**
 * onValue gets the download progress as a fraction from 0 to 1; onError gets the message of a
 * failed download. Nothing else is reported.
 */
public interface ResultListener {
	void onValue(double value);
	void onError(String message);
}
