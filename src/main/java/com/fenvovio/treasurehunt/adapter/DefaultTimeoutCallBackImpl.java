package com.fenvovio.treasurehunt.adapter;

import com.fenvovio.treasurehunt.manager.ScoreManager;

public class DefaultTimeoutCallBackImpl implements TimeoutCallback {
	private ScoreManager scoreManager = null;
	
	public DefaultTimeoutCallBackImpl(ScoreManager score) {
		this.scoreManager = score;
	}
	
	public void timedOut(boolean clueFound) {
		if (!clueFound) {
			scoreManager.updateScore();
		}
	}
}
