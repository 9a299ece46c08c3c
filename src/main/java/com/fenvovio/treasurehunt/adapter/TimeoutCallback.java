/*
 * Notified on a timeout and told whether a clue had been found.
 */
package com.fenvovio.treasurehunt.adapter;

public interface TimeoutCallback {
	void timedOut(boolean clueFound);
}
