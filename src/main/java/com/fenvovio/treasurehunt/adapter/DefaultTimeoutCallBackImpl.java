/*
 * On a timeout, asks the score manager to update the score only when no clue was found.
 */
package com.fenvovio.treasurehunt.adapter;

import com.fenvovio.treasurehunt.manager.ScoreManager;

public class DefaultTimeoutCallBackImpl implements TimeoutCallback {
	private ScoreManager scoreManager = null;
	
	public DefaultTimeoutCallBackImpl(ScoreManager scoreManager) {
		this.scoreManager = scoreManager;
	}
	
	public void timedOut(boolean clueFound) {
		if (!clueFound) {
			scoreManager.updateScore();
		}
	}
}
